/*
 * Wraps JNDI directory searches and attribute lookups so that each call is timed in milliseconds
 * and reported to the inherited addQuery with a text describing its arguments. getInstance creates
 * one instance on first use and hands it out to every caller. The three wrapper methods follow one
 * pattern: start the clock, build the description, make the directory call, append the exception
 * class name if it failed, record the elapsed time, then return the result or rethrow. Failed
 * calls are recorded as well as successful ones.
 */
package com.bridelin.util.trackers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.RuntimeProperties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

import org.apache.commons.lang.StringUtils;

public class LdapTopQueriesTracker extends TopQueriesTracker {
    private static LdapTopQueriesTracker m_instance = null;
    /**
     * Read once when the class is initialized, and true when the property is not set.
     */
    public static final boolean ALLOW_LDAP_TRACKING = RuntimeProperties.getInstance().getBooleanValue("TopLdapQueriesTracker.allowed", true);

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public synchronized static LdapTopQueriesTracker getInstance() {
        if (m_instance == null) {
            m_instance = new LdapTopQueriesTracker();
        }
        return m_instance;
    }

    /**
     * Track the time it takes to perform the search.
     */
    public NamingEnumeration search(String p_searchContext, String p_searchFilter, SearchControls p_searchControls, InitialDirContext p_dirContext) throws NamingException {

        NamingEnumeration l_searchResultsEnum = null;
        // The elapsed time covers only the search call itself, so reading through the returned
        // enumeration later is not counted.
        long l_startTimeInMillis = System.currentTimeMillis();
        NamingException l_exception = null;

        String[] l_returningAttributes = p_searchControls.getReturningAttributes();
        String l_returningAttributesString = "";
        // A null array, which JNDI takes to mean all attributes, and an empty array both leave the
        // attribute list blank in the description.
        if (l_returningAttributes != null && l_returningAttributes.length > 0) {
            l_returningAttributesString = StringUtils.join(l_returningAttributes, ", ");
        }

        String l_queryParameters = "Returning attributes: " + l_returningAttributesString + " Context: " + p_searchContext;

        try {
            l_searchResultsEnum = p_dirContext.search(p_searchContext, p_searchFilter, p_searchControls);
        } catch (NamingException l_ex) {
            // The exception is held here instead of thrown, so the timing below is still recorded
            // before it propagates.
            l_exception = l_ex;
            l_queryParameters = l_queryParameters + " Exception: " + l_exception.getClass().getName();
        }

        // The filter serves as the query text; for example, a 120 ms call is recorded as the
        // filter, "Returning attributes: cn, mail Context: ...", 120.
        addQuery(p_searchFilter, l_queryParameters, (System.currentTimeMillis() - l_startTimeInMillis));

        if (l_exception != null) {
            throw l_exception;
        } else {
            return l_searchResultsEnum;
        }
    }

    /**
     * Track the time it takes to get the requested attributes
     * and add them to the queries time tracker.
     * <p/>
     * This won't be of much use as there is nothing to recognize
     * the query by, but no arguments - no problem.
     */
    public Attributes getAttributes(String p_objectName, String[] p_searchedAttributesIds, DirContext p_context) throws NamingException {

        Attributes l_attributes = null;
        long l_startTimeInMillis = System.currentTimeMillis();
        NamingException l_exception = null;

        String l_searchedAttributesIds = "";
        if (p_searchedAttributesIds != null && p_searchedAttributesIds.length > 0) {
            l_searchedAttributesIds = StringUtils.join(p_searchedAttributesIds, ", ");
        }

        String l_queryParameters = "Searched object name: " + p_objectName + " Searched attributes Ids: " + l_searchedAttributesIds;
        try {
            l_attributes = p_context.getAttributes(p_objectName, p_searchedAttributesIds);
        } catch (NamingException l_ex) {
            l_exception = l_ex;
            l_queryParameters = l_queryParameters + " Exception: " + l_exception.getClass().getName();
        }

        // With no filter to identify the lookup, the query text is empty, and the object name and
        // attribute ids appear only in the parameters.
        addQuery("", l_queryParameters, (System.currentTimeMillis() - l_startTimeInMillis));
        if (l_exception != null) {
            // Rethrows the same exception object, so callers see the original failure after it has
            // been timed.
            throw l_exception;
        } else {
            return l_attributes;
        }
    }

    /**
     * Same as the previous, just without the attributes array argument.
     */
    public Attributes getAttributes(String p_objectName, DirContext p_context) throws NamingException {

        Attributes l_attributes = null;
        long l_startTimeInMillis = System.currentTimeMillis();
        NamingException l_exception = null;

        String l_queryParameters = "Searched object name: " + p_objectName;
        try {
            l_attributes = p_context.getAttributes(p_objectName);
        } catch (NamingException l_ex) {
            l_exception = l_ex;
            l_queryParameters = l_queryParameters + " Exception: " + l_exception.getClass().getName();
        }

        addQuery("", l_queryParameters, (System.currentTimeMillis() - l_startTimeInMillis));
        if (l_exception != null) {
            throw l_exception;
        } else {
            return l_attributes;
        }
    }
    
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/LdapTopQueriesTracker.java#3 $");
    }
}
