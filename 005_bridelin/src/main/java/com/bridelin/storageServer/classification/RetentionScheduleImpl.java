package com.bridelin.storageServer.classification;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.CantDeleteWhileInUseException;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.classification.ClassificationPermissionsException;
import com.bridelin.storageServer.api.classification.DuplicateRetentionScheduleException;
import com.bridelin.storageServer.api.classification.RetentionSchedule;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.classification.sql.RetentionScheduleSql;
import com.bridelin.storageServer.permissions.AccessControlTemplateImpl;
import com.bridelin.storageServer.permissions.api.AccessControlTemplate;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;

import java.sql.Timestamp;
import java.util.Vector;

/**
 * The concrete implementation class for the <code>RetentionSchedule</code> interface.
 */
public class RetentionScheduleImpl implements RetentionSchedule {

	public static final String RETENTION_SCHEDULE_PROPERTY_NAME = "XY_RETENTION_SCHEDULE_PROPERTY";
	public static final String RETENTION_EXPIRATION_PROPERTY_NAME = "XY_RETENTION_EXPIRATION_PROPERTY";
	public static final String RETENTION_PERMANENT_FLAG_PROPERTY_NAME = "XY_RETENTION_PERMANENT_FLAG_PROPERTY";
	public static final String RETENTION_SCHEDULE_PROPERTY_NAMESPACE_PREFIX = "http://www.bridelin.com/retentionSchedules/";
	public static final int OWNER_IS_NULL = -1;

	private String m_name;
	private VirtualServer m_virtualServer;
	private int m_id;
	private String m_description;
	private AccessControlTemplate m_aclTemplate;
	private String m_ownerPrincipalID;
	private int m_expirationDays;
	private int m_expirationMonths;
	private int m_expirationYears;
	private boolean m_permanent;

	/**
	 * Creates a new RetentionSchedule in a VirtualServer.
	 *
	 * @param p_name The name of the <code>RetentionSchedule</code>.
	 * @param p_virtualServer The <code>VirtualServer</code> this
	 * <code>RetentionSchedule</code> will belong to.
	 * @param p_description The description of the <code>RetentionSchedule</code>.
	 * @param p_aclTemplate The <code>AccessControlTemplate</code> for the
	 * <code>RetentionSchedule</code>, or null if none is set.
	 * @param p_ownerPrincipalID The PrincipalID that will be the owner of the RetentionSchedule
	 * @param p_expirationDays The number of days until the Retention Schedule expires.
	 * Used in conjuction with years and months for the expiration of a Retention Schedule.
	 * @param p_expirationMonths The number of months until the Retention Schedule expires.
	 * Used in conjuction with years and days for the expiration of a Retention Schedule.
	 * @param p_expirationYears The number of years until the Retention Schedule expires.
	 * Used in conjuction with months and days for the expiration of a Retention Schedule.
	 * @param p_permanent Indicates the Retention Schedule is permanent (used for legal holds).
	 * @param p_context The <code>Context</code> used for authentication and
	 * permissions checks
	 * @return The <code>RetentionSchedule</code> that was created.
	 *
	 * @throws BridelinException If the creation of the new <code>RetentionSchedule</code>
	 * fails.
	 */
	public static RetentionScheduleImpl create(String p_name,
		VirtualServer p_virtualServer,
		String p_description,
		AccessControlTemplate p_aclTemplate,
		String p_ownerPrincipalID,
		int p_expirationDays,
		int p_expirationMonths,
		int p_expirationYears,
		boolean p_permanent,
		Context p_context) throws BridelinException{
		// OWNER_IS_NULL (-1) doubles as the "no template" marker, so a null template and a null
		// owner are both written as -1.
		int l_templateID=OWNER_IS_NULL;
		if(p_aclTemplate != null){
			l_templateID=((AccessControlTemplateImpl)p_aclTemplate).getID();
		}
		// The ID is drawn before the insert, so it is consumed even when the insert is rejected.
		int l_retentionID=SequenceGenerator.getNextval("xy_retention_schedules");
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		RetentionScheduleSql l_rsSql = (RetentionScheduleSql)l_dbcon.sqlClassLookup(m_className);
		int l_principal = getInternalOwnerID(p_ownerPrincipalID, l_dbcon);
		int l_result = l_rsSql.create(l_dbcon, l_retentionID, p_name, p_description,
			l_templateID,  l_principal, p_expirationDays, p_expirationMonths,
			p_expirationYears, p_virtualServer.getID(), p_permanent);
		// Any row count other than exactly 1 is reported as a duplicate name. The sequence value
		// taken above is not reused in that case.
		if(l_result!=1){
			throw new DuplicateRetentionScheduleException("RetentionScheduleImpl: A RetentionSchedule by the name "+
				p_name+" already exists in VirtualServer "+p_virtualServer.getName(),p_context);
		}
		return new RetentionScheduleImpl(p_name, p_virtualServer, l_retentionID, p_description,
				p_aclTemplate, p_ownerPrincipalID, p_expirationDays, p_expirationMonths, p_expirationYears, p_permanent);
	}

