/*
 * Server-side handlers for membership calls covering enrollments, organization memberships and
 * staff assignments. Each operation parses the incoming string with unMarshallObjects and picks a
 * persister or loader, either by the runtime type of the first parsed object or by a supplied type
 * name. It then runs the operation and serializes the result back to a string. The per-item
 * methods return the external ids of the processed memberships, while the session-based save and
 * removeList return the persister's Results. Sessions are opened by createSession, used by
 * save(obj, session, props) and closed by closeSession, each call naming the persister type.
 */
package blackboard.admin.persist.course.impl.soap.membership;

import blackboard.admin.data.course.Enrollment;
import blackboard.admin.data.course.Membership;
import blackboard.admin.data.course.OrganizationMembership;
import blackboard.admin.data.course.StaffAssignment;
import blackboard.admin.persist.course.EnrollmentLoader;
import blackboard.admin.persist.course.EnrollmentPersister;
import blackboard.admin.persist.course.OrganizationMembershipLoader;
import blackboard.admin.persist.course.OrganizationMembershipPersister;
import blackboard.admin.persist.course.StaffAssignmentLoader;
import blackboard.admin.persist.course.StaffAssignmentPersister;
import blackboard.admin.persist.impl.soap.IServerUtility;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.authority.RuntimeAuthority;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.SnapshotPersister;
import blackboard.admin.snapshot.persist.impl.RemoteResults;
import blackboard.data.ValidationException;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.DataType;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.util.ObjectSerializer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Handles the common logic of the Enrollment,
 * Organization Membership, and StaffAssignment persisters.
 */
public class ServerUtility implements IServerUtility
{
    /**
     * Attribute key under which the session save attaches the list of processed membership ids to
     * its Results.
     */
    public static final String ID_LIST = "membership.id.list";
    /**
     * Inserts each parsed membership one at a time and returns the serialized list of their
     * external ids, in input order; an empty payload yields a serialized empty list.
     */
    public static String insert(String obj) throws PersistenceException, ConstraintViolationException,
    ValidationException
    {
        List<? extends Membership> list = unMarshallObjects(obj, Membership.DATA_TYPE);
         ArrayList<String> aList = new ArrayList<String>(list.size());
        // The persister is chosen from the first element only, so every element must have the same
        // subtype as the first or its cast below fails.
        SnapshotPersister<? extends Membership> p = getPersister(list);               
        Iterator<? extends Membership> iter = list.iterator();
        while (iter.hasNext()) {
            Membership tmp = iter.next();
          // The persister's runtime type picks the cast, and anything that is neither an
          // enrollment nor an organization membership persister is treated as a staff assignment
          // persister.
          if (p instanceof EnrollmentPersister)
            ((EnrollmentPersister)p).insert((Enrollment)tmp);
          else  
            if (p instanceof OrganizationMembershipPersister)
                ((OrganizationMembershipPersister)p).insert((OrganizationMembership)tmp);
            else
                ((StaffAssignmentPersister)p).insert((StaffAssignment)tmp);
          // The id is read after the insert call, so it reflects the membership as the persister
          // left it.
          aList.add(tmp.getId().toExternalString());
        }
        return ObjectSerializer.serializeObject(aList);
    }

    /**
     * Follows the same per-item flow as insert, calling update for each membership.
     */
    public static String update(String obj) throws PersistenceException, ConstraintViolationException,
    ValidationException
    {
        List<? extends Membership> list = unMarshallObjects(obj, Membership.DATA_TYPE);
        ArrayList<String> aList = new ArrayList<String>(list.size());
        SnapshotPersister<? extends Membership> p = getPersister(list);               
        Iterator<? extends Membership> iter = list.iterator();
        while (iter.hasNext()) {
            Membership tmp = iter.next();
          if (p instanceof EnrollmentPersister)
            ((EnrollmentPersister)p).update((Enrollment)tmp);
          else  
            if (p instanceof OrganizationMembershipPersister)
                ((OrganizationMembershipPersister)p).update((OrganizationMembership)tmp);
            else
                ((StaffAssignmentPersister)p).update((StaffAssignment)tmp);
          aList.add(tmp.getId().toExternalString());
        }
        return ObjectSerializer.serializeObject(aList);
    }
    
