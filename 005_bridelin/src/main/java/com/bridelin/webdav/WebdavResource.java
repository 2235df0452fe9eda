package com.bridelin.webdav;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.PropertyImpl;
import com.bridelin.common.properties.UnsupportedPropertyException;
import com.bridelin.common.properties.UnsupportedWebdavPropertyDefinition;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.NullResource;
import com.bridelin.fileSystem.Revision;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.HTTPContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemNullResource;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.properties.AclProperty;
import com.bridelin.webdav.properties.AclRestrictionsProperty;
import com.bridelin.webdav.properties.AutoVersionProperty;
import com.bridelin.webdav.properties.CreatedByProperty;
import com.bridelin.webdav.properties.CreationDateProperty;
import com.bridelin.webdav.properties.CreatorDisplayNameProperty;
import com.bridelin.webdav.properties.CurrentUserPrivilegeSetProperty;
import com.bridelin.webdav.properties.DisplayNameProperty;
import com.bridelin.webdav.properties.FullPathProperty;
import com.bridelin.webdav.properties.GroupProperty;
import com.bridelin.webdav.properties.InheritedAclSetProperty;
import com.bridelin.webdav.properties.LastModifiedByProperty;
import com.bridelin.webdav.properties.LastModifiedProperty;
import com.bridelin.webdav.properties.LockDiscoveryProperty;
import com.bridelin.webdav.properties.OwnerProperty;
import com.bridelin.webdav.properties.PrincipalCollectionSetProperty;
import com.bridelin.webdav.properties.ResourceTypeProperty;
import com.bridelin.webdav.properties.SupportedLivePropertySetProperty;
import com.bridelin.webdav.properties.SupportedLockProperty;
import com.bridelin.webdav.properties.SupportedMethodSetProperty;
import com.bridelin.webdav.properties.SupportedPrivilegeSetProperty;
import com.bridelin.webdav.properties.SupportedReportSetProperty;
import com.bridelin.webdav.properties.TicketDiscoveryProperty;
import com.bridelin.webdav.properties.WebdavPropertyImpl;
import com.bridelin.webdav.properties.WebuiResourceUrlProperty;
import com.bridelin.webdav.properties.XGetContentTypeProperty;

import java.net.MalformedURLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/** 
* This abstract class is the superclass for all WebDAV resources. These resources wrap
* around FileSystemEntries and allow the WebDAV methods to be performed on the resources.
* Properties are called, values are retrieved from resources, and locks are discovered 
* to make sure that WebDAV method requests are valid.
*/
public abstract class WebdavResource
{
	/** Constructed URL type code for a VCR */
	public static final int TYPE_VCR=1;
	/** Constructed URL type code for a VHR */
	public static final int TYPE_VHR=2;
	/** Constructed URL type code for a version */
	public static final int TYPE_VERSION=3;
	/** Constructed URL type code for a file that is not versioned */
	public static final int TYPE_NOTVERSIONED=4;
	/** Constructed URL type code for a collection */
	public static final int TYPE_COLLECTION=5;
	/** Constructed URL type code for a null resource  */
	public static final int TYPE_NULL_RESOURCE=6;
	/** Constructed URL type code for an application file (ex. a bookmark)  */
	public static final int TYPE_APP_FILE=7;

	public static WebdavResource getWebdavResource(VirtualServer p_vs,String p_url, boolean p_isGETMethod, Context p_context) 
			throws RevisionNotFoundException,StorageServerException,InvalidRequestException, BadRequestException
	{
		return( WebdavResource.init(p_vs, p_url, p_isGETMethod, p_context) );
	}
	
	public static boolean isURLConstructed(String p_url)
	{
		// A URL is constructed only when it starts with the constructed header; null or blank URLs
		// never are.
		if(StringUtils.isNotBlank(p_url) && p_url.startsWith(WebdavResource.CONSTRUCTEDHEADER)) return(true);
		return(false);
	}	
	
