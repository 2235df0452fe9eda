package blackboard.platform.course;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.json.JSONArray;

/**
 * Extends {@link CourseAlertProvider} allowing alerts to be cached to the context's user data service.
 * <p>
 * Messages are only cached when the requested course and user match the current context; otherwise
 * they are loaded from the persistence layer on every request.
 */
public abstract class AbstractSessionCachingCourseAlertProvider implements CourseAlertProvider
{
  /**
   * {@inheritDoc}
   */
  public List<String> getMessages(Id courseId, Id userId)
  {
    // Stays null when the provider is not applicable or when any step throws, so callers must
    // handle null as well as an empty list.
    List<String> messages = null;
    try
    {
      // Check to see if we should even be checking. Perhaps this provider shouldn't
      // be returning messages at all based on this user or course. Maybe this user
      // isn't a student in this course?
      if (isApplicable(courseId, userId))
      {
        // Caching is only used when the course and user are the ones in the current context.
        boolean useContext = matchesContext(courseId, userId);
        
        // If we know the context is matched, we'll try getting the JSON string of messages from the
        // user data service. Otherwise, we'll assume null to force overhead of the intensive DB query. 
        if (useContext)
          messages = getMessagesFromCache(courseId);
        
        // If the JSON wasn't previously a part of the user data service cache block then go look in the
        // database. This could be intensive.
        if (null == messages)
        {
          // Go ask the database for the messages
          messages = loadMessagesFromDb(courseId, userId);
          
          //If the context matches, cache for future use. This means that only after values are loaded once
          //can the subsequent values be used.
          if (useContext)
            saveMessagesToCache(courseId, messages);
        }
      }
    }
    catch (Exception e)
    {
      // If something goes wrong, we at least want it logged.
      LogServiceFactory.getInstance().logError(e.getMessage(), e);
    }
    
    // Returns null, an empty list or a populated list of messages.
    return messages;
  }
  
  /**
   * Removes any messages cached for the given course in the user data service.
   * @param courseId Identifier of the course whose cached messages are removed.
   */
  public void clearCache(Id courseId)
  {
    // Failures are only logged, so a cache that could not be cleared may still serve its old
    // messages until the temporary scope expires.
    try
    {
      // The key includes the current locale and context user, so this clears only the entry for
      // the active locale and user, not every cached variant of the course.
      UserDataServiceFactory.getInstance().removeValue(getKey(courseId), UserDataService.Scope.TEMPORARY);
    }
    catch (Exception e)
    {
      // If something goes wrong, we at least want it logged.
      LogServiceFactory.getInstance().logError("Error clearing course alert cache", e);
    }
  }
  
  /**
   * Loads the string array of course or user specific messages from a persistence layer like the database.
   * @param courseId Identifier of the course to retrieve messages for if there are any.
   * @param userId Identifier of the user to retrieve messages for if there are any.
   * @return Empty or populated {@link List} of messages.
   * @throws PersistenceException If any error occur when attempting to query the database.
   */
  protected abstract List<String> loadMessagesFromDb(Id courseId, Id userId) throws PersistenceException;
  
  /**
   * Controls whether this provider returns any messages for this course and this user.
   * @param courseId identifier of the course to consider.
   * @param userId identifier of the user to consider.
   * @return true if this provider should return a set of messages for this course and this user.
   * @throws PersistenceException If there's an error determining if this implementation applies to this
   * user or course.
   */
  protected abstract boolean isApplicable(Id courseId, Id userId) throws PersistenceException;
  
  /**
   * Gets the key used for persistence in the user data service.
   * <p>
   * The key is built from the implementing class name, the course ID, the context user ID and the
   * current locale.
   * @param courseId cannot be null
   * @return unique key
   */
  protected String getKey(Id courseId)
  {
    // This makes the cache specific to a locale.
    String locale = LocaleManagerFactory.getInstance().getLocale().getLocale();
    
    // Make the cache specific to this course pertaining to this user in the context.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // Without a user in context the key uses the unset id, so all such requests share one cache
    // entry per course and locale.
    Id userId = ctx.hasUserContext() ? ctx.getUserId() : Id.UNSET_ID;
    
    // Constructs the data key specific to this user/context.
    return getClass().getCanonicalName() + "." + courseId.getExternalString() + "." + userId.getExternalString() + ":" + locale;    
  }
  
