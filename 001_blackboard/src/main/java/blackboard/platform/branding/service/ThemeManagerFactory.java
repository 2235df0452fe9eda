package blackboard.platform.branding.service;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.branding.impl.ThemeManagerImpl;

/**
 * Factory to retrieve a ThemeManager instance
 * NOTE: ThemeManager uses transactions so we cannot use SimpleFactory to retrieve an instance
 */
public class ThemeManagerFactory 
{
    
    /**
     * Not volatile and not synchronized. Two threads that both see null may each build a wrapper,
     * and the last one written wins.
     */
    private static ThemeManager _instance = null;
    
    public static ThemeManager getInstance()
    {
        // Created on first use, not when the class loads; every later call returns the same
        // wrapper.
        if(null == _instance)
            _instance = TransactionInterfaceFactory.getInstance(ThemeManager.class, new ThemeManagerImpl());
        
        return _instance;
    }

}