	public static WebdavResource getWebdavResource(DirectoryEntry p_entry)
	{
        if(p_entry==null)
        {
                return(null);
        }
        WebdavResource l_return=null;
        // Directories are first offered to ApplicationFile. Only when it returns null does the
        // directory become a plain Collection. Unlike handleRegularURL, the name here gets no
        // trailing "/".
        if(p_entry instanceof Directory)
        {
			l_return = ApplicationFile.getApplicationFileResource((FileSystemDirectory)p_entry);
   			if (l_return == null)
   				l_return=new Collection((FileSystemDirectory)p_entry,p_entry.getName());
        }
        else
        if(p_entry instanceof File)
        {
			if(p_entry.isRevisionable())
			{
				l_return=new VCR((FileSystemFile)p_entry,p_entry.getName(),false);
			}
			else
			{
				l_return=new NotVersionedFile((FileSystemFile)p_entry, p_entry.getName(),false);
			}
        }
        else
        {
			// Any entry that is neither a Directory nor a File is cast to FileSystemNullResource;
			// another type would throw ClassCastException.
			l_return=new WebdavNullResource((FileSystemNullResource)p_entry, p_entry.getName(),false);
        }
        return(l_return);
   }

	/**
	* @roseuid 3538DEF800BE
	* Returns just webdav properties
	* @throws StorageServerException
	*/
	public Property[] getAllWebdavProperties()
		throws StorageServerException
	{
        return(getProperties().values().toArray(new Property[0]) );
    }   	
   	
	/**
	* @roseuid 3538DEF80125
	* Return all properties including webdav and those of FileSystemEntry
	* @throws BridelinException
	*/
	public Property[] getAllProperties()
		throws BridelinException
	{
    	List<Property> l_retValue = new ArrayList<Property>();        
        Property[] l_wdProps = getAllWebdavProperties();
        Property[] l_direntProps = m_entry.getProperties(true, getContext());

		Set<PropertyDefinition> l_uniquePropertyDefinitions = new HashSet<PropertyDefinition>();        
        //Give priority to the webdav properties if there is a conflict between the custom prop and
        //a webdav property with the same property definition.
        copyProperties(l_wdProps, l_retValue, l_uniquePropertyDefinitions);
        copyProperties(l_direntProps, l_retValue, l_uniquePropertyDefinitions);        
        return (l_retValue.toArray(new Property[0]));
    }

	/**
	* @roseuid 3538DEF8014E
	* Return a single webdav property
	* @param p_propID the name of the property we're looking for
	* @throws StorageServerException
	* @throws UnsupportedPropertyException
	*/
    public PropertyImpl findWebdavProperty(PropertyID p_propID)
    	throws StorageServerException, UnsupportedPropertyException
    {
        return ((PropertyImpl)getProperties().get(p_propID));
    }  
    
	/**
	* @roseuid 3538DEF80183
	* Return all the namespaces for this resource
	* @throws StorageServerException
	*/
	public Set<Namespace> getNamespaces()
		throws StorageServerException
	{
		// Both the Bridelin and DAV namespaces are always added to the entry's own namespace set, so
		// they appear even on entries with no custom properties.
		Set<Namespace> l_return = ((DirectoryEntry)m_entry).getPropertyNamespaces(getContext());
		l_return.add(Namespace.findBridelinNamespace());
		l_return.add(Namespace.findDavNamespace());
		return(l_return);
	}

	/**
	* @roseuid 3538DEF801B7
	* @param p_propID the name of the property we want
	* @throws StorageServerException
	* @throws UnsupportedPropertyException
	*/
    public PropertyImpl findProperty(PropertyID p_propID)
    	throws StorageServerException, UnsupportedPropertyException, InvalidRequestException
    {
        //Find webDAV property
        PropertyImpl l_return=findWebdavProperty(p_propID);
        // When no WebDAV property matches, the id is tried as a custom property, but only when it
        // is not a live property definition. A live property absent from this resource returns
        // null.
        if(l_return==null)
        {
            //Doesn't exist;so treat it as custom property
            if (PropertyDefinitionImpl.getLivePropertyDefinition(p_propID)==null)
            {
            	//Check if it's an unsupported webdav property
            	PropertyDefinitionImpl l_unnsupported=UnsupportedWebdavPropertyDefinition.find(p_propID);
            	// A known but unsupported WebDAV property is an error, not a null result.
            	if (l_unnsupported!=null)
            	{
            		throw new UnsupportedPropertyException(p_propID,getContext());
            	}
            	else
            	{
            		PropertyDefinitionImpl l_propDef=PropertyDefinitionImpl.find(p_propID,m_entry.getVirtualServer(),getContext());
            		if (l_propDef!=null)
            		{
            			// Custom properties not readable outside the API are reported as absent
            			// rather than denied.
            			if (l_propDef.isReadableOutsideAPI())
            			{
					l_return=(PropertyImpl)((DirectoryEntry)m_entry).getProperty(l_propDef,false,getContext());
            			}
            			else
            			{
            				l_return=null;
            			}
            		}
            		else
            		{
            			l_return=null;
            		}
            	}
            }
        }
        return(l_return);
        
    }   
    
