/*
 * Drives the transport panel of the map screen, which has two modes: stop and route search
 * (BusSearchType 0) and path finding (any other type). Each mode switch and each search works on
 * the static singletons TransportView.transportViewer and Map.mapViewer, fills SearchDoneList from
 * SearchClass queries, and then tells the result table's adapter to redraw. LoadBusStop, LoadRoute
 * and ShowSearchBusStop each call SelectBusSearchType(0) first, because it clears the list and
 * resets the search flags, and only then set their own flags and refill the list. When
 * path-finding data is not yet ready, it is loaded on a background task before the path-finding
 * controls are shown again.
 */
package ru.quabenia.android.Controllers;

import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import ru.quabenia.android.ApplicationContext;
import ru.quabenia.android.CustomItems.CheckPointItem;
import ru.quabenia.android.CustomItems.RouteItem;
import ru.quabenia.android.CustomItems.SearchItem;
import ru.quabenia.android.Main;
import ru.quabenia.android.Map;
import ru.quabenia.android.MapRender.GLRenderer;
import ru.quabenia.android.R;
import ru.quabenia.android.TransportView;
import ru.quabenia.android.search.CarPathFinding;
import ru.quabenia.android.search.SearchClass;
import ru.quabenia.android.sqlite.SQLiteCursor;
import ru.quabenia.android.sqlite.SQLiteException;
import ru.quabenia.android.stuff.TableWithSectionsAdapter;

public class TransportController {

    /**
     * Single shared instance, created when the class loads, so the constructor runs at that point.
     */
    public static TransportController trans = new TransportController();

    /**
     * True when SearchDoneList holds routes, from LoadBusStop or from a route-name search;
     * ShowSearchBusStop uses it to pick bookmark kind 3 over 4.
     */
    public boolean LastSearchByRouteList = false;
    /**
     * Set true by the stop paths (LoadBusStop, and ShowSearchBusStop with type 0) and false by the
     * route paths; it is false until one of them runs.
     */
    public boolean SearchStationOrRoute;
    /**
     * True only after LoadRoute, when the list holds one route's stops split into two directions.
     */
    public boolean LastSearchByRouteNum = false;

    // Pathfinding stuff
    public EditText ChosenPointField;
    /**
     * After LoadRoute, the number of leading SearchDoneList entries in the forward direction; for
     * example, 5 forward and 4 backward stops give 5 with a list size of 9. LoadBusStop sets -1
     * and ShowSearchBusStop sets 0, since those lists are not split.
     */
    public int FrontDirectionCount = 0;

    /**
     * 0 selects stop and route search; any other value selects path finding.
     */
    public int BusSearchType = 0;
    public SearchItem CurrentSearchItem = null;
    public ArrayList<SearchItem> SearchDoneList = new ArrayList<SearchItem>();
    public ArrayList<CheckPointItem> CheckPointArray = new ArrayList<CheckPointItem>();
    public PathFinding pathFinding = new PathFinding();
    /**
     * SecondPointItem starts null, while FirstPointItem is created here and gets its type in the
     * constructor.
     */
    public CheckPointItem FirstPointItem = new CheckPointItem(), SecondPointItem;

