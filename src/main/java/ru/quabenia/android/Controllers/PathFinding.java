/*
 * Finds public-transport journeys between two map points over a stop and route network that is
 * loaded from SQLite into two id-keyed maps. PreloadData fills the maps once through
 * GetTransportSQLite. SearchRout then picks the stops nearest each point and grows a tree of rides
 * with FindBusStopWay, trying fewer transfers first. It times each ride with setStrRouts, flattens
 * the tree into walk-and-ride variants in PrintSearchTree and keeps the fastest few in the public
 * path array. One ReentrantLock is taken by loading, clearing and searching, so these never change
 * the maps or the result at the same time; a search finds nothing until data has been loaded.
 */
package ru.quabenia.android.Controllers;

import android.graphics.PointF;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.quabenia.android.ApplicationContext;
import ru.quabenia.android.sqlite.SQLiteCursor;
import ru.quabenia.android.sqlite.SQLiteDatabase;
import ru.quabenia.android.sqlite.SQLiteException;

/**
 * An instance keeps the loaded network and the last search result in its fields, so one object
 * serves repeated searches after a single load.
 */
public class PathFinding {

    public float PathLen;

    int MAX_STOPS_LENGTH = 300 ;// длина пешего маршрута от начальной точки маршрута до ближайшей остановки
    /**
     * 35 km/h works out to about 9.72 m/s; getPartPointRouts divides a geometry length by it to
     * get ride seconds.
     */
    float V_m = (float) (35.0f * 1000.0 / 3600.0);	// скорость в маршрутке в м/с
    float V_metro = (float) (70.0f * 1000.0 / 3600.0);	// скорость метро в м/с
    /**
     * About 1.39 m/s; every walking leg gets its seconds as distance divided by this.
     */
    float V_f = (float) (5.0f * 1000.0 / 3600.0);  	// скорость при ходьбе в м/с
    /**
     * setStrRouts adds this once per stop counted from boarding through alighting, so a three-stop
     * ride gets 120 s added.
     */
    float T_STOP_PAUSE = 40.0f; 			// пауза на каждой остановке (сек.)
    /**
     * SearchPutRoutes trims the sorted variants down to this count.
     */
    int MAX_VAR_PATH_ROUTES = 5;	// максимальное количество вариантов маршрутов
    /**
     * Sizes the per-level visited-stop lists and is the depth limit handed to FindBusStopWay.
     */
    int MAX_TRANSFER = 4;						// максимальное количество пересадок
    /**
     * Walks of this many seconds or fewer are left out of results: 60 / 1.389 truncates to 43, so
     * a walk must be longer than about 60 m to appear.
     */
    int MIN_TIME_FOOT = (int) (60.0f / V_f); 	// минимальная "пешая" не учитывается
    int countOpen = 0;
    int e_max_id = -1;

    /**
     * A node of the search tree: one ride from ss to es that any of routes can serve, with next
     * holding the rides that may follow from es or a stop near it; an empty next marks the last
     * ride of a journey.
     */
    class ywf_way { // графы
        public ywf_stop ss; // остановка начальная
        public ywf_stop es; // остановка конечная
        public ArrayList<ywf_route> routes;	// согласованые маршруты
        public int count_routes;
        public ArrayList<ywf_way> next;			// лист дочерних маршрутов
        /**
         * Set by ywf_sort to the fastest ride time in seconds among str_part_routes, or 0 when
         * there are none.
         */
        public float sum_min_len;				// минимальная длина
        /**
         * Route groups filled by setStrRouts, sorted fastest first; PrintSearchTree reads only the
         * first.
         */
        public ArrayList<sort_routs> str_part_routes;

        ywf_way() {
            next = new ArrayList<ywf_way>();
            routes = new ArrayList<ywf_route>();
            str_part_routes = new ArrayList<sort_routs>();
            sum_min_len = 0.0f;
        }

    };

    float heuristic_rasst;
    // основные функции нахождения путей
    boolean heuristic;
    PointF pne;

    /**
     * Keyed by database id. GetTransportSQLite fills both maps and ClearData empties them; the
     * stop and route links hold the same objects that are stored here.
     */
    HashMap<Integer, ywf_route> vecRoutes = new HashMap <Integer, ywf_route>();
    HashMap<Integer, ywf_stop> vecStops = new HashMap <Integer, ywf_stop>();

    ywf_stop getStopById(int id){
        return vecStops.get(id);
    }

    /**
     * Checks each axis separately, so the tolerance is a square of half-width e around p2, not a
     * circle.
     */
    boolean equal_points(PointF p1, PointF p2, float e) {
        return ((Math.abs(p1.x - p2.x) < e) && (Math.abs(p1.y - p2.y) < e));
    }

