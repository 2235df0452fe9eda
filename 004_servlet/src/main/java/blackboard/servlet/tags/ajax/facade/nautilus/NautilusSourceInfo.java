/*
 * Carries one notification source's key and display name, along with maps keyed by event key: the
 * message shown to the user, the sender, receiver and actor action views, and a default action.
 * Values are set only through a constructor and read back through getters that hand out the held
 * maps themselves, so a caller's changes show up in this object.
 */
package blackboard.servlet.tags.ajax.facade.nautilus;

import java.util.HashMap;

/**
 * Holds which types of actions are available for a given event.
 */
public class NautilusSourceInfo
{
    private final String _sourceKey;
    private final String _sourceName;
    
    // event key -> message to the user
    private HashMap<String, String> _events = new HashMap<String,String>();
    
    // event key -> actions for a group item
    private HashMap<String, NautilusActionView[]> _senderActions = null;
    private HashMap<String, NautilusActionView[]> _receiverActions = null;
    private HashMap<String, NautilusActionView[]> _actorActions = null;
    
    // event key -> default action
    private HashMap<String, NautilusActionView> _defaultActions = null;
    
    /**
     * Assigns every map as given, so a null events argument replaces the empty map set by the
     * field initializer and getEvents then returns null.
     */
    public NautilusSourceInfo(String sourceKey, String sourceName, HashMap<String,String> events, HashMap<String, NautilusActionView[]> senderActionViewItem,
                              HashMap<String, NautilusActionView[]> receiverActionViewItem, HashMap<String, NautilusActionView> defaultActions, HashMap<String, NautilusActionView[]> actorActions)
    {
        _sourceKey = sourceKey;
        _sourceName = sourceName;
        _events = events;
        _senderActions = senderActionViewItem;
        _receiverActions = receiverActionViewItem;
        _actorActions = actorActions;
        _defaultActions = defaultActions;
    }
    
    /**
     * Sets only the key and name, so getEvents returns an empty map while the three action-array
     * getters and getDefaultActions return null.
     */
    public NautilusSourceInfo(String sourceKey, String sourceName)
    {
        _sourceKey = sourceKey;
        _sourceName = sourceName;
    }
    
    public String getSourceKey()
    {
        return _sourceKey;
    }
    
    public String getSourceName()
    {
        return _sourceName;
    }
    
    public HashMap<String, String> getEvents()
    {
        return _events;
    }
    
    public HashMap<String, NautilusActionView[]> getSenderActions()
    {
        return _senderActions;
    }
    
    public HashMap<String, NautilusActionView[]> getReceiverActions()
    {
        return _receiverActions;
    }

    public HashMap<String, NautilusActionView> getDefaultActions()
    {
        return _defaultActions;
    }
    
    public HashMap<String, NautilusActionView[]> getActorActions()
    {
        return _actorActions;
    }
}
