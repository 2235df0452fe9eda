package blackboard.platform.servlet;

import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * This class provides access to the ContainerAdapter
 *
 */
public class ContainerAdapterFactory
{
    /**
     * Retrieves the app container adapter
     */
    public static ContainerAdapter getContainerAdapter()
    {
        // Until setContainerAdapter is called, every lookup throws with a localized message
        // instead of returning null.
        if (_adapter == null)
        {
            BundleManager bundleMgr = BundleManagerFactory.getInstance();
            BbResourceBundle bundle = bundleMgr.getBundle( "plugin" );
            throw new RuntimeBbServiceException( bundle.getString("init.no.adapter"));
        }
        return _adapter;
    }

    /**
     * Need this to be "set" so that the container specific adapter can be used.
     **/
    public static void setContainerAdapter(ContainerAdapter adapter)
    {
        // Passing null puts the factory back into the failing state above.
        _adapter = adapter;
    }

    /** our adapter */
    private static ContainerAdapter _adapter = null;

}