    /**
     * Follows the same per-item flow as insert, calling the persister's single-object save.
     */
    public static String save(String obj) throws PersistenceException, ConstraintViolationException,
    ValidationException
    {
        List<? extends Membership> list = unMarshallObjects(obj, Membership.DATA_TYPE);
        ArrayList<String> aList = new ArrayList<String>(list.size());
        SnapshotPersister<? extends Membership> p = getPersister(list);               
        Iterator<? extends Membership> iter = list.iterator();
        while (iter.hasNext()) {
            Membership tmp = iter.next();
          if (p instanceof EnrollmentPersister)
            ((EnrollmentPersister)p).save((Enrollment)tmp);
          else  
            if (p instanceof OrganizationMembershipPersister)
                ((OrganizationMembershipPersister)p).save((OrganizationMembership)tmp);
            else
                ((StaffAssignmentPersister)p).save((StaffAssignment)tmp);
          aList.add(tmp.getId().toExternalString());
        }
        return ObjectSerializer.serializeObject(aList);
    }

    /**
     * Batch variant in which the whole list goes to one save call within the given session, and
     * the Results are returned rather than a bare id list.
     */
    public static String save(String obj, String session, String strProps) throws PersistenceException
    {
      Properties props = (Properties)ObjectSerializer.deSerializeObject(strProps, ObjectSerializer.PROPERTIES_FILTER);
      // The deserialized properties go to the parser, which also receives the data type toggle set
      // in unMarshallObjects.
      List<Membership> list = (List<Membership>)unMarshallObjects(props, obj, Membership.DATA_TYPE);
      SnapshotPersister<Membership> p = getPersister(list);               
      Results results = p.save(list, session); 
      Iterator<Membership> iter = list.iterator();
      ArrayList<String> aList = new ArrayList<String>(list.size());
      while (iter.hasNext()) {
          Membership tmp = iter.next();
          aList.add(tmp.getId().toExternalString());
      }
      ((RemoteResults)results).setAttribute(ID_LIST,aList);
      return ObjectSerializer.serializeObject(results);
    }
    
    /**
     * Only the first parsed membership is removed, and any further elements in the payload are
     * ignored.
     */
    public static void remove(String obj) throws PersistenceException, ValidationException
    {
        List<? extends Membership> list = unMarshallObjects(obj, Membership.DATA_TYPE);
        SnapshotPersister<? extends Membership> p = getPersister(list);
        Membership sa = list.get(0);
        if (p instanceof EnrollmentPersister)
            ((EnrollmentPersister)p).remove((Enrollment)sa);
        else
            if (p instanceof OrganizationMembershipPersister)
                ((OrganizationMembershipPersister)p).remove((OrganizationMembership)sa);
            else
                ((StaffAssignmentPersister)p).remove((StaffAssignment)sa);
    }
    
    /**
     * Removes the whole parsed list in one persister call and returns the serialized Results.
     */
    public static String removeList(String obj) throws PersistenceException
    {
        List<StaffAssignment> list = (List<StaffAssignment>)unMarshallObjects(obj, Membership.DATA_TYPE);
        SnapshotPersister<StaffAssignment> p = getPersister(list);
        return ObjectSerializer.serializeObject(p.remove(list));
    }
   
    
    /**
     * Opens a session on the persister named by persisterType and returns the id that the
     * persister generates.
     */
    public static String createSession(String dataSourceBatchUid,
            String persisterType) throws  PersistenceException
  {
       return getPersister(persisterType).createSession(dataSourceBatchUid);
  }
    
    /**
     * Overload in which the caller supplies the session id instead of receiving one.
     */
    public static void createSession(String dataSourceBatchUid, String persisterType,String sessionId) throws PersistenceException
{
      getPersister(persisterType).createSession(dataSourceBatchUid, sessionId);
}
      
