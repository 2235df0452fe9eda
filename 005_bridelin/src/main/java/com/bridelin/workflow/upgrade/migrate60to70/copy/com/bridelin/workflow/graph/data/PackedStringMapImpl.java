/*
 * Keeps a map from String keys to String values that is exchanged as a single string through
 * XmlParsingTreeImpl's serialize and deserialize methods. Callers fill it with addElement and read
 * it back through single lookups, key and value arrays, or the element count. fromString swaps in
 * a newly built map, and toString renders the current map through the matching serializer.
 */
package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

import java.util.HashMap;

/**
 * Map with String keys and String values, serialized to and from XML.
 *
 */
public class PackedStringMapImpl extends VariableValueImpl {
    
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/data/PackedStringMapImpl.java#5 $"); 
    }
    
    /** 
     * Adds key/value pair into the map. 
     */
    public void addElement(String p_key, String p_value) {
        // A repeated key replaces the earlier value, since HashMap keeps one entry per key.
        m_strings.put(p_key, p_value);
    }
    /** 
     * Get value with given key. Returns null when doesn't exist.
     */
    public String getValue(String p_key) {
        return (String)m_strings.get(p_key);
    }
    /** 
     * Gets array of keys.
     */
    public String [] getKeys() {
        // Order follows HashMap iteration, so it is not insertion order and callers should not
        // rely on it.
        return ((String [])m_strings.keySet().toArray(new String[m_strings.size()]));
    }
    /** 
     * Gets array of values.
     */
    public String [] getValues() {
        return ((String [])m_strings.values().toArray(new String[m_strings.size()]));
    }
    /**
     * Get number of elements inside.
     */
    public int getNumberOfElements() {
        return m_strings.size();
    }
        
    /* (non-Javadoc)
     * @see com.bridelin.workflow.api.graph.data.VariableValue#copy()
     */
    public VariableValue copy() throws WorkflowException {
        PackedStringMapImpl l_new = new PackedStringMapImpl();
        // The new instance gets its own HashMap filled with the same entries, so later adds on
        // either map do not affect the other.
        l_new.m_strings.putAll(this.m_strings);
        return l_new;
    }
    /* (non-Javadoc)
     * @see com.bridelin.workflow.api.graph.data.VariableValue#equals(com.bridelin.workflow.api.graph.data.VariableValue)
     */
    public boolean equals(VariableValue p_equalsTo) {
        //check class
        if (!(p_equalsTo instanceof PackedStringMapImpl)) {
            return false;
        }
        PackedStringMapImpl l_eq = (PackedStringMapImpl)p_equalsTo;
        
        //check number of elements
        if (l_eq.getNumberOfElements() != this.getNumberOfElements()) {
            return false;
        }
        //check values
        String [] l_keys = this.getKeys();
        // The bound equals this map's size because the sizes were checked equal above, so the loop
        // visits each key of this map once.
        for(int i = 0; i < l_eq.getNumberOfElements(); i++) {
            String l_val = this.getValue(l_keys[i]);
            // getValue returns null both for a missing key and for a key mapped to null, so here
            // those two cases count as matching.
            if (l_val == null) {
                if (l_eq.getValue(l_keys[i]) != null) {
                    return false;
                }
            } else {
                if (!l_val.equals(l_eq.getValue(l_keys[i]))) {
                    return false;
                }
            }
        }
        return true;
    }
    /* (non-Javadoc)
     * @see com.bridelin.workflow.api.graph.data.VariableValue#fromString(java.lang.String)
     */
    public void fromString(String p_encoded) throws WorkflowException {
        // Replaces the whole map rather than merging into it, so entries added before are dropped.
        m_strings = XmlParsingTreeImpl.deserializeStringMap(p_encoded);
    }
    /* (non-Javadoc)
     * @see com.bridelin.workflow.api.graph.data.VariableValue#toString()
     */
    public String toString() {
        return XmlParsingTreeImpl.serializeStringMap(m_strings);
    }

    private HashMap m_strings = new HashMap();
}
