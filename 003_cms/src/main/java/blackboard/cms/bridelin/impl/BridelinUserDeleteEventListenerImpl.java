package blackboard.cms.bridelin.impl;

import blackboard.cms.search.PopulateOrphanedContentManager;
import blackboard.cms.xythos.impl.BlackboardUser;
import blackboard.persist.Id;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventProperty;
import blackboard.platform.user.event.UserLifecycleEvent;
import blackboard.platform.user.event.UserLifecycleEventListener;

import com.bridelin.security.api.PrincipalManager;

import java.util.List;

/**
 * Listen for delete user events 
 */
public class BridelinUserDeleteEventListenerImpl implements UserLifecycleEventListener
{
    @Override
    public boolean processEvent(UserLifecycleEvent event) throws Exception
    {
        // Non-delete events are ignored. Every path returns true, whether or not any cleanup was
        // done.
        if (event.getEventType() == BaseLifecycleEvent.EventType.DELETE)
        {
            //Blackboard internal user id
            Id userId = event.getUserId();
                       
            //Find corresponding Bridelin principal ID from Blackboard userId
            String principalId = BlackboardUser.bbUserIdToBridelinPrincipalID(userId); 
            String username = null;

            //If a StorageServer principal, then cleanup
            if (principalId != null)
            {
                // Delete the Bridelin principal.
                PrincipalManager.cleanupUser(principalId, false);

                List<ObjectLifecycleEventProperty> result = event.getProperties();
                for (ObjectLifecycleEventProperty property : result)
                {
                    // Takes the old value of the "UserName" property. If there is no such
                    // property, null is passed on for orphan marking.
                    if (property.getProperty().equals("UserName"))
                        username = property.getOldValue();
                }
                //Mark content as orphaned by the deleted user
                PopulateOrphanedContentManager.setOrphanedByUserProperty(username);

                return true;
            }
        }
        return true;
    }
}
