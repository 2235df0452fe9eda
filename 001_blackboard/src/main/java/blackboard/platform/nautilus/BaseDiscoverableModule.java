package blackboard.platform.nautilus;

import blackboard.base.InitializationException;
import blackboard.data.content.Content;
import blackboard.data.content.ContentHandlerWrapper;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusEvent;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * An abstract class containing some convenience and utility methods.
 * 
 */
public abstract class BaseDiscoverableModule implements DiscoverableModule
{
  protected static final String BASE_ADD_NOTIFICATION_ERROR_MSG_KEY = "nautilus.add.notification.generic.error";
  protected static final String BASE_UPDATE_NOTIFICATION_ERROR_MSG_KEY = "nautilus.update.notification.generic.error";
  private static final String DISTRIBUTOR_PREFIX = "nautilus.distribution";
  private static final String EMAIL_DIGEST_PREFIX = "nautilus.emailDigest";
  
  /**
   * Returns the BaseSourceId object for a given SimpleNotificationItem.
   * If the sourceId is not set, then returns null.
   */
  public BaseSourceId getBaseSourceId(SimpleNotificationItem notification)
  {
    BaseSourceId baseSourceId = null;
    Id parentId = null;
    Id sourceId = null;
    Id contentId = null;
    // Called before the null check, so getSourceInfo() is used even when notification is null.
    String moduleType = getSourceInfo().getType();
    if(notification != null)
    {
      // Attempt plus outcome definition: the outcome definition is the parent and the attempt is
      // the source, with no content id.
      if(notification.getAttemptId() != null && notification.getOutcomeDefinitionId() != null) 
      {
        parentId = notification.getOutcomeDefinitionId();
        sourceId = notification.getAttemptId();
      }
      else if(notification.getOutcomeDefinitionId() != null && notification.getContentId() != null) 
      {
        sourceId = notification.getOutcomeDefinitionId();
        contentId = notification.getContentId();
      }
      // Returns null when neither pair is present or the chosen source id is not set.
      if(sourceId != null && sourceId.getIsSet())
        baseSourceId = new BaseSourceId(parentId, sourceId, moduleType, contentId);
    }
    return baseSourceId;
  }

  /**
   * Returns the resource message map for all events and actors in the form of a map-of-maps.
   * The correct message map for a particular event can be obtained by passing the event's key
   * as the key for the first map. The returned map in turn contains message maps keyed by the
   * type of recipient (instructor, student, proxy, etc).
   */
  public Map<String, Map<String, SimpleMessage>> getAllMessageMap()
  {
    Map<String, Map<String, SimpleMessage>> messageKeyMap = getCharacteristics().getMessages();

    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(getResourceBundleForNautilusMessages());
    Map<String, Map<String, SimpleMessage>> localizedMessageMap = new HashMap<String, Map<String, SimpleMessage>>();
    for (Map.Entry<String, Map<String, SimpleMessage>> messageEntry : messageKeyMap.entrySet())
    {
      Map<String, SimpleMessage> eventMap = messageEntry.getValue();
      // Events with a null or empty message map are left out of the result entirely rather than
      // mapped to an empty map.
      if(eventMap !=null && eventMap.size() > 0)
      {
        Map<String, SimpleMessage> localizedEventMap = new HashMap<String, SimpleMessage>();
        localizedMessageMap.put(messageEntry.getKey(), localizedEventMap);

        for(Map.Entry<String, SimpleMessage> entry : eventMap.entrySet())
        {
          SimpleMessage templateMessage = entry.getValue();
          if(templateMessage != null)
          {
            String bodyResource = templateMessage.getBody();
            String subjectResource = templateMessage.getSubject();
            // Missing body or subject keys become empty strings instead of a lookup failure.
            String localizedBody = bodyResource == null ? "" : bundle.getString(bodyResource);
            
            String localizedAnonymousBody = null;
            if(bodyResource != null)
            {
              // Anonymous variant key is the body key plus ".anon", e.g. "x.body" ->
              // "x.body.anon".
              String anonymousBodyResource = bodyResource + ".anon";
              localizedAnonymousBody = bundle.getStringWithFallbackLocale(anonymousBodyResource, true, true);
            }

            String localizedSubject = subjectResource == null ? "" : bundle.getString(templateMessage.getSubject());
            SimpleMessage localizedMessage = new SimpleMessage(localizedSubject, localizedBody);
            // Only set when the ".anon" lookup returned a value; otherwise the message has no
            // anonymous body.
            if(localizedAnonymousBody != null) 
            {
              localizedMessage.setAnonymousBody(localizedAnonymousBody);
            }
            localizedEventMap.put(entry.getKey(), localizedMessage);
          }
        }
      }
    }
    return localizedMessageMap;
  } 
  
