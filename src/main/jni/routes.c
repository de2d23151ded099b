/*
 * Natives of the routers: PathFinding.loadRouteFromCursor fills a ywf_route from the current row
 * of SELECT id, stops, str_the_geom FROM dv_routes; CarPathFinding.loadEdges reads the road graph
 * of dv_graph and trySearch finds the shortest path in it (Dijkstra).
 *
 * dv_graph holds one graph node a row, its columns named as in PathFinding.edge_graph_columns:
 * id, its point c_x/c_y in map coordinates, id_neighbors the comma-separated ids of the nodes a
 * road leads to from it, cost_neighbors the lengths of those roads, in the same order (a missing
 * length counts as the straight distance). A two-way road is listed at both of its ends.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <locale.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#include "quabenia.h"

/* Numbers in the database use '.', whatever locale the process runs in. */
static locale_t c_numeric(void)
{
	static locale_t loc;
	if (loc == (locale_t)0)
		loc = newlocale(LC_NUMERIC_MASK, "C", (locale_t)0);
	return loc;
}

static int count_items(const char *text)
{
	int n = 1;
	for (; *text; text++)
		if (*text == ',')
			n++;
	return n;
}

JNIEXPORT void JNICALL Java_ru_quabenia_android_Controllers_PathFinding_loadRouteFromCursor(JNIEnv *env, jobject thiz, jint handle, jobject route)
{
	sqlite3_stmt *stmt = quabenia_stmt(handle);
	jclass routeClass = (*env)->GetObjectClass(env, route);
	jclass stopClass = (*env)->FindClass(env, "ru/quabenia/android/Controllers/ywf_stop");
	jmethodID getStopById = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "getStopById", "(I)Lru/quabenia/android/Controllers/ywf_stop;");
	const char *stops = (const char *)sqlite3_column_text(stmt, 1);
	const char *geom = (const char *)sqlite3_column_text(stmt, 2);
	int n = stops != NULL ? count_items(stops) : 0, found = 0, i;
	jobjectArray all = (*env)->NewObjectArray(env, n, stopClass, NULL), known;
	float *xs, *ys;
	jfloatArray pointsX, pointsY;
	locale_t old;

	(*env)->SetIntField(env, route, (*env)->GetFieldID(env, routeClass, "id", "I"), sqlite3_column_int(stmt, 0));

	/* The stops of the comma-separated ids that PathFinding knows, in order. */
	for (i = 0; i < n; i++) {
		char *end;
		long id = strtol(stops, &end, 10);
		if (end != stops) {
			jobject stop = (*env)->CallObjectMethod(env, thiz, getStopById, (jint)id);
			if (stop != NULL)
				(*env)->SetObjectArrayElement(env, all, found++, stop);
			(*env)->DeleteLocalRef(env, stop);
		}
		stops = strchr(stops, ',');
		if (stops == NULL)
			break;
		stops++;
	}
	known = (*env)->NewObjectArray(env, found, stopClass, NULL);
	for (i = 0; i < found; i++) {
		jobject stop = (*env)->GetObjectArrayElement(env, all, i);
		(*env)->SetObjectArrayElement(env, known, i, stop);
		(*env)->DeleteLocalRef(env, stop);
	}
	(*env)->SetObjectField(env, route, (*env)->GetFieldID(env, routeClass, "stops", "[Lru/quabenia/android/Controllers/ywf_stop;"), known);

	/* The points of "x y,x y,...". */
	n = geom != NULL ? count_items(geom) : 0;
	xs = malloc((n + 1) * sizeof(float));
	ys = malloc((n + 1) * sizeof(float));
	found = 0;
	old = uselocale(c_numeric());
	while (geom != NULL && found < n) {
		char *end, *end2;
		double x = strtod(geom, &end), y = strtod(end, &end2);
		if (end == geom || end2 == end)
			break;
		xs[found] = (float)x;
		ys[found++] = (float)y;
		geom = strchr(end2, ',');
		if (geom != NULL)
			geom++;
	}
	uselocale(old);
	pointsX = (*env)->NewFloatArray(env, found);
	pointsY = (*env)->NewFloatArray(env, found);
	(*env)->SetFloatArrayRegion(env, pointsX, 0, found, xs);
	(*env)->SetFloatArrayRegion(env, pointsY, 0, found, ys);
	free(xs);
	free(ys);
	(*env)->SetObjectField(env, route, (*env)->GetFieldID(env, routeClass, "pointsX", "[F"), pointsX);
	(*env)->SetObjectField(env, route, (*env)->GetFieldID(env, routeClass, "pointsY", "[F"), pointsY);
}

typedef struct {
	int id;
	float x, y;
	int first, count;	/* its links in links[first .. first + count) */
} graph_node;

typedef struct {
	int to;	/* node id while loading, then node index (-1: no such node) */
	float cost;
} graph_link;

static graph_node *nodes;
static int node_count;
static graph_link *links;
static int link_count;

static int find_node(int id)
{
	int lo = 0, hi = node_count - 1;
	while (lo <= hi) {
		int mid = (lo + hi) / 2;
		if (nodes[mid].id == id)
			return mid;
		if (nodes[mid].id < id)
			lo = mid + 1;
		else
			hi = mid - 1;
	}
	return -1;
}

