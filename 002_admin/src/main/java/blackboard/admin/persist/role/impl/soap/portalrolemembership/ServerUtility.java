/*
 * Handles portal role membership requests that arrive as strings. Each public method decodes the
 * string payload into PortalRoleMembership objects through unMarshallObjects, passes them to the
 * default persister or loader, and encodes the outcome back into a string with ObjectSerializer or
 * ClientUtility. The persister and loader are fetched anew on every call, so the class holds no
 * state of its own. Session-scoped saving goes through createSession, the three-argument save and
 * closeSession, and each of them passes the session identifier on to the persister.
 */
package blackboard.admin.persist.role.impl.soap.portalrolemembership;

import blackboard.admin.data.role.PortalRoleMembership;
import blackboard.admin.persist.impl.soap.IServerUtility;
import blackboard.admin.persist.role.PortalRoleMembershipLoader;
import blackboard.admin.persist.role.PortalRoleMembershipPersister;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.authority.RuntimeAuthority;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.impl.RemoteResults;
import blackboard.data.ValidationException;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.util.ObjectSerializer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Translates remote method calls into invocations of the persister.
 */
public class ServerUtility implements IServerUtility {

  /**
   * Attribute key under which the three-argument save attaches its list of external ids to the
   * returned results.
   */
  public static final String ID_LIST = "portalrolemembership.id.list";

  /**
   * Inserts each decoded membership in order and returns the serialized list of their external
   * ids. Each id is read after its insert, so it is the one the object holds once persisted. An
   * exception from the persister ends the loop and propagates, so no id list is returned.
   */
  public static String insert(String obj) throws PersistenceException,
      ConstraintViolationException, ValidationException {
    PortalRoleMembershipPersister p = (PortalRoleMembershipPersister) getPersister();
    List<PortalRoleMembership> list = unMarshallObjects(obj);
    Iterator<PortalRoleMembership> iter = list.iterator();

    // Sized to the decoded list because exactly one id is added per membership.
    ArrayList<String> aList = new ArrayList<String>(list.size());

    while (iter.hasNext()) {
      PortalRoleMembership tmp = iter.next();
      p.insert(tmp);
      aList.add(tmp.getId().toExternalString());
    }
    return ObjectSerializer.serializeObject(aList);
  }

  /**
   * Same flow as insert but calls update on each membership, collecting ids after each update.
   */
  public static String update(String obj) throws PersistenceException,
      ConstraintViolationException, ValidationException {
    PortalRoleMembershipPersister p = (PortalRoleMembershipPersister) getPersister();
    List<PortalRoleMembership> list = unMarshallObjects(obj);

    ArrayList<String> aList = new ArrayList<String>(list.size());

    Iterator<PortalRoleMembership> iter = list.iterator();
    while (iter.hasNext()) {
      PortalRoleMembership tmp = iter.next();
      p.update(tmp);
      aList.add(tmp.getId().toExternalString());
    }
    return ObjectSerializer.serializeObject(aList);
  }

  /**
   * Same flow as insert but calls save on each membership.
   */
  public static String save(String obj) throws PersistenceException,
      ConstraintViolationException, ValidationException {
    PortalRoleMembershipPersister p = (PortalRoleMembershipPersister) getPersister();
    List<PortalRoleMembership> list = unMarshallObjects(obj);

    ArrayList<String> aList = new ArrayList<String>(list.size());

    Iterator<PortalRoleMembership> iter = list.iterator();
    while (iter.hasNext()) {
      PortalRoleMembership tmp = iter.next();
      p.save(tmp);
      aList.add(tmp.getId().toExternalString());
    }
    return ObjectSerializer.serializeObject(aList);
  }