	/**
	 * Find a <code>RetentionSchedule<code> by the name it was created with.
	 *
	 * @param p_name The name to match to a <code>RetentionSchedule</code>.
	 * @param p_virtualServer The <code>VirtualServer</code> the
	 * <code>RetentionSchedule</code> belongs to.
	 * @param p_context The <code>Context</code> used for authentication and
	 * permissions checks
	 * @return The <code>RetentionSchedule</code> or null if no
	 * <code>RetentionSchedule</code> by that name was found.
	 */
	public static RetentionScheduleImpl find(String p_name,
		VirtualServer p_virtualServer,
		Context p_context) throws BridelinException{

		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		RetentionScheduleSql l_rsSql = (RetentionScheduleSql)l_dbcon.sqlClassLookup(m_className);

		JDBCResultSetWrapper l_jdbcRset = null;
		RetentionScheduleImpl l_rSchedule=null;
		try{
			l_jdbcRset = l_rsSql.find(l_dbcon, p_name, p_virtualServer.getID());
			if(l_jdbcRset.next()){
				ContextConfigData l_config = p_context.getContextConfigData();
				l_rSchedule = new RetentionScheduleImpl(p_name,
					p_virtualServer,
					l_jdbcRset.getInt(1),//retention_id
					l_jdbcRset.getString(2),//description
					AccessControlTemplateImpl.findByID(l_jdbcRset.getInt(3), p_context),//acl_template
					getOwnerIDFromInternal(4, l_jdbcRset, l_config, l_dbcon),//owner 
					l_jdbcRset.getInt(5),//expiration_days 
					l_jdbcRset.getInt(6),//expiration_months 
					l_jdbcRset.getInt(7),//expiration_years 
					l_jdbcRset.getString(8).equals("Y"));//permanent_flag
				// If the stored owner no longer resolves to a Principal, validOwnerPrincipalID
				// clears owner_id in the database. Here the in-memory copy is cleared too, so
				// callers never see a stale owner.
				boolean l_return = validOwnerPrincipalID(l_dbcon, l_rSchedule);
				if(!l_return)
				{
					l_rSchedule.m_ownerPrincipalID = null;
				}
			}
		}finally{
			if(l_jdbcRset != null){
				l_jdbcRset.close();
			}
		}

		return l_rSchedule;
	}

	/**
	 * Find a <code>RetentionSchedule<code> by the ID it was created with.
	 *
	 * @param p_retentionID The ID to match to a <code>RetentionSchedule</code>.
	 * @param p_context The <code>Context</code> used for authentication and
	 * permissions checks
	 * @return The <code>RetentionSchedule</code> or null if no
	 * <code>RetentionSchedule</code> by that ID was found.
	 */
	public static RetentionScheduleImpl find(int p_retentionID, Context p_context) throws BridelinException{

		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		RetentionScheduleSql l_rsSql = (RetentionScheduleSql)l_dbcon.sqlClassLookup(m_className);

		JDBCResultSetWrapper l_jdbcRset = null;
		RetentionScheduleImpl l_rSchedule=null;
		try{
			l_jdbcRset = l_rsSql.find(l_dbcon, p_retentionID);
			if(l_jdbcRset.next()){
				ContextConfigData l_config = p_context.getContextConfigData();
				l_rSchedule = new RetentionScheduleImpl(l_jdbcRset.getString(1),
					VirtualServerImpl.find(l_jdbcRset.getInt(2)),
					p_retentionID,
					l_jdbcRset.getString(3),//description
					AccessControlTemplateImpl.findByID(l_jdbcRset.getInt(4),p_context),//access_control_template_id
					getOwnerIDFromInternal(5, l_jdbcRset, l_config, l_dbcon),//owner_id
					l_jdbcRset.getInt(6),//expiration_days 
					l_jdbcRset.getInt(7),//expiration_months 
					l_jdbcRset.getInt(8),//expiration_years
					l_jdbcRset.getString(9).equals("Y"));//permanent_flag
				// Same owner check as the name lookup: an unresolved owner is cleared both in the
				// row and on the returned object.
				boolean l_return = validOwnerPrincipalID(l_dbcon, l_rSchedule);
				if(!l_return)
				{
					l_rSchedule.m_ownerPrincipalID = null;
				}

			}
		}finally{
			if(l_jdbcRset != null){
				l_jdbcRset.close();
			}
		}

		return l_rSchedule;
	}