	/**
	* @roseuid 3538DEF80219
	* @throws EntryLockedException
	* @throws EntryWriteException
	* @throws EntryConditionsException
	* @throws StorageServerException
	* @throws UnsupportedPropertyException
	* @throws InvalidRequestException
	* @throws DuplicatePropertyException
	* @throws PropertyWriteException
	* @throws EntryPermissionDeniedException
	* @throws PropertyValueFormatException
	* @throws InvalidPropertyValueException
	*/
	public PropertyImpl createCustomProperty(PropertyID p_propID, int p_datatype,String p_value,String p_xmlLang, Set<Namespace> p_extraNamespaces)
		throws EntryLockedException, EntryWriteException, EntryConditionsException, StorageServerException, UnsupportedPropertyException, InvalidRequestException, DuplicatePropertyException, PropertyWriteException, EntryPermissionDeniedException, PropertyValueFormatException, InvalidPropertyValueException
	{
		try
		{
			// Treating webdav namespace on a par with the bridelin custom prop ns
			// The 6th param(true) says do not put webdav properties to the DAV namespace while adding. 
			return((PropertyImpl)((DirectoryEntry)m_entry).addProperty(p_propID,p_datatype,p_value, p_xmlLang,p_extraNamespaces,true,getContext()));
		}
		catch(PropertyException l_poe)
		{
			// The storage exception cause is unwrapped so callers see the specific lock, write,
			// condition or permission failure. Any other cause is wrapped in a
			// StorageServerException.
			BridelinException l_causing=l_poe.getCausingException();
			if(l_causing instanceof EntryLockedException)
			{
				throw((EntryLockedException)l_causing);
			}
			else
			if(l_causing instanceof EntryWriteException)
			{
				throw((EntryWriteException)l_causing);
			}
			else
			if(l_causing instanceof EntryConditionsException)
			{
				throw((EntryConditionsException)l_causing);
			}
			else
			if(l_causing instanceof EntryPermissionDeniedException)
			{
				throw((EntryPermissionDeniedException)l_causing);
			}
			else
			{
			    throw(new StorageServerException("WebdavResource:223, PropertyOwnerException",l_causing,getContext()));
			}
		}
	}

    public FileSystemEntry getEntry()
    {
        return(m_entry);
    }
    
    public Context getContext()
    {
        return(((DirectoryEntry)getEntry()).getContextImpl());
    }

    public boolean isConstructed()
    {
        return(m_constructed);
    }
    
    public String getRealUrl()
    {
        return(m_realUrl);
    }
    
    public String getConstructedUrl()
    {
        return(m_constructedUrl);
    }

	public String getServletInPrefix()
	{
		return (m_servletInPrefix);
	}

	public String getServletOutPrefix()
	{
		return (m_servletOutPrefix);
	}

	/**
	* @roseuid 353AC58B02CF
	*/
	public String getContentType()
	{
	    try
	    {
			return(m_entry.getFileContentType());
	    }
	    catch(BridelinException e)
	    {
	        XSSLog.logException(31,"WebdavResource:273","Could not retrieve content type",e);
	        // A content-type lookup failure is logged and treated as an empty type, not thrown.
	        return("");
	    }
	}
	
    /**
    * Gets the timestamp when this file was created.
    * @return 	The timestamp when this file was created.
    */
	public Timestamp getCreationDate()
	{
	    return(m_entry.getCreationTimestamp());
	}
	
    /**
    * Gets the timestamp when this file was changed.
    * @return 	The timestamp when this file was last modified.
    */
	public Timestamp getLastModifiedDate()
	{
	     return(m_entry.getLastUpdateTimestamp());
	}
	
	public String getWebdavResourceType()
	{
	    return("");
	}
	
	public Hashtable getLocks()
	{
	    try
	    {
			// When there are no locks, or the lookup fails, a shared empty table is returned, so
			// callers must not modify the result.
			if (((DirectoryEntry)m_entry).hasExistingLocks()) 
            {
				return(((DirectoryEntry)m_entry).internalGetLocks());
            }
            else 
            {
                    return (EMPTY_HASHTABLE);
            }
	    }
	    catch(StorageServerException l_sse)
	    {
	        XSSLog.logException(0,"WebdavResource:138",l_sse);
	        return(EMPTY_HASHTABLE);
	    }
	}
	
