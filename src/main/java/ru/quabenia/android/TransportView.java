/*
 * Runs the transport panel over the map, which has two modes. One is a text search for stops or
 * route numbers whose results fill a sectioned list. The other finds a path between two chosen
 * points, either by public transport or by car. Search results, the chosen points and the path
 * result live in the static trans controller, and drawn paths live in GLRenderer.MapViewGL. Both
 * list adapters read that shared state on each redraw, so any change to it must be followed by
 * notifyDataSetChanged. The constructor looks up every widget in Map.mapViewer, so that activity
 * must already have its layout. It also registers the instance as transportViewer, which the
 * adapters use to switch the window state.
 */
package ru.quabenia.android;

import static ru.quabenia.android.Controllers.TransportController.trans;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.quabenia.android.Controllers.BookmarkController;
import ru.quabenia.android.Controllers.MapController;
import ru.quabenia.android.Controllers.PathFinding;
import ru.quabenia.android.CustomItems.CheckPointItem;
import ru.quabenia.android.CustomItems.SearchItem;
import ru.quabenia.android.MapRender.GLRenderer;
import ru.quabenia.android.search.CarPathFinding;
import ru.quabenia.android.search.SearchClass;
import ru.quabenia.android.sqlite.SQLiteCursor;
import ru.quabenia.android.sqlite.SQLiteDatabase;
import ru.quabenia.android.sqlite.SQLiteException;
import ru.quabenia.android.stuff.TableWithSectionsAdapter;

public class TransportView implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener, View.OnKeyListener, AdapterView.OnItemClickListener {

	/**
	 * Set by the constructor and null until then. The adapters' row clicks reach the panel through
	 * it to call SetWindowState.
	 */
	public static TransportView transportViewer = null;
	
	/**
	 * Search field for a stop name or a route number. Pressing Enter in it runs the search in
	 * onKey.
	 */
	public EditText BusWhatSearch;
	/**
	 * onClick tells this button's two roles apart only by comparing the text of BusRFRButtonText
	 * with "Поиск пути".
	 */
	public ImageView BusRFRButton;
	public TextView BusRFRButtonText;
	/**
	 * Two-way control; onClick always selects one half and clears the other. Bus selected means
	 * search by stop name (type 0 in onKey); route selected means search by route number (type 1).
	 */
	public ImageView BusSPSSegmentControlBus;
	public ImageView BusSPSSegmentControlRoute;
	
	/**
	 * Path-finding pane; SetWindowState shows either it or SPSView, depending on
	 * IsPathFindingEnabled.
	 */
	public View RouteView;
	public View SPSView;
	
	public ImageView ChangePointsButton;
	public ImageView FindButton;
	public TextView FindButtonText;
	/**
	 * Transport mode for path finding. When the bus half is selected, the search runs over public
	 * transport and the results list switches to its per-variant layout; otherwise it is a car
	 * route with a two-row list.
	 */
	public ImageView PathFindingTypeBus;
	public ImageView PathFindingTypeCar;
	public ImageView PathfindingField1;
	public ImageView PathfindingField2;
	TextView BarName;
	public TextView PleaseWaitLabel;
	
	
	public ListView BusSearchResultTable;
	public ListView CheckPointTable;
	/**
	 * The point fields show text only. The chosen points themselves are kept in
	 * trans.FirstPointItem and trans.SecondPointItem, and onFocusChange rewrites the text from
	 * them.
	 */
	public EditText FirstPoint;
	public EditText SecondPoint;
	
	public ProgressBar Indicator;
	ImageView BookMarkButton2;
	public ImageView setStartButton, setEndButton;

	View transportLayout;

	/**
	 * Last state passed to SetWindowState. 0 hides the panel, 1 shows it without results, 2 shows
	 * it with the results list, and 3 keeps the panel but hides both panes and the list.
	 */
	public int CurrentWindowState;
	
	/**
	 * Switches both the panel and TableWithSectionsAdapterStations between search results and path
	 * results. It is set by showPathFinding and cleared by the BusRFRButton branch of onClick.
	 */
	boolean IsPathFindingEnabled;
	
	/**
	 * Adapter for BusSearchResultTable with three layouts. Path finding by bus has one section per
	 * route variant; path finding by car has one section of two rows; route-number search has
	 * info, forward and backward sections; plain search has one section over trans.SearchDoneList.
	 */
	public class TableWithSectionsAdapterStations extends TableWithSectionsAdapter  {

		public TableWithSectionsAdapterStations(LayoutInflater inflater) {
			super(inflater);
		}
		
		@Override
		protected boolean needDisclosureButton(int section, int row) {	
			// Path rows have no disclosure button; only search results get one.
			if (IsPathFindingEnabled)
				return false;
			return true;
		}
		
		@Override
		protected void DisclosureButtonClick(int section, int row) {
			// Maps a section and row to an index in SearchDoneList, as textForRowInSection does.
			// For example, with FrontDirectionCount 5, section 2 row 1 gives index 6. The info
			// section of a route-number search maps to -1, so the click does nothing.
			int CurrentRow = -1;
			if ((trans.LastSearchByRouteNum == false && section == 0) || (trans.LastSearchByRouteNum == true && section == 1))
				CurrentRow = row;
			else if (trans.LastSearchByRouteNum == true && section == 2)
				CurrentRow = trans.FrontDirectionCount+row;
			
			if ((CurrentRow >= 0 && CurrentRow < trans.SearchDoneList.size())) {
				trans.CurrentSearchItem = trans.SearchDoneList.get(CurrentRow);
				
				Main.hideKeyboard(BusWhatSearch);
				BusWhatSearch.clearFocus();
				
				// A stop is loaded when stop search is active with FrontDirectionCount not -1, or
				// after a route-number search. Otherwise the item is loaded as a route.
				if ((BusSPSSegmentControlBus.isSelected() && trans.FrontDirectionCount != -1) || trans.LastSearchByRouteNum)
					trans.LoadBusStop(trans.CurrentSearchItem);
				else
					trans.LoadRoute(trans.CurrentSearchItem);
				
			}
			
		}
		
