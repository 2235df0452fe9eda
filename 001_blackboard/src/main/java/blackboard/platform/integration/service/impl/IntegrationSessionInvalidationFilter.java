/*
 * Decides which sessions marked for invalidation should survive. If the system is integrated, it
 * groups the sessions' users under every LMS integration each user belongs to. It then asks each
 * integration's authentication provider which of those users are still active and reloads their
 * sessions to keep them alive. Finally it removes those sessions from the given list, which is
 * changed in place and returned. The session manager is looked up once and cached in a field.
 */
package blackboard.platform.integration.service.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.integration.service.LmsIntegrationManagerExFactory;
import blackboard.platform.integration.service.LmsProviderFactory;
import blackboard.platform.integration.service.UserIntegrationManagerExFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.SessionInvalidationFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Allows the auth provider to vote on invalid arch sessions. Is given the option
 * to keep a session alive by removing it from the list of session ids to
 * invalidate.
 *
 *
 */
public class IntegrationSessionInvalidationFilter implements SessionInvalidationFilter
{

  /**
   * Filled on first use by getBbSessionManagerService and reused on later calls.
   */
  private BbSessionManagerServiceEx _sessionManager;

  /**
   * Removes the sessions that are still active at their LMS providers from the given list.
   *
   * @param invalidSessions A list of potentially inactive sessions.
   * @return The sessions that should still be invalidated.
   *
   */
  @Override
  public List<BbSession> filterInvalidSessions(List<BbSession> invalidSessions)
  {
    try
    {
      // With no integration there is no provider to ask, so every given session stays invalidated.
      if (!LmsIntegrationManagerExFactory.getInstance().isSystemIntegrated())
      {
        return invalidSessions;
      }
      List<BbSession> validSessions = checkHeartbeats(invalidSessions);
      // keepAlive runs before the removal because it drops any session it failed to refresh, so
      // that session is still invalidated.
      keepAlive(validSessions);
      return removeValidSessions(invalidSessions, validSessions);
    } catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("An error occurred while filtering arch sessions", e);
      // On a persistence failure the filter keeps nothing alive and returns the input as it
      // stands.
      return invalidSessions;
    }
  }

  private List<BbSession> checkHeartbeats(List<BbSession> sessions)
  {
    // Example: user U in integrations A and B, user V in A only, gives A -> {U, V} and B -> {U}.
    Map<Id, Set<Id>> userIdMap = convertToUserListPerIntegration(sessions);
    List<BbSession> liveSessions = new ArrayList<BbSession>();

    Set<Id> idList;
    Set<Id> activeUsers;

    for (Map.Entry<Id, Set<Id>> integration : userIdMap.entrySet())
    {
      idList = integration.getValue();
      if (idList == null || idList.isEmpty())
      {
        continue;
      }

      Id integrationId = integration.getKey();

      // Ask the LMS provider which of these users are still active
      activeUsers =
          LmsProviderFactory.getAuthenticationProvider(integrationId)
              .checkActivity(idList);
      // A null or empty answer means no user of this integration is active, so none of its
      // sessions are kept.
      if (activeUsers != null && activeUsers.size() > 0)
      {
        convertToBbSessions(activeUsers, sessions, liveSessions);
      }
    }
    return liveSessions;
  }

  private Map<Id, Set<Id>> convertToUserListPerIntegration(List<BbSession> bbSessions)
  {
    Map<Id, Set<Id>> userMap = new HashMap<Id, Set<Id>>();
    for (int i = 0; i < bbSessions.size(); ++i)
    {
      BbSession session = bbSessions.get(i);
      Id userId = session.getUserId();
      // Sessions without a user never reach a provider, so they stay invalidated.
      if (userId.equals(Id.UNSET_ID))
      {
        continue;
      }
      try
      {
        List<Id> allIntegrations =
            UserIntegrationManagerExFactory.getInstance()
                .getAllIntegrationIdsByUserId(userId, true);
        addUserToLists(userId, allIntegrations, userMap);
      } catch (PersistenceException e)
      {
        LogServiceFactory.getInstance()
            .logError("Exception while getting integration ids for user: " + userId, e);
      }
    }
    return userMap;

  }

  private void addUserToLists(Id userId, List<Id> integrations, Map<Id, Set<Id>> lists)
  {
    Set<Id> userIdList;
    for (Id integrationId : integrations)
    {
      userIdList = null;
      if (lists.containsKey(integrationId))
      {
        userIdList = lists.get(integrationId);
      } else
      {
        userIdList = new HashSet<Id>();
      }
      userIdList.add(userId);
      // Putting an existing set back under its key changes nothing; it only matters for a newly
      // created set.
      lists.put(integrationId, userIdList);
    }
  }

  private void convertToBbSessions(Set<Id> activeUserIds,
                                   List<BbSession> sessions, List<BbSession> liveSessions)
  {
    for (Id userId : activeUserIds)
    {
      for (BbSession session : sessions)
      {
        Id bbUserId = session.getUserId();
        // The break keeps only the first matching session per user per integration, so a user's
        // second session stays invalidated. If another integration also reports that user, the
        // contains check lets the next session be added.
        if (userId.equals(bbUserId) &&
            !liveSessions.contains(session))
        {
          liveSessions.add(session);
          break;
        }
      }
    }
  }

  private void keepAlive(List<BbSession> validSessions)
  {
    Iterator<BbSession> iter = validSessions.iterator();
    while (iter.hasNext())
    {
      BbSession session = iter.next();
      String sessionIdMD5 = session.getBbSessionIdMd5();
      try
      {
        // Loading the session keeps it alive; the returned session is not needed
        getBbSessionManagerService().loadSession(sessionIdMD5, false, true);
      } catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Exception while keeping session alive: " + session, e);
        // Removed from the valid list, so removeValidSessions leaves this session in the invalid
        // list.
        iter.remove();
      }
    }
  }

  private List<BbSession> removeValidSessions(List<BbSession> invalidSessions, List<BbSession> validSessions)
  {
    // removeAll matches sessions by equals and changes the caller's list directly.
    invalidSessions.removeAll(validSessions);
    return invalidSessions;
  }

  protected BbSessionManagerServiceEx getBbSessionManagerService()
  {
    if (_sessionManager == null)
    {
      _sessionManager = BbSessionManagerServiceExFactory.getInstance();
    }
    return _sessionManager;
  }
}