  /**
   * Returns the List of NautilusEvents. Each item in this list is a
   * simple wrapper which contains an event type and an event description.
   * The event type is the key that uniquely identifies the event, while 
   * the description is a short, localized string describing the event.
   */
  public List<NautilusEvent> getEvents()
  {
    return getCharacteristics().getEvents();
  }

  /**
   * Returns the map of event type keys to settings event type keys.
   * The latter is used when accessing user settings for a notification.
   * Normally, though, the event type and setting key would be the same.
   * However, in cases where the (notification) event captures several user-visible events,
   * then this mapping is necessary to fetch the user's setting. 
   */
  public Map<String, String> getEventTypeToSettingsEventTypeMap()
  {
    return getCharacteristics().getSettingsEvents();
  }
  
  /**
   * Returns the Map of resource message properties for the daily email digest.
   * This key of the map is the event type and the value is the SimpleMessage
   * containing the localized message. In most cases, this map would contain just
   * one key-value pair.
   */
  public Map<String, SimpleMessage> getAllDigestMessageMap()
  {
    Map<String, SimpleMessage> eventMap = getCharacteristics().getEmailDigestMessages();
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(getResourceBundleForNautilusMessages());
    Map<String, SimpleMessage> localizedMessageMap = new HashMap<String, SimpleMessage>();
    
    // A null or empty digest map yields an empty result, never null.
    if(eventMap != null &&  eventMap.size() > 0)
    {
      for(Map.Entry<String, SimpleMessage> entry : eventMap.entrySet())
      {
        SimpleMessage templateMessage = entry.getValue();
        if(templateMessage != null)
        {
          SimpleMessage localizedMessage = new SimpleMessage();
          // Unlike getAllMessageMap, a null body key is passed straight to the bundle here.
          localizedMessage.setAttribute("body", bundle.getString(templateMessage.getBody()));
          localizedMessageMap.put(entry.getKey(), localizedMessage);
        }
      }
    }
    return localizedMessageMap;
  }
  
  public Object handleUpdateAction(NotificationEventInfo eventInfo, NotificationItemRecipient.Type actorType, String action)
  {
    //This default implementation returns null; subclasses can override it.
    return null;
  }
  
