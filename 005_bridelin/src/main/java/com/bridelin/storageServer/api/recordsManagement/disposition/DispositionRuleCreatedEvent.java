package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;

/**
 * <p>This event is generated whenever a disposition rule has
 * been created. The disposition rule may or may not have any
 * phases, or may or may not be in use.
 *
 * @see com.bridelin.common.api.VirtualServer
 * @see DispositionRuleCreatedListener
 */
public class DispositionRuleCreatedEvent extends com.bridelin.storageServer.api.events.CustomEvent {

//------------------------static------------------------

    static {
        // Registers this file's revision header with the version cache when the class is first
        // loaded.
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/recordsManagement/disposition/DispositionRuleCreatedEvent.java,v 1.4 2006/12/08 21:57:50 devuser1 Exp $");
    }

//------------------------real methods------------------------

    /**
     * <p>Instantiates a <code>DispositionRuleCreatedEvent</code>.
     *
     */
    public DispositionRuleCreatedEvent(String p_ruleName, VirtualServer p_vServer) {
        // The event holds only the rule name, not the rule or its ID; the name is stored
        // unchecked.
        m_ruleName = p_ruleName;
        m_vServer = p_vServer;
    }

    /**
     * Returns the name of disposition rule which was just created.
     *
     * @return the name of disposition rule which was just created.
     */
    public String getDispositionRuleName() {
        return m_ruleName;
    }

    /**
     * Returns the virtual server on which the disposition rule was
     * just created.
     *
     * @return the virtual server on which the disposition rule was
     * just created.
     */
    public VirtualServer getVirtualServer() {
        return m_vServer;
    }

    /**
     * Returns DispositionRuleCreatedListener.class.
     */
    public Class getListenerBaseType() {
        // The listener class is loaded by name the first time and cached after that; a race can
        // only load the same Class twice.
        return cachedListenerClass != null
                ? cachedListenerClass
                : (cachedListenerClass = classForName("com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleCreatedListener"));
    }

    private String m_ruleName = null;
    private VirtualServer m_vServer = null;

    /**
     * A ClassNotFoundException becomes a NoClassDefFoundError, so the listener class has to be on
     * the classpath.
     */
    static Class classForName(String p_className) {
        try {
            return Class.forName(p_className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * The cache is static, so the class is loaded once for every event of this type.
     */
    static Class cachedListenerClass;

}