		@Override
		protected int numberOfSections() {
			// Route-number search always has 3 sections. Path finding with nothing drawn has 0.
			// Bus path finding has one section per entry whose transfer is 0, since each such
			// entry starts a variant. Car path finding keeps the default 1.
			int count = 1;
			
		    if (trans.LastSearchByRouteNum)
		    	count = 3;
		    else if (IsPathFindingEnabled) {
		    	if (GLRenderer.MapViewGL.paths.size() == 0)
		    		count = 0;
		    	else if (PathFindingTypeBus.isSelected()) {
		    		count = 0;
		    		for (int i = 0; i < trans.pathFinding.path_count; i++)
		    			if (trans.pathFinding.path[i].transfer == 0)
		    				count++;
		    	}
		    }
			return count;
		}

		@Override
		protected int numberOfRowsInSection(int section) {
			if (IsPathFindingEnabled) {
				if (GLRenderer.MapViewGL.paths.size() == 0)
					return 0;
		    	if (!PathFindingTypeBus.isSelected()) {
		    		// Car route: row 0 holds the length and row 1 is "go to map".
		    		return 2;
		    	} else {
		    		// In bus mode, row 0 is "show on map" (the +1 at the end). Each later segment
		    		// adds its own rows. A transport segment always takes 4 rows: kind and length,
		    		// routes, from, and to. A walking segment takes 1 row, plus 1 for each known
		    		// start or end stop. For example, walk to a stop (2) + bus (4) + walk from a
		    		// stop (2) gives 1 + 8 = 9 rows. Only the legs of this section's variant are
		    		// counted: each entry whose transfer is 0 starts the next variant.
		    		int count = 0, sec = -1;
					for (int i = 0; i < trans.pathFinding.path_count; i++) {
						if (trans.pathFinding.path[i].transfer == 0)
							sec++;
						if (sec != section)
							continue;
						if (trans.pathFinding.path[i].trans_id.size() != 0)
							count += 4;
						else {
							count += 1;
							if (trans.pathFinding.path[i].id_es != -1)
								count += 1;
							if (trans.pathFinding.path[i].id_ss != -1)
								count += 1;
						}
					}
					return count+1;
		    	}
		    }
			// Sections 1 and 2 split SearchDoneList at FrontDirectionCount. For example, 12 items
			// with FrontDirectionCount 5 give 5 forward rows and 7 backward rows.
			if (trans.LastSearchByRouteNum) {
				if (section == 0)
					return 3;
				else if (section == 1)
					return trans.FrontDirectionCount;
				else
					return trans.SearchDoneList.size()-trans.FrontDirectionCount;
			}
			return trans.SearchDoneList.size();
		}
		
		@Override
		protected int colorForRowInSection(int section, int row) {
			// Marks the clickable row in blue. In bus mode that is row 0, "show on map"; in car
			// mode it is every row except 0, which here means only row 1, "go to map".
			if (IsPathFindingEnabled) {
				if (PathFindingTypeBus.isSelected() ? row == 0 : row != 0)
					return Color.BLUE;
			}
			return super.colorForRowInSection(section, row);
		}
		
		@Override
		protected int backgroundForRowInSection(int section, int row) {
			if (IsPathFindingEnabled) {
				// Gives the heading row of each leg (field 0) a light gray background. The leg is
				// found by the same row walk as textForRowInSection.
				if (PathFindingTypeBus.isSelected()) {
					if (row == 0)
						return Color.TRANSPARENT;
					
					int CurrentNum = 0;
					int num = 1;
					int SecNum = 0;
					// The outer loop counts entries with transfer 0 to reach the first entry of
					// this section. The inner loop then adds up each leg's rows (4 for transport,
					// 1 plus 1 per known stop for walking) until the leg holding row-1 is found.
					// Setting i to path_count makes the outer loop end after the break.
					for (int i = 0; i < trans.pathFinding.path_count; i++) {
						if (trans.pathFinding.path[i].transfer != 0)
							continue;
						if (SecNum == section) {
							for (int j = i; j < trans.pathFinding.path_count; j++) {
								int c = 0;
								if (trans.pathFinding.path[j].id_ss != -1)
									c += 1;
								if (trans.pathFinding.path[j].id_es != -1)
									c += 1;
								if (trans.pathFinding.path[j].trans_id.size() != 0)
									c = 4;
								else
									c += 1;
								if (row-1 >= CurrentNum && row-1 < CurrentNum+c) {
									i = trans.pathFinding.path_count;
									break;
								} else
									CurrentNum += c;
								num++;
							}
							continue;
						}
						SecNum++;
					}
					// Offset of the row inside its leg. For example, with a walking leg of 2 rows
					// followed by a bus leg, row 3 gives CurrentNum 2 and field 3-2-1 = 0, so it
					// is the bus heading.
					int field = (row)-CurrentNum-1;
					if (field == 0)
						return Color.LTGRAY;
				}
			}
			return super.backgroundForRowInSection(section, row);
		}
		