  /**
   * Decodes the payload using properties deserialized from strProps, saves the whole list in one
   * persister call under the given session, then builds an id list parallel to the input. That way
   * position i still describes membership i.
   */
  public static String save(String obj, String session, String strProps)
      throws PersistenceException {
    PortalRoleMembershipPersister p = (PortalRoleMembershipPersister) getPersister();
    Properties props = (Properties) ObjectSerializer.deSerializeObject(strProps, ObjectSerializer.PROPERTIES_FILTER);

    List<PortalRoleMembership> list = unMarshallObjects(props, obj);
    // The returned Results is later cast to RemoteResults to attach the id list; any other Results
    // type would fail that cast with a ClassCastException.
    Results results = p.save(list, session);
    Iterator<PortalRoleMembership> iter = list.iterator();
    ArrayList<String> aList = new ArrayList<String>(list.size());

    while (iter.hasNext()) {
      PortalRoleMembership tmp = iter.next();
      // An entry holds the external id only for a valid primary key, otherwise an empty string.
      // For example, with two memberships where only the first got a valid key, the list is [id1,
      // ""].
      if (Id.isValidPkId(tmp.getId()))
        aList.add(tmp.getId().toExternalString());
      else
        aList.add("");
    }

    ((RemoteResults) results).setAttribute(ID_LIST, aList);
    return ObjectSerializer.serializeObject(results);
  }

  public static void remove(String obj) throws PersistenceException,
      ValidationException {
    PortalRoleMembershipPersister p = (PortalRoleMembershipPersister) getPersister();
    List<PortalRoleMembership> list = unMarshallObjects(obj);
    // Only the first decoded membership is removed. An empty payload makes get(0) throw
    // IndexOutOfBoundsException.
    PortalRoleMembership person = list.get(0);
    p.remove(person);
  }

  public static String removeList(String obj) throws PersistenceException {
    PortalRoleMembershipPersister p = (PortalRoleMembershipPersister) getPersister();
    List<PortalRoleMembership> list = unMarshallObjects(obj);
    // Removes the whole decoded list and returns the persister's result in serialized form.
    return ObjectSerializer.serializeObject(p.remove(list));
  }

  public static String createSession(String dataSourceBatchUid)
      throws PersistenceException {
    PortalRoleMembershipPersister p = (PortalRoleMembershipPersister) getPersister();
    // Returns the session identifier the persister creates for the given data source batch uid.
    return p.createSession(dataSourceBatchUid);
  }

  public static void createSession(String dataSourceBatchUid, String sessionId)
      throws PersistenceException {
    PortalRoleMembershipPersister p = (PortalRoleMembershipPersister) getPersister();
    // Variant where the caller supplies the session identifier instead of receiving one.
    p.createSession(dataSourceBatchUid, sessionId);
  }

  public static void closeSession(String strSessionId)
      throws PersistenceException {
    PortalRoleMembershipPersister p = (PortalRoleMembershipPersister) getPersister();
    p.closeSession(strSessionId);
  }

  public static String load(String personBatchUid, String roleBatchUid)
      throws PersistenceException, KeyNotFoundException {
    PortalRoleMembershipLoader l = (PortalRoleMembershipLoader) getLoader();
    // Looks up a single membership by person and role batch uids; KeyNotFoundException propagates
    // when none matches.
    PortalRoleMembership personrole = l.load(personBatchUid, roleBatchUid);

    return ClientUtility.convertToString(personrole);
  }

  public static String loadByTemplate(String template)
      throws PersistenceException {
    PortalRoleMembershipLoader l = (PortalRoleMembershipLoader) getLoader();
    List<PortalRoleMembership> list = unMarshallObjects(template);

    // An empty decoded list yields an empty string rather than a converted empty list.
    if (list.size() == 0) {
      return "";
    }

    // Only the first decoded object serves as the search template.
    list = l.load(list.get(0));

    return ClientUtility.convertToString(list);
  }

  private static Persister getPersister() throws PersistenceException {
    return PortalRoleMembershipPersister.Default.getInstance();
  }

  private static Loader getLoader() throws PersistenceException {
    return PortalRoleMembershipLoader.Default.getInstance();
  }

  public static List<PortalRoleMembership> unMarshallObjects(Properties props, String src)
      throws PersistenceException {
    try {
      // Parses src as a manual-operation feed with the given properties. Any failure, including a
      // parse error, is rethrown wrapped in a PersistenceException.
      RuntimeAuthority ra = new RuntimeAuthority(props, new StringReader(src),
          Authority.Operation.MANUAL);
      ra.execute();
      return (List<PortalRoleMembership>) ra.getObjectList();
    }
    catch (Exception exc) {
      throw new PersistenceException(exc);
    }
  }

  public static List<PortalRoleMembership> unMarshallObjects(String src) throws PersistenceException {
    // Decodes without properties by passing null.
    return unMarshallObjects(null, src);
  }

}
