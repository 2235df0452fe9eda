package blackboard.platform.authentication.impl;

import blackboard.persist.Id;
import blackboard.persist.SearchOperator;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.authentication.AuthenticationLogEntry;
import blackboard.platform.authentication.EventType;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stores and searches authentication log entries.
 */
public class AuthenticationLogEntryDAO extends SimpleDAO<AuthenticationLogEntry>
{
  private static final String ALIAS = "al";

  public AuthenticationLogEntryDAO()
  {
    super(AuthenticationLogEntry.class);
  }

  public List<AuthenticationLogEntry> loadByAuthenticationProvider(Id authProviderId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), ALIAS);
    addProvider(query.getCriteria(), authProviderId);
    // Newest date first.
    query.addOrderBy("date", false);
    return getDAOSupport().loadList(query);
  }

  /** A null provider id matches every provider; an unset one matches the legacy entries. */
  private static void addProvider(Criteria c, Id authProviderId)
  {
    // A null id adds no provider filter at all. Id.UNSET_ID selects entries with no provider,
    // which is how legacy-path entries are stored.
    if (authProviderId == null)
    {
      return;
    }
    CriterionBuilder b = c.createBuilder(ALIAS);
    c.add(Id.UNSET_ID.equals(authProviderId) ? b.isNull("authProviderId") : b.equal("authProviderId", authProviderId));
  }

  /** The event type, plus its legacy form when subtypes are wanted. */
  private static Object[] eventTypes(EventType type, boolean withSubTypes)
  {
    // For example, Login with subtypes gives [Login, LegacyLogin]. Other types, or withSubTypes
    // false, give the type alone.
    List<EventType> types = new ArrayList<EventType>();
    types.add(type);
    if (withSubTypes)
    {
      if (type == EventType.Login)
      {
        types.add(EventType.LegacyLogin);
      }
      else if (type == EventType.Logout)
      {
        types.add(EventType.LegacyLogout);
      }
      else if (type == EventType.SessionExpire)
      {
        types.add(EventType.LegacySessionExpire);
      }
    }
    return types.toArray();
  }

  private SimpleSelectQuery buildSearch(Id authProviderId, SearchOperator operator, String username, String ipAddress,
                                        EventType eventType, Calendar from, Calendar to, Id lastPkSeen,
                                        boolean withSubTypes)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), ALIAS);
    Criteria c = query.getCriteria();
    CriterionBuilder b = c.createBuilder(ALIAS);
    addProvider(c, authProviderId);
    if (username != null && username.length() > 0)
    {
      // String.valueOf turns a null operator into "null", which falls through to an exact match.
      String op = String.valueOf(operator);
      if ("Contains".equalsIgnoreCase(op))
      {
        // The username goes into the pattern as typed, so a % or _ in it acts as a wildcard.
        c.add(b.like("username", "%" + username + "%"));
      }
      else if ("StartsWith".equalsIgnoreCase(op))
      {
        c.add(b.like("username", username + "%"));
      }
      else
      {
        c.add(b.equal("username", username));
      }
    }
    if (ipAddress != null && ipAddress.length() > 0)
    {
      c.add(b.equal("ipAddress", ipAddress));
    }
    if (eventType != null)
    {
      c.add(b.in("eventType", eventTypes(eventType, withSubTypes)));
    }
    if (from != null)
    {
      c.add(b.greaterThanEqual("date", from));
    }
    if (to != null)
    {
      c.add(b.lessThanEqual("date", to));
    }
    // Paging: pass the smallest id of the previous page to get the next, older page. Ordering by
    // id descending keeps the pages contiguous.
    if (lastPkSeen != null && Id.isValidPkId(lastPkSeen))
    {
      c.add(b.lessThan("id", lastPkSeen));
    }
    query.addOrderBy("id", false);
    return query;
  }

  /** @return matching entries, newest first, older than lastPkSeen when that is given */
  public List<AuthenticationLogEntry> search(Id authProviderId, SearchOperator operator, String username,
                                             String ipAddress, EventType eventType, Calendar from, Calendar to,
                                             Id lastPkSeen, boolean withSubTypes)
  {
    return getDAOSupport().loadList(buildSearch(authProviderId, operator, username, ipAddress, eventType, from, to,
                                                lastPkSeen, withSubTypes));
  }

  public int searchCount(Id authProviderId, SearchOperator operator, String username, String ipAddress,
                         EventType eventType, Calendar from, Calendar to, boolean withSubTypes)
  {
    // Counts by loading every match, with no paging.
    return search(authProviderId, operator, username, ipAddress, eventType, from, to, null, withSubTypes).size();
  }

  public void persist(AuthenticationLogEntry entry)
  {
    getDAOSupport().persist(entry);
  }

  public void deleteByAuthProviderId(Id authProviderId)
  {
    // Deletes one row at a time. A null id applies no provider filter, so every provider's entries
    // are deleted.
    for (AuthenticationLogEntry entry : loadByAuthenticationProvider(authProviderId))
    {
      getDAOSupport().delete(entry);
    }
  }

  /** Deletes the provider's entries of the type that are older than purgeLength days. */
  public void cleanEntries(int purgeLength, Id authProviderId, EventType eventType)
  {
    // The cutoff is now minus purgeLength days. For example, 30 on the 31st gives the 1st at the
    // same time of day. Entries at or before the cutoff are deleted.
    Calendar cutoff = Calendar.getInstance();
    cutoff.add(Calendar.DAY_OF_MONTH, -purgeLength);
    // A null provider becomes UNSET_ID, so it purges legacy entries only, not every provider's. A
    // null eventType purges every type.
    for (AuthenticationLogEntry entry : search(authProviderId == null ? Id.UNSET_ID : authProviderId, null, null,
                                               null, eventType, null, cutoff, null, false))
    {
      getDAOSupport().delete(entry);
    }
  }
}