		@Override
		protected String textForRowInSection(int section, int row) {
			if (IsPathFindingEnabled) {
				if (!PathFindingTypeBus.isSelected()) {
					// lastRouteLen is divided by 1000 for kilometres, so 2345 becomes "2.35 км".
					return (row == 0) ? String.format("Длина пути: %.2f км", CarPathFinding.lastRouteLen/1000.0f) : "Перейти на карту";
				}
				if (row == 0)
					return "Показать на карте";
				
				// Same leg walk as backgroundForRowInSection. It also keeps the leg found in
				// CurrentPath, and num ends as that leg's 1-based position in its variant, because
				// num only grows for legs that were skipped.
				int CurrentNum = 0;
				int num = 1;
				int SecNum = 0;
				PathFinding.ywf_way_res CurrentPath = null;
				for (int i = 0; i < trans.pathFinding.path_count; i++) {
					if (trans.pathFinding.path[i].transfer != 0)
						continue;
					if (SecNum == section) {
						for (int j = i; j < trans.pathFinding.path_count; j++) {
							int c = 0;
							if (trans.pathFinding.path[j].id_ss != -1)
								c += 1;
							if (trans.pathFinding.path[j].id_es != -1)
								c += 1;
							if (trans.pathFinding.path[j].trans_id.size() != 0)
								c = 4;
							else
								c += 1;
							if (row-1 >= CurrentNum && row-1 < CurrentNum+c) {
								CurrentPath = trans.pathFinding.path[j];
								i = trans.pathFinding.path_count;
								break;
							} else
								CurrentNum += c;
							num++;
						}
						continue;
					}
					SecNum++;
				}
				int field = (row)-CurrentNum-1;
				// Walking leg. Field 1 shows the start stop if known, otherwise the end stop.
				// Field 2 exists only when both stops are known. For example, id_ss -1 and id_es 7
				// give 2 rows, and field 1 takes the "до:" branch.
				if (CurrentPath.trans_id.size() == 0) {
					if (field == 0) {
						return String.format("%d) Пешком: %.2f км", num, CurrentPath.len/1000.0f);
					} else if (field == 1) {
						if (CurrentPath.id_ss != -1) {
							SearchClass sc = ApplicationContext.getSearchClass();
							try {
								SearchItem info = sc.getBusstopInfo(CurrentPath.id_ss);
								if (info != null)
									return String.format("от: %s", info.Name);
								else
									return String.format("от: error!");
							} catch (SQLiteException e) {
								// A failed lookup prints the error and falls through to the final
								// return null.
								e.printStackTrace();
							}
						} else if (CurrentPath.id_es != -1) {
							SearchClass sc = ApplicationContext.getSearchClass();
							try {
								SearchItem info = sc.getBusstopInfo(CurrentPath.id_es);
								if (info != null)
									return String.format("до: %s", info.Name);
								else
									return String.format("до: error!");
							} catch (SQLiteException e) {
								e.printStackTrace();
							}
						}
					} else if (field == 2) {
						if (CurrentPath.id_es != -1) {
							SearchClass sc = ApplicationContext.getSearchClass();
							try {
								SearchItem info = sc.getBusstopInfo(CurrentPath.id_es);
								if (info != null)
									return String.format("до: %s", info.Name);
								else
									return String.format("до: error!");
							} catch (SQLiteException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					// Transport leg, always 4 fields: the heading (kind from the start stop's
					// goid: 29, 30 and 31 pick the bus, tram and metro labels, and any other goid
					// falls through to null), the route names, the start stop and the end stop.
					if (field == 0) {
						SearchClass sc = ApplicationContext.getSearchClass();
						try {
							SearchItem info = sc.getBusstopInfo(CurrentPath.id_ss);
							if (info != null) {
								if (info.goid == 29)
									return String.format("%d) Автобус: %.2f км", num, CurrentPath.len/100.0f);
								if (info.goid == 30)
									return String.format("%d) Трамвай: %.2f км", num, CurrentPath.len/100.0f);
								if (info.goid == 31)
									return String.format("%d) Метро: %.2f км", num, CurrentPath.len/100.0f);
							}
						} catch (SQLiteException e) {
							e.printStackTrace();
						}
					} else if (field == 1) {
						// Route names that fail or come back null are skipped. Only when none
						// resolve does the row show the error text.
						String result = "";
						for (int n = 0; n < CurrentPath.trans_id.size(); n++) {
							SearchClass sc = ApplicationContext.getSearchClass();
							int idnum = CurrentPath.trans_id.get(n).intValue();
							try {
								String routeName = sc.getRouteInfo(idnum);
								if (routeName != null) {
									if (result.length() != 0)
										result += ", ";
									result += routeName;
								}			
							} catch (SQLiteException e) {
								e.printStackTrace();
							}
						}
						if (result.length() != 0) {
							return String.format("Маршруты: %s", result);
						} else {
							return String.format("Маршруты: error!");
						}
					} else if (field == 2) {
						SearchClass sc = ApplicationContext.getSearchClass();
						try {
							SearchItem info = sc.getBusstopInfo(CurrentPath.id_ss);
							if (info != null)
								return String.format("от: %s", info.Name);
							else
								return String.format("от: error!");
						} catch (SQLiteException e) {
							e.printStackTrace();
						}
					} else if (field == 3) {
						SearchClass sc = ApplicationContext.getSearchClass();
						try {
							SearchItem info = sc.getBusstopInfo(CurrentPath.id_es);
							if (info != null)
								return String.format("до: %s", info.Name);
							else
								return String.format("до: error!");
						} catch (SQLiteException e) {
							e.printStackTrace();
						}
					}
				}
				return null;
			}
			// Search modes from here on. An empty result list gives blank rows.
			if (trans.SearchDoneList.size() == 0)
				return "";
			
			int CurrentRow = -1;
			if ((trans.LastSearchByRouteNum == false && section == 0) || (trans.LastSearchByRouteNum == true && section == 1))
				CurrentRow = row;
			else if (trans.LastSearchByRouteNum == true && section == 2)
				CurrentRow = trans.FrontDirectionCount+row;
			if (CurrentRow != -1) {
				SearchItem item = trans.SearchDoneList.get(CurrentRow);
				
				return item.Name;
			} else if (trans.CurrentSearchItem != null) {
				// Info section of a route-number search. Row 0 is the route itself, row 1 the
				// first stop (index 0), and row 2 the last stop of the forward direction (index
				// FrontDirectionCount-1).
				SearchItem temp1 = trans.SearchDoneList.get(0);
				SearchItem temp2 = trans.SearchDoneList.get(trans.FrontDirectionCount-1);
				
				if (row == 0)
					return (String.format("маршрут № %s", trans.CurrentSearchItem.Name));
				else if (row == 1)
					return (String.format("начальная: %s", temp1.Name));
				else
					return (String.format("конечная: %s", temp2.Name));
			}
			return null;
		}

		@Override
		protected String headerForSection(int section) {
			// Bus path finding titles each variant section. Car mode shows an empty header.
			if (IsPathFindingEnabled) {
				if (PathFindingTypeBus.isSelected())
					return "Вариант пути";
				return "";
			}
			if (trans.LastSearchByRouteNum) {
				if (section == 0)
					return "Информация";
				else
					if (section == 1)
						return "Прямой маршрут";
					else
						return "Обратный маршрут";
			} else if (trans.LastSearchByRouteList) {
				if (trans.SearchStationOrRoute)
					return "Проходящий транспорт:";
				else
					return "Найденный транспорт:";
			}
			return null;
		}
		
		@Override 
		protected boolean clickForRow(Context context, int section, int row) {
			// In bus mode, row 0 draws that variant on the map. In car mode, row 1 is "go to map".
			// Both switch to state 3, which hides the list.
			if (IsPathFindingEnabled) {
				if (PathFindingTypeBus.isSelected()) {
					if (row == 0) {
						GLRenderer.MapViewGL.ShowPublicRoute(section);
						transportViewer.SetWindowState(3);
					}
				} else {
					if (row == 1)
						transportViewer.SetWindowState(3);
				}
			} else {
				// Row-to-index mapping as in DisclosureButtonClick, extended to the info section.
				// Info rows 1 and 2 open the first and last stop of the forward direction. Row 0
				// shows the route item itself and leaves CurrentRow at -1.
				int CurrentRow = -1;
				if ((trans.LastSearchByRouteNum == false && section == 0) || (trans.LastSearchByRouteNum == true && section == 1))
					CurrentRow = row;
				else if (trans.LastSearchByRouteNum == true && section == 2)
					CurrentRow = trans.FrontDirectionCount+row;
				else if (trans.LastSearchByRouteNum == true && section == 0) {
					if (row == 1)
						CurrentRow = 0;
					else if (row == 2)
						CurrentRow = trans.FrontDirectionCount-1;
					else {
						transportViewer.SetWindowState(3);
						MapController.map.ShowAddress(trans.CurrentSearchItem);
					}
				}
				if (CurrentRow != -1) {
					transportViewer.SetWindowState(3);
					// In plain search, the clicked item becomes the current item. In route-number
					// search, the route stays current and only the map moves to the clicked stop.
					if (trans.LastSearchByRouteNum == false)
						trans.CurrentSearchItem = trans.SearchDoneList.get(CurrentRow);
					MapController.map.ShowAddress(trans.SearchDoneList.get(CurrentRow));
					// Items whose Type is "bus" are also recorded as a last search. The params go
					// in a fixed order (idnum, Name, Type, uuid, goid, then x and y truncated to
					// int) with category 9.
					if (trans.CurrentSearchItem.Type.compareTo("bus") == 0) {
						ArrayList<Object> params = new ArrayList<Object>();
						params.add(trans.CurrentSearchItem.idnum);
						params.add(trans.CurrentSearchItem.Name);
						params.add(trans.CurrentSearchItem.Type);
						params.add(trans.CurrentSearchItem.uuid);
						params.add(trans.CurrentSearchItem.goid);
						params.add((int)trans.CurrentSearchItem.x);
						params.add((int)trans.CurrentSearchItem.y);
						BookmarkController.bookmarks.AddLastSearch(trans.CurrentSearchItem.Name, 9, params);
					}
				}
			}
			return false;
		}
		
		@Override 
		protected boolean clickForHeader(Context context, int section) {
		
			return false;
		}
	}
	
	/**
	 * Sets the flag before selecting search type 1. SetWindowState and the stations adapter read
	 * the flag to choose the route pane and the path rows.
	 */
	public void showPathFinding() {
		IsPathFindingEnabled = true;
		trans.SelectBusSearchType(1);
	}
	
	/**
	 * Single-section list of candidate points that onKey collects in trans.CheckPointArray. Types
	 * 0, 1 and 4 are labelled stop, address and metro; any other type gets null text.
	 */
	public class TableWithSectionsAdapterPoints extends TableWithSectionsAdapter  {

		public TableWithSectionsAdapterPoints(LayoutInflater inflater) {
			super(inflater);
		}
		
		@Override
		protected int numberOfSections() {
		    return 1;
		}

		@Override
		protected int numberOfRowsInSection(int section) {
			return trans.CheckPointArray.size();
		}

		@Override
		protected String textForRowInSection(int section, int row) {
			CheckPointItem item = trans.CheckPointArray.get(row);
			
			return (item.type == 0) ? String.format("Остановка: %s", item.Name) : (item.type == 1) ? String.format("Адрес: %s", item.Name) : (item.type == 4) ? String.format("Метро: %s", item.Name) : null;
		}

		@Override
		protected String headerForSection(int section) {
			return "Варианты пунктов";
		}
		@Override 
		protected boolean clickForRow(Context context, int section, int row) {
			// Stores the item for whichever field trans.ChosenPointField holds, as recorded by
			// onFocusChange; anything other than FirstPoint counts as the second point.
			// ChosenPointField must be set here, since setText is called on it for types 0, 1 and
			// 4.
			CheckPointItem item = trans.CheckPointArray.get(row);
			if (trans.ChosenPointField == FirstPoint) {
				trans.FirstPointItem = item;
			}
			else {
				trans.SecondPointItem = item;
			}
			if (item.type == 0)
				trans.ChosenPointField.setText(String.format("Остановка: %s", item.Name));
			else if (item.type == 1)
				trans.ChosenPointField.setText(String.format("Адрес: %s", item.Name));
			else if (item.type == 4)
				trans.ChosenPointField.setText(String.format("Метро: %s", item.Name));
			// Clearing the field reference means a later Enter in onKey needs a new focus gain
			// before it can search again.
			trans.ChosenPointField = null;
			CheckPointTable.setVisibility(View.INVISIBLE);
			return false;
		}
	}
		
	/**
	 * Finds each widget in Map.mapViewer and wires this object as their listener. Stop search and
	 * the bus path type start selected, and the panel starts in state 0.
	 */
	public TransportView() {
		transportViewer = this;
		
		BusWhatSearch = (EditText)Map.mapViewer.findViewById(R.id.BusSearch);
		BusWhatSearch.setOnClickListener(this);
		BusWhatSearch.addTextChangedListener(this);
		BusWhatSearch.setOnFocusChangeListener(this);
		BusWhatSearch.setOnKeyListener(this);
		
		BusRFRButton = (ImageView)Map.mapViewer.findViewById(R.id.TranPathButton);
		BusRFRButton.setOnClickListener(this);
		BusRFRButtonText = (TextView)Map.mapViewer.findViewById(R.id.TransportType);
		
		BusSPSSegmentControlBus = (ImageView)Map.mapViewer.findViewById(R.id.BusSPSSegmentControlBus);
		BusSPSSegmentControlBus.setSelected(true);
		BusSPSSegmentControlBus.setOnClickListener(this);
		BusSPSSegmentControlRoute = (ImageView)Map.mapViewer.findViewById(R.id.BusSPSSegmentControlRoute);
		BusSPSSegmentControlRoute.setOnClickListener(this);
		
		RouteView = Map.mapViewer.findViewById(R.id.PathFindingView);
		SPSView = Map.mapViewer.findViewById(R.id.TransportSearchView);
		
		ChangePointsButton = (ImageView)Map.mapViewer.findViewById(R.id.ChangePointsButton);
    	ChangePointsButton.setOnClickListener(this);
    	FindButton = (ImageView)Map.mapViewer.findViewById(R.id.FindButton);
    	FindButton.setOnClickListener(this);
    	FindButtonText = (TextView)Map.mapViewer.findViewById(R.id.FindButtonText);
    	PathFindingTypeBus = (ImageView)Map.mapViewer.findViewById(R.id.PathFindingTypeBus);
    	PathFindingTypeBus.setOnClickListener(this);
    	PathFindingTypeBus.setSelected(true);
    	PathFindingTypeCar = (ImageView)Map.mapViewer.findViewById(R.id.PathFindingTypeCar);
    	PathFindingTypeCar.setOnClickListener(this);
    	
    	BookMarkButton2 = (ImageView)Map.mapViewer.findViewById(R.id.BookMarkButton2);
    	BookMarkButton2.setOnClickListener(this);
		
		PleaseWaitLabel = (TextView)Map.mapViewer.findViewById(R.id.PleaseWaitLabel);
		// The wait label starts visible. LoadPathfinding and the end of a path search hide it
		// again.
		PleaseWaitLabel.setVisibility(View.VISIBLE);

    	BusSearchResultTable = (ListView)Map.mapViewer.findViewById(R.id.BusSearchResultTable);
		BusSearchResultTable.setDivider(null);
		BusSearchResultTable.setDividerHeight(0);
		BusSearchResultTable.setAdapter(new TableWithSectionsAdapterStations(Map.mapViewer.getLayoutInflater()));
		BusSearchResultTable.setOnItemClickListener(this);
		
		PathfindingField1 = (ImageView)Map.mapViewer.findViewById(R.id.PathfindingField1);
		PathfindingField2 = (ImageView)Map.mapViewer.findViewById(R.id.PathfindingField2);

		CheckPointTable = (ListView)Map.mapViewer.findViewById(R.id.CheckPointTable);
		CheckPointTable.setAdapter(new TableWithSectionsAdapterPoints(Map.mapViewer.getLayoutInflater()));
		CheckPointTable.setDivider(null);
		CheckPointTable.setDividerHeight(0);
		CheckPointTable.setOnItemClickListener(this);
		
		FirstPoint = (EditText)Map.mapViewer.findViewById(R.id.FirstPoint);
		FirstPoint.setOnClickListener(this);
		FirstPoint.setOnFocusChangeListener(this);
		FirstPoint.setOnKeyListener(this);
		
		SecondPoint = (EditText)Map.mapViewer.findViewById(R.id.SecondPoint);		
		SecondPoint.setOnClickListener(this);
		SecondPoint.setOnFocusChangeListener(this);
		SecondPoint.setOnKeyListener(this);
		
		Indicator = (ProgressBar)Map.mapViewer.findViewById(R.id.Indicator);
		transportLayout = Map.mapViewer.findViewById(R.id.Transport);
		
		// Only the text is set here. trans.FirstPointItem is not touched.
		FirstPoint.setText("Текущее местоположение");
		
		BookMarkButton2.setOnClickListener(this);	
		
		CurrentWindowState = 0;
		
		// Each "current place" button makes a type 2 point from the GPS position at click time.
		// FindButton refreshes type 2 points from GPS again just before searching.
		Map.mapViewer.findViewById(R.id.setStart_in_current_place).setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {				
				FirstPoint.setText("Текущее местоположение", TextView.BufferType.NORMAL);
				CheckPointItem item = new CheckPointItem();
				item.type = 2;
				item.x = GLRenderer.MapViewGL.GpsLocation.x; item.y = GLRenderer.MapViewGL.GpsLocation.y;
				trans.FirstPointItem = item;
			}
		});
		Map.mapViewer.findViewById(R.id.setEnd_in_current_place).setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				SecondPoint.setText("Текущее местоположение", TextView.BufferType.NORMAL);
				CheckPointItem item = new CheckPointItem();
				item.type = 2;
				item.x = GLRenderer.MapViewGL.GpsLocation.x; item.y = GLRenderer.MapViewGL.GpsLocation.y;
				trans.SecondPointItem = item;
			}
		});
		
		IsPathFindingEnabled = false;
		
		
	}
	
	@Override
	public void onClick(View v) {
		// Switching search type always returns to state 1 with an empty field. It sets the hint,
		// allows digits only for route numbers, and resets the search flags and controller.
		if (v == BusSPSSegmentControlBus || v == BusSPSSegmentControlRoute) {
			
			SetWindowState(1);
			
			// обновление поиска
			BusWhatSearch.setText("");
			Main.showKeyboard(BusWhatSearch);
			
			if (v == BusSPSSegmentControlBus) {
				BusSPSSegmentControlBus.setSelected(true);
				BusSPSSegmentControlRoute.setSelected(false);
				BusWhatSearch.setHint("Название остановки");
				BusWhatSearch.setInputType(InputType.TYPE_CLASS_TEXT);
			} else if (v == BusSPSSegmentControlRoute) {
				BusSPSSegmentControlBus.setSelected(false);
				BusSPSSegmentControlRoute.setSelected(true);
				BusWhatSearch.setHint("Номер маршрута");
				BusWhatSearch.setInputType(InputType.TYPE_CLASS_NUMBER);
			} 
			trans.LastSearchByRouteNum = false;
			trans.LastSearchByRouteList = false;
			
			trans.Clear();
		} else if (v == PathFindingTypeBus || v == PathFindingTypeCar) {
			if (v == PathFindingTypeBus) {
				PathFindingTypeBus.setSelected(true);
				PathFindingTypeCar.setSelected(false);
			} else if (v == PathFindingTypeCar) {
				PathFindingTypeBus.setSelected(false);
				PathFindingTypeCar.setSelected(true);
			}
			// Clearing the drawn paths makes the stations adapter report 0 sections until the next
			// search. State 1 also hides the list.
			GLRenderer.MapViewGL.paths.clear();
			GLRenderer.MapViewGL.pathsPoints.clear();
			SetWindowState(1);
		} else if (v == ChangePointsButton) {
			// Swaps the point items and the field texts together, so each text still matches its
			// item. It runs if at least one point is set.
			if (trans.FirstPointItem != null || trans.SecondPointItem != null) {
				CheckPointItem temp = trans.FirstPointItem;
				trans.FirstPointItem = trans.SecondPointItem;
				trans.SecondPointItem = temp;
				String tempstr = FirstPoint.getText().toString();
				FirstPoint.setText(SecondPoint.getText());
				SecondPoint.setText(tempstr);
			}
		} else if (v == BusRFRButton) {
			if (BusRFRButtonText.getText().toString().compareTo("Поиск пути") == 0) {
				showPathFinding();
			} else {
				IsPathFindingEnabled = false;
				trans.SelectBusSearchType(0);
			}
		} else if (v == BookMarkButton2) {
			Map.mapViewer.startActivity(new Intent(Map.mapViewer, BookmarkActivity.class));
		} else if (v == FindButton) {
			// Both points are required. A GPS position of exactly (0,0) counts as no fix, and is
			// rejected only when one of the points is the current location (type 2).
			if (trans.FirstPointItem != null && trans.SecondPointItem != null) {
				if (((trans.FirstPointItem.type == 2 || trans.SecondPointItem.type == 2) && (GLRenderer.MapViewGL.GpsLocation.x == 0 && GLRenderer.MapViewGL.GpsLocation.y == 0)) == false) {
					
					// Address points (type 1) carry only a house guid, so their coordinates are
					// read from HouseInfo here. If no row matches, the point keeps its previous x
					// and y.
					if (trans.FirstPointItem.type == 1) {
						SQLiteDatabase db = ApplicationContext.getActiveDatabase();
						SQLiteCursor cursor = null;
						try {
							cursor = db.query("SELECT x,y FROM HouseInfo WHERE id = ?", trans.FirstPointItem.guid);
							if (cursor.next()) {
								trans.FirstPointItem.x = (float)cursor.doubleValue("x");
								trans.FirstPointItem.y = (float)cursor.doubleValue("y");								
							}						
						} catch (SQLiteException e) {
							e.printStackTrace();
						} finally {
							if (cursor != null)
								cursor.dispose();
						}
						
					} else if (trans.FirstPointItem.type == 2) {
						trans.FirstPointItem.x = GLRenderer.MapViewGL.GpsLocation.x; trans.FirstPointItem.y = GLRenderer.MapViewGL.GpsLocation.y;
					}
					
					if (trans.SecondPointItem.type == 1) {
						SQLiteDatabase db = ApplicationContext.getActiveDatabase();
						SQLiteCursor cursor = null;
						try {
							cursor = db.query("SELECT x,y FROM HouseInfo WHERE id = ?", trans.SecondPointItem.guid);
							if (cursor.next()) {
								trans.SecondPointItem.x = (float)cursor.doubleValue("x");
								trans.SecondPointItem.y = (float)cursor.doubleValue("y");								
							}						
							cursor.dispose();
						} catch (SQLiteException e) {
							e.printStackTrace();
						} finally {
							if (cursor != null)
								cursor.dispose();
						}
					} else if (trans.SecondPointItem.type == 2) {
						trans.SecondPointItem.x = GLRenderer.MapViewGL.GpsLocation.x; trans.SecondPointItem.y = GLRenderer.MapViewGL.GpsLocation.y;
					}
					
					// Identical start and end coordinates give an alert instead of a search.
					if (trans.FirstPointItem.x == trans.SecondPointItem.x && trans.FirstPointItem.y == trans.SecondPointItem.y) {
						Main.cApplication.showAlert("QuabeNia", "Начало и конец пути совпадают", Map.mapViewer);
					} else {
						// Every path control is hidden while the wait label shows. onFinish
						// restores the same set, whether or not a path is found.
						FindButton.setVisibility(View.INVISIBLE);
						PathFindingTypeBus.setVisibility(View.INVISIBLE);
						PathFindingTypeCar.setVisibility(View.INVISIBLE);
						FirstPoint.setVisibility(View.INVISIBLE);
						SecondPoint.setVisibility(View.INVISIBLE);
						ChangePointsButton.setVisibility(View.INVISIBLE);
						
						FindButtonText.setVisibility(View.INVISIBLE);
						BusRFRButtonText.setVisibility(View.INVISIBLE);
						BusRFRButton.setVisibility(View.INVISIBLE);
						
						PathfindingField1.setVisibility(View.INVISIBLE);
						PathfindingField2.setVisibility(View.INVISIBLE);
						
						Map.mapViewer.findViewById(R.id.setStart_in_current_place).setVisibility(View.INVISIBLE);
						Map.mapViewer.findViewById(R.id.setEnd_in_current_place).setVisibility(View.INVISIBLE);						
						
						PleaseWaitLabel.setVisibility(View.VISIBLE);
						PleaseWaitLabel.setText("Пожалуйста подождите, поиск...");
						
						// short delay so the "please wait" label is drawn before the search runs
						new CountDownTimer(300, 1) {

							 @Override
							 public void onFinish() {
								 // Car mode fills Path through CarPathFinding.searchRoute. Bus
								 // mode runs trans.pathFinding.SearchRout and draws variant 0.
								 // After either succeeds, notifyDataSetChanged rebuilds the list
								 // from the new result before state 2 shows it.
								 if (!PathFindingTypeBus.isSelected()) {
									 ArrayList<PointF> Path = new ArrayList<PointF>();
									 PointF start = new PointF(trans.FirstPointItem.x, trans.FirstPointItem.y);
									 PointF end = new PointF(trans.SecondPointItem.x, trans.SecondPointItem.y);
									 boolean found = CarPathFinding.searchRoute(Path, start, end);
									 if (!found) {
										 Main.cApplication.showAlert("QuabeNia", "Путь не найден", Map.mapViewer);
									 } else {
										 GLRenderer.MapViewGL.ShowPath(Path);
										 TableWithSectionsAdapterStations adapter = ((TableWithSectionsAdapterStations)BusSearchResultTable.getAdapter());
										 adapter.notifyDataSetChanged();
										 
										 TransportView.this.SetWindowState(2);
									 }
								 } else {
									 if (trans.pathFinding.SearchRout(trans.FirstPointItem.x, trans.FirstPointItem.y, trans.SecondPointItem.x, trans.SecondPointItem.y)) {
										 GLRenderer.MapViewGL.ShowPublicRoute(0);
										 TableWithSectionsAdapterStations adapter = ((TableWithSectionsAdapterStations)BusSearchResultTable.getAdapter());
										 adapter.notifyDataSetChanged();

										 TransportView.this.SetWindowState(2);
									 } else {
										 Main.cApplication.showAlert("QuabeNia", "Путь не найден", Map.mapViewer);
									 }
								 }

								 FindButton.setVisibility(View.VISIBLE);
								 PathFindingTypeBus.setVisibility(View.VISIBLE);
								 PathFindingTypeCar.setVisibility(View.VISIBLE);
								 FirstPoint.setVisibility(View.VISIBLE);
								 SecondPoint.setVisibility(View.VISIBLE);
								 ChangePointsButton.setVisibility(View.VISIBLE);
								 FindButtonText.setVisibility(View.VISIBLE);
								 BusRFRButtonText.setVisibility(View.VISIBLE);
								 BusRFRButton.setVisibility(View.VISIBLE);
								 PathfindingField1.setVisibility(View.VISIBLE);
								 PathfindingField2.setVisibility(View.VISIBLE);

								 Map.mapViewer.findViewById(R.id.setStart_in_current_place).setVisibility(View.VISIBLE);
								 Map.mapViewer.findViewById(R.id.setEnd_in_current_place).setVisibility(View.VISIBLE);

								 PleaseWaitLabel.setVisibility(View.INVISIBLE);
							 }

							 @Override
							 public void onTick(long millisUntilFinished) {

							 }
						 }.start();
					}
				} else {
					Main.cApplication.showAlert("QuabeNia", "Вы находитесь за пределами карты", Map.mapViewer);
				}
			} else {
				if (trans.FirstPointItem == null)
					Main.cApplication.showAlert("QuabeNia", "Начало пути не выбрано", Map.mapViewer);
				else 
					Main.cApplication.showAlert("QuabeNia", "Конец пути не выбран", Map.mapViewer);
			}
		} else if (v == BusWhatSearch) {
			// Tapping the search field hides the map info card. The bookmarks button is hidden
			// only if the field already has text.
			Map.mapViewer.HideMapInfo();
			if (BusWhatSearch.getText().toString().length() > 0) {
				BookMarkButton2.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Resets all three search flags, empties the field, drops the keyboard and the controller's
	 * results, then selects search type 0.
	 */
	void Show() {
		trans.LastSearchByRouteNum = false;
		trans.LastSearchByRouteList = false;
		trans.SearchStationOrRoute = false;
		
		BusWhatSearch.setText("");
		Main.hideKeyboard(BusWhatSearch);
		BusWhatSearch.clearFocus();
		trans.Clear();
		
		trans.SelectBusSearchType(0);
	}
	
	void Hide() 
	{
		Main.hideKeyboard(BusWhatSearch);
		BusWhatSearch.clearFocus();
	}
	
	

	/**
	 * Shows the path-finding controls and hides both the wait label and the progress indicator.
	 * These are the same controls the FindButton search hides and restores.
	 */
	public void LoadPathfinding() {
		FindButton.setVisibility(View.VISIBLE);
		FindButtonText.setVisibility(View.VISIBLE);
		PathFindingTypeBus.setVisibility(View.VISIBLE);
		PathFindingTypeCar.setVisibility(View.VISIBLE);
		FirstPoint.setVisibility(View.VISIBLE);
		SecondPoint.setVisibility(View.VISIBLE);
		ChangePointsButton.setVisibility(View.VISIBLE);
		
		BusRFRButtonText.setVisibility(View.VISIBLE);
		BusRFRButton.setVisibility(View.VISIBLE);
		
		PathfindingField1.setVisibility(View.VISIBLE);
		PathfindingField2.setVisibility(View.VISIBLE);
		
		Map.mapViewer.findViewById(R.id.setStart_in_current_place).setVisibility(View.VISIBLE);
		Map.mapViewer.findViewById(R.id.setEnd_in_current_place).setVisibility(View.VISIBLE);

		PleaseWaitLabel.setVisibility(View.INVISIBLE);
		Indicator.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Besides showing the panes, it moves MapInfoView below the panel. The margin is 50 or 145
	 * scaled by scaledDensity: for example, a scaledDensity of 2.0 gives 100 pixels in states 0
	 * and 3 and 290 in states 1 and 2.
	 */
	public void SetWindowState(int state) {
		CurrentWindowState = state;
		
		DisplayMetrics metrics = new DisplayMetrics();
		Map.mapViewer.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		if (state == 0) {
			BusSearchResultTable.setVisibility(View.INVISIBLE);
			
			transportLayout.setVisibility(View.INVISIBLE);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((RelativeLayout)Map.mapViewer.MapInfoView).getLayoutParams();
			params.topMargin = (int)(50*metrics.scaledDensity);
			Map.mapViewer.MapInfoView.setLayoutParams(params);
			
			// When the panel closes, the map selection is cleared only if no path is drawn, so a
			// found route stays visible.
			if (GLRenderer.MapViewGL.paths.size() == 0)
				GLRenderer.MapViewGL.UnselectPath();
			
			Hide();
		} else if (state == 1) {
			transportLayout.setVisibility(View.VISIBLE);
			
			BusSearchResultTable.setVisibility(View.INVISIBLE);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((RelativeLayout)Map.mapViewer.MapInfoView).getLayoutParams();
			params.topMargin = (int)(145*metrics.scaledDensity);
			Map.mapViewer.MapInfoView.setLayoutParams(params);
			
			if (IsPathFindingEnabled) {
				RouteView.setVisibility(View.VISIBLE);
				SPSView.setVisibility(View.INVISIBLE);
			} else {
				SPSView.setVisibility(View.VISIBLE);
				RouteView.setVisibility(View.INVISIBLE);
			}
		} else if (state == 2) {
			// State 2 shows the same pane as state 1, plus the results list.
			transportLayout.setVisibility(View.VISIBLE);

			BusSearchResultTable.setVisibility(View.VISIBLE);
			
			if (IsPathFindingEnabled) {
				RouteView.setVisibility(View.VISIBLE);
				SPSView.setVisibility(View.INVISIBLE);
			} else {
				SPSView.setVisibility(View.VISIBLE);
				RouteView.setVisibility(View.INVISIBLE);
			}
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((RelativeLayout)Map.mapViewer.MapInfoView).getLayoutParams();
			params.topMargin = (int)(145*metrics.scaledDensity);
			Map.mapViewer.MapInfoView.setLayoutParams(params);
			
		} else if (state == 3) {
			transportLayout.setVisibility(View.VISIBLE);
			
			BusSearchResultTable.setVisibility(View.INVISIBLE);
			
			SPSView.setVisibility(View.INVISIBLE);
			RouteView.setVisibility(View.INVISIBLE);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((RelativeLayout)Map.mapViewer.MapInfoView).getLayoutParams();
			params.topMargin = (int)(50*metrics.scaledDensity);
			Map.mapViewer.MapInfoView.setLayoutParams(params);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The bookmarks button stays hidden while the focused search field holds text, and returns
		// when the field is emptied.
		if (BusWhatSearch.isFocused()) {
			if (BusWhatSearch.getText().toString().length() != 0) 
				BookMarkButton2.setVisibility(View.INVISIBLE);
			else 
				BookMarkButton2.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// On focus gain, the field being edited is recorded for the candidate list. It is never
		// cleared on focus loss, which lets a pick from CheckPointTable still find the field after
		// onKey has dropped focus.
		if (hasFocus) {
			if (v == FirstPoint || v == SecondPoint) 
				trans.ChosenPointField = (EditText)v;
		} else {
			if (v == BusWhatSearch) {
				BookMarkButton2.setVisibility(View.VISIBLE);
			} else if (v == FirstPoint || v == SecondPoint) {
				// On focus loss, a point field is rewritten from its stored item. Typed text that
				// was never resolved is replaced by the last chosen point, or cleared if there is
				// none.
				CheckPointItem item = null;
				
				if (v == FirstPoint)
					item = trans.FirstPointItem;
				else
					if (v == SecondPoint)
						item = trans.SecondPointItem;
				
				if (item != null) {
					if (item.type == 0)
						((EditText)v).setText(String.format("Остановка: %s", item.Name));
					else
						if (item.type == 1)
							((EditText)v).setText(String.format("Адрес: %s", item.Name));
						else
							if (item.type == 2)
								((EditText)v).setText("Текущее местоположение");
							else
								if (item.type == 4)
									((EditText)v).setText(String.format("Метро: %s", item.Name));
				} else {
					((EditText)v).setText("");
				}
			}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		if (v == BusWhatSearch) {
			
			// Enter with non-empty text searches for stops (type 0) or routes (type 1), depending
			// on the segment control. It first drops the previously chosen item.
			if (keyCode == KeyEvent.KEYCODE_ENTER && BusWhatSearch.getText().toString().length() > 0) {
				trans.CurrentSearchItem = null;
				trans.ShowSearchBusStop(BusWhatSearch.getText().toString(), BusSPSSegmentControlBus.isSelected() ? 0 : 1);
			}
		} else if (v == FirstPoint || v == SecondPoint) {
			
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (v == FirstPoint || v == SecondPoint) {
					// Fewer than 2 characters, or no recorded field, leaves the key to default
					// handling.
					if (((EditText)v).getText().toString().length() < 2 || trans.ChosenPointField == null) {
						return false;
					}
					
					// Text containing "текущее" or "место", in any case, selects the current
					// location as a type 2 point. Its coordinates are filled from GPS when
					// FindButton is pressed. Returning true consumes the key.
					if (((EditText)v).getText().toString().toLowerCase().indexOf("текущее") != -1 || ((EditText)v).getText().toString().toLowerCase().indexOf("место") != -1) {
						CheckPointItem item = new CheckPointItem();
						if (v == FirstPoint)
							trans.FirstPointItem = item;
						else
							trans.SecondPointItem = item;
						item.type = 2;
						((EditText)v).setText("Текущее местоположение");
						
						return true;
					}
					
					// Candidates are rebuilt on each search. Stops come first with coordinates
					// from the cursor, and type 31 is marked 4 (metro label). Addresses follow
					// with only their guid, since their coordinates are fetched on Find.
					trans.CheckPointArray.clear();
					
					SearchClass sc = ApplicationContext.getSearchClass();
					try {
						SQLiteCursor result = sc.getBusstop(((EditText)v).getText().toString());
						while (result.next()) {
							CheckPointItem item = new CheckPointItem();
							item.Name = result.stringValue("name");
							int type = result.intValue("type");
							item.type = 0;
							if (type == 31)
								item.type = 4;
							item.x = (float)result.doubleValue("x");
							item.y = (float)result.doubleValue("y");
							trans.CheckPointArray.add(item);
						}
						result.dispose();
					} catch (SQLiteException e) {
						e.printStackTrace();
					}
					try {
						Iterable<SearchItem> result = sc.getAdressOnlyHouse(((EditText)v).getText().toString());
						for (SearchItem d : result) {
							CheckPointItem item = new CheckPointItem();
							item.Name = d.Name;
							item.type = 1;
							item.guid = d.uuid;
							trans.CheckPointArray.add(item);
						}
					} catch (SQLiteException e) {
						e.printStackTrace();
					}
					// Several candidates open the pick list and leave the point unchanged until a
					// row is clicked. One candidate is chosen at once. None clears the field and
					// the point, then shows an alert.
					if (trans.CheckPointArray.size() > 1) {
						TableWithSectionsAdapterPoints adapter = (TableWithSectionsAdapterPoints)(CheckPointTable.getAdapter());
						adapter.notifyDataSetChanged();
						CheckPointTable.setVisibility(View.VISIBLE);
					} else if (trans.CheckPointArray.size() == 1) {
						CheckPointItem item = trans.CheckPointArray.get(0);
						
						if (v == FirstPoint)
							trans.FirstPointItem = item;
						else
							trans.SecondPointItem = item;
						
						if (item.type == 0)
							((EditText)v).setText(String.format("Остановка: %s", item.Name));
						else
							if (item.type == 1)
								((EditText)v).setText(String.format("Адрес: %s", item.Name));
							else
								if (item.type == 4)
									((EditText)v).setText(String.format("Метро: %s", item.Name));
					} else {
						((EditText)v).setText("");
						
						if (v == FirstPoint)
							trans.FirstPointItem = null;
						else
							trans.SecondPointItem = null;
						
						Main.cApplication.showAlert("QuabeNia", "Пункт не найден", Map.mapViewer);
					}
					// Dropping focus also triggers onFocusChange, which rewrites the field text
					// from the stored point.
					Main.hideKeyboard(v);
					v.clearFocus();
				}
			} 
		}
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Forwards the flat list position to the matching adapter's onClick, with Map.mapViewer as
		// the context.
		if (parent == BusSearchResultTable) {
			((TableWithSectionsAdapterStations)BusSearchResultTable.getAdapter()).onClick(Map.mapViewer, position);
		} else if (parent == CheckPointTable) {
			((TableWithSectionsAdapterPoints)CheckPointTable.getAdapter()).onClick(Map.mapViewer, position);
		}
	}
	
	
}
