/*
 * Aggregates query executions by SQL text, keeping a call count and a total duration for each
 * distinct statement, and reports them ordered by total time. A single instance holds the shared
 * HashMap, and addQuery and getResults are both synchronized on it. addQuery prunes the map once
 * it reaches its configured size.
 */
package com.bridelin.util.trackers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.RuntimeProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class QueryProfiler {
    
    private static QueryProfiler m_instance = null;
    
    private QueryProfiler(){
    }
    
    public synchronized static QueryProfiler getInstance(){
        if (m_instance == null){
            m_instance = new QueryProfiler();
        }
        return m_instance;
    }
    
    public synchronized void addQuery(String p_sql, long p_duration){
        // Identical SQL strings share one entry, so the count starts at 1 and later calls add to
        // it, and the average in getResults never divides by zero.
        Info l_info = m_dataStore.get(p_sql);
        if (l_info == null){
            l_info = new Info();
            l_info.m_count = 1;
            l_info.m_sumDuration = p_duration;
            m_dataStore.put(p_sql, l_info);
        }
        else {
            l_info.m_count++;
            l_info.m_sumDuration += p_duration;
        }
        
        // At the cap (default 1500), about a fifth of entries are evicted, those with the smallest
        // total time first because of the reversed (ascending) sort.
        if (m_dataStore.size() >= m_maxQueries ){
            // The comparator reads each key's total from m_dataStore, so every sorted key must be
            // present there; this holds because the keys come from that same map.
            SortedMap<String, Info> l_dataSorted = new TreeMap<String,Info>(Collections.reverseOrder(new ValueComparator(m_dataStore)));
            l_dataSorted.putAll(m_dataStore);
            List<String> l_remove = new ArrayList<String>();
            int l_max = m_maxQueries / 5;
            for (String l_sql : l_dataSorted.keySet() ) {
                // The pre-decrement stops the loop one short: with the default cap of 1500, l_max
                // starts at 300 and 299 entries are removed.
                if (--l_max <= 0){
                    break;
                }
                l_remove.add(l_sql);
            }
            
            for (String l_sql : l_remove) {
                m_dataStore.remove(l_sql);
            }
        }
    }
    
    public synchronized String getResults() {
        SortedMap<String, Info> l_dataSorted = new TreeMap<String,Info>(new ValueComparator(m_dataStore));
        l_dataSorted.putAll(m_dataStore);
        
        StringBuffer l_buf = new StringBuffer();
        
        int l_counter = 1;
        long l_sumDurations = 0;
        int l_maxListed = RuntimeProperties.getInstance().getIntegerValue("QueryProfiler.maxListed", 100);
        
        l_buf.append("Most Time-Consuming Queries:\n");
        for (String l_sql : l_dataSorted.keySet() ) {
            Info l_info = l_dataSorted.get(l_sql);
            if (l_counter <= l_maxListed){
                l_buf.append(l_counter +". " + l_sql +"\n");
            }
            l_counter++;
            // The total sums every stored query, not only the listed ones, so the percentages
            // below are shares of all tracked time.
            l_sumDurations += l_info.m_sumDuration;
        }
        
        l_counter = 1;
        l_buf.append("\nStats -\tTime\tCount\tAvg Time\t% Consumed :\n");
        for (String l_sql : l_dataSorted.keySet() ) {
            Info l_info = l_dataSorted.get(l_sql);
            // Average and percentage use integer division; a query totalling 250 ms over 3 calls
            // shows an average of 83, and 250 of a 1000 ms total shows 25%. The zero check avoids
            // dividing by a zero total.
            l_buf.append(l_counter +".\t" + l_info.m_sumDuration +"\t" +l_info.m_count +"\t" +l_info.m_sumDuration /l_info.m_count +"\t\t" +(l_sumDurations == 0 ? 0 : (100 * l_info.m_sumDuration)/l_sumDurations) +"%" +"\n");
            if (++l_counter > l_maxListed ){
                break;
            }
        }
        
        return l_buf.toString();
    }
    
    private static class Info {
        public long m_count;
        public long m_sumDuration = 0;
    }
    
    private static class ValueComparator implements Comparator<String>{
        private Map<String, Info> m_map;
        
        public ValueComparator(Map<String, Info> p_map){
            m_map = p_map;
        }

        public int compare(String o1, String o2) {
            Long l_o1long = m_map.get(o1).m_sumDuration;
            // Negating the comparison puts larger totals first, and ties fall back to the SQL text
            // so that distinct queries with equal totals are not merged into one TreeMap key.
            int l_result = -l_o1long.compareTo(m_map.get(o2).m_sumDuration); 
            if (l_result == 0){
                return o1.compareTo(o2);
            }
            return l_result;
        }
    }
    
    private Map<String, Info> m_dataStore = new HashMap<String, Info>();
    /**
     * Read once, when the singleton is created.
     */
    private int m_maxQueries = RuntimeProperties.getInstance().getIntegerValue("QueryProfiler.maxStored", 1500);
    
    
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/QueryProfiler.java#2 $");
    }

}
