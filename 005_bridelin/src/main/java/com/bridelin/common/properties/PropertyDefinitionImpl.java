package com.bridelin.common.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyDefinitionException;
import com.bridelin.storageServer.properties.api.IllegalPropertyDefinitionActionException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidator2;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidatorBridge;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.properties.AccessLoggingProperty;
import com.bridelin.webdav.properties.AclProperty;
import com.bridelin.webdav.properties.AclRestrictionsProperty;
import com.bridelin.webdav.properties.AllowedDocumentClassesProperty;
import com.bridelin.webdav.properties.AutoUpdateProperty;
import com.bridelin.webdav.properties.AutoVersionProperty;
import com.bridelin.webdav.properties.CheckedInProperty;
import com.bridelin.webdav.properties.CheckedOutProperty;
import com.bridelin.webdav.properties.CheckinForkProperty;
import com.bridelin.webdav.properties.CheckoutForkProperty;
import com.bridelin.webdav.properties.CheckoutSetProperty;
import com.bridelin.webdav.properties.ContentLengthProperty;
import com.bridelin.webdav.properties.CreatedByProperty;
import com.bridelin.webdav.properties.CreationDateProperty;
import com.bridelin.webdav.properties.CreatorDisplayNameProperty;
import com.bridelin.webdav.properties.CurrentUserPrivilegeSetProperty;
import com.bridelin.webdav.properties.DefaultAllowedDocumentClassProperty;
import com.bridelin.webdav.properties.DefaultDocumentProperty;
import com.bridelin.webdav.properties.DescriptionProperty;
import com.bridelin.webdav.properties.DigestProperty;
import com.bridelin.webdav.properties.DisplayNameProperty;
import com.bridelin.webdav.properties.DispositionRuleProperty;
import com.bridelin.webdav.properties.DocumentClassProperty;
import com.bridelin.webdav.properties.ETagProperty;
import com.bridelin.webdav.properties.FullPathProperty;
import com.bridelin.webdav.properties.GetContentLanguageProperty;
import com.bridelin.webdav.properties.GetContentTypeProperty;
import com.bridelin.webdav.properties.GroupProperty;
import com.bridelin.webdav.properties.HrefProperty;
import com.bridelin.webdav.properties.InheritedAclSetProperty;
import com.bridelin.webdav.properties.IsCollectionProperty;
import com.bridelin.webdav.properties.IsHiddenProperty;
import com.bridelin.webdav.properties.IsReadOnlyProperty;
import com.bridelin.webdav.properties.IsRootProperty;
import com.bridelin.webdav.properties.IsStructuredDocumentProperty;
import com.bridelin.webdav.properties.LastAccessedProperty;
import com.bridelin.webdav.properties.LastModifiedByProperty;
import com.bridelin.webdav.properties.LastModifiedProperty;
import com.bridelin.webdav.properties.LatestVersionProperty;
import com.bridelin.webdav.properties.LockDiscoveryProperty;
import com.bridelin.webdav.properties.MacQuotaProperty;
import com.bridelin.webdav.properties.MacQuotaUsedProperty;
import com.bridelin.webdav.properties.NameProperty;
import com.bridelin.webdav.properties.OwnerProperty;
import com.bridelin.webdav.properties.ParentNameProperty;
import com.bridelin.webdav.properties.PredecessorSetProperty;
import com.bridelin.webdav.properties.PrincipalCollectionSetProperty;
import com.bridelin.webdav.properties.QuotaAvailableBytesProperty;
import com.bridelin.webdav.properties.QuotaProperty;
import com.bridelin.webdav.properties.QuotaUsedBytesProperty;
import com.bridelin.webdav.properties.RefTargetProperty;
import com.bridelin.webdav.properties.ResourceTypeProperty;
import com.bridelin.webdav.properties.RetentionScheduleProperty;
import com.bridelin.webdav.properties.RevisionCommentProperty;
import com.bridelin.webdav.properties.RootVersionProperty;
import com.bridelin.webdav.properties.SuccessorSetProperty;
import com.bridelin.webdav.properties.SupportedLivePropertySetProperty;
import com.bridelin.webdav.properties.SupportedLockProperty;
import com.bridelin.webdav.properties.SupportedMethodSetProperty;
import com.bridelin.webdav.properties.SupportedPrivilegeSetProperty;
import com.bridelin.webdav.properties.SupportedReportSetProperty;
import com.bridelin.webdav.properties.TagsProperty;
import com.bridelin.webdav.properties.TicketDiscoveryProperty;
import com.bridelin.webdav.properties.VersionNameProperty;
import com.bridelin.webdav.properties.VersionProperty;
import com.bridelin.webdav.properties.VersionSetProperty;
import com.bridelin.webdav.properties.VersioningProperty;
import com.bridelin.webdav.properties.WebuiResourceUrlProperty;
import com.bridelin.webdav.properties.XGetContentTypeProperty;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public abstract class PropertyDefinitionImpl implements PropertyDefinition
{
	/**
	  XML datatype.
	 */
	public static final int DATATYPE_XML = 0;

	/**
	 * Subclasses may read this directly. The name and namespace getters assume it is non-null.
	 */
	protected PropertyID m_propertyID;
	
	/**
	 * This returns the identity that is used as the registry key and as the basis of hashCode.
	 */
	public PropertyID getPropertyID()
	{ return m_propertyID; }

	public String getPropertyName()
	{ return m_propertyID.getPropertyName(); }

	/**
	 * Definitions in this hierarchy are fixed. Every mutator here throws unless a subclass
	 * overrides it.
	 */
	public void setPropertyName( String p_newName, Context p_context ) throws DuplicatePropertyDefinitionException, IllegalPropertyDefinitionActionException, StorageServerException
	{ throw new IllegalPropertyDefinitionActionException( "Cannot change Webdav Property Definitions", p_context ); }
	
	public String getPropertyNamespaceName()
	{ return m_propertyID.getNamespaceName(); }

	/**
	 * The same rule applies as for setPropertyName: the namespace of these definitions cannot be
	 * changed.
	 */
	public void setPropertyNamespaceName( String p_newNamespaceName, Context p_context ) throws DuplicatePropertyDefinitionException, StorageServerException, IllegalPropertyDefinitionActionException
	{ throw new IllegalPropertyDefinitionActionException( "Cannot change Webdav Property Definitions Namepaces", p_context ); }

	public int getDatatype()
	{ return m_datatype; }

	/**
		Returns true
	 */
	public boolean isVersioned()
	{ return true; }
	
	public boolean isReadableOutsideAPI()
	{ return m_isReadableProperty; }

	public boolean isWriteableOutsideAPI()
	{ return m_isWriteableProperty; }

	public boolean isCaseSensitive()
	{ return true; }

	public boolean isProtected()
	{ return true; }

	/**
	 * A null result means the definition has no description.
	 */
	public String getDescription()
	{ return null; }

	public boolean isFullTextIndexed()
	{ return false; }

	public void setIsFullTextIndexed( boolean p_isFullTextIndexed, Context p_context ) throws BridelinException
	{ throw new IllegalPropertyDefinitionActionException( "PropertyDefinition:299 - setIsFullTextIndexed is not valid for this type of PropertyDefintion", p_context ); }

	public boolean isDerived()
	{ return false; }

	public void setDerived( boolean p_derived, Context p_context ) throws BridelinException
	{ throw new IllegalPropertyDefinitionActionException( "PropertyDefinition:307 - Derived is not valid for this type of PropertyDefinition.", p_context ); }

	public void setDescription( String p_newDescription, Context p_context ) throws BridelinException
	{ throw new IllegalPropertyDefinitionActionException( "PropertyDefinition:267 - cannot set description on this property definition", p_context ); }

	public void setIsProtected( boolean p_newProtectedFlag, Context p_context ) throws BridelinException
	{ throw new IllegalPropertyDefinitionActionException( "PropertyDefinition:263 - cannot make this Property Defintion changeable", p_context ); }

	public boolean isPropertyReturnedByAllprop()
	{ return m_isPropertyReturnedByAllprop; }

	public Namespace getPropertyNamespace()
	{ return m_propertyID.getNamespace(); }

	/**
	 * Deleting a definition is refused here for the same reason.
	 */
	public void delete( Context p_context ) throws BridelinException
	{ throw new IllegalPropertyDefinitionActionException( "PropertyDefinition:211 - Remove is not valid for this type of PropertyDefintion", p_context ); }

    /**
     * A null result means the definition has no validator.
     */
    public PropertyDefinitionValidator2 getPropertyDefinitionValidator2() throws BridelinException
    { return null; }

    /**
     * The validator in its generation-independent form; the definitions here only have the
     * second-generation one.
     */
    public PropertyDefinitionValidatorBridge getPropertyDefinitionValidator() throws BridelinException
    { return getPropertyDefinitionValidator2(); }

    public void setPropertyDefinitionValidator2( String p_validatorClass, Context p_context ) throws BridelinException
    { throw new IllegalPropertyDefinitionActionException( "PropertyDefinition:303 - setPropertyDefinitionValidator2 is not valid for this type of PropertyDefintion", p_context ); }

	/**
	  For properties that don't have string names that
	  can be used in sql, one should override this method and use
	  the proper name.
	  @param p_daslSql The DaslSql object that is doing the work.
	  @param p_sqlConstr The DaslSqlConstructor being used.  This should be modified to produce proper SQL.
	 */
	public static void isNeverDefinedSql(DaslSql p_daslSql,
	                                DaslSqlConstructor p_sqlConstr)

																	{	p_daslSql.isNeverDefinedSql(p_sqlConstr);
																	}

	/**
	  For properties that don't have string names that
	  can be used in sql, one should override this method and use
	  the proper name.  This returns the given operator id.
	  @param p_daslSql The DaslSql object that is doing the work.
	  @param p_sqlConstr The DaslSqlConstructor being used.  This should be modified to produce proper SQL.
	 */
	public Integer isDefinedSql(DaslSql p_daslSql,
	                                DaslSqlConstructor p_sqlConstr,
									Integer p_operatorId

																	) throws ParseException
	{
		// The alias the caller passed in is returned unchanged, so later clauses keep using the
		// same table alias.
		p_daslSql.webdavPropertyIsDefinedSql( p_sqlConstr, 0 );
		return p_operatorId;
	}

	/**
	  For properties that don't have string names that
	  can be used in sql, one should override this method and use
	  the proper name.  This negates the isDefinedSql condition.
	  @param p_daslSql The DaslSql object that is doing the work.
	  @param p_sqlConstr The DaslSqlConstructor being used.  This should be modified to produce proper SQL.
	 */
	public Integer isNotDefinedSql(DaslSql p_daslSql,
                                DaslSqlConstructor p_sqlConstr,
								Integer p_operatorId

																) throws ParseException
	{
		// " NOT " must be appended before isDefinedSql writes its condition, so that it negates
		// that condition. Subclasses overriding isDefinedSql inherit this negation.
		p_sqlConstr.getWhere().append(" NOT ");
		return isDefinedSql( p_daslSql, p_sqlConstr, p_operatorId );
	}

	/**
	  For properties that don't have string names that
	  can be used in sql, one should override this method and use
	  the proper name.
	  @param p_daslSql The DaslSql object that is doing the work.
	  @param p_sqlConstr The DaslSqlConstructor being used.
	  @param p_isCaseless True if the ORDER BY is being done to ignore case.
      @param p_operatorId The ID integer of the operator 'table'
	  @exception ParseException Post-processing exception.
	  @exception InternalException Technical or business-logic error.
	 */
	public Integer orderBySql(DaslSql p_daslSql,
								DaslSqlConstructor p_sqlConstr,
								boolean p_isCaseless,
								Integer p_operatorId

																)	throws ParseException, InternalException, BadRequestException
	{	p_daslSql.unsupportedOrderBySql(p_sqlConstr);
      // The operator ID is passed back untouched, even though the ORDER BY is reported as
      // unsupported.
      return p_operatorId;
	}

	/**
	  For properties that don't have string names that
	  can be used in sql, one should override this method and use
	  the proper name.
	  @param p_daslSql The DaslSql object that is doing the work.
	  @param p_sqlConstr The DaslSqlConstructor being used.  This should be modified to produce proper SQL.
      @param p_operatorId The ID integer of the operator 'table'
	 */
	public Integer whereSql(DaslSql p_daslSql,
										DaslSqlConstructor p_sqlConstr,
									String p_value,
									int p_operator,
									boolean p_isCaseSensitive,
									boolean p_isNot,
								Integer p_operatorId

																)	throws ParseException,
																		BadRequestException,
																		InternalException
	{	return p_daslSql.unsupportedWhereSql(p_sqlConstr,
											p_value,
											p_operator,
											p_isCaseSensitive,
											p_isNot
											);
    }

	/**
	  For properties that don't have string names that
	  can be used in sql, one should override this method and use
	  the proper name.
	  @param p_daslSql The DaslSql object that is doing the work.
	  @param p_sqlConstr The DaslSqlConstructor being used.  This should be modified to produce proper SQL.
      @param p_operatorId The ID integer of the operator 'table'
	 */
	public Integer rangeSql(DaslSql p_daslSql,
										DaslSqlConstructor p_sqlConstr,
										String p_startValue,
										String p_endValue,
										boolean p_isInclusive,
										boolean p_isCaseSensitive,
										boolean p_isNot,
								Integer p_operatorId
																)	throws ParseException,
																		BadRequestException,
																		InternalException
	{	return p_daslSql.unsupportedWhereSql(p_sqlConstr,
											p_startValue,
											21,
											p_isCaseSensitive,
											p_isNot
											);
	}



	/**
	  Compares on Namespace and name.
	 */
	public boolean equals( Object p_other )
	{
		// Two definitions are equal when both the namespace name and the local name match,
		// whatever their subclass or their other flags.
		if( p_other instanceof PropertyDefinitionImpl )
		{ return ((PropertyDefinitionImpl)p_other).getPropertyNamespaceName().equals( getPropertyNamespaceName() ) && ((PropertyDefinitionImpl)p_other).getPropertyName().equals( getPropertyName() ); }

		return false;
	}

	/**
	 * The hash comes from the PropertyID, which holds the same namespace and name that equals
	 * compares.
	 */
	public int hashCode()
	{ return m_propertyID.hashCode(); }
	
	//-------------------------------------------------------------------------
	//
	// Protected methods
	//
	//-------------------------------------------------------------------------

	protected PropertyDefinitionImpl( PropertyID p_propID, int p_datatype, boolean p_isReadableProperty, boolean p_isWriteableProperty, boolean p_isPropertyReturnedByAllProp  )
	{
		// The flags set here are fixed for the life of the definition. No setter in this class
		// changes them.
		m_propertyID = p_propID;
		m_datatype = p_datatype;
		m_isReadableProperty = p_isReadableProperty;
		m_isWriteableProperty = p_isWriteableProperty;
		m_isPropertyReturnedByAllprop = p_isPropertyReturnedByAllProp;
	}

	/**
	 * These initial values are always overwritten by the only constructor.
	 */
	private int m_datatype = 0;
	private boolean m_isReadableProperty = false;
	private boolean m_isWriteableProperty = false;
	private boolean m_isPropertyReturnedByAllprop = false;

	//-------------------------------------------------------------------------
	//
	// SQL helper functions.
	//
	//-------------------------------------------------------------------------
 	
	/**
	  Gets table aliases to be used in SQL requests.
	  This should only be called if the instance of Integer is null.
	  One should only pass in a non-null Integer if one wants the return
	  value to be the same as the parameter.
	  @return The next value available for use in a SQL table alias.
	 */
	protected static synchronized int getNextSqlCounter( Integer p_counter )
	{
		// A null counter means the caller has no table alias yet, so a new one is issued from the
		// shared counter. A non-null counter is handed back unchanged and the shared counter is
		// left alone. The counter runs 1..5000 and then wraps: when it stands at 5000, the next
		// call raises it to 5001, resets it to 0 and returns 0, and the call after that returns 1.
		// Aliases are only distinct among the last 5001 issued.
		if( p_counter == null)
		{
			// The increment and the wrap check run inside the class-level lock, so two concurrent
			// queries never get the same value from one step.
			m_sqlCounter++;
			if( m_sqlCounter>5000 )
				m_sqlCounter = 0;
			return m_sqlCounter;
		}
		else
			return p_counter.intValue();
	}

	/**
	  Returns true if a JOIN should be added to
      the SQL statement.
	  @return True if the counter is null, false otherwise.
	 */
	protected static boolean needsJoin( Integer p_counter )
	{
		// This is paired with getNextSqlCounter. A null counter means no alias exists yet, so the
		// caller must add the JOIN that the new alias will name. A non-null counter means the JOIN
		// was already added under that alias.
		return p_counter == null;
	}

	/**
	 * This is shared by every property definition in the process and is read and written only
	 * inside getNextSqlCounter.
	 */
	private static int m_sqlCounter = 0;

	//-------------------------------------------------------------------------
	//
	// Live Property Definition Management
	//
	//-------------------------------------------------------------------------
	
	private static synchronized Map<PropertyID,PropertyDefinition> getWebdavProperties()
	{
		// The registry is built lazily on first use under the class lock, so it is built only
		// once. Every caller then gets the same map instance.
		if( m_webdavProperties == null )
			m_webdavProperties = initWebdavProperties();

		return m_webdavProperties;
	}

	private static Map<PropertyID,PropertyDefinition> initWebdavProperties()
	{
		// Each entry is keyed by the definition's own PropertyID. Adding a live property here
		// makes find, getLivePropertyDefinition and isWebdavProperty all report it.
		Map<PropertyID,PropertyDefinition> l_return = new HashMap<PropertyID,PropertyDefinition>();
	
		addToHashMap( l_return, AccessLoggingProperty.ACCESS_LOGGING );
		addToHashMap( l_return, AclProperty.ACL );
		addToHashMap( l_return, AclRestrictionsProperty.ACL_RESTRICTIONS );
		addToHashMap( l_return, AutoUpdateProperty.AUTO_UPDATE );
		addToHashMap( l_return, AutoVersionProperty.AUTO_VERSION );
		addToHashMap( l_return, CheckedInProperty.CHECKED_IN );
		addToHashMap( l_return, CheckedOutProperty.CHECKED_OUT );
		addToHashMap( l_return, CheckinForkProperty.CHECKIN_FORK );
		addToHashMap( l_return, CheckoutForkProperty.CHECKOUT_FORK );	
		addToHashMap( l_return, CheckoutSetProperty.CHECKOUT_SET );
		addToHashMap( l_return, ContentLengthProperty.CONTENT_LENGTH );
		addToHashMap( l_return, CreatedByProperty.CREATED_BY );
		addToHashMap( l_return, CreationDateProperty.CREATION_DATE );
		addToHashMap( l_return, CreatorDisplayNameProperty.CREATOR_NAME );
		addToHashMap( l_return, CurrentUserPrivilegeSetProperty.CURRENT_USER_PRIVILEGE_SET );
		addToHashMap( l_return, DefaultDocumentProperty.DEFAULT_DOCUMENT );
		addToHashMap( l_return, DigestProperty.DIGEST );
		addToHashMap( l_return, DisplayNameProperty.DISPLAY_NAME );
		addToHashMap( l_return, FullPathProperty.FULL_PATH );
		addToHashMap( l_return, ETagProperty.ETAG );
		addToHashMap( l_return, GetContentLanguageProperty.GET_CONTENT_LANGUAGE );
		addToHashMap( l_return, GetContentTypeProperty.GET_CONTENT_TYPE );
		addToHashMap( l_return, XGetContentTypeProperty.X_GET_CONTENT_TYPE );
		addToHashMap( l_return, GroupProperty.GROUP );
		addToHashMap( l_return, HrefProperty.HREF );
		addToHashMap( l_return, InheritedAclSetProperty.INHERITED_ACL_SET );
		addToHashMap( l_return, IsCollectionProperty.IS_COLLECTION );		
		addToHashMap( l_return, IsHiddenProperty.IS_HIDDEN );
		addToHashMap( l_return, IsReadOnlyProperty.IS_READ_ONLY );
		addToHashMap( l_return, IsRootProperty.IS_ROOT );
		addToHashMap( l_return, IsStructuredDocumentProperty.IS_STRUCTURED_DOCUMENT );
		addToHashMap( l_return, LastAccessedProperty.LAST_ACCESSED );
		addToHashMap( l_return, LastModifiedByProperty.LAST_MODIFIED_BY );
		addToHashMap( l_return, LastModifiedProperty.LAST_MODIFIED );
		addToHashMap( l_return, LatestVersionProperty.LATEST_VERSION );
		addToHashMap( l_return, LockDiscoveryProperty.LOCK_DISCOVERY );
		addToHashMap( l_return, MacQuotaProperty.MAC_QUOTA );
		addToHashMap( l_return, MacQuotaUsedProperty.MAC_QUOTA_USED );
		addToHashMap( l_return, NameProperty.NAME );
		addToHashMap( l_return, OwnerProperty.OWNER );
		addToHashMap( l_return, ParentNameProperty.PARENT_NAME );
		addToHashMap( l_return, PredecessorSetProperty.PREDECESSOR_SET );
		addToHashMap( l_return, PrincipalCollectionSetProperty.PRINCIPAL_COLLECTION_SET );
		addToHashMap( l_return, QuotaAvailableBytesProperty.QUOTA_AVAILABLE_BYTES );
		addToHashMap( l_return, QuotaProperty.QUOTA );
		addToHashMap( l_return, QuotaUsedBytesProperty.QUOTA_USED_BYTES );
		addToHashMap( l_return, RefTargetProperty.REF_TARGET );
		addToHashMap( l_return, ResourceTypeProperty.RESOURCE_TYPE );
		addToHashMap( l_return, RevisionCommentProperty.COMMENT );
		addToHashMap( l_return, RootVersionProperty.ROOT_VERSION );
		addToHashMap( l_return, SuccessorSetProperty.SUCCESSOR_SET );
		addToHashMap( l_return, SupportedLivePropertySetProperty.SUPPORTED_LIVE_PROPERTY_SET );
		addToHashMap( l_return, SupportedLockProperty.SUPPORTED_LOCK );
		addToHashMap( l_return, SupportedMethodSetProperty.SUPPORTED_METHOD_SET );
		addToHashMap( l_return, SupportedPrivilegeSetProperty.SUPPORTED_PRIVILEGE_SET );
		addToHashMap( l_return, SupportedReportSetProperty.SUPPORTED_REPORT_SET );
		addToHashMap( l_return, TicketDiscoveryProperty.TICKET_DISCOVERY );
		addToHashMap( l_return, VersioningProperty.VERSIONING );
		addToHashMap( l_return, VersionNameProperty.VERSION_NAME );
		addToHashMap( l_return, VersionProperty.VERSION );
		addToHashMap( l_return, VersionSetProperty.VERSION_SET );
		addToHashMap( l_return, WebuiResourceUrlProperty.WEBUI_RESOURCE_URL );

		return l_return;
	}

	/**
	 * Only PropertyDefinitionImpl values can enter the map. That is what keeps the casts in find,
	 * doesPropertyDefinitionExist and getLivePropertyDefinition from failing. A second definition
	 * with an equal PropertyID replaces the first.
	 */
	private static void addToHashMap( Map<PropertyID,PropertyDefinition> l_map, PropertyDefinitionImpl p_propDef )
	{ l_map.put( p_propDef.getPropertyID(), p_propDef ); }

	/**
	 * This stays null until the first lookup triggers initWebdavProperties.
	 */
	private static Map<PropertyID,PropertyDefinition> m_webdavProperties = null;

	//
	//  Datatype lookups, and properties that have SQL equalivant values.
	//

	/**
      Returns the datatype id from the string name.
	  @param p_datatype The string name of the datatype.  One
	  	of <code>string</code>, <code>long</code>, <code>big-decimal</code>, <code>dateTime</code>, or <code>boolean</code>.
	  @param p_isArray If the datatype is an array.
	  @return The datatype id; the string id for unknown names.
	 */	
	public static int datatypeLookup( String p_datatype, boolean p_isArray )
	{
		// Each type has a pair of IDs, with the array ID one above the scalar ID. For example,
		// "long" gives 3, or 4 when p_isArray is true. Names are matched exactly, so "Long" or
		// "datetime" fall through. An unknown name always gives 1, the scalar string ID, even when
		// p_isArray is true. A null name throws NullPointerException.
		if( p_datatype.equals( "string" ) )
		{ return ( p_isArray ? 2 : 1 ); }
		else
			if( p_datatype.equals( "long" ) )
			{ return ( p_isArray ? 4 : 3 ); }
			else		  
				if( p_datatype.equals( "big-decimal" ) )
				{ return ( p_isArray ? 12 : 11 ); }
				else		  
					if( p_datatype.equals( "boolean" ) )  
					{ return ( p_isArray ? 8 : 7 ); }
					else		  
						if( p_datatype.equals( "dateTime" ) )
						{ return ( p_isArray ? 6 : 5 ); }
						else
						{ return 1; }
	}
	
	/**
	 * Return the correct <em>class-specific</em> property definition.  Falls back to a DeadPropertyDefinition if not found.
	 * @param p_propID The PropertyID to be found
	 * @param p_virtualServer The virtual server
	 * @param p_context Context object
	 * @return PropertyDefinition to be used by the PropertyId specified.
	 * @throws StorageServerException Post-processing error
	 */
	public static PropertyDefinitionImpl find( PropertyID p_propID, VirtualServer p_virtualServer, Context p_context ) throws StorageServerException
	{
		// The lookup order is: fixed live properties, then unsupported WebDAV properties, then
		// translated live properties (built per virtual server), and finally dead properties. An
		// ID that matches an earlier stage never reaches a later one.
		PropertyDefinitionImpl l_return = (PropertyDefinitionImpl) getWebdavProperties().get( p_propID );		

		if( l_return == null )
		{
			// Unsupported WebDAV names are checked before translated and dead definitions, so a
			// matching ID is never treated as a dead property.
			l_return = UnsupportedWebdavPropertyDefinition.find( p_propID );
			
			if( l_return == null )
			{
				// Only the translated stage uses the virtual server. The other stages depend on
				// the PropertyID and, for dead properties, the context.
				l_return = findTranslatedLiveProperty( p_propID, p_virtualServer, p_context );	
				if( l_return == null )
					l_return = DeadPropertyDefinition.find( p_propID, p_context );
			}
		}
		
		return l_return;
	}

	public static boolean doesPropertyDefinitionExist( PropertyID p_propID, Context p_context ) throws StorageServerException
	{
		// This follows the same order as find, but the translated stage is tested with
		// isTranslatedLiveProperty. That avoids building a per-virtual-server definition just to
		// answer yes or no.
		PropertyDefinitionImpl l_return = (PropertyDefinitionImpl) getWebdavProperties().get( p_propID );		

		if( l_return != null )
		{
			return true;
		} //if

		// Is this an unsupported WebDAV property definition?
		if( UnsupportedWebdavPropertyDefinition.find( p_propID ) != null )
		{
			return true;
		} // if

		// A translated live ID counts as existing from its ID alone, whatever the virtual server
		// is.
		if( isTranslatedLiveProperty( p_propID ) )
		{
			return true;
		} // if

		// Maybe it is a client-derived DeadPropertyDefinition?
		if( DeadPropertyDefinition.find( p_propID, p_context ) != null )
		{
			return true;
		} // if
		
		// If none of the above, then the property doesn't exist. 
		return false;
	}

	/**
	 * This looks in the fixed live registry only. It returns null for unsupported, translated and
	 * dead properties, with no fallback.
	 */
	public static PropertyDefinitionImpl getLivePropertyDefinition( PropertyID p_propID )
	{
		PropertyDefinitionImpl l_return = (PropertyDefinitionImpl) getWebdavProperties().get( p_propID );		
		
		return l_return;
	}
	
	/**
	 * Determines if given PropertyID is a live property or not
	 * 
	 * @param p_propID the PropertyID
	 * @return true if given PropertyID is a live property
	 */
	public static boolean isWebdavProperty( PropertyID p_propID )
	{		
		// Dead properties are excluded here. Only the fixed registry, the translated IDs and the
		// unsupported WebDAV names count as WebDAV properties.
		return getWebdavProperties().containsKey(p_propID) || isTranslatedLiveProperty( p_propID ) || UnsupportedWebdavPropertyDefinition.find( p_propID ) != null;
	}

	/**
	 * This list must match the branches in findTranslatedLiveProperty. If an ID appears in one but
	 * not the other, doesPropertyDefinitionExist and find disagree about that ID.
	 */
	public static boolean isTranslatedLiveProperty( PropertyID p_propID )
	{
		// Check for a live property defined by DocumentClassProperty
		if( p_propID.equals( DocumentClassProperty.DOCUMENTCLASS_PROPERTY_ID ) )
		{ return true; }

		// Check for a live property defined by RetentionScheduleProperty
		else if( p_propID.equals( RetentionScheduleProperty.RETENTIONSCHEDULE_PROPERTY_ID ) )
		{ return true; }

		// Check for a live property defined by AllowedDocumentClassesProperty
		else if( p_propID.equals( AllowedDocumentClassesProperty.ALLOWED_DOCUMENTCLASSES_PROPERTY_ID ) )
		{ return true; }

		// Check for a live property defined by DefaultAllowedDocumentClassProperty
		else if( p_propID.equals( DefaultAllowedDocumentClassProperty.DEFAULT_ALLOWED_DOCUMENTCLASS_PROPERTY_ID ) )
		{ return true; }

		// Check for a live property defined by DispositionRuleProperty
		else if( p_propID.equals( DispositionRuleProperty.DISPOSITIONRULE_PROPERTY_ID ) )
		{ return true; }

		// Check for a live property defined by DescriptionProperty
		else if( p_propID.equals( DescriptionProperty.DESCRIPTION_PROPERTY_ID ) )
		{ return true; }

		// Check for a live property defined by TagsProperty
		else if( p_propID.equals( TagsProperty.TAGS_PROPERTY_ID ) )
		{ return true; }

		return false;
	}
	
	/**
	 * This returns null for any ID not listed, which lets find fall through to the dead-property
	 * lookup.
	 */
	private static PropertyDefinitionImpl findTranslatedLiveProperty( PropertyID p_propID, VirtualServer p_virtualServer, Context p_context )
	{
		// Check for a live property defined by DocumentClassProperty
		if( p_propID.equals( DocumentClassProperty.DOCUMENTCLASS_PROPERTY_ID ) )
		{ return DocumentClassProperty.getDocumentClassPropertyDefinition( p_virtualServer, p_context ); }

		// Check for a live property defined by RetentionScheduleProperty
		else if( p_propID.equals( RetentionScheduleProperty.RETENTIONSCHEDULE_PROPERTY_ID ) )
		{ return RetentionScheduleProperty.getRetentionSchedulePropertyDefinition( p_virtualServer, p_context ); }

		// Check for a live property defined by AllowedDocumentClassesProperty
		else if( p_propID.equals( AllowedDocumentClassesProperty.ALLOWED_DOCUMENTCLASSES_PROPERTY_ID ) )
		{ return AllowedDocumentClassesProperty.getAllowedDocumentClassesPropertyDefinition( p_virtualServer, p_context ); }

		// Check for a live property defined by DefaultAllowedDocumentClassProperty
		else if( p_propID.equals( DefaultAllowedDocumentClassProperty.DEFAULT_ALLOWED_DOCUMENTCLASS_PROPERTY_ID ) )
		{ return DefaultAllowedDocumentClassProperty.getDefaultAllowedDocumentClassPropertyDefinition( p_virtualServer, p_context ); }

		// Check for a live property defined by DispositionRuleProperty
		else if( p_propID.equals( DispositionRuleProperty.DISPOSITIONRULE_PROPERTY_ID ) )
		{ return DispositionRuleProperty.getDispositionRulePropertyDefinition( p_virtualServer, p_context ); }

		// Check for a live property defined by DescriptionProperty
		else if( p_propID.equals( DescriptionProperty.DESCRIPTION_PROPERTY_ID ) )
		{ return DescriptionProperty.getDescriptionDefinition( p_context ); }

		// Check for a live property defined by TagsProperty
		else if( p_propID.equals( TagsProperty.TAGS_PROPERTY_ID ) )
		{ return TagsProperty.getTagsDefinition( p_context ); }

		return null;
	}

	static
	{ ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/PropertyDefinitionImpl.java#27 $"); }
}
