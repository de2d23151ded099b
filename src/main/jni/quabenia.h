#ifndef QUABENIA_H
#define QUABENIA_H

#include <sqlite3.h>

/* The connection and the statement behind the int handles the Java side holds; NULL when the
   handle is not (or no longer) in use. */
sqlite3 *quabenia_db(int handle);
sqlite3_stmt *quabenia_stmt(int handle);

#endif