	public String getDisplayName()
	{
		return(FileSystemUtil.getBaseName(m_entry.getName()));
	}
	
	/**
	* @roseuid 353D09180300
	* Get the full path (p_de.getName()) of this file resource.
	* @return java.lang.String
	*/
	public String getFullPath()
	{
		// Return the entryname - refer to Entry.getName() java doc
		return (m_entry == null) ? "" : m_entry.getName();
	}

	public String getCreatedBy()
	{
	    return(((DirectoryEntry)m_entry).getCreatedBy());
	}
	
	public String getLastUpdatedBy()
	{
	    return(((DirectoryEntry)m_entry).getLastUpdatedBy());
	}
	
	public String getOwner()
	{	
		String l_value = "";
		String l_ownerPrincipalId = ((DirectoryEntry)m_entry).getOwnerPrincipalID();
		try 
		{
		    ContextImpl l_context = ((DirectoryEntry)m_entry).getContextImpl();
		    
			// A missing owner id is logged through the catch below and gives "", the same result
			// as an owner with no URL.
			if (l_ownerPrincipalId == null || l_ownerPrincipalId.equals("")) {
				throw(new StorageServerException("WebdavResource:192 - Resource has no owner value " + getEntry().getName(), l_context ));
			}
			Principal l_owner = l_context.findPrincipal(l_ownerPrincipalId);
			if (l_owner!=null) {
			    // The principal URL is built with the servlet context only when the context is
			    // one. Otherwise null is passed.
			    BridelinServletContext l_xsc = (l_context instanceof BridelinServletContext) ? ((BridelinServletContext)l_context) : null;
				String l_url=l_owner.getPrincipalURL(l_xsc);
				if (l_url!=null) {
					l_value = WebdavUtil.getHrefElementForUrl(l_url);
				}
			
			}
		}catch(BridelinException l_sse) {
				XSSLog.logException(0,"WebdavResource:196","Could not get value for property",l_sse);
			}
		return (l_value);
	}
	
    public String getWebuiResourceUrl()
    {
        String l_value="";
        Context l_context = getContext();
        try {
            String l_url=null;
            if(l_context instanceof BridelinServletContext){
                ContextConfigData l_config=getContext().getContextConfigData();
                WebApplicationModule l_app=WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
                String l_langCode=getContext().getContextUser().getLanguageCode();
                l_url=l_app.getAbsoluteURLWithTicketForEntry(getEntry(),null,((BridelinServletContext)l_context).getHttpServletRequest(), l_langCode);
            }else{
                if(XSSLog.m_bPropertyTrace)
                    XSSLog.log(8,"WebdavResourceUrlProperty:98","Can't return value for this property without a BridelinServletContext");
            }
            if (l_url!=null) {
                l_value = WebdavUtil.getHrefElementForUrl(l_url);
            }
        }catch(Exception l_e)
        {
            // A ContextException is popped from the context before logging, so it does not stay
            // pending. Any failure here gives null, while the no-servlet-context case gives "".
            if(l_e instanceof ContextException){
                ((ContextImpl) l_context).popException();
            }
            XSSLog.logException(0,"WebuiResourceUrlProperty:124","Could not get value for property WebuiResourceUrl",l_e);
            l_value=null;
        }
        return(l_value);
    }
    
	
	/**
	* getAllPrincipalAccessControlEntries Gets all the principal ACE's (access control permissions) 
	* for a particular file.
	* 
	* @return AccessControlEntry[] - the principal access control entries of the entry, or an empty array on error
	*/
	 public AccessControlEntry[] getAllPrincipalAccessControlEntryies()
	 {
		try
		{
		    return(((DirectoryEntry)m_entry).findAllPrincipalAccessControlEntry());
		}
		catch(BridelinException l_ie)
		{
			XSSLog.logException(0,"WebdavResource:1248","Could not get value for property",l_ie);
        }
	    return(EMPTY_ACE_ARRRAY);        
	 }

	public String getCreatorDisplayName()
	{
	    try
	    {
			String l_principalID = ((DirectoryEntry)m_entry).getCreatedBy();
			Principal l_creator = ((DirectoryEntry)m_entry).getContextImpl().findPrincipal(l_principalID);
			// If the creator id no longer resolves to a principal, the raw id is shown instead of
			// a display name. A lookup failure gives "".
			if (l_creator==null)
				return(l_principalID);
			else
				return(l_creator.getDisplayName());
	    } catch (BridelinException e) {
		XSSLog.logException(8,"CreatorDisplayNameProperty:75","Unexpected error getting proprety value", e);
	    }
	    return("");
	}