	/**
	 * Gets all of the <code>RetentionSchedule</code>s in the specified
	 * <code>VirtualServer</code>.
	 *
	 * @param p_virtualServer The <code>VirtualServer</code> to look for
	 * <code>RetentionSchedule</code>s in.
	 * @param p_context The <code>Context</code> used for authentication and
	 * permissions checks
	 * @return The array of <code>RetentionSchedule</code>s.  If there are no
	 * <code>RetentionSchedule</code>'s in the <code>VirtualServer</code> a zero length
	 * array will be returned.
	 */
	public static RetentionScheduleImpl[] getAllRetentionSchedules(
		VirtualServer p_virtualServer, Context p_context
	)
		throws BridelinException{

		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		RetentionScheduleSql l_rsSql = (RetentionScheduleSql)l_dbcon.sqlClassLookup(m_className);

		JDBCResultSetWrapper l_jdbcRset = null;
		RetentionScheduleImpl[] l_schedules = null;
		try{
			l_jdbcRset = l_rsSql.getAll(l_dbcon, p_virtualServer.getID());
			Vector l_retentionSchedules = new Vector();
			ContextConfigData l_config = p_context.getContextConfigData();
			while(l_jdbcRset.next()){
				// Unlike both find methods, this path does not run validOwnerPrincipalID, so an
				// owner whose Principal no longer exists is returned as stored.
				l_retentionSchedules.add(new RetentionScheduleImpl(l_jdbcRset.getString(2),//name
					p_virtualServer, l_jdbcRset.getInt(1),//retention_id 
					l_jdbcRset.getString(3),//description 
					AccessControlTemplateImpl.findByID(l_jdbcRset.getInt(4),p_context),//access_control_template_id
					getOwnerIDFromInternal(5, l_jdbcRset, l_config, l_dbcon), //owner_id
					l_jdbcRset.getInt(6),//expiration_days
					l_jdbcRset.getInt(7),//expiration_months
					l_jdbcRset.getInt(8),//expiration_years
					l_jdbcRset.getString(9).equals("Y")));//permanent_flag
			}
			// Sizing the array from the Vector means an empty result gives a zero-length array
			// rather than null.
			l_schedules = new RetentionScheduleImpl[l_retentionSchedules.size()];
			l_schedules = (RetentionScheduleImpl[])l_retentionSchedules.toArray(l_schedules);

		}finally{
			if(l_jdbcRset != null){
				l_jdbcRset.close();
			}
		}
		return l_schedules;
	}

	/**
	 * Deletes a <code>RetentionSchedule</code>
	 *
	 * @param p_schedule The <code>RetentionSchedule</code> to delete
	 * @param p_context The <code>Context</code> used to look the <code>RetentionSchedule</code>
	 * object up.  This is needed for authentication and permissions checks
	 *
	 * @throws CantDeleteWhileInUseException If the <code>RetentionSchedule</code> is
	 * <code>isUsed(Context)</code> then it can not be deleted.
	 */
	public static void delete(RetentionScheduleImpl p_schedule, Context p_context) throws BridelinException{
		// The in-use check runs first. A schedule referenced by its own table query or by a
		// retention property in any document store is never deleted.
		if(p_schedule.isUsed(p_context)){
			throw  new CantDeleteWhileInUseException("RetentionScheduleImpl:163 Can not delete RetentionSchedule "
				+p_schedule.m_name+", it is being used.",p_context);
		}
		JDBCConnection l_baseCon = ((ContextImpl)p_context).getBaseDBConnection();
		RetentionScheduleSql l_rsSql = (RetentionScheduleSql)l_baseCon.sqlClassLookup(m_className);
		// This repeats the lookup on the line above with the same class name and result.
		l_rsSql = (RetentionScheduleSql)l_baseCon.sqlClassLookup(m_className);
		l_rsSql.delete(l_baseCon, p_schedule.m_id);
	}