    public void Clear() {
        SearchDoneList.clear();
        // Skips the redraw when no transport view exists yet.
        if (TransportView.transportViewer != null) {
            ((TableWithSectionsAdapter) TransportView.transportViewer.BusSearchResultTable.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Switches the panel between modes, shows or hides the matching controls, clears the results
     * and search flags, and sets window state 1. In path-finding mode it either starts the data
     * load or selects bus routing directly.
     */
    public void SelectBusSearchType(int type) {
        boolean laterCheck = true;
        MapController.map.HideAddress();
        BusSearchType = type;
        if (type == 0) {
            TransportView.transportViewer.BusRFRButtonText.setText("Поиск пути");
            TransportView.transportViewer.RouteView.setVisibility(View.INVISIBLE);
            TransportView.transportViewer.SPSView.setVisibility(View.VISIBLE);
            TransportView.transportViewer.FindButton.setVisibility(View.INVISIBLE);
            TransportView.transportViewer.FindButtonText.setVisibility(View.INVISIBLE);
            TransportView.transportViewer.PathFindingTypeBus.setVisibility(View.INVISIBLE);
            TransportView.transportViewer.PathFindingTypeCar.setVisibility(View.INVISIBLE);
        } else {
            TransportView.transportViewer.BusRFRButtonText.setText(" Транспорт");
            TransportView.transportViewer.RouteView.setVisibility(View.VISIBLE);
            TransportView.transportViewer.SPSView.setVisibility(View.INVISIBLE);
            TransportView.transportViewer.FindButton.setVisibility(View.VISIBLE);
            TransportView.transportViewer.FindButtonText.setVisibility(View.VISIBLE);
            TransportView.transportViewer.PathFindingTypeBus.setVisibility(View.VISIBLE);
            TransportView.transportViewer.PathFindingTypeCar.setVisibility(View.VISIBLE);
        }

        // These resets run on every call, so callers must set their own flags after calling this.
        LastSearchByRouteNum = false;
        LastSearchByRouteList = false;
        Clear();
        TransportView.transportViewer.SetWindowState(1);
        if (BusSearchType == 0) {
            TransportView.transportViewer.PleaseWaitLabel.setVisibility(View.INVISIBLE);
            TransportView.transportViewer.BusWhatSearch.setText("");
            Main.hideKeyboard(TransportView.transportViewer.BusWhatSearch);
            TransportView.transportViewer.BusWhatSearch.clearFocus();
        } else {
            // laterCheck is true only when the path-finding data is loaded and the car data needs
            // no loading. Otherwise every routing control is hidden and the wait label and
            // indicator are shown until the task finishes.
            laterCheck = pathFinding.dataLoaded() && !CarPathFinding.needLoading();
            if (!laterCheck) {
                TransportView.transportViewer.PleaseWaitLabel.setText("Пожалуйста подождите, загрузка...");
                TransportView.transportViewer.FindButton.setVisibility(View.INVISIBLE);
                TransportView.transportViewer.FindButtonText.setVisibility(View.INVISIBLE);
                TransportView.transportViewer.PathFindingTypeBus.setVisibility(View.INVISIBLE);
                TransportView.transportViewer.PathFindingTypeCar.setVisibility(View.INVISIBLE);
                TransportView.transportViewer.FirstPoint.setVisibility(View.INVISIBLE);
                TransportView.transportViewer.SecondPoint.setVisibility(View.INVISIBLE);
                TransportView.transportViewer.ChangePointsButton.setVisibility(View.INVISIBLE);
                TransportView.transportViewer.BusRFRButtonText.setVisibility(View.INVISIBLE);
                TransportView.transportViewer.BusRFRButton.setVisibility(View.INVISIBLE);
                TransportView.transportViewer.PathfindingField1.setVisibility(View.INVISIBLE);
                TransportView.transportViewer.PathfindingField2.setVisibility(View.INVISIBLE);
                Map.mapViewer.findViewById(R.id.setStart_in_current_place).setVisibility(View.INVISIBLE);
                Map.mapViewer.findViewById(R.id.setEnd_in_current_place).setVisibility(View.INVISIBLE);
                TransportView.transportViewer.PleaseWaitLabel.setVisibility(View.VISIBLE);
                TransportView.transportViewer.Indicator.setVisibility(View.VISIBLE);
                // onPostExecute of this task brings the controls back through LoadPathfinding and
                // clicks the bus type, which is the same final step as the branch below.
                new LoadPathFindingDataTask().execute();
            } else
                TransportView.transportViewer.PathFindingTypeBus.performClick();
        }
    }

    public TransportController() {
        FirstPointItem.type = 2;
    }

    /**
     * Lists the routes that pass through the stop given by item.idnum, shown in window state 2
     * under the stop tab.
     */
    public void LoadBusStop(SearchItem item) {
        SelectBusSearchType(0);
        TransportView.transportViewer.BusSPSSegmentControlBus.performClick();
        TransportView.transportViewer.BusWhatSearch.setText(item.Name);
        Main.hideKeyboard(TransportView.transportViewer.BusWhatSearch);
        TransportView.transportViewer.BusWhatSearch.clearFocus();
        TransportView.transportViewer.SetWindowState(2);
        // -1 marks a list that is not split into directions.
        FrontDirectionCount = -1;
        LastSearchByRouteNum = false;
        LastSearchByRouteList = true;
        SearchStationOrRoute = true;
        SearchDoneList.clear();

        SearchClass sc = ApplicationContext.getSearchClass();
        SQLiteCursor q = null;
        try {
            // Each cursor row gives one route id and name; a stop served by 3 routes yields 3 rows
            // of Type "route".
            q = sc.getBusstopRoutes(item.idnum);

            while (q.next()) {
                SearchItem c = new SearchItem();
                c.Type = "route";
                c.idnum = q.intValue("id");
                c.Name = q.stringValue("name");
                SearchDoneList.add(c);
            }

        } catch (SQLiteException e) {
            // A failure keeps any rows read before it, and the table is still refreshed below.
            e.printStackTrace();
        } finally {
            // The cursor is disposed on both success and failure; it is still null when
            // getBusstopRoutes threw before returning.
            if (q != null) q.dispose();
        }

        ((TransportView.TableWithSectionsAdapterStations) TransportView.transportViewer.BusSearchResultTable.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Shows the stops of the route named by item.Name, forward direction first and then backward.
     */
    public void LoadRoute(SearchItem item) {
        SelectBusSearchType(0);
        TransportView.transportViewer.BusSPSSegmentControlRoute.performClick();
        TransportView.transportViewer.SetWindowState(2);
        TransportView.transportViewer.BusWhatSearch.setText(item.Name);
        Main.hideKeyboard(TransportView.transportViewer.BusWhatSearch);
        TransportView.transportViewer.BusWhatSearch.clearFocus();
        LastSearchByRouteNum = true;
        LastSearchByRouteList = false;
        SearchStationOrRoute = false;

        SearchDoneList.clear();

        SearchClass sc = ApplicationContext.getSearchClass();
        try {
            // The lookup uses the name, not idnum.
            RouteItem q = sc.getRoute(item.Name);
            for (SearchItem i : q.forward()) {
                SearchDoneList.add(i);
            }
            // Taken between the two loops, so it counts only the forward entries.
            FrontDirectionCount = SearchDoneList.size();
            for (SearchItem i : q.backward()) {
                SearchDoneList.add(i);
            }
        } catch (SQLiteException e) {
            // If getRoute itself fails, the list stays empty and FrontDirectionCount keeps its
            // earlier value.
            e.printStackTrace();
        }

        ((TransportView.TableWithSectionsAdapterStations) TransportView.transportViewer.BusSearchResultTable.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Runs a text search: type 0 finds stops by name, and any other type finds routes by name.
     */
    public void ShowSearchBusStop(String name, int type) {
        if (type == 0) {
            TransportView.transportViewer.BusSPSSegmentControlBus.performClick();
        } else {
            TransportView.transportViewer.BusSPSSegmentControlRoute.performClick();
        }
        // This clears the results and the search field, so the name is set after it and kept.
        SelectBusSearchType(0);
        TransportView.transportViewer.BusWhatSearch.setText(name);
        SearchDoneList.clear();

        SearchClass sc = ApplicationContext.getSearchClass();
        SQLiteCursor q = null;
        LastSearchByRouteNum = false;
        // 0 marks a list that is not split into directions.
        FrontDirectionCount = 0;

        try {
            if (type == 0) {
                q = sc.getBusstop(name);
                LastSearchByRouteList = false;
                SearchStationOrRoute = true;
            } else {
                q = sc.getRoutes(name);
                LastSearchByRouteList = true;
                SearchStationOrRoute = false;
                // A route search drops any path that is highlighted on the map.
                GLRenderer.MapViewGL.UnselectPath();
            }

            while (q.next()) {

                SearchItem c = new SearchItem();
                // Only stop rows carry coordinates and uuid; the doubles from the database are
                // narrowed to float.
                c.Type = type == 0 ? "bus" : "route";
                c.idnum = q.intValue("id");
                if (type == 0) {
                    c.x = (float) q.doubleValue("x");
                    c.y = (float) q.doubleValue("y");
                    c.uuid = q.intValue("uuid");
                }
                c.Name = q.stringValue("name");
                SearchDoneList.add(c);
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (q != null) q.dispose();
        }

        // An empty list, including one left empty by a query error, shows an alert instead of
        // switching to window state 2 and recording the search.
        if (SearchDoneList.size() != 0) {
            Main.hideKeyboard(TransportView.transportViewer.BusWhatSearch);
            TransportView.transportViewer.BusWhatSearch.clearFocus();
            TransportView.transportViewer.SetWindowState(2);

            // Kind 3 records a route search and kind 4 a stop search, each with an empty extra
            // list.
            if (LastSearchByRouteList) BookmarkController.bookmarks.AddLastSearch(name, 3, new ArrayList<Object>());
            else BookmarkController.bookmarks.AddLastSearch(name, 4, new ArrayList<Object>());
        } else {
            Main.cApplication.showAlert("QuabeNia", "Ничего не найдено", Map.mapViewer);
        }
        ((TransportView.TableWithSectionsAdapterStations) TransportView.transportViewer.BusSearchResultTable.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Inner, non-static class, so doInBackground reaches the enclosing controller's pathFinding.
     */
    class LoadPathFindingDataTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before loading and marks the map as busy with routing data.
            Map.mapViewer.setOnRoutingLoading(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the UI thread: the car graph is loaded from the active database first, then
            // the transport path-finding data is preloaded.
            CarPathFinding.loadData(ApplicationContext.getActiveDatabase());
            pathFinding.PreloadData();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after loading and restores the controls that
            // SelectBusSearchType hid.
            TransportView.transportViewer.LoadPathfinding();
            TransportView.transportViewer.PathFindingTypeBus.performClick();
            Map.mapViewer.setOnRoutingLoading(false);
        }
    }
}