	public void deleteAccessControlEntry(String p_principalID)
		throws EntryPermissionDeniedException, StorageServerException, InvalidRequestException, BridelinException      
	{
		m_entry.deleteAccessControlEntry(p_principalID);
	}
	
	public abstract Set<PropertyDefinition> getSupportedLivePropertyDefinitions();

    public String getName()
    {
	return (m_entry == null) ? "" : m_entry.getName();    
    }
    
    public String getInfoForLogging()
	{
    	String l_resourceInfo = " RealURL: " + "'" + getRealUrl() + "'" + 
								" ConstructedURL: " + "'" + getConstructedUrl() + "'" +
								" Class Name: " + "'" + getClass().getName() + "'" +
								" Entry full path: " + "'" + getFullPath()+ "'";
		return l_resourceInfo;
	}
    
    protected WebdavResource(FileSystemEntry p_entry,String p_realUrl,String p_constructedUrl,boolean p_constructed)
    {
		this.m_entry = p_entry;    
		this.m_realUrl = p_realUrl;    
		this.m_constructedUrl = p_constructedUrl;    
		this.m_constructed = p_constructed;
			
		// store webdav servlet in/out prefix
		try
		{
			Context l_context = null;
			// Prefixes come from the HTTP context when there is one, else from the web application
			// module. With no entry or context they come from the global Parameters, and the same
			// global values are used if lookup fails.
			if(p_entry != null)
			{
				l_context = ((DirectoryEntry)p_entry).getContextImpl();
			}
			
			if(l_context != null)
			{
				if(l_context instanceof HTTPContext)
				{
					m_servletInPrefix = ((HTTPContextImpl)l_context).getWebdavServletInPrefix();
					m_servletOutPrefix = ((HTTPContextImpl)l_context).getWebdavServletOutPrefix();
				}
				else
				{
					ContextConfigData l_config=l_context.getContextConfigData();
					WebApplicationModule l_app=WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
					m_servletInPrefix = l_app.getWebdavServletInPrefix();
					m_servletOutPrefix = l_app.getWebdavServletOutPrefix();
				}
			}
			else
			{
				m_servletInPrefix = Parameters.getWebdavServletInPrefix();
				m_servletOutPrefix = Parameters.getWebdavServletOutPrefix();
			}
		}
		catch(BridelinException l_xe)
		{
			XSSLog.logException(31,"WebdavResource:462", l_xe);
			m_servletInPrefix = Parameters.getWebdavServletInPrefix();
			m_servletOutPrefix = Parameters.getWebdavServletOutPrefix();
		}
    }


	/**
	* @roseuid 3538DEF801F6
	* adds properties to the array
	* @throws StorageServerException
	*/    
    protected Map<PropertyID, Property> getProperties()
		throws StorageServerException
    {
        // The property table is built lazily on first use and then reused for the life of this
        // object. The ACL properties are not part of this build; they are added only by
        // initAclProperties.
        if(m_properties==null)
        {
            initWebdavProperties();
        }
        return(m_properties);
    }
    
	/**
	* @roseuid 3538DEF80257
	* This method populates acl properties
	* @throws StorageServerException
	*/
    protected void initAclProperties()
    	throws StorageServerException
    {
        populateProperty( new SupportedPrivilegeSetProperty(this));
        populateProperty( new CurrentUserPrivilegeSetProperty(this));
        populateProperty( new PrincipalCollectionSetProperty(this));
        populateProperty( new AclProperty(this));
        populateProperty( new AclRestrictionsProperty(this));
        populateProperty( new InheritedAclSetProperty(this));            
        populateProperty( new GroupProperty(this));
    }
    