  /**
   * Closes a session opened by createSession on the same persister type.
   */
  public static void closeSession(String strSessionId,
      String persisterType) throws PersistenceException
  {
      SnapshotPersister<?> p = getPersister(persisterType);
      p.closeSession(strSessionId);           
  }
  
  
  /**
   * Loads one membership by course and person batch uids, where loaderType both names the loader
   * to look up and decides its cast.
   */
  public static String load(String crsBatchUid,
      String personBatchUid, String loaderType) throws PersistenceException, KeyNotFoundException
  {
      Membership obj = null;
      Loader oLoader = getLoader(loaderType);
      // Any name other than EnrollmentLoader or OrganizationMembershipLoader falls through to the
      // staff assignment cast, so an unknown name fails there.
      if( loaderType.equals("EnrollmentLoader") )
          obj = ((EnrollmentLoader)oLoader).load(crsBatchUid, personBatchUid);
      else if( loaderType.equals("OrganizationMembershipLoader") )
          obj = ((OrganizationMembershipLoader)oLoader).load(crsBatchUid, personBatchUid);
      else 
          obj = ((StaffAssignmentLoader)oLoader).load(crsBatchUid, personBatchUid);
      
      return ClientUtility.convertToString(obj);
  }
  
  /**
   * Parses a template membership and returns the matching memberships as a string, with the loader
   * chosen from the template's runtime type.
   */
  public static String loadByTemplate(String template) throws PersistenceException
  {
      List<? extends Membership> list = unMarshallObjects(template, Membership.DATA_TYPE);
      // An empty parse returns an empty string rather than a serialized empty list.
      if( list.size() == 0 )
      {
        return "";
      }
      Membership pObj = list.get(0);
      if( pObj instanceof Enrollment )
      {
          // These loaders come from each type's Default instance, not from the persistence manager
          // that load uses.
          EnrollmentLoader oLoader = EnrollmentLoader.Default.getInstance();
          list = oLoader.load((Enrollment)pObj);
      }
      else if( pObj instanceof OrganizationMembership ) {
        OrganizationMembershipLoader oLoader = OrganizationMembershipLoader.Default.getInstance();
        list = oLoader.load((OrganizationMembership)pObj);
    }
      else 
      {
          StaffAssignmentLoader oLoader = StaffAssignmentLoader.Default.getInstance();
          list = oLoader.load((StaffAssignment)pObj);
      }
      
      return ClientUtility.convertToString(list);
  }
  
  
    // picks the persister type from the first element, staff assignments by default
    private static SnapshotPersister getPersister(List l) throws PersistenceException
    {
        // For example, a list whose first element is an Enrollment yields EnrollmentPersister,
        // while an empty list keeps StaffAssignmentPersister.
        String type = "StaffAssignmentPersister";
        if(l.size() > 0)
        {
        Object pObj = l.get(0);
        if(pObj instanceof Enrollment)
          type = "EnrollmentPersister";
        else if(pObj instanceof OrganizationMembership)
          type = "OrganizationMembershipPersister";
        }
        return getPersister(type);
    }

    /**
     * The persister is looked up by name from the database persistence manager on every call, with
     * nothing cached.
     */
    private static SnapshotPersister getPersister(String type) throws PersistenceException
    {
        return (SnapshotPersister)PersistenceServiceFactory.getInstance().getDbPersistenceManager().getPersister(type);
    }
    
    private static Loader getLoader(String type) throws PersistenceException
    {
       return PersistenceServiceFactory.getInstance().getDbPersistenceManager().getLoader(type);
    }

    public static List<? extends Membership> unMarshallObjects(String src, DataType dType) throws PersistenceException
    {
       // A fresh Properties is used, so the data type toggle is the only setting the parser sees.
       return unMarshallObjects(new Properties(), src, dType);
    }
    
    @SuppressWarnings("unchecked")
    public static List<? extends Membership> unMarshallObjects(Properties props, String src, DataType dType) throws PersistenceException
    {
        try {
            // This writes into the caller's Properties object and replaces any DATA_TYPE_TOGGLE
            // value already there.
            props.setProperty("DATA_TYPE_TOGGLE", dType.getName());
            RuntimeAuthority ra = new RuntimeAuthority(props, new StringReader(src), 
                    Authority.Operation.MANUAL);
            // execute must run before getObjectList, which returns what the parse produced.
            ra.execute();
            return (List<? extends Membership>)ra.getObjectList();
        } catch (Exception exc) {
            throw new PersistenceException(exc);
        }
       
    } 
}
