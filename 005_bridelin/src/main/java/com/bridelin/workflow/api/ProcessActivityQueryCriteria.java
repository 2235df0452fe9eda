package com.bridelin.workflow.api;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Specifies common criteria for Activity and Process queries and provides getter
 * functions for Java Workflow API implementation classes to use.
 * <p>
 * In addition to the criteria from {@link WorkflowQueryCriteria}, processes can
 * be selected by the label of a current status, by the label of the root
 * process and by state.
 * <p>
 * Note that no error will be produced on specifying illegal values to any of the mutators
 * in this class; such values simply match nothing.
 *
 */  

public class ProcessActivityQueryCriteria extends WorkflowQueryCriteria {

    /** Query depth meaning no depth limit. */
    
    static final int DEPTH_INFINITY = -1;

    /**
     * Null leaves the current status unfiltered.
     */
    private String m_currentStatusLabel;
    /**
     * Null leaves the root process label unfiltered.
     */
    private String m_rootProcessLabel;
    /**
     * Holds -999 until setState is called, and -999 means no state filter in the subclasses.
     */
    private int m_state;

    static {
        // Registers this file's version string with the shared class version cache when the class
        // loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/api/ProcessActivityQueryCriteria.java#11 $");
    }

    
    /**
     * Sets the label of the current status active in this activity as this
     * activity is executed. 
     * @param p_label the label of the status
     * <p> */

    public void setCurrentStatusLabel(String p_label) {
        m_currentStatusLabel = p_label;
    }

    public String getCurrentStatusLabel() {
        return m_currentStatusLabel;
    }


    /**
     * Sets the label of the root process of this activity. All Processes returned
     * by the query will have a root process which has the label p_label.
     * @param p_label the label of the root process
     * <p> */

    public void setProcessLabel(String p_label) {
        m_rootProcessLabel = p_label;
    }

    public String getProcessLabel() {
        return m_rootProcessLabel;
    }

    
    /**
     * Sets the state of the activity. By default, the activity is not filtered by its
     * state. 
     * @param p_state the state of the activity */

    public void setState(int p_state) {
        // Passing -999 turns the state filter back off.
        m_state = p_state;
    }

    public int getState() {
        return m_state;
    }


    /**
     * Constructor. */

    ProcessActivityQueryCriteria() {
        // -999 means the state is not filtered
        m_state = -999;
    }
}