	/**
	* @roseuid 3538DEF8027A
	* Fill the m_properties hashmap with all the WebDAV properties
	* @throws StorageServerException
	*/
    protected void initWebdavProperties()
    	throws StorageServerException
    {
        // The table is created here before any populateProperty call. populateProperty writes into
        // m_properties, so calling it before this point would fail on null.
        m_properties=new Hashtable<PropertyID, Property>();
        
        populateProperty( new CreationDateProperty(this));
        populateProperty( new SupportedLockProperty(this));
        populateProperty( new ResourceTypeProperty(this));
        populateProperty( new LastModifiedProperty(this));      
        populateProperty( new LockDiscoveryProperty(this));
        populateProperty( new TicketDiscoveryProperty(this));
        populateProperty( new DisplayNameProperty(this));
        populateProperty( new CreatedByProperty(this));
        populateProperty( new LastModifiedByProperty(this));
        populateProperty( new OwnerProperty(this));
        populateProperty( new WebuiResourceUrlProperty(this));    
        populateProperty( new SupportedMethodSetProperty(this));    
        populateProperty( new XGetContentTypeProperty(this));
        populateProperty( new AutoVersionProperty(this) );
		populateProperty( new SupportedLivePropertySetProperty(this));
	    populateProperty( new SupportedReportSetProperty(this)); 
        populateProperty( new CreatorDisplayNameProperty(this));
    }    

	/**
	* @roseuid 3538DEF802C5
	* adds the property to the hashtable
	* @param p_prop the WebdavPropertyImpl being populated into the table
	*/
    protected void populateProperty(WebdavPropertyImpl p_prop)
    {
        // Keyed by property id, so a later property with the same id replaces an earlier one.
        m_properties.put(((PropertyDefinitionImpl)p_prop.getPropertyDefinition()).getPropertyID(),p_prop);
    }

	/**
	* @roseuid 3538DEF802F9
	* Builds the set of defined WebDAV property definitions
	* @return java.util.Set list of webdav properties
	*/
    protected static Set<PropertyDefinition> initDefinedProperties()
    {
        Set<PropertyDefinition> l_return=new HashSet<PropertyDefinition>();
        l_return.add(CreationDateProperty.CREATION_DATE);
        l_return.add(SupportedLockProperty.SUPPORTED_LOCK);
        l_return.add(ResourceTypeProperty.RESOURCE_TYPE);
        l_return.add(LastModifiedProperty.LAST_MODIFIED);
        l_return.add(LockDiscoveryProperty.LOCK_DISCOVERY);
        l_return.add(DisplayNameProperty.DISPLAY_NAME);
        l_return.add(FullPathProperty.FULL_PATH);
        l_return.add(OwnerProperty.OWNER);
	    l_return.add(SupportedMethodSetProperty.SUPPORTED_METHOD_SET);
        l_return.add(SupportedPrivilegeSetProperty.SUPPORTED_PRIVILEGE_SET);
        l_return.add(CurrentUserPrivilegeSetProperty.CURRENT_USER_PRIVILEGE_SET);
        l_return.add(PrincipalCollectionSetProperty.PRINCIPAL_COLLECTION_SET);
        l_return.add(AclProperty.ACL);
        l_return.add(AclRestrictionsProperty.ACL_RESTRICTIONS);
        l_return.add(InheritedAclSetProperty.INHERITED_ACL_SET);
        l_return.add(GroupProperty.GROUP);
        l_return.add(AutoVersionProperty.AUTO_VERSION);
        
        l_return.add(SupportedLivePropertySetProperty.SUPPORTED_LIVE_PROPERTY_SET);
		l_return.add(SupportedReportSetProperty.SUPPORTED_REPORT_SET);
        l_return.add(CreatorDisplayNameProperty.CREATOR_NAME);
        l_return.add(XGetContentTypeProperty.X_GET_CONTENT_TYPE);
        return(l_return);        
    }
    
    /**
     * Storing the real and constructed URLs so that we can test against them
     */ 
    protected String m_realUrl=null;
    protected String m_constructedUrl=null;
    
    /**
     * Whether the resource was reached through a constructed URL.
     */
    protected boolean m_constructed=false;

    /**
     *  The webdav entry associated with the resource.  This is Directory/File
     *  depending on the type of file this is.
     */
    protected FileSystemEntry m_entry=null;
    
    /**
     *  The WebDAV properties of this resource, keyed by property id
     */
    protected Map<PropertyID, Property> m_properties=null;

protected static final Hashtable EMPTY_HASHTABLE = new Hashtable(0);

    /** Constructed URL part */
    public static final String CONSTRUCTEDHEADER="/_xy-";

	/**
	* Incoming prefix of the WebDAV servlet
	*/
	protected String m_servletInPrefix;
 
	/**
	* Outgoing prefix of the WebDAV servlet
	*/
	protected String m_servletOutPrefix;