  /**
   * Some applications may need to cache data in the content handler that
   * only pertains to the context about which it was originally created.
   * This method can be used to determine whether the data is the same
   * context.
   * @param courseId Id for the course
   * @param userId Id for the user
   * @return true if these values match the context
   */
  protected boolean matchesContext(Id courseId, Id userId)
  {
    // Both the course and the user must be present in the context and equal the arguments; a
    // request for another user or course never reads or writes the cache.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    return ctx.hasCourseContext() && courseId.equals(ctx.getCourseId()) &&
           ctx.hasUserContext() && ctx.getUserId().equals(userId);
  }
  
  /**
   * Gets messages from the user data service in the context as a {@link JSONArray} serialized string.
   * @param courseId The course in which the messages are being retrieved for the current user
   * @return empty, populated or null list of messages.
   */
  private List<String> getMessagesFromCache(Id courseId)
  {
    // Get the cached blob of JSON messages for this user in this course
    UserDataService userData = UserDataServiceFactory.getInstance();
    // A null default distinguishes "never cached" from the empty string that saveMessagesToCache
    // stores for a known empty result.
    String cache = userData.getString(getKey(courseId), UserDataService.Scope.TEMPORARY, null);
    
    // Null means "go to the database"; an empty list means the database was already asked and
    // returned nothing.
    List<String> messages;
    
    // If the JSON blob was null, then nothing has been cached yet and the DB has to be checked.
    if (null == cache)
      messages = null;

    // The JSON blob can be explicitly set to empty meaning the earlier check to the DB indicated there was nothing.
    // so we don't need to recheck the DB, so an empty collection is returned.
    else if (StringUtil.isEmpty(cache))
      messages = Collections.emptyList();
    else
    {
      // If there was a cached string of messages, we'll act on it here.
      JSONArray json = JSONArray.fromObject(cache);
      
      // If the JSON blob was empty
      if (null == json || json.isEmpty())
        messages = Collections.emptyList();
      else
      {
        //If there was a valid JSON blob of course wide messages.
        messages = new ArrayList<String>();
        // Non-string elements are dropped silently, so the list may be shorter than the stored
        // array.
        for (Object o : json.toArray())
        {
          // Add each of the string messages to the list.
          if (o instanceof String)
            messages.add((String)o);
        }
      }
    }
    
    // Returning null here is what makes getMessages fall back to loadMessagesFromDb.
    return messages;
  }
  
  /**
   * Saves any messages provided to the cache in the context's user data service.
   * @param courseId Context identifier
   * @param messages to cache may be null, populated, or empty.
   */
  private void saveMessagesToCache(Id courseId, List<String> messages)
  {
    // Get the user data service that holds the cached messages
    UserDataService userData = UserDataServiceFactory.getInstance();
    
    //Encodes our list of messages as just a JSON blob for storage.
    String cache;
    
    // If the messages are null, nothing is cached. An empty list is cached as an empty string.
    if (null == messages)
      cache = null;
    else if (messages.isEmpty())
      cache = "";
    else
    {
      // Since there is a list of messages, we'll encode them into a JSON blob to represent our course wide messages.
      JSONArray json = JSONArray.fromObject(messages);
      // For example, ["a","b"] is stored as the string ["a","b"]; an empty list is stored as ""
      // instead, so the two cases stay distinguishable on read.
      cache = json.toString();
    }
    
    // If, and only if, we should cache the data will we go ahead and cache.
    if (null != cache)
      userData.setString(getKey(courseId), cache, UserDataService.Scope.TEMPORARY);
  }
}