	public static PropertyDefinition getRetentionPropertyDefinition(VirtualServer p_vserver, Context p_context) 
		throws StorageServerException
	{
		try{
			PropertyDefinition l_retSchedulePropDef = PropertyDefinitionManager.findPropertyDefinition(getRetentionPropertyNamespace(p_vserver),RETENTION_SCHEDULE_PROPERTY_NAME,p_context);
			if(l_retSchedulePropDef == null){
				// The definition is created on first use in the per-VirtualServer namespace. The
				// type argument differs for each of the three properties: 3 here, 5 for expiration
				// and 7 for the permanent flag.
				l_retSchedulePropDef = PropertyDefinitionManager.createPropertyDefinition(getRetentionPropertyNamespace(p_vserver),RETENTION_SCHEDULE_PROPERTY_NAME,3,false,false,false,false,false,false,null,p_context);
			}
			return l_retSchedulePropDef;
		}catch(BridelinException l_xe){
			// StorageServerException is rethrown unchanged, and any other BridelinException is
			// wrapped, so callers only see the declared type.
			if(l_xe instanceof StorageServerException){
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("RetentionScheduleImpl:201",l_xe,p_context);
		}
	}

	public static PropertyDefinition getExpirationPropertyDefinition(VirtualServer p_vserver, Context p_context) 
		throws StorageServerException
	{
		try{
			PropertyDefinition l_retExpirationPropDef = PropertyDefinitionManager.findPropertyDefinition(getRetentionPropertyNamespace(p_vserver),RETENTION_EXPIRATION_PROPERTY_NAME,p_context);
			if(l_retExpirationPropDef == null){
				l_retExpirationPropDef = PropertyDefinitionManager.createPropertyDefinition(getRetentionPropertyNamespace(p_vserver),RETENTION_EXPIRATION_PROPERTY_NAME,5,false,false,false,false,false,false,null,p_context);
			}
			return l_retExpirationPropDef;
		}catch(BridelinException l_xe){
			if(l_xe instanceof StorageServerException){
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("RetentionScheduleImpl:226",l_xe,p_context);
		}
	}

		public static PropertyDefinition getPermanentFlagPropertyDefinition(VirtualServer p_vserver, Context p_context) 
		throws StorageServerException
	{
		try{
			PropertyDefinition l_retPermanentFlagPropDef = PropertyDefinitionManager.findPropertyDefinition(getRetentionPropertyNamespace(p_vserver),RETENTION_PERMANENT_FLAG_PROPERTY_NAME,p_context);
			if(l_retPermanentFlagPropDef == null){
				l_retPermanentFlagPropDef = PropertyDefinitionManager.createPropertyDefinition(getRetentionPropertyNamespace(p_vserver),RETENTION_PERMANENT_FLAG_PROPERTY_NAME,7,false,false,false,false,false,false,null,p_context);
			}
			return l_retPermanentFlagPropDef;
		}catch(BridelinException l_xe){
			if(l_xe instanceof StorageServerException){
				throw (StorageServerException)l_xe;
			}
			// This reuses the same message tag as the expiration-definition method.
			throw new StorageServerException("RetentionScheduleImpl:226",l_xe,p_context);
		}
	}

	public static String getRetentionPropertyNamespace(VirtualServer p_vserver){
		// The namespace is the fixed prefix plus the numeric VirtualServer ID, for example the
		// prefix followed by "12" for server 12. This keeps the definitions separate per server.
		return RETENTION_SCHEDULE_PROPERTY_NAMESPACE_PREFIX+p_vserver.getID();
	}

	@Override
	public boolean isUsed(Context p_context) throws InternalException, StorageServerException
	{
		boolean l_used = false;
		JDBCConnection l_baseCon = ((ContextImpl)p_context).getBaseDBConnection();
		RetentionScheduleSql l_rsSql = (RetentionScheduleSql)l_baseCon.sqlClassLookup(m_className);

		JDBCResultSetWrapper l_jdbcRset = null;
		try{
			l_jdbcRset = l_rsSql.isUsed(l_baseCon, m_id);
			l_used = l_jdbcRset.next();
		}finally{
			if(l_jdbcRset != null){
				l_jdbcRset.close();
			}
		}

		// The per-document-store scan runs only when the base-database check found no use. It
		// stops at the first store that reports a match.
		if(!l_used){
			// This call creates the retention property definition if it does not exist yet, so
			// checking usage can have the side effect of defining the property.
			PropertyDefinition l_propertyDef = getRetentionPropertyDefinition(m_virtualServer, p_context);
			JDBCConnection l_dbcon = null;
			if(l_propertyDef != null){
				String[] l_docstores=DocumentStore.getAllDocumentStoreNames(p_context);

				for(int i=0;i<l_docstores.length && !l_used;i++){
					try{
						l_dbcon = ((ContextImpl)p_context).getDBConnection(l_docstores[i]);

						// The property definition is cast to DeadPropertyDefinition to get its ID.
						// The stores are searched for values of that definition that refer to this
						// schedule's ID.
						l_jdbcRset = l_rsSql.findRetentionScheduleProperty(l_dbcon, ((DeadPropertyDefinition)l_propertyDef).getID(), m_id);
		
						l_used = l_jdbcRset.next();
						//close this result set
						l_jdbcRset.close();
						// Setting the reference to null after closing stops the finally block from
						// closing the same result set a second time.
						l_jdbcRset = null;
					}finally{
						//make sure the ResultSet is closed
						if(l_jdbcRset != null){
							l_jdbcRset.close();
							l_jdbcRset=null;
						}
					}
				}
			}
		}

		return l_used;
	}

	/**
	 * This method has an empty body.
	 */
	public void applyToFile(FileSystemFile p_file){
	}

	/**
	 * Returns the internal ID of the <code>RetentionSchedule</code>
	 */
	public int getID(){
		return m_id;
	}

	/**
	 * Gets the name of this <code>RetentionSchedule</code>.
	 * Must be unique in the <code>VirtualServer</code>.
	 *
	 * @return The name of this <code>RetentionSchedule</code>.
	 */
	@Override
	public String getName(){
		return m_name;
	}

	/**
	 * Set the name of the <code>RetentionSchedule</code>
	 * Must be unique in the <code>VirtualServer</code>.
	 *
	 * @param p_name The new name
	 *
	 * @throws DuplicateRetentionScheduleException If there is already an
	 * <code>RetentionSchedule</code> in the <code>VirtualServer</code> with the
	 * same name
	 * @throws BridelinException
	 */
	@Override
	public void setName(String p_name, Context p_context) throws BridelinException{
		// The permission check comes before any field is changed, so a caller without the ability
		// leaves the object untouched. The number only tags the exception message.
		permissionsCheck(p_context, m_virtualServer, 316);
		// The previous name is kept so it can be put back if the update is rejected.
		String l_name=m_name;
		m_name=p_name;
		// A return of 0 rows updated is taken to mean the new name clashes with another schedule
		// in the same VirtualServer. The old name is restored in memory before throwing, so the
		// object stays in step with the database row.
		if(updateDB(p_context)==0){
			m_name=l_name;
			throw new DuplicateRetentionScheduleException("RetentionScheduleImpl:321 - Can not setName of RetentionSchedule to "+
				p_name+" a RetentionSchedule by that name already exists.",p_context);
		}
	}

	/**
	 * Gets the description of this <code>RetentionSchedule</code>.
	 *
	 * @return The description of this <code>RetentionSchedule</code>.
	 */
	@Override
	public String getDescription(){
		return m_description;
	}

	/**
	 * Set the description of the <code>RetentionSchedule</code>
	 *
	 * @param p_description The new description
	 * @param p_context
	 * @throws BridelinException
	 */
	@Override
	public void setDescription(String p_description, Context p_context) throws BridelinException{
		permissionsCheck(p_context, m_virtualServer, 328);
		m_description = p_description;
		// The row count from updateDB is ignored here and in the other setters; only setName
		// treats 0 rows as an error.
		updateDB(p_context);
	}

	/**
	 * The <code>VirtualServer</code> the <code>RetentionSchedule</code> is in.
	 * A <code>RetentionSchedule</code> is unique down to the VirtualServer level.
	 *
	 * @return The <code>VirtualServer</code> of this <code>RetentionSchedule</code>.
	 */
	@Override
	public VirtualServer getVirtualServer(){
		return m_virtualServer;
	}

	/**
	 * Get the <code>AccessControlTemplate</code> of this <code>RetentionSchedule</code>.
	 *
	 * @return <code>AccessControlTemplate</code> or null if none is set.
	 */
	@Override
	public AccessControlTemplate getAccessControlTemplate(){
		return m_aclTemplate;
	}

	/**
	 * Set the <code>AccessControlTemplate</code> of this <code>RetentionSchedule</code>.
	 *
	 * @param p_accessControlTemplate <code>AccessControlTemplate</code> or null if none is set.
	 * @param p_context
	 * @throws BridelinException
	 */
	@Override
	public void setAccessControlTemplate(AccessControlTemplate p_accessControlTemplate, Context p_context) throws BridelinException{
		permissionsCheck(p_context, m_virtualServer, 289);
		m_aclTemplate=p_accessControlTemplate;
		updateDB(p_context);
	}

	/**
	 *
	 * @return Returns owner PrincipalID or null
	 */
	@Override
	public String getOwnerPrincipalID(){
		return m_ownerPrincipalID;
	}

	/**
	 * Set owner PrincipalID of this <code>RetentionSchedule</code>.
	 * Set PrincipalID to null if required to specify a NULL value
	 *
	 * @param p_ownerPrincipalID String with principalID or null if no specific owner is required
	 *
	 * @throws BridelinException
	 */
	@Override
	public void setOwnerPrincipalID(String p_ownerPrincipalID, Context p_context) throws BridelinException{
		permissionsCheck(p_context, m_virtualServer, 299);
		m_ownerPrincipalID=p_ownerPrincipalID;
		updateDB(p_context);
	}

	/**
	 * Get the number of days used in calculating the expiration date.
	 *
	 * @return Expiration days.
	 */
	@Override
	public int getExpirationDays(){
		return m_expirationDays;
	}

	/**
	 * Get the number of months used in calculating the expiration date.
	 *
	 * @return Expiration months.
	 */
	@Override
	public int getExpirationMonths(){
		return m_expirationMonths;
	}

	/**
	 * Get the number of years used in calculating the expiration date.
	 *
	 * @return Expiration years.
	 */
	@Override
	public int getExpirationYears(){
		return m_expirationYears;
	}

	/**
	 * Set expiration days.
	 *
	 * @param p_days Value is # of days.
	 * @throws BridelinException
	 */
	@Override
	public void setExpirationDays(int p_days, Context p_context) throws BridelinException{
		permissionsCheck(p_context, m_virtualServer, 317);
		m_expirationDays = p_days;
		updateDB(p_context);
	}

	/**
	 * Set expiration months.
	 *
	 * @param p_months Value is # of months.
	 * @throws BridelinException
	 */
	@Override
	public void setExpirationMonths(int p_months, Context p_context) throws BridelinException{
		permissionsCheck(p_context, m_virtualServer, 323);
		m_expirationMonths = p_months;
		updateDB(p_context);
	}

	/**
	 * Set expiration years.
	 *
	 * @param p_years Value is # of years.
	 * @throws BridelinException
	 */
	@Override
	public void setExpirationYears(int p_years, Context p_context) throws BridelinException{
		permissionsCheck(p_context, m_virtualServer, 329);
		m_expirationYears = p_years;
		updateDB(p_context);
	}

	/**
	 * Indicates if this <code>RetentionSchedule</code> has a permanent period (Legal Holds).
	 *
	 * @return Value indicating if <code>RetentionSchedule</code> is permanent.
	 */
	@Override
	public boolean isPermanent(){
		return m_permanent;
	}

	/**
	 * Sets the Permanent flag.
	 *
	 * @param p_permanentFlag Value that indicates if <code>RetentionSchedule</code> is to be permanent.
	 * @throws BridelinException
	 */
	@Override
	public void setPermanent(boolean p_permanentFlag, Context p_context) throws BridelinException{
		permissionsCheck(p_context, m_virtualServer, 339);
		m_permanent = p_permanentFlag;
		updateDB(p_context);
	}

	/**
	 * Two <code>RetentionSchedule</code>s are considered equal if they have
	 * the same internal ID
	 *
	 * @param p_other The other object to compare to
	 *
	 * @return True if the objects are equal, false otherwise.
	 */
	@Override
	public boolean equals(Object p_other){
		// Equality and hashCode both use the ID alone, so two objects for the same row stay equal
		// even when their other fields differ.
		if (p_other instanceof RetentionScheduleImpl)
			return ((RetentionScheduleImpl)p_other).getID() == this.getID();

		return false;
	}

	/**
	 * The hashCode of a <code>RetentionSchedule</code> is its internal ID.
	 *
	 * @return An <code>int</code> that is the hashCode
	 */
	@Override
	public int hashCode(){
		return getID();
	}

	/**
	 * Given the current date/time returns the
	 * calculated expiration date/time, based on this <code>RetentionSchedule</code>.
	 * If the calculated date/time is not later than the passed in date, null is returned.
	 *
	 * @param p_fromDate Calculate expiration based on this passed in date.
	 * @return Returns <code>Timestamp</code> or null if no expiration.
	 */
	public Timestamp calculateExpirationTimestamp(Timestamp p_fromDate) {
		Timestamp l_return = null;
		long l_returnMillis = 0;
		long l_expDays = (long)getExpirationDays();
		long l_expMonths = (long)getExpirationMonths();
		long l_expYears = (long)getExpirationYears();
		long l_startMillis = p_fromDate.getTime();
		// Every factor here is an int literal, so the product is computed in int: 24*60*60*1000 =
		// 86,400,000, which fits. Adding another factor such as days per year before the widening
		// assignment would overflow int.
		long l_millisPerDay = 24 * 60 * 60 *1000;
		long l_daysPerYear = 365;
		long l_daysPerMonth = 30;
		// Years and months are fixed lengths of 365 and 30 days, so leap days and real month
		// lengths are not reflected in the result.
		long l_millisPerYear = (l_daysPerYear * l_millisPerDay);
		long l_millisPerMonth = (l_daysPerMonth * l_millisPerDay);
		// The counts were widened to long above, so these products are computed in long. With 100
		// years, 100 * 31,536,000,000 ms does not overflow.
		l_returnMillis = l_startMillis +
				(l_expYears * l_millisPerYear) +
				(l_expMonths * l_millisPerMonth) +
				 (l_expDays * l_millisPerDay);
		// The sum is always computed from the given start, so a zero or negative total offset
		// yields null instead of a timestamp at or before the start. For example, 1 year, 2 months
		// and 3 days adds 365+60+3 = 428 days of 86,400,000 ms each.
		if (l_returnMillis != 0 && l_returnMillis > l_startMillis) l_return = new Timestamp(l_returnMillis);
		return l_return;
	}

	/**
	 * Create <code>RetentionScheduleImpl</code>
	 *
	 * @param p_name Name
	 * @param p_virtualServer <code>VirtualServer</code>
	 * @param p_id Automatically assigned retentionID.
	 * @param p_description Description
	 * @param p_aclTemplate <code>AccessControlTemplate</code>
	 * @param p_ownerPrincipalID PrincipalID of owner
	 * @param p_expirationDays Number of days used in calculating expiration date.
	 * @param p_expirationMonths Number of months used in calculating expiration date.
	 * @param p_expirationYears Number of years used in calculating expiration date.
	 * @param p_permanent Indicates if retention schedule is permanent (Legal holds for example).
	 */
	protected RetentionScheduleImpl(String p_name,
		VirtualServer p_virtualServer,
		int p_id,
		String p_description,
		AccessControlTemplate p_aclTemplate,
		String p_ownerPrincipalID,
		int p_expirationDays,
		int p_expirationMonths,
		int p_expirationYears,
		boolean p_permanent){
		m_name=p_name;
		m_virtualServer=p_virtualServer;
		m_id=p_id;
		m_description=p_description;
		m_aclTemplate=p_aclTemplate;
		m_ownerPrincipalID=p_ownerPrincipalID;
		m_expirationDays=p_expirationDays;
		m_expirationMonths=p_expirationMonths;
		m_expirationYears=p_expirationYears;
		m_permanent=p_permanent;
	}

	//Get owner PrincipalID from the result set column, if it's null return null.
	protected static String getOwnerIDFromInternal(int p_resultSetInt, JDBCResultSetWrapper p_rset, ContextConfigData p_appModule, JDBCConnection p_dbcon) throws InternalException{
		String l_principal = null;
		// wasNull reports on the getInt just made, so that call must stay immediately before the
		// check. A SQL NULL owner then maps to a null PrincipalID, not to ID 0.
		int l_principalID = p_rset.getInt(p_resultSetInt);
		int l_principalImplID = ManagerCache.getPrincipalImplID(p_appModule);
		if (!p_rset.wasNull()){//is owner set
			//look up principalID
			l_principal = PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", l_principalID, l_principalImplID, p_dbcon).getPrincipalID();
		}
		return l_principal;
	}

	/**
	 * The ability to modify a <code>RetentionSchedule</code> is required to call any
	 * methods on this class to modify this <code>RetentionSchedule</code>.
	 */
	private static void permissionsCheck(Context p_context, VirtualServer p_vServer, int p_lineNumber) throws BridelinException,ClassificationPermissionsException{
		if(!hasAbility(ClassificationManager.ABILITY_TO_MODIFY_RETENTION_SCHEDULES_NAME, p_vServer, p_context)){
			throw new ClassificationPermissionsException("RetentionScheduleImpl:"+p_lineNumber+
				" User Does Not Have Permission Modify RetentionSchedule.", p_context);
		}
	}

	/**
	 * Does the current user/group have the ability specified.
	 */
	private static boolean hasAbility(String p_abilityName, VirtualServer p_virtualServer, Context p_context) throws BridelinException{
		Ability l_ability = RolesManager.findAbility(p_abilityName, p_virtualServer, p_context);
		if(l_ability != null){
			// A missing Ability definition counts as not granted, so modification is refused.
			return p_context.hasAbility(l_ability, p_context);
		}
		return false;
	}

	//Updates the database with the member data.
	private int updateDB(Context p_context) throws InternalException,StorageServerException{
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		RetentionScheduleSql l_rsSql = (RetentionScheduleSql)l_dbcon.sqlClassLookup(m_className);
		int l_templateID=-1;
		int l_updateResult=0;
		if(m_aclTemplate != null){
			l_templateID=((AccessControlTemplateImpl)m_aclTemplate).getID();
		}
		int l_principal = getInternalOwnerID(m_ownerPrincipalID, l_dbcon);
		l_updateResult = l_rsSql.update(l_dbcon, m_id, m_name, m_description, l_templateID,  l_principal,
			m_expirationDays, m_expirationMonths, m_expirationYears, m_virtualServer.getID(), m_permanent);
		// The document class caches are reloaded after every update attempt, including one that
		// changed no rows.
		reloadDocClassCaches(p_context);
		return l_updateResult;
	}

	private void reloadDocClassCaches(Context p_context){
		CacheMaster.setReloadDocumentClassCache(p_context);
		DocumentClassCache.reload();
	}

	private static boolean validOwnerPrincipalID(JDBCConnection p_dbcon, RetentionScheduleImpl p_schedule) throws InternalException,StorageServerException{
		Principal l_principal=null;
		try{
			// Having no owner is valid and needs no lookup.
			if(p_schedule.m_ownerPrincipalID == null){
				return true;
			}
			l_principal=PrincipalManager.findPrincipal(p_schedule.m_ownerPrincipalID);
			if(l_principal != null){
				//located a valid PrincipalID
				return true;
			}
			//no Principal found, clear the owner in the database
			RetentionScheduleSql l_rsSql = (RetentionScheduleSql)p_dbcon.sqlClassLookup(m_className);
			//Remove owner_id
			l_rsSql.removeOwnerPrincipalID(p_dbcon, p_schedule.m_id);
			return false;
		}catch(BridelinException l_xe){
			if(l_xe instanceof StorageServerException){
				throw (StorageServerException)l_xe;
			}else if(l_xe instanceof InternalException){
				throw (InternalException)l_xe;
			}
			throw new InternalException("RetentionScheduleImpl:527 - Caught unexpected exception:",l_xe);
		}
	}

	/**
	 * Gets internal DB owner id.  If owner is null then returns OWNER_IS_NULL.
	 *
	 */
	private static int getInternalOwnerID(String p_owner, JDBCConnection p_dbcon) throws InternalException{
		// A null owner is stored as -1 instead of being resolved through the principal cache.
		int l_principal = OWNER_IS_NULL;
		if(p_owner != null){
			l_principal = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", p_owner, p_dbcon);
		}
		return l_principal;
	}

	private static String m_className="com.bridelin.storageServer.classification.RetentionScheduleImpl";

	static{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/RetentionScheduleImpl.java#45 $");
	}
}
