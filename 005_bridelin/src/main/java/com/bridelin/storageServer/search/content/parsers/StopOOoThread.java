/*
 * Asks a remote OpenOffice desktop to terminate, running as a TimeoutThread so the caller can
 * bound the wait. OOoContentParserFactory starts it with a limit of 10 from both its conversion
 * kill path and stopOOo.
 */
package com.bridelin.storageServer.search.content.parsers;

import com.sun.star.frame.XDesktop;
import com.sun.star.uno.UnoRuntime;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;

// Revision: $Revision: 51.1 $
// Date:     $Date: 2005/11/15 02:06:55 $


public class StopOOoThread extends TimeoutThread
{
    static
    {
        ClassVersionCache.addClass(
                "$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/search/content/parsers/StopOOoThread.java,v 51.1 2005/11/15 02:06:55 bwhite Exp $");
    }

    /**
     * Desktop object to terminate; it may be null.
     */
    private Object m_desktop;

    public StopOOoThread(Object p_desktop)
    {
        super("StopOOoThread");
        m_desktop = p_desktop;
    }

    protected void performAction()
    {
        // A null desktop means there is no connection, so nothing is done.
        if (m_desktop != null)
        {
            XSSLog.log(48, "OOoContentParserFactory:295", "Before stopping OOo");
            // The XDesktop class is looked up by name on first use and cached in the static field
            // for later calls.
            XDesktop xDesktop =
                (XDesktop)UnoRuntime.queryInterface(
                        xDesktopClass == null ? (xDesktopClass = classForName("com.sun.star.frame.XDesktop")) : xDesktopClass, m_desktop);
            // terminate returns false when the office declines to close, and this result is only
            // logged.
            boolean l_result = xDesktop.terminate();
            XSSLog.log(48, "OOoContentParserFactory:295", "After stopping OOo: " + l_result);
        }
    }
    
    /**
     * Loads a class by name, turning a missing class into a NoClassDefFoundError.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe)
        {
            // A missing class is rethrown as an Error, so callers need no checked exception
            // handling.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /*
     * Class cache
     */
    static Class xDesktopClass;
}