    /**
     * Plain Euclidean distance; the results are divided by speeds in m/s elsewhere, so coordinates
     * are treated as metres.
     */
    float lenght(PointF p1, PointF p2){
        return (float) Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    // Проекция точки p3 на сегмент p1 p2; true, если проекция лежит внутри сегмента
    boolean PprojectionSegment(PointF p1, PointF p2, PointF p3, PointF p_res){
        //p1,p2 - сегмент, p3 - точка, проекцию которой ищем на сегменте
        // p_res возвращаемая координата  для точки
        PointF ap = new PointF();
        PointF bp = new PointF();
        PointF cp = new PointF();
        float ac, bc;
        boolean fl;

        bp.x = p2.x - p1.x;
        bp.y = p2.y - p1.y;
        cp.x = p3.x - p1.x;
        cp.y = p3.y - p1.y;

        p_res.x = p1.x;
        p_res.y = p1.y;

        // ac is the segment length; a zero-length segment leaves p_res at p1 and counts as inside.
        ac = (float) Math.sqrt(bp.x * bp.x + bp.y * bp.y) ;
        if (ac == 0) fl = true;
        else {
            ap.x= (bp.x)/ ac;
            ap.y= (bp.y)/ ac;
            // bc is the signed distance of p3 along the unit direction ap, so p1 + ap*bc is the
            // foot of the perpendicular from p3.
            bc = ap.x * cp.x + ap.y * cp.y;
            p_res.x = p1.x + ap.x * bc;
            p_res.y = p1.y + ap.y * bc;

            // Turns the foot into a fraction t of the segment using an axis where the segment has
            // extent; inside means 0 <= t <= 1. For p1=(0,0), p2=(10,0): p3=(4,3) gives
            // p_res=(4,0), t=0.4, true; p3=(12,5) gives p_res=(12,0), t=1.2, false, though p_res
            // is still written.
            if ((p2.x - p1.x) != 0) bc = (p_res.x - p1.x) / (p2.x - p1.x) ;
            else bc = (p_res.y - p1.y) / (p2.y - p1.y);
            fl = ((bc >= 0.0f) && (bc <= 1.0f));
        }
        return fl;
    }

    /**
     * Linear membership test; the Integer elements are unboxed for ==, so values are compared, not
     * references.
     */
    boolean index_of_vec(int id, ArrayList<Integer> vec){
        boolean fl = false;
        int count_i = vec.size();
        for (int i = 0; i < count_i; ++i)
            if (vec.get(i) == id) {
                fl = true;
                break;
            }
        return fl;
    }

    /**
     * Ascending sum_min_len, so ywf_sort leaves the fastest way of each sibling list first.
     */
    class ywf_wayComparator implements Comparator<Object>{ // Реализуем "компаратор" для сортировки "путей"
        @Override
        public int compare (Object filea, Object fileb){
            return ((ywf_way) filea).sum_min_len < ((ywf_way) fileb).sum_min_len?-1:((ywf_way) filea).sum_min_len > ((ywf_way) fileb).sum_min_len?1:0;
        }
    }

    /**
     * One option for a ride: route ids in id that share nearly the same time and stop count, the
     * geometry of the first of them, and len in seconds including stop pauses.
     */
    class sort_routs{ // результат подбора внутреннего пути
        public int count_stops;			//количество остановок на маршруте
        public float len;
        public ArrayList <PointF> points;
        public ArrayList<Integer> id;
        sort_routs() {
            id = new ArrayList<Integer>();
            points = new ArrayList<PointF>();
            len = 0.0f;
        }
    };

    /**
     * Ascending len, so setStrRouts finds the fastest option at index 0.
     */
    class sort_routsComparator implements Comparator<Object>{ // Реализуем "компаратор" для сортировки результата функции setStrRouts
        @Override
        public int compare (Object filea, Object fileb){
            return ((sort_routs) filea).len < ((sort_routs) fileb).len?-1:((sort_routs) filea).len > ((sort_routs) fileb).len?1:0;
        }
    }

    public class ywf_way_res { // описание одного отрезка маршрута
        public float len;						// длина отрезка маршрута (сек.)
        public ArrayList <PointF> points; 	// точки пути по маршруту (или пешеходному пути)
        public ArrayList<Integer> trans_id;	// номера маршрутов, по которым идет транспорт
        /**
         * Position of the leg within its variant, 0 for the first; PrintSearchTree numbers the
         * legs when a variant is completed.
         */
        public int transfer;					// номер пересадки
        /**
         * -1 when the leg starts at the search's start point rather than at a stop.
         */
        public int id_ss;                       // id начальной остановки
        /**
         * -1 when the leg ends at the target point rather than at a stop.
         */
        public int id_es;                       // id конечной остановки
        /**
         * Stop count from setStrRouts for a ride leg; walking legs leave it at 0.
         */
        public int st_count;

        public ywf_way_res(){
            points = new ArrayList<PointF>();
            trans_id = new ArrayList<Integer>();
            len = 0.0f;
        }
        public int i;
    };

    /**
     * One complete journey variant: its legs in travel order plus len, the sum the variants are
     * ranked by.
     */
    class sort_vec_routs{
        /**
         * The same ordering as sort_vec_routsComparator, expressed as a single less-than test.
         */
        boolean operatorLess(sort_vec_routs Other){
            return (len < Other.len);
        }
        public float len;	 		// суммарная длина маршрута со всеми пересадками в секундах
        public ArrayList <ywf_way_res> vec_res;
        public sort_vec_routs(){
            len = 0.0f;
            vec_res = new ArrayList <ywf_way_res>();
        };
    };

    /**
     * Ascending total len; SearchPutRoutes sorts with it before trimming to MAX_VAR_PATH_ROUTES.
     */
    class sort_vec_routsComparator implements Comparator<Object>{ // Реализуем "компаратор" для сортировки вариантов маршрутов
        @Override
        public int compare (Object filea, Object fileb){
            return ((sort_vec_routs) filea).len < ((sort_vec_routs) fileb).len?-1:((sort_vec_routs) filea).len > ((sort_vec_routs) fileb).len?1:0;
        }
    }

    float Clipping(ArrayList<PointF> vec, PointF ps, PointF pe, boolean one){
        PointF ps0 = new PointF();
        PointF pe0 = new PointF();
        PointF p2 = new PointF();
        PointF ps1 = new PointF();
        PointF pe1 = new PointF();
        boolean fl_ps0 = false, fl_pe0 = false;
        int n1, n2;
        float ls1 = 0.0f, le1 = 0.0f, len;
        // Cuts vec in place to the stretch between the points nearest ps and pe and returns the
        // length that remains. For each vertex i the candidate is the projection onto segment
        // i→i+1 when it falls inside, else the vertex itself; n1 and n2 are the segment indices of
        // the best candidates, and ps0/pe0 copy their coordinates.
        n1 = n2 = -1;

        float e = 0.0001f;
        int count = vec.size();
        for (int i = 0; i < count; ++i){
            PointF p1 = vec.get(i);
            boolean fl_pp = false;
            if (i < (count - 1)) {
                p2 = vec.get(i+1);
                fl_pp = PprojectionSegment(p1, p2, ps, ps1);
            }
            if (!fl_pp){
                ps1.x = p1.x;
                ps1.y = p1.y;
            }
            len = lenght(ps1, ps);
            if ( (n1 < 0) || (ls1 > len)){
                ps0.x = ps1.x;
                ps0.y = ps1.y;
                fl_ps0 = true;
                n1 = i;
                ls1 = len;
            }

            fl_pp = false;
            if (i < (count - 1)) {
                p2 = vec.get(i+1);
                fl_pp = PprojectionSegment(p1, p2, pe, pe1);
            }
            if (!fl_pp){
                pe1.x = p1.x;
                pe1.y = p1.y;
            }
            len = lenght(pe1, pe);
            // For pe, a candidate closer than the best, or within e of it, replaces it, so
            // near-ties move n2 toward later segments and so toward an end after the start.
            if ( ((n2 < 0) || ((len - le1) < e)) ){
                pe0.x = pe1.x;
                pe0.y = pe1.y;
                fl_pe0 = true;
                n2 = i;
                le1 = len;
            }
        }

        // When pe still lands before ps and one is false, rescans and picks pe's strictly nearest
        // candidate, which keeps the earliest one on ties.
        if (!one && n2 < n1) {
            ls1 = le1 = 0.0f;
            n1 = n2 = -1;
            fl_ps0 = fl_pe0 = false;
            for (int i = 0; i < count; ++i){
                PointF p1 = vec.get(i);
                boolean fl_pp = false;
                if (i < (count - 1)) {
                    p2 = vec.get(i+1);
                    fl_pp = PprojectionSegment(p1, p2, ps, ps1);
                }
                if (!fl_pp){
                    ps1.x = p1.x;
                    ps1.y = p1.y;
                }
                len = lenght(ps1, ps);
                if ( (n1 < 0) || (ls1 > len)){
                    ps0.x = ps1.x;
                    ps0.y = ps1.y;
                    fl_ps0 = true;
                    n1 = i;
                    ls1 = len;
                }

                fl_pp = false;
                if (i < (count - 1)) {
                    p2 = vec.get(i+1);
                    fl_pp = PprojectionSegment(p1, p2, pe, pe1);
                }
                if (!fl_pp){
                    pe1.x = p1.x;
                    pe1.y = p1.y;
                }
                len = lenght(pe1, pe);
                if ( (n2 < 0) || (le1 > len)){
                    pe0.x = pe1.x;
                    pe0.y = pe1.y;
                    fl_pe0 = true;
                    n2 = i;
                    le1 = len;
                }
            }
        }

        if (n1 < 0) n1 = 0;
        if (n2 < 0) n2 = count - 1;
        // Drops everything after n2, then the first n1+1 points, and adds the projected ends. With
        // five points, n1=1 and n2=3, removing index 4 leaves p0..p3, removing two leaves p2,p3,
        // and the result is ps0,p2,p3,pe0, since ps0 was found on segment 1 and pe0 on segment 3.
        for (int q = n2 + 1; q < vec.size(); ++q){
            vec.remove(q);
            q--;
        }
        if (vec.size() >= (n1 + 1)) {
            for (int q = 0; q < (n1 + 1); ++q)
                vec.remove(0);
        }

        if (fl_ps0) vec.add(0,ps0);
        if (fl_pe0) vec.add(pe0);

        // Sums the segment lengths of the clipped polyline.
        ls1 = 0.0f;
        count = vec.size();
        for (int i = 0; i < count - 1; ++i)
            ls1 = ls1 + lenght(vec.get(i), vec.get(i+1));

        return ls1;
    }

    // Подбор общих маршрутов между двумя остановками
    boolean FindBSWay(ywf_stop ss, ywf_stop es, ywf_way bsw, ArrayList<Integer> vec_add_routes){
        ArrayList<ywf_route> vec_routes;

        // Fills bsw with the routes that serve ss and then es. vec_add_routes is both input and
        // output: ids already in it are dropped and surviving ids are appended, so calls sharing
        // one list never attach the same route twice.
        bsw.ss = ss;
        bsw.es = es;

        vec_routes = new ArrayList <ywf_route>();

        // Отбираем одинаковые маршруты с начальными и конечными остановками
        for (int i = 0; i < ss.routes.size(); ++i)
            vec_routes.add(ss.routes.get(i));

        int count_i = vec_routes.size() - 1;
        // Keeps only the routes whose id also appears in es.routes.
        for (int i = count_i; i >= 0; --i){
            boolean fl = false;
            for (int j = 0; j < es.routes.size(); ++j)
                if (vec_routes.get(i).id == es.routes.get(j).id) fl = true;
            if (!fl) vec_routes.remove(i);
        }

        // убираем маршруты, в которых конечная остановка идёт раньше начальной
        count_i = vec_routes.size() - 1;
        for (int i = count_i; i >= 0; --i){
            // inds and inde take the last position where each stop occurs and stay 0 when it is
            // absent; equal positions are kept.
            int inds = 0;
            int inde = 0;
            ywf_route r = vec_routes.get(i);
            for (int j = 0; j < r.stops.length; ++j) {
                if (r.stops[j].id == ss.id)
                    inds = j;
                if(r.stops[j].id == es.id)
                    inde = j;
            }
            if (inds > inde) vec_routes.remove(i);
        }

        // убираем повторяющиеся маршруты
        count_i = vec_routes.size() - 1;
        for (int i = count_i; i >= 0; --i)
            if(index_of_vec(vec_routes.get(i).id, vec_add_routes))
                vec_routes.remove(i);
            else
                vec_add_routes.add(vec_routes.get(i).id);

        // On false, bsw has ss and es set but its routes list is left untouched.
        if ((vec_routes.size() == 0)) return false;

        bsw.count_routes = vec_routes.size();
        if (bsw.count_routes == 0) return false;

        bsw.routes = new ArrayList<ywf_route>();

        for(int i = 0; i < bsw.count_routes; ++i){
            bsw.routes.add(vec_routes.get(i));
        }

        vec_routes.clear();

        return true;
    }

    /**
     * Returns the ways from ss toward es as a forest whose leaves end at es or at a stop near it.
     * Direct rides between ss, es and their near stops are tried first. Only when there are none
     * does it branch: for each stop reachable along a route through ss or a stop near ss, it
     * recurses at childLevel and keeps a ride to that stop only when the recursion found
     * something. vec_vecNL.get(level) records the stops already expanded at each level.
     */
    ArrayList<ywf_way> FindBusStopWay(ywf_stop ss, ywf_stop es, int MaxLevel, int level, ArrayList<ArrayList<ywf_stop>> vec_vecNL, ArrayList<Integer> vec_add_routes){
        int fl;
        ywf_way bsw;
        ArrayList<ywf_way> vec_ywf_way;
        vec_ywf_way = new ArrayList<ywf_way>();

        // All four pairings share vec_add_routes, so a route id is attached to at most one of the
        // direct ways.
        if (ss.id != es.id){
            bsw = new ywf_way();
            if (FindBSWay(ss, es, bsw, vec_add_routes))
                vec_ywf_way.add(bsw);
        }

        for (int i = 0; i < es.stops.size(); ++i)
            if (ss.id != es.stops.get(i).id)	{
                bsw = new ywf_way();
                if (FindBSWay(ss, es.stops.get(i), bsw, vec_add_routes))
                    vec_ywf_way.add(bsw);
            }

        for (int i = 0; i < ss.stops.size(); ++i)
            for (int j = 0; j < es.stops.size(); ++j)
                if ((ss.stops.get(i).id != es.stops.get(j).id) && (ss.stops.get(i).id != es.id) && (ss.id != es.stops.get(j).id)){
                    bsw = new ywf_way();
                    if (FindBSWay(ss.stops.get(i), es.stops.get(j), bsw, vec_add_routes))
                        vec_ywf_way.add(bsw);
                }

        for (int i = 0; i < ss.stops.size(); ++i)
            if (ss.stops.get(i).id != es.id){
                bsw = new ywf_way();
                if (FindBSWay(ss.stops.get(i), es, bsw, vec_add_routes))
                    vec_ywf_way.add(bsw);
            }

        // Any direct ride ends the search at this node; below, a node at MaxLevel stops after its
        // direct attempt.
        if (vec_ywf_way.size() > 0) return vec_ywf_way;
        if (level >= MaxLevel) return vec_ywf_way;

        int startLevel;
        // At the top level childLevel runs from MaxLevel down to 1. A child at MaxLevel only looks
        // for direct rides, so the first pass allows one transfer, the next two, and so on, and
        // level 0 returns as soon as a pass finds a way; deeper levels run a single pass with
        // childLevel = level + 1.
        if (level == 0) startLevel = MaxLevel;
        else startLevel = level + 1;
        for (int childLevel = startLevel; childLevel >= (level + 1); --childLevel){
            // первые маршруты
            ywf_route bus;
            // Only the top-level visited list is reset per pass; the lists for deeper levels keep
            // their stops across passes and branches.
            if (level == 0) vec_vecNL.get(0).clear();
            for (int i = 0; i < ss.routes.size(); ++i) {
                bus = ss.routes.get(i);
                if (index_of_vec(bus.id, vec_add_routes)) continue;
                // Moves j just past ss on this route, matching by reference; if ss is absent, j
                // ends past the array and the route adds nothing.
                int j = 0;
                while ( (j < bus.stops.length) && (bus.stops[j] != ss) ) j++;
                j++;
                while (j < bus.stops.length){
                    fl = 0;
                    for (int k = 0; k < vec_vecNL.get(level).size(); ++k)
                        if (vec_vecNL.get(level).get(k) == bus.stops[j]){
                            fl = 1;
                            break;
                        }
                    if (fl == 0) {
                        // A fresh exclusion list lets the child choose its routes first; the ride
                        // from ss to this stop is then built excluding them, so consecutive rides
                        // use different routes.
                        ArrayList<Integer> vec_add_r = new ArrayList<Integer>();
                        ArrayList<ywf_way> vec_ywf_way1 = FindBusStopWay(bus.stops[j], es, MaxLevel, childLevel, vec_vecNL, vec_add_r);
                        if (vec_ywf_way1.size() != 0) {
                            bsw = new ywf_way();
                            if (FindBSWay(ss, bus.stops[j], bsw, vec_add_r)){
                                // Children are attached only when a ride to this stop exists;
                                // otherwise the child results are dropped.
                                bsw.next = vec_ywf_way1;
                                vec_ywf_way.add(bsw);
                            }
                            else vec_ywf_way1.clear();
                        }
                        // The stop is marked whether or not it led to es, so it is not expanded
                        // again at this level.
                        vec_vecNL.get(level).add(bus.stops[j]);
                    }
                    j++;
                }
            }
            if ((level == 0) && (vec_ywf_way.size() != 0)) return vec_ywf_way;

            // вторые маршруты
            //bus - могут повторяться !!!
            ywf_stop st;
            // The same expansion from each stop near ss covers a walk to a nearby stop before the
            // first ride.
            for (int i0 = 0; i0 < ss.stops.size(); ++i0) {
                st = ss.stops.get(i0);
                for (int i = 0; i < st.routes.size(); ++i) {
                    bus = st.routes.get(i);
                    if (index_of_vec(bus.id, vec_add_routes)) continue;
                    int j = 0;
                    while ( (j < bus.stops.length) && (bus.stops[j] != st) ) j++;
                    j++;
                    while (j < bus.stops.length){
                        fl = 0;
                        for (int k = 0; k < vec_vecNL.get(level).size(); ++k)
                            if (vec_vecNL.get(level).get(k) == bus.stops[j]){
                                fl = 1;
                                break;
                            }
                        if (fl == 0) {
                            ArrayList<Integer> vec_add_r = new ArrayList<Integer>();
                            ArrayList<ywf_way> vec_ywf_way1;
                            vec_ywf_way1 = FindBusStopWay(bus.stops[j], es, MaxLevel, childLevel, vec_vecNL, vec_add_r);
                            if (vec_ywf_way1.size() != 0) {
                                bsw = new ywf_way();
                                if (FindBSWay(st, bus.stops[j], bsw, vec_add_r)) {
                                    bsw.next = vec_ywf_way1;
                                    vec_ywf_way.add(bsw);
                                }
                                else vec_ywf_way1.clear();
                            }
                            vec_vecNL.get(level).add(bus.stops[j]);
                        }
                        j++;
                    }
                }

            }

            if ((level == 0) && (vec_ywf_way.size() != 0)) return vec_ywf_way;
        }
        return vec_ywf_way;
    }

    /**
     * Computes each node's time bottom-up and sorts every sibling list fastest first, returning
     * the smallest time in vec, or 0 for an empty list. The value from the children is overwritten
     * by setStrRouts, so a node's sum_min_len is its own ride time; the recursion serves to time
     * and sort the children.
     */
    float ywf_sort(ArrayList<ywf_way> vec){
        if (vec.size() != 0){
            for (int i = 0; i < vec.size(); ++i){
                vec.get(i).sum_min_len = 0.0f;
                if (vec.get(i).next.size() != 0)
                    vec.get(i).sum_min_len = ywf_sort(vec.get(i).next);
                vec.get(i).sum_min_len = setStrRouts(vec.get(i));
            }
            Collections.sort(vec, new ywf_wayComparator());
            return vec.get(0).sum_min_len;
        }
        return 0.0f;
    }

    /**
     * Depth-first walk that turns each root-to-leaf chain of ways into one sort_vec_routs in
     * Result. vecFather is a stack of the legs on the current chain: a non-leaf pushes an optional
     * walk and its ride, recurses, then pops exactly what it pushed. A leaf copies the stack, adds
     * its walk-in, ride and walk to pes, numbers the legs 0,1,2… and sums their times.
     */
    void PrintSearchTree(PointF pss, PointF pes, ArrayList<ywf_way_res> vecFather, ArrayList<sort_vec_routs> Result, ArrayList<ywf_way> vec_ywf_way){
        ywf_way ywf;
        // yr is the leg being built; once a leg is stored a new object replaces it, so stored legs
        // are not changed through yr again.
        ywf_way_res yr = new ywf_way_res();
        int tr;
        PointF buf_p1;
        PointF buf_p2;
        PointF buf_p;
        int count_f;
        boolean peshehod;
        sort_vec_routs v_res;

        for (int i = 0; i < vec_ywf_way.size(); ++i){
            ywf = vec_ywf_way.get(i);
            if (vec_ywf_way.get(i).next.size() == 0){
                // лист дерева: собираем полный вариант маршрута
                v_res = new sort_vec_routs();
                tr = 0;
                count_f = vecFather.size();
                // The stacked leg objects themselves go into the variant, so variants from
                // different leaves share them; the transfer written is the stack position, which
                // is the same for every leaf below.
                for(int j = 0; j < count_f; ++j) {
                    v_res.vec_res.add(vecFather.get(j));
                    v_res.vec_res.get(j).transfer = tr;
                    ++tr;
                }

                buf_p1 = new PointF();
                buf_p2 = new PointF();
                // A walk between rides is added only when the previous ride ended at a different
                // stop; when there is no previous ride, the walk starts at pss instead.
                if ( (count_f > 0) && (vecFather.get(count_f - 1).id_es != ywf.ss.id)){
                    yr.id_ss = vecFather.get(count_f - 1).id_es;
                    buf_p1.x = vecStops.get(vecFather.get(count_f - 1).id_es).x;
                    buf_p1.y = vecStops.get(vecFather.get(count_f - 1).id_es).y;
                    yr.id_es = ywf.ss.id;
                    yr.points.clear();
                    yr.trans_id.clear();
                    buf_p2.x = ywf.ss.x;
                    buf_p2.y = ywf.ss.y;
                    yr.len = lenght(buf_p1, buf_p2) / V_f;
                    // A time test, not a distance test: only walks longer than MIN_TIME_FOOT
                    // seconds become legs; otherwise yr is reused for the ride below.
                    if (yr.len > MIN_TIME_FOOT){
                        yr.points.add(buf_p1);
                        yr.points.add(buf_p2);
                        yr.transfer = tr;
                        ++tr;
                        v_res.vec_res.add(yr);
                        yr = new ywf_way_res();
                    }
                }
                else if (count_f < 1){
                    yr.id_ss = -1;
                    yr.id_es = ywf.ss.id;
                    yr.points.clear();
                    yr.trans_id.clear();
                    buf_p2.x = ywf.ss.x;
                    buf_p2.y = ywf.ss.y;
                    yr.len = lenght(pss, buf_p2) / V_f;
                    if (yr.len > MIN_TIME_FOOT){
                        yr.points.add(pss);
                        yr.points.add(buf_p2);
                        yr.transfer = tr;
                        ++tr;
                        v_res.vec_res.add(yr);
                        yr = new ywf_way_res();
                    }
                }
                // транспортная часть
                yr.id_ss = ywf.ss.id;
                yr.id_es = ywf.es.id;
                yr.points.clear();
                yr.trans_id.clear();

                // Takes the fastest route group's geometry and ids, sharing the lists rather than
                // copying them; the leg time is the node's sum_min_len, which equals that group's
                // len.
                if (ywf.str_part_routes.size() != 0){
                    yr.points = ywf.str_part_routes.get(0).points;
                    yr.trans_id = ywf.str_part_routes.get(0).id;
                    yr.st_count = ywf.str_part_routes.get(0).count_stops;
                    yr.len = ywf.sum_min_len;
                }
                else{
                    yr.points.clear();
                    yr.trans_id.clear();
                }
                yr.transfer = tr;
                ++tr;
                v_res.vec_res.add(yr);
                // конечная пешеходная часть
                yr = new ywf_way_res();
                yr.id_ss = ywf.es.id;
                yr.id_es = -1;
                yr.points.clear();
                yr.trans_id.clear();
                buf_p = new PointF();
                buf_p.x = ywf.es.x;
                buf_p.y = ywf.es.y;
                // Final walk from the alighting stop to the target point, subject to the same time
                // threshold.
                yr.len = lenght(buf_p, pes) / V_f;
                if (yr.len > MIN_TIME_FOOT){
                    yr.points.add(buf_p);
                    yr.points.add(pes);
                    yr.transfer = tr;
                    ++tr;
                    v_res.vec_res.add(yr);
                    yr = new ywf_way_res();
                }
                // Variant time is the sum of every leg's len in seconds.
                v_res.len = getSumLen(v_res.vec_res);
                Result.add(v_res);
            }
            else{
                buf_p1 = new PointF();
                buf_p2 = new PointF();
                count_f = vecFather.size();
                // As in the leaf branch, the walk starts where the last leg ended, or at the start
                // point pss when there is none.
                if (count_f > 0) {
                    yr.id_ss = vecFather.get(count_f-1).id_es;
                    buf_p1.x = vecStops.get(vecFather.get(count_f - 1).id_es).x;
                    buf_p1.y = vecStops.get(vecFather.get(count_f - 1).id_es).y;
                }
                else {
                    yr.id_ss = -1;
                    buf_p1 = pss;
                }
                yr.id_es = ywf.ss.id;
                yr.points.clear();
                yr.trans_id.clear();
                buf_p2.x = ywf.ss.x;
                buf_p2.y = ywf.ss.y;
                yr.len = lenght(buf_p1, buf_p2) / V_f;
                // peshehod records whether a walk was pushed, so the right number of legs is
                // popped after the recursion; when the ride starts where the last one ended, the
                // walk has zero length and falls under the threshold.
                peshehod = false;
                if (yr.len > MIN_TIME_FOOT){
                    peshehod = true;
                    yr.points.add(buf_p1);
                    yr.points.add(buf_p2);
                    vecFather.add(yr);
                    yr = new ywf_way_res();
                }

                yr.id_ss = ywf.ss.id;
                yr.id_es = ywf.es.id;
                yr.points.clear();
                yr.trans_id.clear();

                if (ywf.str_part_routes.size() != 0){
                    yr.points = ywf.str_part_routes.get(0).points;
                    yr.trans_id = ywf.str_part_routes.get(0).id;
                    yr.st_count = ywf.str_part_routes.get(0).count_stops;
                    yr.len = ywf.sum_min_len;
                }
                else{
                    yr.points.clear();
                    yr.trans_id.clear();
                }
                vecFather.add(yr);
                int trans = yr.transfer;
                yr = new ywf_way_res();
                yr.transfer = trans + 1;
                // Children continue from this ride's end with the extended stack.
                PrintSearchTree(pss, pes, vecFather, Result, vec_ywf_way.get(i).next);
                // Restores vecFather to its state before this node, so the next sibling starts
                // from the same prefix.
                if (peshehod) {
                    vecFather.remove(vecFather.size() - 1);
                    vecFather.remove(vecFather.size() - 1);
                }
                else vecFather.remove(vecFather.size() - 1);
            }
        }
    }

    float getSumLen(ArrayList<ywf_way_res> vec){
        float s = 0.0f;
        for (int i = 0; i < vec.size(); ++i)
            s = s + vec.get(i).len;
        return s;
    }

    /**
     * Fills VecVecRes with up to MAX_VAR_PATH_ROUTES variants in ascending len order. Returns
     * false when there are no stops or no ride tree is found.
     */
    boolean SearchPutRoutes(ArrayList<sort_vec_routs> VecVecRes, PointF pss, PointF pes){
        float buf;
        float len1 = -1.0f;
        float len2 = -1.0f;
        PointF p = new PointF();
        ywf_stop ss = null;
        ywf_stop es = null;

        // Points less than 1000 apart get a single walking leg with both ids -1 and no transit
        // search; its len is the straight distance itself.
        if (lenght(pss, pes) < 1000.0f) {
            sort_vec_routs svr = new sort_vec_routs();
            ywf_way_res yr = new ywf_way_res();
            yr.id_ss = -1;
            yr.id_es = -1;
            svr.len = lenght(pss, pes);
            yr.len = svr.len;
            yr.points.add(pss);
            yr.points.add(pes);
            yr.transfer = 0;
            svr.vec_res.add(yr);
            VecVecRes.add(svr);
            return true;
        }

        // Full scan of all stops for the one nearest pss and the one nearest pes; the first stop
        // visited seeds both, and ties keep the stop seen earlier in map iteration order.
        for (ywf_stop iter : vecStops.values()){ // перебираем все остановки
            p.x = iter.x;
            p.y = iter.y;
            buf = lenght(p, pss);
            // ищем ближайшие остановки начальной и конечной точек
            if (ss == null) {
                len1 = buf;
                len2 = lenght(p, pes);
                ss = iter;
                es = iter;
                continue;
            }
            if (len1 > buf){
                len1 = buf;
                ss = iter;
            }

            buf = lenght(p, pes);
            if (len2 > buf){
                len2 = buf;
                es = iter;
            }
        }

        // Both stay null only when vecStops is empty.
        if ((ss == null) || (es == null)) return false;

        ArrayList<ywf_way> vec_ywf_way = new ArrayList<ywf_way>();
        // One visited list per level; FindBusStopWay indexes only levels below MAX_TRANSFER,
        // because a call at that level returns before touching the lists.
        ArrayList<ArrayList<ywf_stop>> vec_vecNL = new ArrayList<ArrayList<ywf_stop>>(); // все маршруты с пересадками
        ArrayList<Integer> vec_add_route = new ArrayList<Integer>();
        for (int i  = 0; i < MAX_TRANSFER; ++i){
            vec_vecNL.add(new ArrayList<ywf_stop>()); // Лист остановок для поиска
        }
        vec_ywf_way = FindBusStopWay(ss, es, MAX_TRANSFER, 0, vec_vecNL, vec_add_route);
        if (vec_ywf_way.size() != 0){

            // Must run before flattening, because PrintSearchTree reads sum_min_len and
            // str_part_routes.
            ywf_sort(vec_ywf_way);
            ArrayList<ywf_way_res> vecFather = new ArrayList<ywf_way_res>();
            PrintSearchTree(pss, pes, vecFather, VecVecRes, vec_ywf_way);
            Collections.sort(VecVecRes, new sort_vec_routsComparator());
            // Drops the slowest variants beyond the limit.
            while (VecVecRes.size() > MAX_VAR_PATH_ROUTES)
                VecVecRes.remove(VecVecRes.size() - 1);

            clear_ywf_way(vec_ywf_way);
        }
        else return false;

        return true;
    }

    /**
     * Post-order walk that empties every next list; the routes and str_part_routes lists are left
     * as they are.
     */
    void clear_ywf_way(ArrayList <ywf_way> vec){
        int len_vec_ywf_way = vec.size();
        ywf_way ywf;
        for (int i = 0; i < len_vec_ywf_way; ++i){
            ywf = vec.get(i);
            if (ywf.next.size() != 0)
                clear_ywf_way(ywf.next);
            ywf.next.clear();
        }
    }

    /**
     * Times every route of the way and groups interchangeable ones. Each route's time is its
     * geometry time from getPartPointRouts plus T_STOP_PAUSE per stop counted. A route within 1 s
     * of an existing group with the same stop count joins that group's id list; otherwise it
     * starts a group with a copy of its points. Groups are sorted fastest first and appended to
     * str_part_routes, and the fastest time is returned, or 0 with no routes.
     */
    float setStrRouts(ywf_way res){
        ywf_route route;
        boolean fl_cont, fl_start_st;
        sort_routs sr;
        ArrayList <PointF> vec_part_p;
        ArrayList<sort_routs> vs = new ArrayList<sort_routs>();
        vec_part_p = new ArrayList <PointF>();
        for (int i = 0; i < res.count_routes; ++i){
            sr = new sort_routs();
            route = res.routes.get(i);
            sr.id.add(route.id);
            sr.len = getPartPointRouts(res, i, vec_part_p);
            sr.count_stops = 0;
            fl_start_st = false;
            // Counts stops from ss through es inclusive, matching by reference: on A,B,C,D with
            // ss=B and es=D this gives 3, which adds 120 s.
            for (int j = 0; j < route.stops.length; ++j) {
                if (route.stops[j] == res.ss)
                    fl_start_st = true;
                if (fl_start_st)
                    ++sr.count_stops;
                if (route.stops[j] == res.es)
                    break;
            }

            sr.len = sr.len + T_STOP_PAUSE * sr.count_stops;
            fl_cont = false;
            for (int j = 0; j < vs.size(); ++j)
                if ((Math.abs(vs.get(j).len - sr.len) < 1.0f) && (vs.get(j).count_stops == sr.count_stops)){
                    vs.get(j).id.add(res.routes.get(i).id);
                    fl_cont = true;
                    break;
                }
            if (!fl_cont){
                // Copies the points, because vec_part_p is cleared and refilled for the next
                // route.
                for (int j = 0; j < vec_part_p.size(); ++j)
                    sr.points.add(vec_part_p.get(j));
                vs.add(sr);
            }
        }

        if (vs.size() != 0){
            Collections.sort(vs, new sort_routsComparator());
            float len = vs.get(0).len;
            for (int i = 0; i < vs.size(); ++i)
                res.str_part_routes.add(vs.get(i));
            return len;
        }
        return 0.0f;
    }

    /**
     * Returns the ride time in seconds along route ind_r's geometry between the vertices nearest
     * res.ss and res.es, and fills vec_part_p with those vertices. The start takes the first of
     * equally near vertices (strict >) and the end the last (>=), which widens the cut on ties. If
     * the end vertex comes before the start, the list stays empty and 0 is returned; a cut of
     * 972.2 at V_m of about 9.72 gives 100 s.
     */
    float getPartPointRouts(ywf_way res, int ind_r, ArrayList <PointF> vec_part_p){
        vec_part_p.clear();
        float len1 = 0.0f, len2 = 0.0f, buf;
        int n1, n2;
        n1 = n2 = -1;
        ywf_route r = res.routes.get(ind_r);
        PointF sp = new PointF(res.ss.x, res.ss.y);
        PointF ep = new PointF(res.es.x, res.es.y);
        PointF vec;

        for (int i = 0; i < r.pointsX.length; ++i){
            vec = new PointF();
            vec.x = r.pointsX[i];
            vec.y = r.pointsY[i];
            if (i == 0){
                n1 = n2 = 0;
                len1 = lenght(sp, vec);
                len2 = lenght(ep, vec);
            }
            else{
                buf = lenght(sp, vec);
                if (len1 > buf){
                    len1 = buf;
                    n1 = i;
                }
                buf = lenght(ep, vec);
                if (len2 >= buf){
                    len2 = buf;
                    n2 = i;
                }
            }
        }


        if (n2 >= n1){
            PointF iPoint;
            PointF nextPoint;
            len1 = 0.0f;
            for (int i = n1; i <= n2; ++i){
                iPoint = new PointF(r.pointsX[i], r.pointsY[i]);
                vec_part_p.add(iPoint);
                if (i != n2) {
                    nextPoint = new PointF(r.pointsX[i + 1], r.pointsY[i + 1]);
                    len1 = len1 + lenght(iPoint, nextPoint);
                }
            }
            return len1 / V_m;
        }

        return 0.0f;
    }

    /**
     * Flattened legs of all variants from the last search; each variant begins with a leg whose
     * transfer is 0, which is how variants can be told apart. Null when nothing was found.
     */
    public ywf_way_res [] path = null;
    /**
     * Total number of legs in path across all variants.
     */
    public int path_count = 0;

    /**
     * Runs under accessLock, which SearchRout takes. Resets the previous result, runs the search
     * and copies each leg into a new ywf_way_res; the points and trans_id lists are shared with
     * the search's objects, not copied.
     */
    private boolean searchRoute(float  source_x, float source_y, float target_x, float target_y) {
        path = null;
        path_count = 0;

        ArrayList<sort_vec_routs> Result = new ArrayList<sort_vec_routs>();
        SearchPutRoutes(Result, new PointF(source_x, source_y), new PointF(target_x, target_y));

        for (int i = 0; i < Result.size(); ++i)
            path_count += Result.get(i).vec_res.size();


        if (path_count > 0){
            int k =0;
            path = new ywf_way_res [path_count];

            for (int i = 0; i < Result.size(); ++i)  {
                ArrayList<ywf_way_res> arr = Result.get(i).vec_res;
                for (int j = 0; j < arr.size(); ++j, ++k){
                    ywf_way_res res = arr.get(j);
                    path[k] = new ywf_way_res();
                    path[k].transfer = res.transfer;
                    path[k].id_ss = res.id_ss;
                    path[k].id_es = res.id_es;
                    path[k].st_count = res.st_count;
                    path[k].points = res.points;
                    path[k].trans_id = res.trans_id;
                    path[k].len = res.len;
                }
            }
        }


        if (path_count != 0) return true;
        else path = null;

        return false;
    }

    native void loadRouteFromCursor(int statementHandle, ywf_route route);
    /**
     * Loads the network in three passes that must stay in this order: stops with coordinates; then
     * routes through the native loadRouteFromCursor, keyed by route id; then a second pass over
     * dv_stops that links each stop's comma-separated near-stop and route ids to objects already
     * in the maps. Returns false on an SQLiteException, and rows read before it stay in the maps.
     */
    boolean GetTransportSQLite(){

        SQLiteDatabase db = ApplicationContext.getActiveDatabase();

        SQLiteCursor c = null;
        try{

            // получим остановки
            c = db.query("SELECT id, x, y FROM dv_stops");
            try {
                while (c.next()) {
                    final ywf_stop stop = new ywf_stop();

                    stop.id = c.intValue(0);
                    stop.x = (float)c.doubleValue(1);
                    stop.y = (float)c.doubleValue(2);
                    vecStops.put(stop.id, stop);
                }
            } finally {
				/*
		         * Release any resources held by this cursor.
		         */
                c.dispose();
                // Nulling after dispose keeps the outer finally from disposing the same cursor a
                // second time.
                c = null;
            }

            // Маршруты
            c = db.query("SELECT id, stops, str_the_geom FROM dv_routes");
            try {
                // offsets: (id, stops, str_the_geom)
                while (c.next()) {
                    final ywf_route route = new ywf_route();
                    loadRouteFromCursor(c.getStatementHandle(), route);
                    vecRoutes.put(route.id, route);
                }
            } finally {
				/*
		         * Release any resources held by this cursor.
		         */
                c.dispose();
                c = null;
            }

            // теперь пересоеденим связи
            c = db.query("SELECT id, routes, near_stops FROM dv_stops");
            try {
                // offsets (id, routes, near_stops)
                while (c.next()) {
                    int idnum = c.intValue(0);

                    // Column 2 is near_stops and column 1 is routes, following the order of the
                    // SELECT.
                    String buf = c.stringValue(2);
                    if (buf != null){
                        String[] args = buf.split(",");

                        for (String coord: args) {
                            int idstop = Integer.parseInt(coord);
                            vecStops.get(idnum).stops.add(vecStops.get(idstop));
                        }
                    }

                    buf = c.stringValue(1);
                    if (buf != null){
                        String[] args = buf.split(",");

                        for (String coord: args) {
                            int idstop = Integer.parseInt(coord);
                            vecStops.get(idnum).routes.add(vecRoutes.get(idstop));
                        }
                    }
                }
            } finally {
				/*
		         * Release any resources held by this cursor.
		         */
                c.dispose();
                c = null;
            }
        }
        catch (SQLiteException ex) {
            Log.e("quabenia", "PathFinding load failed", ex);
            return false;
        } finally {
            if (c != null) {
                /*
                 * Release any resources held by this cursor.
                 */
                c.dispose();
            }
        }

        return true;
    }

    /**
     * Public entry point: takes accessLock so a search cannot overlap loading or clearing, and
     * turns any exception into a logged warning and a false result, with path left as far as
     * searchRoute got.
     */
    public boolean SearchRout(float  source_x, float source_y, float target_x, float target_y) {
        boolean rc = false;
        accessLock.lock();
        try {
            rc = searchRoute(source_x, source_y, target_x, target_y);
        } catch (Exception ex) {
            Log.w("quabenia-route", "fail on search rout", ex);
        } finally {
            accessLock.unlock();
        }
        return rc;
    }

    /**
     * Taken by SearchRout, ClearData and PreloadData around every change to the maps, path and
     * path_count.
     */
    private final Lock accessLock = new ReentrantLock();
    /**
     * volatile, so dataLoaded() can be read without the lock; set true only after a load that
     * reported success.
     */
    private volatile boolean dataLoaded = false;

    /**
     * Waits for the lock, then drops all loaded data and the last result; the next PreloadData
     * reloads from the database.
     */
    public void ClearData() {
        accessLock.lock();
        try {
            vecStops.clear();
            vecRoutes.clear();
            path = null;
            path_count = 0;
            dataLoaded = false;
        } finally {
            accessLock.unlock();
        }
    }

    public boolean dataLoaded() {
        return dataLoaded;
    }
    /**
     * Uses tryLock, so while a search, a clear or another load holds the lock it returns at once
     * without loading, and a caller that needs the data must call again. A failed load leaves the
     * flag false, so a later call retries.
     */
    public void PreloadData(){
        if (accessLock.tryLock()) {
            try {
                if (!dataLoaded) {
                    dataLoaded = GetTransportSQLite();
                }
            } finally {
                accessLock.unlock();
            }
        }
    }

    class edge_graph_columns {
        public int c_x;
        public int c_y;
        public int cost;
        public int cost_neighbors;
        public int direct;
        public int id;
        public int id_neighbors;
        public int the_geom;
    }

    class ywf_routes_columns {
        public int geom;
        public int id;
        public int stops;
    }

    class ywf_stops_columns {
        public int id;
        public int routes;
        public int stops;
        public int x;
        public int y;
    }
};
