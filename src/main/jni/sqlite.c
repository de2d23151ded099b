/*
 * ru.quabenia.android.sqlite: the JNI side of SQLiteDatabase and SQLiteCursor over the SQLite C
 * library, and the icu_load_collation(locale, name) SQL function each connection gets.
 * Pointers do not fit the ints the Java side holds, so connections and statements are kept in
 * tables and handed out as indexes.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unicode/ucol.h>
#include <unicode/utypes.h>

#include "quabenia.h"

typedef struct {
	void **items;
	int size;
} handle_table;

static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static handle_table dbs, stmts;

/* Puts p in the first free slot; -1 when memory runs out. */
static int table_add(handle_table *t, void *p)
{
	int i;
	pthread_mutex_lock(&table_lock);
	for (i = 0; i < t->size && t->items[i] != NULL; i++)
		;
	if (i == t->size) {
		int size = t->size ? t->size * 2 : 16;
		void **items = realloc(t->items, size * sizeof(void *));
		if (items == NULL) {
			pthread_mutex_unlock(&table_lock);
			return -1;
		}
		memset(items + t->size, 0, (size - t->size) * sizeof(void *));
		t->items = items;
		t->size = size;
	}
	t->items[i] = p;
	pthread_mutex_unlock(&table_lock);
	return i;
}

static void *table_get(handle_table *t, int i, int remove)
{
	void *p = NULL;
	pthread_mutex_lock(&table_lock);
	if (i >= 0 && i < t->size) {
		p = t->items[i];
		if (remove)
			t->items[i] = NULL;
	}
	pthread_mutex_unlock(&table_lock);
	return p;
}

sqlite3 *quabenia_db(int handle)
{
	return table_get(&dbs, handle, 0);
}

sqlite3_stmt *quabenia_stmt(int handle)
{
	return table_get(&stmts, handle, 0);
}

static void throw_sqlite(JNIEnv *env, const char *message)
{
	jclass cls = (*env)->FindClass(env, "ru/quabenia/android/sqlite/SQLiteException");
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, message);
}

/* Collations compare UTF-16 text with the ICU collator of their locale. */
static int icu_compare(void *coll, int n1, const void *s1, int n2, const void *s2)
{
	switch (ucol_strcoll((const UCollator *)coll, (const UChar *)s1, n1 / 2, (const UChar *)s2, n2 / 2)) {
	case UCOL_LESS:
		return -1;
	case UCOL_GREATER:
		return 1;
	default:
		return 0;
	}
}

static void icu_destroy(void *coll)
{
	ucol_close((UCollator *)coll);
}

/* SELECT icu_load_collation('ru_RU', 'RUSSIAN') makes COLLATE RUSSIAN sort as ICU does for ru_RU. */
static void icu_load_collation(sqlite3_context *ctx, int argc, sqlite3_value **argv)
{
	const char *locale = (const char *)sqlite3_value_text(argv[0]);
	const char *name = (const char *)sqlite3_value_text(argv[1]);
	UErrorCode status = U_ZERO_ERROR;
	UCollator *coll;

	if (locale == NULL || name == NULL) {
		sqlite3_result_error(ctx, "icu_load_collation: locale and name are required", -1);
		return;
	}
	coll = ucol_open(locale, &status);
	if (U_FAILURE(status)) {
		sqlite3_result_error(ctx, u_errorName(status), -1);
		return;
	}
	if (sqlite3_create_collation_v2(sqlite3_context_db_handle(ctx), name, SQLITE_UTF16, coll,
			icu_compare, icu_destroy) != SQLITE_OK) {
		ucol_close(coll);
		sqlite3_result_error(ctx, "icu_load_collation: cannot register the collation", -1);
	}
}