	/**
	* @param p_vs
	* @param p_url
	* @param p_isGETMethod
	* @param p_context
	* @return WebdavResourse
	* @roseuid 3538DEF80003
	*/
    private static WebdavResource init(VirtualServer p_vs, String p_url, boolean p_isGETMethod, Context p_context)
            throws RevisionNotFoundException, BadRequestException, StorageServerException, InvalidRequestException
    {
        String l_path = p_url;

        try
        {
        	// Only absolute URLs are parsed, keeping just the file part. A relative path is used
        	// as given. A null p_url throws NullPointerException here.
        	if(p_url.startsWith("http"))
        	{
   				com.bridelin.common.api.URL l_url = new com.bridelin.common.api.URL(p_url);
            	l_path= l_url.getFile();
            }
       	}
       	catch(MalformedURLException l_mue)
       	{
	   		throw(new BadRequestException("ConstructedURLTranslator",l_mue));
		}
        
        // The constructed check runs on the original URL, not on the extracted path. An absolute
        // "http..." URL whose path starts with the header is therefore handled as a regular URL.
        if(isURLConstructed(p_url))
        	return handleConstructedURL(l_path, p_context);
		return handleRegularURL(l_path, p_isGETMethod, p_context, p_vs);
	}
        
    /**
     * @roseuid 3538DEF80055
     */
    private static WebdavResource handleConstructedURL(String p_path, Context p_context)
    	throws StorageServerException, InvalidRequestException, RevisionNotFoundException, BadRequestException
	{
		WebdavResource l_return = null;
		
    	FileSystemEntry l_entry;
    	String l_realUrl;
        // The constructed path splits on "-" into 3 or 4 tokens: a leading token, the type code,
        // the entry token, and a version id that only TYPE_VERSION reads. For "/_xy-3-12_ds-7" the
        // tokens are "/_xy", "3", "12_ds" and "7". Any other count is rejected before parsing.
        StringTokenizer l_strTok=new StringTokenizer(p_path,"-");
        if(l_strTok.countTokens()!=3 && l_strTok.countTokens()!=4){
            throw(new BadRequestException("WebdavRequest:181 - path has wrong number tokens (" + p_path + ")"));
        }
        // This skips the leading token, which carries the constructed header, so that the next
        // token is the numeric type.
        l_strTok.nextToken();
        try
        {
            int l_type=Integer.parseInt(l_strTok.nextToken());
            String l_token=l_strTok.nextToken();
			if(l_type==WebdavResource.TYPE_VCR || l_type==WebdavResource.TYPE_NOTVERSIONED || l_type == WebdavResource.TYPE_APP_FILE )
            {
                l_entry=FileSystem.getEntryFromID(l_token, p_context);
            }
            else
            {
 				// For types other than VCR, NOTVERSIONED and APP_FILE, the token is
 				// "<fileID>_<docstore>", split at the first underscore. For "12_ds" that gives
 				// file id 12 and docstore "ds". A token with no underscore makes substring throw
 				// StringIndexOutOfBoundsException, which the NumberFormatException handler does
 				// not catch.
 				String l_fileID=l_token.substring(0,l_token.indexOf("_"));
            	String l_docstore=l_token.substring(l_token.indexOf("_")+1);
	            l_entry=DirectoryEntry.find(l_docstore,Integer.parseInt(l_fileID), (ContextImpl)p_context);
            }
            
            if(l_entry==null)
            {
                // An ID that resolves to no entry yields a NoBridelinResource marked as constructed
                // instead of an error, so callers can answer as for a missing resource.
                l_return=new NoBridelinResource(p_path,true);
            }
            else
            {
                l_realUrl=l_entry.getName();
                if(l_type==WebdavResource.TYPE_VERSION)
                {
                    // Only version URLs read the fourth token. If a version URL has just three
                    // tokens, nextToken throws NoSuchElementException, which is not turned into a
                    // BadRequestException.
                    int l_verID=Integer.parseInt(l_strTok.nextToken());
                    int l_versionNum=((File)l_entry).getVersionFromVersionID(l_verID);
                    ((File)l_entry).setFileVersionTarget(l_versionNum);
                    Revision l_rev=((File)l_entry).getRevision(l_versionNum);
                    l_return=new Version((FileSystemFile)l_entry,l_realUrl,l_rev, l_verID);
                }
                else
                if(l_type==WebdavResource.TYPE_VCR)
                {
                    l_return=new VCR((FileSystemFile)l_entry,l_realUrl,true);
                }
                else
                if(l_type==WebdavResource.TYPE_VHR)
                {
                    l_return=new VHR(l_entry,l_realUrl);
                }
                else
                if(l_type==WebdavResource.TYPE_NOTVERSIONED)
                {
                    l_return=new NotVersionedFile((FileSystemFile)l_entry,l_realUrl,true);
                }
                else
                if(l_type==WebdavResource.TYPE_NULL_RESOURCE)
                {
                    l_return=new WebdavNullResource((FileSystemNullResource)l_entry,l_realUrl,true);
                }    
                else
                if(l_type==WebdavResource.TYPE_APP_FILE)
                {
            		l_return=new ApplicationFile((FileSystemFile)l_entry,true);
                }            
			}
		}
        catch(NumberFormatException l_nfe)
        {
            throw(new BadRequestException("WebdavRequest:182 - bad tokens in url " + p_path));
        }
        // Reaching here with null means the entry was found but the type code matched none of the
        // known types. An unknown type is a bad request rather than a missing resource.
        if (l_return == null)
			throw (new BadRequestException("WebdavRequest:221 - Can't find resource " + p_path));
		return l_return;
    }

