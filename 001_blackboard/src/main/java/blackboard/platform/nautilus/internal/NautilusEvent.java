package blackboard.platform.nautilus.internal;

import blackboard.data.course.CourseMembership;
import blackboard.platform.nautilus.MessageBolus;
import blackboard.platform.nautilus.SimpleMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Simple (non-public api) data structure to store details about events
 * and associated user actions
 */
public class NautilusEvent
{
  /**
   * @param key Unique, fully qualified key
   * @param eventNameKey Name key for display
   * @param eventDescriptionKey Description key for display
   * @param digestMessage NULL or the parts of a Blackboard Message needed by the EMAIL/DIGEST notification method
   * @param associatedEvent NULL or the event key that of the parent event that settings are used by and displayed
   * @param receiverActions Set of actions that immediately follow the issuing of the event to each receiver
   * @param senderActions Set of actions that immediately follow the issuing of the event to the sender
   * @param actorActions Set of actions that immediately follow the issuing of the event to the actor
   * @param defaultReceiverAction Action that should accompany the receiver notification when both back channel and email are possible
   */
  public NautilusEvent(String key, String eventNameKey, String eventDescriptionKey, List<MessageBolus> messages,
                       SimpleMessage digestMessage, Set<CourseMembership.Role> applicableRoles, String associatedEvent,
                       NautilusAction defaultReceiverAction, boolean isImportant,
                       NautilusAction[] senderActions, NautilusAction[] receiverActions, NautilusAction[] actorActions)
  {
    _eventKey = key;
    _eventNameKey = eventNameKey;
    _eventDescriptionKey = eventDescriptionKey;

    _emailDigestMessage = digestMessage;
    _applicableRoles = applicableRoles;
    _associatedSettingEvent = associatedEvent;
    _important = isImportant;

    // The action arrays are stored as passed, not copied, so later changes by the caller show
    // through the getters.
    _senderActions = senderActions;
    _receiverActions = receiverActions;
    _actorActions = actorActions;
    _defaultAction = defaultReceiverAction;
    // A null message list becomes an empty list, so getDistributorMessages never returns null
    // unless setDistributionMessages is later given null.
    _messages = messages == null ? new ArrayList<MessageBolus>() : messages;
  }

  /**
   * True only when no associated event is set, so this event's own settings are used and
   * displayed.
   */
  public boolean hasTopLevelSetting()
  {
    return _associatedSettingEvent == null;
  }

  public String getEventKey()
  {
    return _eventKey;
  }

  public String getEventNameKey()
  {
    return _eventNameKey;
  }

  public String getEventDescriptionKey()
  {
    return _eventDescriptionKey;
  }

  public NautilusAction[] getSenderActions()
  {
    return _senderActions;
  }

  public NautilusAction[] getReceiverActions()
  {
    return _receiverActions;
  }

  public NautilusAction[] getActorActions()
  {
    return _actorActions;
  }

  public NautilusAction getDefaultAction()
  {
    return _defaultAction;
  }

  public void setEventKey(String eventKey)
  {
    _eventKey = eventKey;
  }

  public void setEventNameKey(String eventNameKey)
  {
    _eventNameKey = eventNameKey;
  }

  public void setSenderActions(NautilusAction[] senderActions)
  {
    _senderActions = senderActions;
  }

  public void setReceiverActions(NautilusAction[] receiverActions)
  {
    _receiverActions = receiverActions;
  }

  public void setActorActions(NautilusAction[] actorActions)
  {
    _actorActions = actorActions;
  }

  public void setDefaultAction(NautilusAction defaultAction)
  {
    _defaultAction = defaultAction;
  }

  /**
   * @return NULL or the roles to which this event should be shown when displaying the settings page
   */
  public Set<CourseMembership.Role> getSettingsRoles()
  {
    return _applicableRoles;
  }

  public void setSettingsRoles(Set<CourseMembership.Role> roles)
  {
    _applicableRoles = roles;
  }

  /**
   * @return NULL or the associated event, that should determine the settings options used and displayed, for this
   * event
   */
  public String getAssociatedSettingEvent()
  {
    return _associatedSettingEvent;
  }

  public void setAssociatedSettingEvent(String associatedSettingEvent)
  {
    _associatedSettingEvent = associatedSettingEvent;
  }

  /**
   * A binary field that defines the importance of this event.
   * @return boolean value
   */
  public boolean isImportant()
  {
    return _important;
  }

  public SimpleMessage getEmailDigestMessage()
  {
    return _emailDigestMessage;
  }

  public void setEmailDigestMessage(SimpleMessage emailDigestMessage)
  {
    _emailDigestMessage = emailDigestMessage;
  }

  /**
   * The getter and setter names differ (Distributor versus Distribution) but work on the same
   * list.
   */
  public List<MessageBolus> getDistributorMessages()
  {
    return _messages;
  }

  public void setDistributionMessages(List<MessageBolus> messages)
  {
    _messages = messages;
  }

  private String _eventKey;
  private String _eventNameKey;
  private final String _eventDescriptionKey;
  private final boolean _important;

  private NautilusAction[] _senderActions;
  private NautilusAction[] _receiverActions;
  private NautilusAction[] _actorActions;
  private NautilusAction _defaultAction;
  private Set<CourseMembership.Role> _applicableRoles = null;
  private String _associatedSettingEvent = null;

  private SimpleMessage _emailDigestMessage;
  private List<MessageBolus> _messages = null;
}