JNIEXPORT jint JNICALL Java_ru_quabenia_android_sqlite_SQLiteDatabase_nativeOpen(JNIEnv *env, jclass cls, jstring path)
{
	/* UTF-16 with a terminating 0: GetStringUTFChars gives modified UTF-8, not the UTF-8 SQLite reads. */
	jsize len = (*env)->GetStringLength(env, path);
	jchar *file = calloc(len + 1, sizeof(jchar));
	sqlite3 *db = NULL;
	int rc, handle = -1;

	(*env)->GetStringRegion(env, path, 0, len, file);
	rc = sqlite3_open16(file, &db);	/* read-write, created when missing */
	free(file);
	if (rc == SQLITE_OK)
		rc = sqlite3_create_function(db, "icu_load_collation", 2, SQLITE_UTF8, NULL, icu_load_collation, NULL, NULL);
	if (rc != SQLITE_OK)
		throw_sqlite(env, db != NULL ? sqlite3_errmsg(db) : sqlite3_errstr(rc));
	else if ((handle = table_add(&dbs, db)) < 0)
		throw_sqlite(env, sqlite3_errstr(SQLITE_NOMEM));
	if (handle < 0)
		sqlite3_close(db);
	return handle;
}

JNIEXPORT void JNICALL Java_ru_quabenia_android_sqlite_SQLiteDatabase_nativeClose(JNIEnv *env, jclass cls, jint handle)
{
	/* A connection with statements still open closes when the last of them is finalized. */
	sqlite3_close_v2(table_get(&dbs, handle, 1));
}

/* Binds Integer, String, byte[] and null to ?1..?n. */
static int bind_args(JNIEnv *env, sqlite3_stmt *stmt, jobjectArray args)
{
	jclass integerClass = (*env)->FindClass(env, "java/lang/Integer");
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jclass bytesClass = (*env)->FindClass(env, "[B");
	jmethodID intValue = (*env)->GetMethodID(env, integerClass, "intValue", "()I");
	jsize i, n = (*env)->GetArrayLength(env, args);
	int rc = SQLITE_OK;

	for (i = 0; i < n && rc == SQLITE_OK; i++) {
		jobject arg = (*env)->GetObjectArrayElement(env, args, i);
		if (arg == NULL) {
			rc = sqlite3_bind_null(stmt, i + 1);
		} else if ((*env)->IsInstanceOf(env, arg, integerClass)) {
			rc = sqlite3_bind_int(stmt, i + 1, (*env)->CallIntMethod(env, arg, intValue));
		} else if ((*env)->IsInstanceOf(env, arg, stringClass)) {
			const jchar *chars = (*env)->GetStringChars(env, arg, NULL);
			rc = sqlite3_bind_text16(stmt, i + 1, chars, (*env)->GetStringLength(env, arg) * 2, SQLITE_TRANSIENT);
			(*env)->ReleaseStringChars(env, arg, chars);
		} else if ((*env)->IsInstanceOf(env, arg, bytesClass)) {
			jbyte *bytes = (*env)->GetByteArrayElements(env, arg, NULL);
			rc = sqlite3_bind_blob(stmt, i + 1, bytes, (*env)->GetArrayLength(env, arg), SQLITE_TRANSIENT);
			(*env)->ReleaseByteArrayElements(env, arg, bytes, JNI_ABORT);
		} else {
			rc = SQLITE_MISMATCH;
		}
		(*env)->DeleteLocalRef(env, arg);
	}
	return rc;
}

JNIEXPORT jint JNICALL Java_ru_quabenia_android_sqlite_SQLiteDatabase_nativePrepare(JNIEnv *env, jclass cls, jint handle, jstring sql, jobjectArray args)
{
	sqlite3 *db = quabenia_db(handle);
	sqlite3_stmt *stmt = NULL;
	const jchar *chars;
	int rc, result;

	if (db == NULL) {
		throw_sqlite(env, "database is closed");
		return -1;
	}
	chars = (*env)->GetStringChars(env, sql, NULL);
	rc = sqlite3_prepare16_v2(db, chars, (*env)->GetStringLength(env, sql) * 2, &stmt, NULL);
	(*env)->ReleaseStringChars(env, sql, chars);
	if (rc == SQLITE_OK && stmt == NULL)
		return -1;	/* no statement in the text: a cursor without rows */
	if (rc == SQLITE_OK)
		rc = bind_args(env, stmt, args);
	if (rc == SQLITE_OK && (result = table_add(&stmts, stmt)) >= 0)
		return result;
	throw_sqlite(env, rc == SQLITE_MISMATCH ? "unsupported parameter type" : rc == SQLITE_OK ? sqlite3_errstr(SQLITE_NOMEM) : sqlite3_errmsg(db));
	sqlite3_finalize(stmt);
	return -1;
}

