/*
 * MapController's natives: GPS longitude and latitude (radians) to UTM metres on WGS84, transverse
 * Mercator with scale 0.9996 on the zone's central meridian, false easting 500000 m and false
 * northing 0. The zone is the city's gpsZone, a UTM zone number, 46 until init sets another.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define WGS84_A 6378137.0
#define WGS84_F (1 / 298.257223563)
#define UTM_K0 0.9996
#define UTM_FALSE_EASTING 500000.0

static int zone = 46;
static double lastX, lastY;

/* Returns 1 when the text starts with a zone number 1..60, and that zone is used from then on. */
JNIEXPORT jint JNICALL Java_ru_quabenia_android_Controllers_MapController_init(JNIEnv *env, jobject thiz, jstring zoneName)
{
	const char *text;
	char *end;
	long z;

	if (zoneName == NULL)
		return 0;
	text = (*env)->GetStringUTFChars(env, zoneName, NULL);
	if (text == NULL)
		return 0;
	z = strtol(text, &end, 10);
	(*env)->ReleaseStringUTFChars(env, zoneName, text);
	if (end == text || z < 1 || z > 60)
		return 0;
	zone = (int)z;
	return 1;
}

/* Projects the point; getX and getY then answer easting and northing. */
JNIEXPORT jint JNICALL Java_ru_quabenia_android_Controllers_MapController_convert(JNIEnv *env, jobject thiz, jdouble longit, jdouble lat)
{
	const double e2 = WGS84_F * (2 - WGS84_F);
	const double ep2 = e2 / (1 - e2);
	const double e4 = e2 * e2, e6 = e4 * e2;
	double lon0 = (zone * 6 - 183) * M_PI / 180;
	double sinLat = sin(lat), cosLat = cos(lat), tanLat = tan(lat);
	double n = WGS84_A / sqrt(1 - e2 * sinLat * sinLat);
	double t = tanLat * tanLat;
	double c = ep2 * cosLat * cosLat;
	double a = cosLat * (longit - lon0);
	double m = WGS84_A * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * lat
			- (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * sin(2 * lat)
			+ (15 * e4 / 256 + 45 * e6 / 1024) * sin(4 * lat)
			- (35 * e6 / 3072) * sin(6 * lat));
	double x = UTM_K0 * n * (a + (1 - t + c) * a * a * a / 6
			+ (5 - 18 * t + t * t + 72 * c - 58 * ep2) * pow(a, 5) / 120) + UTM_FALSE_EASTING;
	double y = UTM_K0 * (m + n * tanLat * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * pow(a, 4) / 24
			+ (61 - 58 * t + t * t + 600 * c - 330 * ep2) * pow(a, 6) / 720));

	if (!isfinite(x) || !isfinite(y))
		return 0;
	lastX = x;
	lastY = y;
	return 1;
}

JNIEXPORT jdouble JNICALL Java_ru_quabenia_android_Controllers_MapController_getX(JNIEnv *env, jobject thiz)
{
	return lastX;
}

JNIEXPORT jdouble JNICALL Java_ru_quabenia_android_Controllers_MapController_getY(JNIEnv *env, jobject thiz)
{
	return lastY;
}
