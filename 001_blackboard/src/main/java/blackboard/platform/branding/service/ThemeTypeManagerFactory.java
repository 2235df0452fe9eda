package blackboard.platform.branding.service;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.branding.impl.ThemeTypeManagerImpl;

/**
 * Factory to retrieve a ThemeTypeManager instance
 * NOTE: ThemeTypeManager uses transactions so we cannot use SimpleFactory to retrieve an instance
 */
public class ThemeTypeManagerFactory {
    /**
     * Built eagerly when the class is initialized, so there is no lazy-initialization race as in
     * ThemeManagerFactory; calls go through the transaction wrapper.
     */
    private static final ThemeTypeManager _instance = TransactionInterfaceFactory.getInstance(ThemeTypeManager.class, new ThemeTypeManagerImpl());

    public static ThemeTypeManager getInstance() {
        return _instance;
    }
}