JNIEXPORT jboolean JNICALL Java_ru_quabenia_android_sqlite_SQLiteCursor_nativeStep(JNIEnv *env, jclass cls, jint handle)
{
	sqlite3_stmt *stmt = quabenia_stmt(handle);
	int rc;

	if (stmt == NULL)
		return JNI_FALSE;
	rc = sqlite3_step(stmt);
	if (rc == SQLITE_ROW)
		return JNI_TRUE;
	if (rc != SQLITE_DONE)
		throw_sqlite(env, sqlite3_errmsg(sqlite3_db_handle(stmt)));
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_ru_quabenia_android_sqlite_SQLiteCursor_nativeFinalize(JNIEnv *env, jclass cls, jint handle)
{
	sqlite3_finalize(table_get(&stmts, handle, 1));
}

JNIEXPORT jobjectArray JNICALL Java_ru_quabenia_android_sqlite_SQLiteCursor_nativeColumnNames(JNIEnv *env, jclass cls, jint handle)
{
	sqlite3_stmt *stmt = quabenia_stmt(handle);
	int i, n = sqlite3_column_count(stmt);
	jobjectArray names = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);

	for (i = 0; names != NULL && i < n; i++) {
		const jchar *name = sqlite3_column_name16(stmt, i);
		jsize len = 0;
		jstring s;
		while (name != NULL && name[len] != 0)
			len++;
		s = (*env)->NewString(env, name, len);
		(*env)->SetObjectArrayElement(env, names, i, s);
		(*env)->DeleteLocalRef(env, s);
	}
	return names;
}

JNIEXPORT jint JNICALL Java_ru_quabenia_android_sqlite_SQLiteCursor_nativeColumnType(JNIEnv *env, jclass cls, jint handle, jint column)
{
	return sqlite3_column_type(quabenia_stmt(handle), column);
}

JNIEXPORT jint JNICALL Java_ru_quabenia_android_sqlite_SQLiteCursor_nativeColumnInt(JNIEnv *env, jclass cls, jint handle, jint column)
{
	return sqlite3_column_int(quabenia_stmt(handle), column);
}

JNIEXPORT jdouble JNICALL Java_ru_quabenia_android_sqlite_SQLiteCursor_nativeColumnDouble(JNIEnv *env, jclass cls, jint handle, jint column)
{
	return sqlite3_column_double(quabenia_stmt(handle), column);
}

JNIEXPORT jstring JNICALL Java_ru_quabenia_android_sqlite_SQLiteCursor_nativeColumnText(JNIEnv *env, jclass cls, jint handle, jint column)
{
	sqlite3_stmt *stmt = quabenia_stmt(handle);
	const jchar *text = sqlite3_column_text16(stmt, column);

	if (text == NULL)
		return NULL;
	return (*env)->NewString(env, text, sqlite3_column_bytes16(stmt, column) / 2);
}

JNIEXPORT jbyteArray JNICALL Java_ru_quabenia_android_sqlite_SQLiteCursor_nativeColumnBlob(JNIEnv *env, jclass cls, jint handle, jint column)
{
	sqlite3_stmt *stmt = quabenia_stmt(handle);
	const void *bytes;
	int n;
	jbyteArray result;

	if (sqlite3_column_type(stmt, column) == SQLITE_NULL)
		return NULL;
	bytes = sqlite3_column_blob(stmt, column);
	n = sqlite3_column_bytes(stmt, column);
	result = (*env)->NewByteArray(env, n);
	if (result != NULL && n > 0)
		(*env)->SetByteArrayRegion(env, result, 0, n, bytes);
	return result;
}