/* Replaces the graph in memory with dv_graph's; returns the number of nodes. */
JNIEXPORT jint JNICALL Java_ru_quabenia_android_search_CarPathFinding_loadEdges(JNIEnv *env, jclass cls, jint handle)
{
	sqlite3 *db = quabenia_db(handle);
	sqlite3_stmt *stmt = NULL;
	int node_cap = 0, link_cap = 0, i, j;
	locale_t old;

	free(nodes);
	free(links);
	nodes = NULL;
	links = NULL;
	node_count = link_count = 0;
	if (db == NULL || sqlite3_prepare_v2(db, "SELECT id, c_x, c_y, id_neighbors, cost_neighbors FROM dv_graph ORDER BY id", -1, &stmt, NULL) != SQLITE_OK)
		return 0;
	old = uselocale(c_numeric());
	while (sqlite3_step(stmt) == SQLITE_ROW) {
		const char *ids = (const char *)sqlite3_column_text(stmt, 3);
		const char *costs = (const char *)sqlite3_column_text(stmt, 4);
		graph_node *node;

		if (node_count == node_cap) {
			node_cap = node_cap ? node_cap * 2 : 256;
			nodes = realloc(nodes, node_cap * sizeof(graph_node));
		}
		node = &nodes[node_count++];
		node->id = sqlite3_column_int(stmt, 0);
		node->x = (float)sqlite3_column_double(stmt, 1);
		node->y = (float)sqlite3_column_double(stmt, 2);
		node->first = link_count;
		node->count = 0;
		while (ids != NULL && *ids) {
			char *end;
			long to = strtol(ids, &end, 10);
			if (end == ids)
				break;
			if (link_count == link_cap) {
				link_cap = link_cap ? link_cap * 2 : 1024;
				links = realloc(links, link_cap * sizeof(graph_link));
			}
			links[link_count].to = (int)to;
			links[link_count].cost = -1;
			if (costs != NULL && *costs) {
				char *cend;
				double cost = strtod(costs, &cend);
				if (cend != costs)
					links[link_count].cost = (float)cost;
				costs = strchr(cend, ',');
				if (costs != NULL)
					costs++;
			}
			link_count++;
			node->count++;
			ids = strchr(end, ',');
			if (ids != NULL)
				ids++;
		}
	}
	uselocale(old);
	sqlite3_finalize(stmt);

	for (i = 0; i < node_count; i++)
		for (j = nodes[i].first; j < nodes[i].first + nodes[i].count; j++) {
			graph_link *link = &links[j];
			link->to = find_node(link->to);
			if (link->to >= 0 && link->cost < 0)
				link->cost = hypotf(nodes[link->to].x - nodes[i].x, nodes[link->to].y - nodes[i].y);
		}
	return node_count;
}

static int nearest_node(float x, float y)
{
	int i, best = -1;
	float bestDist = 0;
	for (i = 0; i < node_count; i++) {
		float d = hypotf(nodes[i].x - x, nodes[i].y - y);
		if (best < 0 || d < bestDist) {
			best = i;
			bestDist = d;
		}
	}
	return best;
}

typedef struct {
	double dist;
	int node;
} heap_item;

static void heap_push(heap_item *heap, int *size, double dist, int node)
{
	int i = (*size)++;
	while (i > 0 && heap[(i - 1) / 2].dist > dist) {
		heap[i] = heap[(i - 1) / 2];
		i = (i - 1) / 2;
	}
	heap[i].dist = dist;
	heap[i].node = node;
}

static heap_item heap_pop(heap_item *heap, int *size)
{
	heap_item top = heap[0], last = heap[--(*size)];
	int i = 0;
	for (;;) {
		int child = 2 * i + 1;
		if (child >= *size)
			break;
		if (child + 1 < *size && heap[child + 1].dist < heap[child].dist)
			child++;
		if (heap[child].dist >= last.dist)
			break;
		heap[i] = heap[child];
		i = child;
	}
	if (*size > 0)
		heap[i] = last;
	return top;
}

/* The shortest path between the nodes nearest the two points: each node goes to li.addPoint in
   order, and its length is returned; 0 when there is none. */
JNIEXPORT jfloat JNICALL Java_ru_quabenia_android_search_CarPathFinding_trySearch(JNIEnv *env, jclass cls, jobject li, jfloat fromLon, jfloat fromLat, jfloat toLon, jfloat toLat)
{
	int from = nearest_node(fromLon, fromLat), to = nearest_node(toLon, toLat);
	double *dist;
	int *prev, *path;
	heap_item *heap;
	int size = 0, i, n = 0;
	jfloat length = 0;

	if (from < 0 || from == to)
		return 0;
	dist = malloc(node_count * sizeof(double));
	prev = malloc(node_count * sizeof(int));
	heap = malloc((link_count + 1) * sizeof(heap_item));
	for (i = 0; i < node_count; i++) {
		dist[i] = INFINITY;
		prev[i] = -1;
	}
	dist[from] = 0;
	heap_push(heap, &size, 0, from);
	while (size > 0) {
		heap_item item = heap_pop(heap, &size);
		if (item.dist > dist[item.node])
			continue;
		if (item.node == to)
			break;
		for (i = nodes[item.node].first; i < nodes[item.node].first + nodes[item.node].count; i++) {
			graph_link *link = &links[i];
			if (link->to >= 0 && item.dist + link->cost < dist[link->to]) {
				dist[link->to] = item.dist + link->cost;
				prev[link->to] = item.node;
				heap_push(heap, &size, dist[link->to], link->to);
			}
		}
	}
	if (prev[to] >= 0) {
		jmethodID addPoint = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, li), "addPoint", "(FF)V");
		path = malloc(node_count * sizeof(int));
		for (i = to; i >= 0; i = prev[i])
			path[n++] = i;
		while (n > 0 && !(*env)->ExceptionCheck(env)) {
			n--;
			(*env)->CallVoidMethod(env, li, addPoint, nodes[path[n]].x, nodes[path[n]].y);
		}
		free(path);
		length = (jfloat)dist[to];
	}
	free(dist);
	free(prev);
	free(heap);
	return length;
}