  /**
   * Returns the map of event type keys to settings event objects,
   * each of which contains the name and applicable roles.
   * The name can than be used on the Notification Settings page.
   */
  public Map<String, DiscoverableModuleSettingEvent> getNotificationTypeMap()
  {
    Map<String, String> nameKeyMap =  getCharacteristics().getEventSettingNames();
    Map<String, Set<CourseMembership.Role>> applicableRolesMap = getCharacteristics().getSettingsRoles();
    Map<String, DiscoverableModuleSettingEvent> localizedNotificationTypeMap = new HashMap<String, DiscoverableModuleSettingEvent>();
    // Events whose name key is empty are skipped, so they get no entry in the settings page map.
    if(nameKeyMap!=null && nameKeyMap.size() > 0)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(getResourceBundleForNautilusMessages());
      CourseNavigationApplicationType parentTool = getParentTool();
      for(Map.Entry<String, String> entry : nameKeyMap.entrySet())
      {
        String notificationType = entry.getKey();
        String notificationNameKey = entry.getValue();
        if(StringUtil.notEmpty(notificationNameKey))
        {
          String name = bundle.getString(notificationNameKey);
          // Roles may be null for an event with no entry in the settings roles map.
          DiscoverableModuleSettingEvent dmEvent = new DiscoverableModuleSettingEvent(name, parentTool, applicableRolesMap.get(notificationType));
          localizedNotificationTypeMap.put(notificationType, dmEvent);
        }
      }
    }
    return localizedNotificationTypeMap;
  }

  /**
   * Returns a flag indicating whether the category of the outcome definition
   * (passed as the outcome definition) is linked to a course category.
   * The default implementation returns false, indicating no courses category linked
   */
  public boolean isOutcomeDefinitionCategory(String categoryName)
  {
    return false;
  }

  protected static String getLocalizedString(String key)
  {
    return BundleManagerFactory.getInstance().getBundle("nautilus").getString(key);
  }

  /**
   * Method to handle exceptions by rethrowing them as NotificationExceptions
   * @param e Exception that is being thrown
   * @param key key to the resource bundle for the error message
   * @throws NotificationException
   */
  protected static void handleError(Exception e, String key) throws NotificationException
  {
    // Existing NotificationExceptions are rethrown unchanged so their message is not replaced by
    // the generic one.
    if (e instanceof NotificationException)
    {
      throw (NotificationException) e;
    }
    throw new NotificationException(getLocalizedString(key), e);
  }

  /**
   * Utility method for obtaining current user id which is the source id.
   *
   * @return
   */
  protected static Id getOwnerId()
  {
    // Get the current user id which is the source id.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Id userId = ctx.getUserId();
    return userId;
  }

  /**
   * Utility method to check if a content tool is available in a course
   *
   * @param appType app type of the content
   * @param courseId course id to check
   * @return whether the tool is availalbe in the given course
   */
  protected static boolean checkToolAvailablity(CourseNavigationApplicationType appType, Id courseId)
  {
    try
    {
      Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
      // Courses with SYSTEM service level are never treated as having the tool available.
      if(course.getServiceLevelType() == Course.ServiceLevel.SYSTEM){
        return false;
      }
      else {
        return NavigationApplicationUtil.isCourseAppEnabled(appType.getApplicationString(), courseId);
      }
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error in checking content tool availablity", e);
      // Any failure, including a missing course, becomes a NotificationException with the generic
      // add-notification message.
      throw new NotificationException(getLocalizedString(BASE_ADD_NOTIFICATION_ERROR_MSG_KEY), e);
    }
  }
  
  /**
   * Utility method to get the emailDigest message for the given tool and event.
   * 
   * @param toolName
   * @param eventType
   * @return
   */
  protected static SimpleMessage getEmailDigestMessage(String toolName, String eventType)
  {
    SimpleMessage emailDigestMessage = null;
    try
    {
      Properties props = NautilusToolbox.getNautilusProperties();
      // Property key is prefix.tool.event, e.g. tool "grade" and event "due" ->
      // "nautilus.emailDigest.grade.due".
      String body = props.getProperty(EMAIL_DIGEST_PREFIX + "." + toolName + "." + eventType);
      if(body != null)
        emailDigestMessage = new SimpleMessage(null, body);
    }
    catch (InitializationException ex)
    {
      String error = "Could not load distribution messages for source: [" + toolName + "]";
      NautilusToolbox.logError(error, ex);
      throw new NotificationException(error);
    }
    
    return emailDigestMessage;
  }

  /**
   * Method to load a <code>HashMap</code> of distributor messages from the properties file, 
   * keyed by the distribution event name (e.g. newGrade, dueDateChange, attempt, etc)
   * 
   * @param toolName Name of the tool for which distribution messages are to be loaded
   * @return the newly loaded <code>HashMap</code> of distribution messages
   * @throws NotificationException
   */
  protected static HashMap<String, List<MessageBolus>> loadDistributorMessages(String toolName)
    throws NotificationException
  {
    //Populate hash map with subject and body per distribution event, distributor and resource
    HashMap<String, List<MessageBolus>> distributionMessages = new HashMap<String, List<MessageBolus>>();
    try
    {
      Properties props = NautilusToolbox.getNautilusProperties();
      for(Object keyObject : props.keySet())
      {
        String key = (String)keyObject;
        //Check property name format
        if(key.startsWith(DISTRIBUTOR_PREFIX + "." + toolName))
        {
          try
          {
            // Get the distribution event, the distributor and the message attribute from the property name
            String[] params = key.split("\\.");
            // The prefix fills indexes 0-2, so the event is always index 3; too few parts throw
            // and are logged below.
            String distEvent = params[3];
            String distributor = params[4];
            String message = params[5];

            // Get resource string and the corresponding message bolus (represents the SimpleMessage for one
            // event-distributor combination).
            String resource = props.getProperty(key);
            List<MessageBolus> messageBolusList = distributionMessages.get(distEvent);
            if(messageBolusList == null)
            {
              messageBolusList = new ArrayList<MessageBolus>();
              distributionMessages.put(distEvent, messageBolusList);
            }

            SimpleMessage simpleMessage = null;
            //If corresponding bolus exists, check and get the corresponding simple message.
            for(MessageBolus messageBolus : messageBolusList)
            {
              if(messageBolus.getDistributorKey().equals(distributor))
              {
                simpleMessage = messageBolus.getMessage();
                break;
              }
            }

            //Finally if no simple message exists, create one along with a new bolus.
            if(simpleMessage == null)
            {
              simpleMessage = new SimpleMessage();
              messageBolusList.add(new MessageBolus(distributor, simpleMessage));
            }

            // Saving the subject or body of the distribution message, keyed by tool+event+distributor type
            simpleMessage.setAttribute(message, resource);
          }
          catch(Exception ex)
          {
            // A malformed key is logged and skipped; the other properties still load.
            NautilusToolbox.logError("Error parsing distribution property: " + key, ex);
          }
        }
      }
    }
    catch(InitializationException ex)
    {
      String error = "Could not load distribution messages for source: [" + toolName + "]";
      NautilusToolbox.logError(error, ex);
      throw new NotificationException(error);
    }
    return distributionMessages;
  }
  
  protected static NotificationActors getSendersForDueEvent(Calendar due)
  {
    //If the due datetime is earlier than now, use the default instructors, else the neutered instructors.
    NotificationActors instructors;
    // Past due dates use the default instructor senders; current or future ones use the neuter
    // variant.
    if ((due).before(Calendar.getInstance()))
    {
      instructors = DiscoverableItem.defaultInstructors;
    }
    else
    {
      instructors = DiscoverableItem.defaultInstructorsNeuter;
    }
    return instructors;
  }
  
  public Id getGroupId(String linkId, Id courseId)
  {
    // sub classes can override
    return null;
  }
  
  protected String getContentViewUrl(Id courseId, Id courseContentId) throws PersistenceException
  {
    Course course = CourseManagerFactory.getInstance().getCourse(courseId);
    ContentHandlerWrapper contentHandlerWrapper = ContentHandlerWrapper.getInstance(course, null);
    Content content = ContentDbLoader.Default.getInstance().loadById(courseContentId, null, false, false);
    String url = contentHandlerWrapper.getViewUrl(content);
    // Appends with "&", so the view URL is expected to already carry a query string.
    if(content.getLaunchInNewWindow())
    {
      url = url + "&isLaunchInNewWindow=true";
    }
    return url;
  }
  
  public boolean checkIfUserReallyCares(Id userId, ExtendedNotificationItem item)
  {
    return true;
  }
  
  public List<Id> getSelectiveRecipients(Id userId, NotificationItem item)
  {
    return null;
  }
}
