/*
 * Exercises the native library through the app's Java callers on a tiny city database. Before each
 * test Main is started in a fresh folder, the schema and rows are written with the wrapper's own
 * SQLiteDatabase, the file is closed, and ApplicationContext opens it as testcity for City, the
 * search class, PathFinding and CarPathFinding to read. Each test then checks one of these callers
 * against results worked out from those rows.
 */
package ru.quabenia.android.Controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.PointF;
import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.quabenia.android.AppFixture;
import ru.quabenia.android.ApplicationContext;
import ru.quabenia.android.Main;
import ru.quabenia.android.CustomItems.City;
import ru.quabenia.android.search.CarPathFinding;
import ru.quabenia.android.sqlite.SQLiteCursor;
import ru.quabenia.android.sqlite.SQLiteDatabase;
import ru.quabenia.android.sqlite.SQLiteException;

/**
 * libquabenia through the app's callers: the SQLite wrapper under City, SearchClass and
 * PathFinding, the RUSSIAN collation, the UTM projection and the car router, on a small city the
 * test writes through the wrapper itself.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {

	static final String[] SCHEMA = {
		"CREATE TABLE map_city(id_city INTEGER, name TEXT, phonecode INTEGER)",
		"CREATE TABLE map_adress(id_adress INTEGER, id_city INTEGER, type INTEGER)",
		"CREATE TABLE db_branch(id_branch INTEGER, name TEXT, priority INTEGER)",
		"CREATE TABLE db_office(id_office INTEGER, id_branch INTEGER, id_adress INTEGER)",
		"CREATE TABLE dv_stops(id INTEGER, x REAL, y REAL, routes TEXT, near_stops TEXT)",
		"CREATE TABLE dv_routes(id INTEGER, stops TEXT, str_the_geom TEXT)",
		"CREATE TABLE dv_graph(id INTEGER, c_x REAL, c_y REAL, id_neighbors TEXT, cost_neighbors TEXT)",
		"CREATE TABLE Cameras(id INTEGER)",
	};

	@Before
	public void openTestCity() throws SQLiteException {
		Main main = AppFixture.startMain("native");
		// Written into Main's DocPath, where openDataBase("testcity") below looks for it.
		SQLiteDatabase db = new SQLiteDatabase(main.DocPath + "/testcity.db3");
		for (String sql : SCHEMA)
			db.execute(sql);
		db.execute("INSERT INTO map_city VALUES(?, ?, ?)", 7, "Красноярск", 391);
		db.execute("INSERT INTO map_adress VALUES(?, ?, ?)", 70, 7, 15);
		String[] firms = { "Ель", "Яблоко", "арбуз", "Ёлка", "Апельсин", "Ежевика" };
		for (int i = 0; i < firms.length; i++) {
			db.execute("INSERT INTO db_branch VALUES(?, ?, 0)", i, firms[i]);
			db.execute("INSERT INTO db_office VALUES(?, ?, ?)", i, i, 70);
		}
		// The lone null is cast to Object so varargs passes an array holding one null, rather than
		// a null array; it becomes stop 3's near_stops.
		db.execute("INSERT INTO dv_stops VALUES(1, 100, 200, '1', '2'), (2, 300, 200, '1,2', '1'), (3, 500, 200, '2', ?)", (Object) null);
		// Route 1 names stop 99, which has no row, so the loader has to skip it.
		db.execute("INSERT INTO dv_routes VALUES(?, ?, ?)", 1, "1,2,99", "100 200,300 200");
		db.execute("INSERT INTO dv_routes VALUES(?, ?, ?)", 2, "2,3", "300 200,400.5 250,500 200");
		// Two-way roads: 1-2 directly (1500), 1-3-2 (550 + 550), 1-4-2 (800 + 800); 5-6 apart.
		db.execute("INSERT INTO dv_graph VALUES(1, 0, 0, '2,3,4', '1500,550,800'), (2, 1000, 0, '1,3,4', '1500,550,800'),"
				+ " (3, 500, 200, '1,2', '550,550'), (4, 500, -600, '1,2', '800,800'),"
				+ " (5, 3000, 3000, '6', '500'), (6, 3500, 3000, '5', '500')");
		// Closed so that only the application's own connection has the file open.
		db.close();
		ApplicationContext.getInstance().openDataBase("testcity");
	}

	@Test
	public void cityLoadReadsNamePhoneCodeAndFlags() throws SQLiteException {
		City city = new City();
		city.idnum = 7;
		city.Load();
		assertEquals("Красноярск", city.name);
		assertEquals(391, city.phoneCode);
		assertEquals(70, city.adressId);
		// True with dv_ rows present; false because Cameras exists but is empty.
		assertTrue(city.TransportExist);
		assertFalse(city.CameraExist);
	}

	@Test
	public void firmsAtAnAddressSortInRussianAlphabetOrder() throws SQLiteException {
		SQLiteCursor c = ApplicationContext.getSearchClass().getFirmsByAddress(70);
		List<String> names = new ArrayList<String>();
		while (c.next())
			names.add(c.stringValue("name"));
		c.dispose();
		// Code point order would give Ёлка first and арбуз last.
		assertEquals(Arrays.asList("Апельсин", "арбуз", "Ежевика", "Ёлка", "Ель", "Яблоко"), names);
	}

	@Test
	public void gpsFixBecomesUtmMetresOfTheCityZone() {
		// Reference values: Krüger series (Karney 2011) on WGS84.
		MapController.map.didUpdateToLocation(fix(56.0106, 92.8526));
		// longit carries easting and lat northing in metres; an easting under 500000 puts the fix
		// just west of the zone's central meridian.
		assertEquals(490809.504, MapController.map.longit, 0.01);
		assertEquals(6207269.142, MapController.map.lat, 0.01);

		// A new zone moves the central meridian, so the second fix's easting comes out east of it.
		MapController.map.UpdateGpsZone("44");
		MapController.map.didUpdateToLocation(fix(55.0302, 82.9204));
		assertEquals(622745.012, MapController.map.longit, 0.01);
		assertEquals(6099837.968, MapController.map.lat, 0.01);
	}

	static Location fix(double lat, double lon) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	@Test
	public void pathFindingLoadsStopsAndRoutesWithTheirPoints() {
		PathFinding pf = new PathFinding();
		pf.PreloadData();
		assertTrue(pf.dataLoaded());
		ywf_stop s1 = pf.getStopById(1), s2 = pf.getStopById(2), s3 = pf.getStopById(3);
		ywf_route r1 = pf.vecRoutes.get(1), r2 = pf.vecRoutes.get(2);
		assertArrayEquals(new ywf_stop[] { s1, s2 }, r1.stops);	// stop 99 does not exist
		assertArrayEquals(new float[] { 100, 300 }, r1.pointsX, 0);
		assertArrayEquals(new float[] { 200, 200 }, r1.pointsY, 0);
		assertArrayEquals(new ywf_stop[] { s2, s3 }, r2.stops);
		assertArrayEquals(new float[] { 300, 400.5f, 500 }, r2.pointsX, 0);
		assertArrayEquals(new float[] { 200, 250, 200 }, r2.pointsY, 0);
		// Stop 2 lies on both routes, and stop 1's neighbour list comes from its near_stops '2'.
		assertEquals(Arrays.asList(r1, r2), s2.routes);
		assertEquals(Arrays.asList(s2), s1.stops);
		assertEquals(500f, s3.x, 0);
	}

	@Test
	public void pathWithTwoTransfersRidesFromStopToStop() throws SQLiteException {
		SQLiteDatabase db = ApplicationContext.getActiveDatabase();
		// A separate line of four stops 1000 apart at y 5000, each neighbouring pair joined by its
		// own route.
		db.execute("INSERT INTO dv_stops VALUES(11, 0, 5000, '11', NULL), (12, 1000, 5000, '11,12', NULL),"
				+ " (13, 2000, 5000, '12,13', NULL), (14, 3000, 5000, '13', NULL)");
		db.execute("INSERT INTO dv_routes VALUES(11, '11,12', '0 5000,1000 5000'), (12, '12,13', '1000 5000,2000 5000'),"
				+ " (13, '13,14', '2000 5000,3000 5000')");
		PathFinding pf = new PathFinding();
		pf.PreloadData();
		assertTrue(pf.SearchRout(10, 5000, 3010, 5000));
		// Start and end lie by their stops, and each transfer is at the stop the last ride ended at:
		// three rides and no walk.
		assertEquals(3, pf.path_count);
		for (int i = 0; i < 3; i++)
			assertEquals(Arrays.asList(11 + i), pf.path[i].trans_id);
	}

	@Test
	public void carRouteTakesTheShorterRoadAndNoneBetweenApartParts() {
		// The router's data is static, so it is cleared before this city is loaded.
		CarPathFinding.clear();
		CarPathFinding.loadData(ApplicationContext.getActiveDatabase());
		ArrayList<PointF> points = new ArrayList<PointF>();
		// Start snaps to vertex 1 and end to vertex 2; 1-3-2 costs 550 + 550 = 1100, beating 1500
		// direct and 800 + 800 = 1600 via 4.
		assertTrue(CarPathFinding.searchRoute(points, new PointF(10, 10), new PointF(990, 5)));
		// The vertices of 1-3-2, then the length the app appends.
		assertEquals(Arrays.asList(new PointF(0, 0), new PointF(500, 200), new PointF(1000, 0), new PointF(1100, 0)), points);
		assertEquals(1100f, CarPathFinding.lastRouteLen, 0);

		points.clear();
		// The goal's nearest vertex is 6, 100 away, but 6 links only to 5, so no road reaches it
		// from vertex 1 and nothing is added.
		assertFalse(CarPathFinding.searchRoute(points, new PointF(0, 0), new PointF(3400, 3000)));
		assertTrue(points.isEmpty());
	}

	@Test
	public void sqlErrorReachesTheCallerAsSQLiteException() {
		// The database named empty has no map_city table, so Load fails and SQLite's own message
		// reaches the caller unchanged.
		ApplicationContext.getInstance().openDataBase("empty");
		try {
			new City().Load();
			fail();
		} catch (SQLiteException e) {
			assertEquals("no such table: map_city", e.getMessage());
		}
	}
}