    /**
     * @roseuid 3538DEF80094
     */
    private static WebdavResource handleRegularURL(String p_path, boolean p_isGETMethod, Context p_context, VirtualServer p_vs)
    	throws InvalidRequestException, StorageServerException, RevisionNotFoundException
    {
		// To decide whether or not to return the latest revision of
		// a file or revision-specific mode for a URL; we look at
		// the p_isGETMethod param
		
		FileSystemEntry l_entry = null;
		String l_realUrl = p_path;
		
		// GET requests look up the entry with revision -1 so they can reach a revision-specific
		// target. Other methods use the plain lookup.
		if(p_isGETMethod)
        	l_entry = DirectoryEntry.findWithRevision(p_vs,p_path, -1, (ContextImpl) p_context);
		else
        	l_entry = DirectoryEntry.find(p_vs,p_path, false, (ContextImpl) p_context);
           
        WebdavResource l_return = null;
        if (l_entry != null)
        {
	        if (l_entry instanceof FileSystemFile)
            {
                if (((FileSystemFile)l_entry).isRevisionable())
                    l_return = new VCR((FileSystemFile) l_entry, l_realUrl,false);
                else            
                    l_return = new NotVersionedFile((FileSystemFile)l_entry,l_realUrl,false);
            }
            else
            if (l_entry instanceof FileSystemDirectory)
            {
				l_return = ApplicationFile.getApplicationFileResource((FileSystemDirectory)l_entry);
       			if (l_return == null) {
		            // Collections always get a real URL ending in "/". A directory that is an
		            // application file keeps its URL as given.
		            if(!l_realUrl.endsWith("/"))
    		            l_realUrl+="/";
					l_return = new Collection((FileSystemDirectory) l_entry, l_realUrl);
				}
            }
            else
            if (l_entry instanceof NullResource)
            {
                l_return=new WebdavNullResource((FileSystemNullResource) l_entry,l_realUrl,false);
            }
            else throw (new StorageServerException("WebdavRequest:263",p_context));
        }
        else
        {
            // A path with no entry still yields a resource, a non-constructed NoBridelinResource, so
            // callers never get null here.
            l_return=new NoBridelinResource(l_realUrl,false);
        }
		return l_return;
    }

    /**
     * @roseuid 3538DEF800C1
     */
    private static void copyProperties(Property[] p_source, List<Property> p_destination,Set<PropertyDefinition> p_uniquePropertyDefinitions)
    {
		for (Property l_property:p_source)
		{
			// Null array slots are skipped.
			if (l_property != null)
			{
		        if (l_property.getPropertyDefinition() == null)
		            p_destination.add(l_property);
		        else
		        {
		            // Set.add returns false when the definition is already present, so only the
		            // first property per definition is kept. Properties with no definition are
		            // always kept, even duplicates.
		            boolean l_isUnique = p_uniquePropertyDefinitions.add(l_property.getPropertyDefinition());
		            //if property definition added without name conflict
		            if(l_isUnique)
		            {
		                //add the property
		                p_destination.add(l_property);        
		            }
		        }
			}
		}
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/WebdavResource.java#49 $");
    }
private static final AccessControlEntry[] EMPTY_ACE_ARRRAY = new AccessControlEntry[0];
}
