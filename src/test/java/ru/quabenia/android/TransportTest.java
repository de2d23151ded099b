package ru.quabenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quabenia.android.Controllers.TransportController.trans;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.quabenia.android.MapRender.GLRenderer;
import ru.quabenia.android.MapRender.RoadData;
import ru.quabenia.android.search.CarPathFinding;

/** Jobs 12 to 14: stops and routes, the public-transport path and the car path, on the transport panel of Map. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {

	/** Map as Main opens it: the map button, or the path-finding button (the "PathFindig" extra). */
	static TransportView openMap(boolean pathFinding) {
		Main main = AppFixture.mainWithSampleCity();
		if (pathFinding)
			main.ShowPathFinding();
		else
			main.ShowMap();
		Intent intent;
		// Main may start other screens first; intents are taken until the Map one.
		do
			intent = shadowOf(main).getNextStartedActivity();
		while (!Map.class.getName().equals(intent.getComponent().getClassName()));
		// The tests reach the Map and its panel through Map.mapViewer and
		// TransportView.transportViewer.
		Robolectric.buildActivity(Map.class, intent).setup();
		AppFixture.idle();
		if (!pathFinding)
			Map.mapViewer.findViewById(R.id.BusButton).performClick();
		return TransportView.transportViewer;
	}

	/** The texts of every header and row of a table, as its adapter gives them. */
	static List<String> rows(ListView table) {
		List<String> out = new ArrayList<String>();
		ListAdapter adapter = table.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			out.add(String.valueOf(((TextView) adapter.getView(i, null, table).findViewById(R.id.TextField)).getText()));
		return out;
	}

	static void enter(EditText field, String text) {
		field.requestFocus();
		field.setText(text);
		// Enter runs the search for the field's text.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		AppFixture.idle();
	}

	static void search(TransportView tv, View segment, String text) {
		segment.performClick();
		enter(tv.BusWhatSearch, text);
	}

	static void disclose(ListView table, int position) {
		table.getAdapter().getView(position, null, table).findViewById(R.id.DisclosureButton).performClick();
		AppFixture.idle();
	}

	static void tapRow(ListView table, int position) {
		table.performItemClick(null, position, position);
		AppFixture.idle();
	}

	/** Waits for the routing data the panel loads in the background, then finds the path between two typed points. */
	static void findPath(TransportView tv, View type, String from, String to) {
		AppFixture.waitFor(() -> tv.FindButton.getVisibility() == View.VISIBLE && tv.FirstPoint.getVisibility() == View.VISIBLE);
		type.performClick();
		enter(tv.FirstPoint, from);
		enter(tv.SecondPoint, to);
		tv.FindButton.performClick();
		AppFixture.waitFor(() -> tv.PleaseWaitLabel.getVisibility() != View.VISIBLE);
	}

	static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	static float[] verts(RoadData road) {
		// A duplicate, so the road's own buffer position is left as it is; read from 0.
		ByteBuffer bytes = road.SelectedStreetVerts.duplicate();
		bytes.position(0);
		// Floats in native byte order, as x, y pairs.
		FloatBuffer b = bytes.order(ByteOrder.nativeOrder()).asFloatBuffer();
		float[] out = new float[b.remaining()];
		b.get(out);
		return out;
	}

	@Test
	public void stopSearchListsTheStopAndTheRoutesThroughIt() {
		TransportView tv = openMap(false);
		assertEquals(View.VISIBLE, tv.transportLayout.getVisibility());
		search(tv, tv.BusSPSSegmentControlBus, "садов");
		assertEquals(View.VISIBLE, tv.BusSearchResultTable.getVisibility());
		// Row 0 is a header with no text.
		assertEquals(Arrays.asList("", "Садовая"), rows(tv.BusSearchResultTable));
		assertEquals("садов", tv.BusWhatSearch.getText().toString());
		// A row shows the stop on the map: its station is selected and the address panel names it.
		tapRow(tv.BusSearchResultTable, 1);
		assertEquals(5002, GLRenderer.MapViewGL.SelectedStation);
		assertEquals("Ост. \"Садовая\"", ((TextView) Map.mapViewer.findViewById(R.id.MapInfoLabel)).getText().toString());
		disclose(tv.BusSearchResultTable, 1);
		assertEquals(Arrays.asList("Проходящий транспорт:", "1"), rows(tv.BusSearchResultTable));
	}

	@Test
	public void routeSearchListsItsStopsInBothDirections() {
		TransportView tv = openMap(false);
		search(tv, tv.BusSPSSegmentControlRoute, "1");
		assertEquals(Arrays.asList("Найденный транспорт:", "1"), rows(tv.BusSearchResultTable));
		// A row shows the route on the map: both directions' lines are drawn.
		tapRow(tv.BusSearchResultTable, 1);
		assertEquals(2, GLRenderer.MapViewGL.routes.size());
		// y of the first point: улица Ленина lies at y 300.
		assertEquals(300f, verts(GLRenderer.MapViewGL.routes.get(0))[1], 0f);
		disclose(tv.BusSearchResultTable, 1);
		assertEquals(Arrays.asList("Информация", "маршрут № 1", "начальная: Площадь Ленина", "конечная: Восточная",
				"Прямой маршрут", "Площадь Ленина", "Садовая", "Восточная",
				"Обратный маршрут", "Восточная", "Садовая", "Площадь Ленина"), rows(tv.BusSearchResultTable));
		// The arrow of a stop of the route lists the routes through that stop.
		disclose(tv.BusSearchResultTable, 10);
		// Row 10 is Садовая on the way back.
		assertEquals(Arrays.asList("Проходящий транспорт:", "1"), rows(tv.BusSearchResultTable));
	}

	@Test
	public void unknownStopOrRouteFindsNothing() {
		TransportView tv = openMap(false);
		search(tv, tv.BusSPSSegmentControlBus, "Вокзал");
		assertEquals("Ничего не найдено", alert());
		assertEquals(0, trans.SearchDoneList.size());
		// Cleared so the second check does not read the first alert again.
		ShadowAlertDialog.reset();
		search(tv, tv.BusSPSSegmentControlRoute, "99");
		assertEquals("Ничего не найдено", alert());
		assertEquals(0, trans.SearchDoneList.size());
	}

	@Test
	public void pathBetweenTwoHousesWalksRidesAndWalks() {
		TransportView tv = openMap(true);
		findPath(tv, tv.PathFindingTypeBus, "Ленина 10", "Ленина 25");
		List<String> rows = rows(tv.BusSearchResultTable);
		// Two header rows, then two for each walk and four for the ride: 2 + 2 + 4 + 2 = 10.
		assertEquals(10, rows.size());
		assertEquals(Arrays.asList("Вариант пути", "Показать на карте"), rows.subList(0, 2));
		assertTrue(rows.get(2), rows.get(2).startsWith("1) Пешком: "));
		assertEquals("до: Площадь Ленина", rows.get(3));
		assertTrue(rows.get(4), rows.get(4).startsWith("2) Автобус: "));
		assertEquals(Arrays.asList("Маршруты: 1", "от: Площадь Ленина", "до: Восточная"), rows.subList(5, 8));
		assertTrue(rows.get(8), rows.get(8).startsWith("3) Пешком: "));
		assertEquals("от: Восточная", rows.get(9));
		// The variant is drawn as three lines: to the first stop, along route 1, from the last stop.
		assertEquals(3, GLRenderer.MapViewGL.paths.size());
		// The ride: three points on y 300, one per stop of route 1 it passes.
		assertEquals(Arrays.toString(new float[] { 300, 300, 1040, 300, 1700, 300 }),
				Arrays.toString(verts(GLRenderer.MapViewGL.paths.get(1))));
		// At least one draw per line.
		assertTrue(AppFixture.drawFrame(480, 800).count("glDrawElements") >= 3);
	}

	@Test
	public void carPathFollowsTheShorterRoadAndShowsItsLength() {
		TransportView tv = openMap(true);
		findPath(tv, tv.PathFindingTypeCar, "Ленина 10", "Ленина 25");
		// The path from x 200 to 1800 along y 300 is 1600 m, shown as 1.60 km.
		assertEquals(Arrays.asList("", "Длина пути: 1.60 км", "Перейти на карту"), rows(tv.BusSearchResultTable));
		assertEquals(1600f, CarPathFinding.lastRouteLen, 0.5f);
		// Along улица Ленина (y 300), not round by проспект Мира.
		assertEquals(Arrays.toString(new float[] { 200, 300, 1000, 300, 1800, 300 }),
				Arrays.toString(verts(GLRenderer.MapViewGL.paths.get(0))));
		// Setting a city again drops the loaded road graph, so the next search reads the new one.
		assertFalse(CarPathFinding.needLoading());
		Main.cApplication.SetCity(Main.cApplication.CurrentCity);
		assertTrue(CarPathFinding.needLoading());
	}

	@Test
	public void pathErrorsAreReported() {
		TransportView tv = openMap(true);
		AppFixture.waitFor(() -> tv.FindButton.getVisibility() == View.VISIBLE && tv.FirstPoint.getVisibility() == View.VISIBLE);
		// An unknown point is reported at Enter, before any search.
		enter(tv.FirstPoint, "Вокзал");
		assertEquals("Пункт не найден", alert());
		findPath(tv, tv.PathFindingTypeBus, "Ленина 10", "Ленина 10");
		assertEquals("Начало и конец пути совпадают", alert());
		// Набережная is not joined to the other roads.
		findPath(tv, tv.PathFindingTypeCar, "Ленина 10", "Набережная 1");
		assertEquals("Путь не найден", alert());
		// A failed search leaves no path drawn.
		assertEquals(0, GLRenderer.MapViewGL.paths.size());
	}
}
