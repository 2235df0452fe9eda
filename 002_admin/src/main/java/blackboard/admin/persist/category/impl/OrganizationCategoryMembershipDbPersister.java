/*
 * Persists organization-category memberships to the database through the snapshot persister base
 * class, and beside each membership it keeps a separate UID record written through
 * OrgCategoryUIDDAO. Each save overload first calls resolveBatchUid to fill in the organization
 * and category batch uids from the stored row when the caller did not set both. The save overloads
 * and insert then call resolveCCCBatchUid before the write, to decide whether a new UUID is
 * needed. After the membership is written, by a stored-procedure query or the base save,
 * saveCCCBatchUID stores that UUID once the object has a valid id. Update and remove run only
 * their procedure queries and leave the UID record as it is.
 */
package blackboard.admin.persist.category.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.category.OrganizationCategoryMembership;
import blackboard.admin.persist.category.OrganizationCategoryMembershipPersister;
import blackboard.admin.persist.category.impl.mapping.OrganizationCategoryMembershipDbMap;
import blackboard.admin.persist.category.impl.mapping.OrganizationCategoryMembershipDeleteDbMap;
import blackboard.admin.persist.impl.AdminInsertProcedureQuery;
import blackboard.admin.persist.impl.AdminRemoveProcedureQuery;
import blackboard.admin.persist.impl.AdminSaveProcedureQuery;
import blackboard.admin.persist.impl.AdminUpdateProcedureQuery;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.impl.SnapshotDbPersister;
import blackboard.data.ValidationException;
import blackboard.data.category.BbOrganizationCategoryMembership;
import blackboard.data.category.OrgCategoryUID;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.OrgCategoryUIDDAO;
import blackboard.persist.course.CourseDbLoader;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OrganizationCategoryMembershipDbPersister extends SnapshotDbPersister<OrganizationCategoryMembership> implements OrganizationCategoryMembershipPersister {

	/**
	 * The two constraint names handed to _checkForConstraintViolation when insert fails.
	 */
	String[] CONSTRAINTS = {"COMMUNITY_COURSE_CATEGORIES_PK", "COMMUNITY_COURSE_CATEGORY_AK1"};
	
	/**
	 * @param dataSourceBatchUid
	 * @return the new session id
	 * @throws PersistenceException
	 */
	public String createSession(String dataSourceBatchUid) throws PersistenceException
	{
		// The literal "ccc" is the session tag for this persister; closeSession passes the same
		// tag, so all three session methods must change together.
		return super._createSession(dataSourceBatchUid, "ccc");
	}

	/**
	 * @param dataSourceBatchUid
	 * @param sessionId
	 * @throws PersistenceException
	 */
	public void createSession(String dataSourceBatchUid, String sessionId) throws PersistenceException
	{
		super._createSession(dataSourceBatchUid, "ccc", sessionId);
	}

	/**
	 * @param strSessionId
	 * @throws PersistenceException, KeyNotFoundException
	 */
	public void closeSession(String strSessionId) throws PersistenceException, KeyNotFoundException
	{
		super.closeSession(strSessionId, "ccc");
	}
	
	/**
	  * @param obj
	  * @param strSessionId
	  * @throws PersistenceException, KeyNotFoundException
	  */
	public void save(IAdminObject obj, String strSessionId) throws PersistenceException, KeyNotFoundException, ValidationException
    {
		// Batch uids are resolved first because resolveCCCBatchUid looks up the course and the
		// category by them.
		resolveBatchUid((OrganizationCategoryMembership)obj);
		// Null means an existing membership already has a UID record, which is left unchanged;
		// anything else is a fresh UUID to store after the save.
		String batchUID = resolveCCCBatchUid((OrganizationCategoryMembership)obj);
    	super.save(OrganizationCategoryMembershipDbMap.MAP, obj, strSessionId);
		// Runs after the save because saveCCCBatchUID writes nothing unless the object carries a
		// valid id.
		saveCCCBatchUID((OrganizationCategoryMembership)obj, batchUID);
    }		

	/**
	  * @param objList
	  * @param strSessionId
	  * @throws PersistenceException
	  */
	public Results save(List<OrganizationCategoryMembership> objList, String strSessionId) throws PersistenceException
    {
		resolveBatchUid(objList);
		Map<OrganizationCategoryMembership, String> batchUIDs = new HashMap<OrganizationCategoryMembership, String>();
		String batchUID = null;
		for( OrganizationCategoryMembership ocm : objList )
		{
			try 
			{
				// A lookup failure for one item is swallowed, so that item still goes to the base
				// save but gets no entry in batchUIDs and never gets a UID record.
				batchUID = resolveCCCBatchUid(ocm);
				batchUIDs.put(ocm, batchUID);
			} 
			catch (PersistenceException e) {}
		}
		Results results = super.save(OrganizationCategoryMembershipDbMap.MAP, objList, strSessionId);
		for( Map.Entry<OrganizationCategoryMembership, String> entry : batchUIDs.entrySet() )
		{
			// Items whose save failed get no UID; failures while writing a UID are added to
			// results rather than thrown, so the remaining entries are still processed.
			if( !isEntryInErrors(entry.getKey(), results) )
				saveCCCBatchUID(entry.getKey(), entry.getValue(), results);
		}
		return results;
    }	
	
	/**
	 * Code to check if an entry is there in error list and return as true if present.
	 * @param ocm
	 * @param results
	 * @return true if the entry is in the error list
	 */
	private boolean isEntryInErrors( OrganizationCategoryMembership ocm, Results results )
	{
		String orgBatchUid = ocm.getOrganizationBatchUid();
		String categoryBatchUid = ocm.getCategoryBatchUid();
		OrganizationCategoryMembership errPrm=null;
		String errCategoryBatchUid=null;
		// Matching is by value on the organization and category batch uid pair, not by identity;
		// for example, an item with org "A" and category "B" counts as failed if any error object
		// also carries "A" and "B".
		for( Results.Error err : results.getList() )
		{
			errPrm =(OrganizationCategoryMembership) err.getObject();
			 String errOrgBatchUid =	errPrm.getOrganizationBatchUid();
				errCategoryBatchUid =	errPrm.getCategoryBatchUid();
				if(orgBatchUid.equals(errOrgBatchUid) && categoryBatchUid.equals(errCategoryBatchUid)) 
					return true;		
		}
		return false;
	}

	/**
     * @param objList
     * @throws PersistenceException
     */
    public Results remove(List<OrganizationCategoryMembership> objList) throws PersistenceException
    {
		return super.remove(OrganizationCategoryMembershipDeleteDbMap.MAP, objList);
    }
	
	
	public void save(OrganizationCategoryMembership objToSave, String strSessionId) throws PersistenceException,
			ValidationException
	{
		resolveBatchUid(objToSave);
		String batchUID = resolveCCCBatchUid(objToSave);
		super.save(OrganizationCategoryMembershipDbMap.MAP, objToSave, strSessionId);
		saveCCCBatchUID(objToSave, batchUID);
	}		
	
	
	public void save(OrganizationCategoryMembership objToSave) throws PersistenceException,
	ValidationException
    {
		resolveBatchUid(objToSave);
		// Unlike the session save, this path applies attribute tokens and validates locally, then
		// runs the save procedure directly with no session.
		handleAttributeTokens(objToSave);
    	objToSave.validate();
		String batchUID = resolveCCCBatchUid(objToSave);
		AdminSaveProcedureQuery query = new AdminSaveProcedureQuery(OrganizationCategoryMembershipDbMap.MAP, objToSave);
        super.runQuery(query, null);
		saveCCCBatchUID(objToSave, batchUID);
    }	
	
			
	public void insert(OrganizationCategoryMembership objToSave)
			throws PersistenceException, ConstraintViolationException, ValidationException {
		objToSave.validate();
    	// Validation runs outside the try, so a ValidationException is thrown directly and is
    	// never checked against the constraint names.
    	try 
    	{
			String batchUID = resolveCCCBatchUid(objToSave);
    		AdminInsertProcedureQuery query = new AdminInsertProcedureQuery(OrganizationCategoryMembershipDbMap.MAP, objToSave);
    		super.runQuery(query, null);
    		saveCCCBatchUID(objToSave, batchUID);
    	}
    	catch(PersistenceException exc)
    	{
    		// Any PersistenceException, including one from the uid lookups, is checked against
    		// CONSTRAINTS so that a duplicate membership can surface as a constraint violation.
    		super._checkForConstraintViolation(exc, CONSTRAINTS);
    	}
	}	
	
	public void update(OrganizationCategoryMembership objToSave)
			throws PersistenceException, KeyNotFoundException,
			ValidationException {
		// Update resolves batch uids and validates but never creates or replaces the UID record.
		resolveBatchUid(objToSave);
		objToSave.validate();
		AdminUpdateProcedureQuery query = new AdminUpdateProcedureQuery(OrganizationCategoryMembershipDbMap.MAP, objToSave);
        super.runQuery(query, null);

	}	
	
	public void remove(OrganizationCategoryMembership objToRemove)
			throws KeyNotFoundException, PersistenceException {
		// Removal uses the delete mapping rather than the save mapping.
		AdminRemoveProcedureQuery query = new AdminRemoveProcedureQuery(OrganizationCategoryMembershipDeleteDbMap.MAP, objToRemove);
        super.runQuery(query, null);

	}
    
   /**
    * Code to resolve batch uid.
    * @param objInput
    * @throws PersistenceException
    */
   private void resolveBatchUid(OrganizationCategoryMembership objInput) throws PersistenceException
	{

	
		//case 1: both batch_uid(organization and category) is set by the user
		if( objInput.getBbAttributes().getBbAttribute("GroupBatchUid").getIsDirty() && 
			objInput.getBbAttributes().getBbAttribute("CategoryBatchUid").getIsDirty() )
			return;
		
		//case 2: batch_uid is not provided by the user. will call load with pk1 of memberships.
		if( !_pm.isValidId(objInput.getId()) )
			return;  // new object
		
		// Reached only for an object with a valid id when at least one of the two batch uid
		// attributes was not set by the caller. Both uids are then overwritten from the stored
		// row, so a single caller-set uid is replaced as well.
		OrganizationCategoryMembershipDbLoader loader = (OrganizationCategoryMembershipDbLoader)_pm.getLoader("OrganizationCategoryMembershipLoader");
		OrganizationCategoryMembership obj = new OrganizationCategoryMembership();
		obj.setId(objInput.getId());
		// The template carries only the id, so the load is keyed on the membership's primary key
		// alone.
		List<OrganizationCategoryMembership> list = loader.load(obj);
		OrganizationCategoryMembership fromDb = getSingleItem(list, obj);
			
		objInput.setOrganizationBatchUid(fromDb.getOrganizationBatchUid());
		objInput.setCategoryBatchUid(fromDb.getCategoryBatchUid());
		
	}
   
   /**
    * Code to resolve Membership batch uid.
    * @param list
    * @throws PersistenceException
    */
   private void resolveBatchUid(List<OrganizationCategoryMembership> list) throws PersistenceException
   {
	   OrganizationCategoryMembership obj;
	   for(Iterator<OrganizationCategoryMembership> iter = list.iterator(); iter.hasNext();)
	   {
		   obj = iter.next();
		   resolveBatchUid(obj);
	   }

   }
   
   
   /**
    * Code to get the Membership Batch_Uid
    * @param obj
    * @throws PersistenceException
    */
   private String resolveCCCBatchUid(OrganizationCategoryMembership obj) throws PersistenceException
   {
	   Id courseId = null;
	   Id catId = null;
	   try
	   {
		   // Both lookups must succeed; any PersistenceException from either one is rethrown
		   // unchanged and aborts the save before anything is written.
		   courseId = CourseDbLoader.Default.getInstance().loadByBatchUid(obj.getOrganizationBatchUid()).getId();
		   catId = blackboard.persist.category.OrganizationCategoryDbLoader.Default.getInstance().loadByBatchUid(obj.getCategoryBatchUid()).getId();
	   }
	   catch(PersistenceException pe)
	   {
		   throw pe;
	   }
	   
	   BbOrganizationCategoryMembership ocm = null;

       try
       {
	       // A KeyNotFoundException here only means no membership exists yet for this course and
	       // category; ocm stays null and a new UUID is returned below.
	       if( (null != courseId) && (null != catId) )
	    	   ocm = blackboard.persist.category.OrganizationCategoryMembershipDbLoader.Default.getInstance().loadByCourseAndCategory(courseId , catId);
       }
       catch(KeyNotFoundException knfe)
       {
       	// do nothing
       }
       catch (PersistenceException pe)
       {
           throw pe;            	
       }  
       
       // return null in case we already have a UUID 
		if (null != ocm && Id.isValidPkId(ocm.getId())) {
			try {
				OrgCategoryUIDDAO uidDAO = new OrgCategoryUIDDAO();

				// if we have a value, return null to indicate no better value is available
				uidDAO.loadByOrgCategoryMembershipId(ocm.getId());

				return null;
			} catch (Exception e) {
				return UuidFactory.createUuid();
			}
		}
	   
       return UuidFactory.createUuid();
   }    

   /**
    * Save CCC batch UID. If exception is thrown then add errors to the results object.
    * @param obj
    * @param batchUID
    * @param results
    */
   private void saveCCCBatchUID( OrganizationCategoryMembership obj, String batchUID, Results results )
   {
	   try 
	   {
		   saveCCCBatchUID(obj, batchUID);
	   } 
	   catch (Exception e) 
	   {
		   // Callers that pass no Results object lose the error silently.
		   if( null != results )
			   results.addError(obj, e);
	   }
   }
	
	/**
	 * Save CCC BatchUid if its valid and not null
	 * @param obj
	 * @param batchUID
	 */
	private void saveCCCBatchUID( OrganizationCategoryMembership obj, String batchUID )
	{
		// A null or empty batchUID (existing UID kept) and an object without a valid id both make
		// this a no-op.
		if(null != obj && Id.isValid(obj.getId()) && StringUtil.notEmpty(batchUID)) 
		{
			OrgCategoryUIDDAO uidDAO = new OrgCategoryUIDDAO();
			// Deleting first means the new record replaces any earlier one for this membership id
			// instead of adding a second.
			uidDAO.deleteByOrgCategoryMembershipId(obj.getId());
			OrgCategoryUID membershipUID = new OrgCategoryUID();
			membershipUID.setBatchUID(batchUID);
			membershipUID.setOrgCategoryMembershipId(obj.getId());
			uidDAO.persist(membershipUID);
		}		
	}

}
