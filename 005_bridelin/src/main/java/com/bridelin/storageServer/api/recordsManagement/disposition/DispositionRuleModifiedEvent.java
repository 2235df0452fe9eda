package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;

/**
 * <p>This event is generated whenever a disposition rule
 * or disposition schedule is modified. This includes any modification
 * in any retention phase, retention step, retention result, cutoff
 * or retention hold defined in the disposition rule.
 *
 * @see com.bridelin.common.api.VirtualServer
 * @see DispositionRuleModifiedListener
 */
public class DispositionRuleModifiedEvent extends com.bridelin.storageServer.api.events.CustomEvent {

//------------------------static------------------------

    static {
        // Registers this file's revision header with the version cache when the class is first
        // loaded.
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/recordsManagement/disposition/DispositionRuleModifiedEvent.java,v 1.4 2006/12/08 21:57:50 devuser1 Exp $");
    }

//------------------------real methods------------------------

    /**
     * <p>Instantiates a <code>DispositionRuleModifiedEvent</code>.
     *
     */
    public DispositionRuleModifiedEvent(String p_ruleName, VirtualServer p_vServer) {
        // Only the name is carried. The same event also reports changes to phases, steps, results,
        // cutoffs and holds inside the rule.
        m_ruleName = p_ruleName;
        m_vServer = p_vServer;
    }

    /**
     * Returns the name of disposition rule which was just modified.
     *
     * @return the name of disposition rule which was just modified.
     */
    public String getDispositionRuleName() {
        return m_ruleName;
    }

    /**
     * Returns the virtual server on which the disposition rule was
     * just modified.
     *
     * @return the virtual server on which the disposition rule was
     * just modified.
     */
    public VirtualServer getVirtualServer() {
        return m_vServer;
    }

    /**
     * Returns DispositionRuleModifiedListener.class.
     */
    public Class getListenerBaseType() {
        // The listener class is loaded by name the first time and cached after that; a race can
        // only load the same Class twice.
        return cachedListenerClass != null
                ? cachedListenerClass
                : (cachedListenerClass = classForName("com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleModifiedListener"));
    }

    private String m_ruleName = null;
    private VirtualServer m_vServer = null;

    /**
     * A missing class is reported as an Error, not as a checked exception.
     */
    static Class classForName(String p_className) {
        try {
            return Class.forName(p_className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * The cache is static and shared by every instance.
     */
    static Class cachedListenerClass;

}
