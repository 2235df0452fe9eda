package blackboard.platform.telephony.impl;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.telephony.ConnectSynchronizationManagerFactory;
import blackboard.platform.user.mapping.service.UserMappingSupport;
import blackboard.util.ConnectUtils;

/**
 * The keys of the map ConnectUserMap: a user's value of the mapping key field of the stored
 * synchronization settings, cut as Connect keeps it. Registered at the extension point
 * blackboard.platform.connectUserMappingSupport.
 */
public class ConnectUserMappingSupport implements UserMappingSupport {

    @Override
    public String getMappingKey(User user) {
        try {
            // Only the first entry of the returned array is used as the key.
            return ConnectUtils.getTruncatedConnectMappingKeyArray(null, user,
                    ConnectSynchronizationManagerFactory.getInstance().getSynchronizationData())[0];
        } catch (PersistenceException e) {
            // The checked exception is rethrown unchecked with its cause kept.
            throw new PersistenceRuntimeException("Unable to load the Connect synchronization settings", e);
        }
    }
}
