/*
 * Lazily picks the SmsManager implementation. On first call it asks the extension registry for
 * blackboard.platform.smsManager extensions and caches the first one in a static field. If none
 * are registered the cache stays null, so the next call queries again and null is returned.
 */
package blackboard.platform.telephony;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;
import java.util.Iterator;

public class SmsManagerFactory {

    public static SmsManager getInstance() {

        if (null == _theInstance) {

            final Collection<SmsManager> smsManagers = ExtensionRegistryFactory.getInstance().getExtensions(
                    "blackboard.platform.smsManager");

            // take the first registered extension
            for (final Iterator it = smsManagers.iterator(); it.hasNext();) {
                _theInstance = (SmsManager) it.next();
                break;
            }

        }

        return _theInstance;
    }

    private static final String EXTENSION_POINT = "blackboard.platform.smsManager";

    private static SmsManager _theInstance = null;

}
