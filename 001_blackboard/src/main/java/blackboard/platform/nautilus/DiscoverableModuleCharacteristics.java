package blackboard.platform.nautilus;

import blackboard.data.course.CourseMembership;
import blackboard.platform.nautilus.internal.NautilusEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a notification module offers: its events, and from them the message templates, the digest
 * messages and the settings each event is controlled by.
 */
public class DiscoverableModuleCharacteristics
{
  private final List<NautilusEvent> _events;
  private final Map<String, Map<String, SimpleMessage>> _messages = new HashMap<String, Map<String, SimpleMessage>>();
  private final Map<String, SimpleMessage> _emailDigestMessages = new HashMap<String, SimpleMessage>();
  private final Map<String, String> _settingsEvents = new HashMap<String, String>();
  private final Map<String, String> _eventSettingNames = new HashMap<String, String>();
  private final Map<String, Set<CourseMembership.Role>> _settingsRoles = new HashMap<String, Set<CourseMembership.Role>>();

  public DiscoverableModuleCharacteristics( List<NautilusEvent> events )
  {
    // A null list is taken as no events, leaving every map empty. A non-null list is kept as
    // given, so later changes to it show through getEvents but not through the maps built here.
    _events = ( events == null ) ? new ArrayList<NautilusEvent>() : events;
    for ( NautilusEvent event : _events )
    {
      String key = event.getEventKey();
      // Every event gets an entry, even one with no distributor messages, so getMessages holds a
      // key for each event.
      Map<String, SimpleMessage> byDistributor = new HashMap<String, SimpleMessage>();
      for ( MessageBolus bolus : event.getDistributorMessages() )
      {
        // When two messages share a distributor key, the later one replaces the earlier.
        byDistributor.put( bolus.getDistributorKey(), bolus.getMessage() );
      }
      // Events sharing an event key overwrite each other here; the last one in the list wins.
      _messages.put( key, byDistributor );
      // Events without a digest message are left out, so a lookup for them returns null.
      if ( event.getEmailDigestMessage() != null )
      {
        _emailDigestMessages.put( key, event.getEmailDigestMessage() );
      }
      // an event without a setting of its own is controlled by the setting of its associated event
      _settingsEvents.put( key, event.hasTopLevelSetting() ? key : event.getAssociatedSettingEvent() );
      // Names and roles are recorded only for events with a setting of their own. The other events
      // appear only in the settings-event map.
      if ( event.hasTopLevelSetting() )
      {
        _eventSettingNames.put( key, event.getEventNameKey() );
        _settingsRoles.put( key, event.getSettingsRoles() );
      }
    }
  }

  public List<NautilusEvent> getEvents()
  {
    return Collections.unmodifiableList( _events );
  }

  /**
   * @return the message templates by event key, then by distributor key
   */
  public Map<String, Map<String, SimpleMessage>> getMessages()
  {
    return _messages;
  }

  /**
   * @return the daily digest message templates by event key
   */
  public Map<String, SimpleMessage> getEmailDigestMessages()
  {
    return _emailDigestMessages;
  }

  /**
   * @return for each event key, the key of the event whose setting controls it
   */
  public Map<String, String> getSettingsEvents()
  {
    return _settingsEvents;
  }

  /**
   * @return the name resource keys of the events that have a setting of their own
   */
  public Map<String, String> getEventSettingNames()
  {
    return _eventSettingNames;
  }

  /**
   * @return the course roles each setting applies to
   */
  public Map<String, Set<CourseMembership.Role>> getSettingsRoles()
  {
    return _settingsRoles;
  }
}
