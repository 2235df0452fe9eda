/*
 * Sends and handles a cache notification saying crypto algorithm settings changed.
 * sendNotification posts this listener's name and token for the current virtual installation, and
 * refresh reloads the settings through CryptoAlgorithmManager.
 */
package blackboard.platform.security.authentication.servlet;

import blackboard.base.InitializationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.GlobalCacheListener;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.UnsetContextException;
import blackboard.platform.security.algorithm.CryptoAlgorithmManager;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualSystemException;

public class CryptoAlgorithmSettingsCacheListener implements GlobalCacheListener
{
    /**
     * The class name is the listener name, and sendNotification sends this same value.
     */
    private static final String NAME = CryptoAlgorithmSettingsCacheListener.class.getName();

    private static final String TOKEN = "cryptoAlgorithmSettingsNotification";

    /**
     * This is the only token getTokens reports, and it equals the token that sendNotification
     * sends.
     */
    private static final String[] TOKENS = new String[] { TOKEN };

    /**
     * Send cache notification informing listeners that crypto algorithm settings have changed.
     * 
     * @throws VirtualSystemException
     * @throws PersistenceException
     * @throws UnsetContextException
     * @throws InitializationException
     */
    public static void sendNotification() throws VirtualSystemException, PersistenceException, UnsetContextException, InitializationException
    {
        // This needs a current context, because its virtual installation chooses the persistence
        // manager that sends the notification.
        VirtualInstallation vInst = ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
        BbPersistenceManager.getInstance(vInst).notifyCache(NAME, TOKEN);
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String[] getTokens()
    {
        return TOKENS;
    }

    /**
     * Refresh all loaded crypto algorithm settings.
     */
    @Override
    public void refresh(String token) throws PersistenceException
    {
        // The token is not read, so any call reloads every setting.
        CryptoAlgorithmManager.loadSettings();
    }
}
