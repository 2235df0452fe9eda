/*
 * Represents a named group of users stored in the database and scoped to one virtual server, with
 * creation, lookup, search, deletion and membership editing. Each database operation obtains an
 * administrative context, resolves the group's internal integer principal through
 * PrincipalIDCache, and runs statements through the GlobalGroupSql object looked up by
 * m_className. Mutating methods read the current member list first, apply the change, queue a
 * created, changed or deleted event on the context, then commit. Setting the context variable to
 * null after the commit is what stops the finally block from rolling back. internalGetMembers is
 * the shared member reader, and it also deletes memberships whose users can no longer be found.
 */
package com.bridelin.security.api;

import com.bridelin.common.ArrayUtil;
import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.StringUtil;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.fileSystem.events.GlobalGroupChangedEventImpl;
import com.bridelin.fileSystem.events.GlobalGroupCreatedEventImpl;
import com.bridelin.fileSystem.events.GlobalGroupDeletedEventImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.PropertyImpl;
import com.bridelin.security.api.sql.GlobalGroupSql;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.storageServer.security.roles.RoleCache;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Instances are built only through the private constructor, which is called from create, both
 * findGlobalGroup variants and searchGroups; identity rests on m_principalID alone.
 */
public class GlobalGroup extends GroupBase
{
  //developers should use this function to retrieve the name of groups for display purposes
  public String getDisplayName()
  {
    // An empty description counts as missing, so a group named sales with description "" displays
    // as sales, while a description of Sales Team would be shown instead.
    if(m_description != null && m_description.length() != 0)
      return m_description;
    else
      return m_name;
  }
  
  
  /**
   * Gets the display name of the principal, translated into the specified language.
   * If the getDisplayName() method returns a null or empty name, the getID() method
   * is used instead. The resulting name is formatted with the "GROUP_FORMAT" key,
   * using a MessageBundle for the specified language code.
   *
   * @param   p_languageCode The language code.
   * @return  The translated display name of the principal.
   * @exception BridelinException Storage Server exception while accessing the principal
   *
   */
   
   public final String getTranslatedDisplayName(String p_languageCode)
  	throws BridelinException
  {
  	String l_name = getDisplayName();
  	if(l_name == null || l_name.equals("")) l_name = getID();
  	MessageBundle l_msgBun = MessageBundleImpl.getDefaultStorageServerMessageBundle();
  	// A null or empty language code keeps the default storage server bundle; any other code
  	// selects that language's bundle, and GROUP_FORMAT is then applied to the chosen name.
  	if(p_languageCode != null && !p_languageCode.equals("")) l_msgBun  = MessageBundleImpl.getStorageServerMessageBundle(p_languageCode);
  	return l_msgBun.getFormattedString("GROUP_FORMAT", l_name);
  }

  
  public String getID()
  {
    return m_name;
  }

  public String getPrincipalID()
  {
    return m_principalID;
  }

  public String getPrincipalURL(BridelinServletContext p_context)
    throws BridelinException
  {
    ContextConfigData l_config = p_context.getContextConfigData();
    WebApplicationModule l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
    // Built from the common host, the web application's principal servlet prefix, then
    // /wfs/groups/ and the name made HTTP-safe with its slashes escaped, so that slashes in a name
    // are not read as path separators.
    String l_url = ServletUtil.getCommonHost(null, p_context) +
      l_app.getPrincipalServletOutPrefix() + "/" +
      "wfs" + "/" + "groups" + "/" +
      StringUtil.escapeSlashes(ServletUtil.string2HttpSafe(m_name));  //fully-qualified uri (include host)
    return l_url;
  }

  public Property[] getProperties(BridelinServletContext p_context)
    throws BridelinException
  {
    Collection<Property> l_props = new ArrayList<Property>();
    
    // A null selection means no properties were named; the member-set check below treats null as
    // selecting every property.
    @SuppressWarnings("unchecked")
    List<PropertyID> l_selectedProps = (Vector<PropertyID>)p_context.getProperties().get("principal-property-search");
    
    setPrincipalProp(PrincipalManagerBase.m_displayNamePropID, getDisplayName(),l_props,l_selectedProps);
   
    // Resource type is sent as raw DAV markup that marks the group as both a principal and a
    // collection.
    String l_resType = "<D:principal/><D:collection/>";
    setPrincipalProp(PrincipalManagerBase.m_resourceTypePropID, l_resType,l_props,l_selectedProps);
    
    setPrincipalProp(PrincipalManagerBase.m_principalPropID, Xml.DavElement("href", getPrincipalURL(p_context)),l_props,l_selectedProps);
    
    setPrincipalProp(PrincipalManagerBase.m_userPropID, getUID(),l_props,l_selectedProps);
    
    setPrincipalProp(PrincipalManagerBase.m_alternateURIsetPropID, "",l_props,l_selectedProps); //empty/none

    // Checked explicitly before building the value, because getMembers opens a context and queries
    // the database, and that work is skipped when the property is not requested. Each member's
    // principal URL becomes one href line.
    if(l_selectedProps == null || l_selectedProps.contains(PrincipalManagerBase.m_groupMemberSetID))
    {
	  Principal l_members[] = getMembers();
	  String l_children = "";
	  for(int i = 0; (l_members != null) && (i < l_members.length); i++)
			l_children = l_children + Xml.DavElement("href", l_members[i].getPrincipalURL(p_context)) + "\n";
		l_props.add(new PropertyImpl(PrincipalManagerBase.m_groupMemberSetID, l_children));
	}
	
	setPrincipalProp(PrincipalManagerBase.m_groupMembershipID, "",l_props,l_selectedProps); //empty/none

    return l_props.toArray(new Property[0]);
  }

  public Principal[] getMembers()
    throws BridelinException
  {
    Principal[] l_return = null;
    Context l_context = null;
    try 
	  {
      // Read-only use: the admin context is never committed here and is always rolled back in
      // finally; any pruning of stale members is committed by internalGetMembers on the connection
      // itself.
      l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
      JDBCConnection l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();
      l_return = internalGetMembers(l_dbcon);
    } 
	  finally 
      {
	  	if(l_context != null)
	  		l_context.rollbackContext();
	  }
    return l_return;
  }

  public String getLocation()
  {
    return m_location;
  }

  public String getName()
  {
    return m_name;
  }

  public String getDescription()
  {
    // Unlike getDisplayName, this returns "" rather than null; the change events built in the
    // setters take their description from here.
    if(m_description == null) return "";
    return m_description;
  }

  //same as superclass, but falls back to the default implementation when that returns null
  public String getPrincipalImplName()
    throws BridelinException
  {
    String l_return = super.getPrincipalImplName();
    if(l_return == null) l_return = getDefaultPrincipalManagerImplClassName();
    return l_return;
  }

  public void setName(String p_newName)
    throws BridelinException
  {
    Context l_context = null;
    try 
 	{
      // A null name is rejected, and an unchanged name returns before any context is opened, so no
      // database write and no event happen.
      if(p_newName == null)
        throw new WFSSecurityException("GlobalGroup:221 - Cannot set name to null");
      String l_oldName = m_name;
      if(p_newName.equals(l_oldName)) return;
      // The field changes before the database work. The event below reports l_oldName as the
      // previous name and passes the same member list as both the before and the after list.
      m_name = p_newName;
      l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
      JDBCConnection l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();
      GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)l_dbcon.sqlClassLookup(m_className);
      int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, l_dbcon);
      Principal[] l_members = internalGetMembers(l_dbcon);
      l_globalGroupSql.setName(l_dbcon, l_principal, p_newName);
      ((ContextImpl)l_context).addEvent(new GlobalGroupChangedEventImpl(this, l_oldName, getDescription(), l_members, l_members, l_context.getContextUser().getPrincipalID()), true);
      l_context.commitContext();
      l_context = null;
    }
	finally 
	{
	  if(l_context != null)
	  	l_context.rollbackContext();
	}
  }

  /**
   * There is no equality short-cut: setting the same description, or null, still writes to the
   * database and queues a changed event that carries the old description.
   */
  public void setDescription(String p_newDescription)
    throws BridelinException
  {
    Context l_context = null;
    try 
	{
      l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
      JDBCConnection l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();
      GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)l_dbcon.sqlClassLookup(m_className);
      int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, l_dbcon);
      String l_oldDescription = m_description;
      m_description = p_newDescription;
      Principal[] l_members = internalGetMembers(l_dbcon);
      l_globalGroupSql.setDescription(l_dbcon, l_principal, p_newDescription);
      ((ContextImpl)l_context).addEvent(new GlobalGroupChangedEventImpl(this, getName(), l_oldDescription, l_members, l_members, l_context.getContextUser().getPrincipalID()), true);
      l_context.commitContext();
      l_context = null;
    } 
    finally 
	{
      if(l_context != null)
      	l_context.rollbackContext();
    }
  }

  /**
   * Hashing and equality use only the principal ID, so two instances loaded separately for the
   * same group are equal and hash alike.
   */
  public int hashCode()
  {
    return m_principalID.hashCode();
  }

  public boolean equals(Object p_obj)
  {
    boolean test = false;
    // The runtime classes must match exactly, so an instance of a subclass never equals a
    // GlobalGroup, even with the same principal ID.
    if( (p_obj != null) && (p_obj.getClass().equals(this.getClass())) )
      test = ((GlobalGroup)p_obj).getPrincipalID().equals(this.getPrincipalID() );
    return test;
  }

  public void addMember(UserBase p_newMember)
    throws BridelinException
  {
    Context l_context = null;
    try 
	  {
      l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
      JDBCConnection l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();
      GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)l_dbcon.sqlClassLookup(m_className);
      int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, l_dbcon);
      // The before-list is read before the insert so that the event compares against the stored
      // state.
      Principal[] l_membersBefore = internalGetMembers(l_dbcon);
      Principal[] l_membersAfter = null;

      // Any exception between here and the commit skips the null assignment below, so the finally
      // block rolls the insert back.
      addMemberToDatabase(p_newMember, l_dbcon, l_globalGroupSql, l_principal);
      
      // The after-list appends the new member to the stored list, or starts a one-element array
      // when there is no stored list.
      if(l_membersBefore != null)
      	l_membersAfter = ArrayUtil.add(l_membersBefore, p_newMember);
      else 
      {
      	l_membersAfter = new Principal[1];
      	l_membersAfter[0] = p_newMember;
      }
      ((ContextImpl)l_context).addEvent(new GlobalGroupChangedEventImpl(this, getName(), getDescription(), l_membersBefore, l_membersAfter, l_context.getContextUser().getPrincipalID()), true);
      l_context.commitContext();
      l_context = null;
    } 
	  finally 
      {
	  	if(l_context != null)
	  		l_context.rollbackContext();
	  }
  }


  /**
   * All inserts share one context and one commit, so a failure on any user rolls back every insert
   * made by this call.
   */
  public void addMembers(UserBase[] p_newUsers)
    throws BridelinException
  {
    Context l_context = null;
    try 
	  {
      l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
      JDBCConnection l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();
      GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)l_dbcon.sqlClassLookup(m_className);
      int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, l_dbcon);
      Principal[] l_membersBefore = internalGetMembers(l_dbcon);
      Principal[] l_membersAfter = null;
      List<Principal> l_membersAfterList;
      
      if(l_membersBefore != null)
      {
      	List<Principal> l_convertedMembersBefore = Arrays.asList(l_membersBefore);
      	l_membersAfterList = new ArrayList<Principal>(l_convertedMembersBefore);
      }
      else
      {
      	// A missing before-list becomes an empty array, so the event always receives a non-null
      	// before list here.
      	l_membersBefore = new Principal[0];
      	l_membersAfterList = new ArrayList<Principal>();
      }
      
      for(UserBase user : p_newUsers)
      {
        addMemberToDatabase(user, l_dbcon, l_globalGroupSql, l_principal);
        l_membersAfterList.add(user);
      }

      l_membersAfter = l_membersAfterList.toArray(new Principal[0]);
      
      ((ContextImpl)l_context).addEvent(new GlobalGroupChangedEventImpl(this, getName(), getDescription(), l_membersBefore, l_membersAfter, l_context.getContextUser().getPrincipalID()), true);
      l_context.commitContext();
      l_context = null;
    } 
	  finally 
      {
	  	if(l_context != null)
	  		l_context.rollbackContext();
	  }
  }


  public void removeMembers(String[] p_principalIds)
    throws BridelinException
  {
    Context l_context = null;
    try 
	  {
      l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
      JDBCConnection l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();
      GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)l_dbcon.sqlClassLookup(m_className);
      int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, l_dbcon);
      Principal[] l_membersBefore = internalGetMembers(l_dbcon);
      Principal[] l_membersAfter = null;
      // Members are keyed by principal ID so each removal is a map delete. The after-array
      // therefore comes out in HashMap iteration order, not stored order, and an ID listed twice
      // runs the delete statement twice but leaves the map only once.
      Map<String,Principal> l_membersAfterMap = new HashMap<String, Principal>();
      
      if(l_membersBefore != null)
      {
        for(Principal principal : l_membersBefore)
        {
          l_membersAfterMap.put(principal.getPrincipalID(), principal);
        }
      }

      for(String principalId : p_principalIds)
      {
        // Validation happens inside the loop, so an empty ID that follows valid ones throws after
        // their deletes ran; the commit is then skipped and the finally block rolls those deletes
        // back.
        if( (principalId == null) || (principalId.equals("")) )
          throw new WFSSecurityException("GlobalGroup:231 - invalid principalID to remove");
        removeMemberFromDatabase(principalId, l_dbcon, l_globalGroupSql, l_principal);
        l_membersAfterMap.remove(principalId);
      }

      // When every member was removed, the after-list stays null rather than becoming an empty
      // array.
      if(!l_membersAfterMap.isEmpty())
      {
        l_membersAfter = new Principal[l_membersAfterMap.size()];
        int i = 0;
        for(String key : l_membersAfterMap.keySet())
        {
          l_membersAfter[i] = l_membersAfterMap.get(key);
          i++;
        }
      }
      
      ((ContextImpl)l_context).addEvent(new GlobalGroupChangedEventImpl(this, getName(), getDescription(), l_membersBefore, l_membersAfter, l_context.getContextUser().getPrincipalID()), true);
      l_context.commitContext();
      l_context = null;
    } 
	  finally 
      {
	  	if(l_context != null)
	  		l_context.rollbackContext();
	  }
  }


  public void removeMember(String p_entryPrincipalID)
    throws BridelinException
  {
    // Validated before a context is opened, so a bad ID costs no database work.
    if( (p_entryPrincipalID == null) || (p_entryPrincipalID.equals("")) )
      throw new WFSSecurityException("GlobalGroup:231 - invalid principalID to remove");

    Context l_context = null;
    try 
	  {
      l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
      JDBCConnection l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();
      GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)l_dbcon.sqlClassLookup(m_className);
      int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, l_dbcon);
      Principal[] l_membersBefore = internalGetMembers(l_dbcon);
      Principal[] l_membersAfter = null;

      removeMemberFromDatabase(p_entryPrincipalID, l_dbcon, l_globalGroupSql, l_principal);
      
      if(l_membersBefore != null)
      {
        List<Principal> l_convertedMembersBefore = Arrays.asList(l_membersBefore);
        List<Principal> l_membersAfterList = new ArrayList<Principal>(l_convertedMembersBefore);
        // Only the first entry with a matching principal ID is dropped. An ID that was not a
        // member leaves the after-list equal to the before-list, although the delete statement
        // still runs.
        for(int i=0; i<l_membersAfterList.size(); i++)
        {
          if(l_membersAfterList.get(i).getPrincipalID().equals(p_entryPrincipalID))
          {
            l_membersAfterList.remove(i);
            break;
          }
        }
        l_membersAfter = l_membersAfterList.toArray(new Principal[0]);
      }
      ((ContextImpl)l_context).addEvent(new GlobalGroupChangedEventImpl(this, getName(), getDescription(), l_membersBefore, l_membersAfter, l_context.getContextUser().getPrincipalID()), true);
      l_context.commitContext();
      l_context = null;
    } 
	  finally 
      {
	  	if(l_context != null)
	  		l_context.rollbackContext();
	  }
  }


  protected String getUID()
  {
    // The group name serves as the UID reported in the principal properties.
    return getName();
  }


  //returns the class name of the Bridelin core principal manager, or null if it is unavailable
  protected String getDefaultPrincipalManagerImplClassName()
  {
    // Any BridelinException is logged and turned into null. getPrincipalImplName passes that null
    // on, and the constructor then leaves the implementation ID at -1.
    try
    {
      BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
      return l_xyCoreInstance.getClass().getName();
    }
    catch(BridelinException l_xe)
    {
      XSSLog.logException(25, "GlobalGroup:589", l_xe);
      return null;
    }
  }

  
  //marks the principalIDs of global groups
  protected static final String GLOBAL_GROUP_PID_SEGMENT = ":XY_GLOBAL_GROUP";

  /** NO VERIFY CHECK because impl must have permission to create */
  protected static GlobalGroup create(VirtualServer p_vserver, String p_name, String p_location, String p_description, String p_creatorID, int p_principalImplID)
    throws BridelinException
  {
    JDBCConnection l_dbcon = null;
    Context l_context = null;
    try 
	  {
      l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
      l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();

      int l_vsID = p_vserver.getID();

      // Uniqueness is by name within one virtual server; a match throws
      // DuplicatePrincipalException carrying the existing group's principal ID.
      GlobalGroup l_existingGroup = findGlobalGroup(p_name, l_vsID, l_context);
      if(l_existingGroup != null)
        throw new DuplicatePrincipalException(l_existingGroup.getPrincipalID(), "GlobalGroup:60");

      //build principal id in format name:type@vserverID:userID
      String l_principalID = ServletUtil.string2HttpSafe(p_name) + GLOBAL_GROUP_PID_SEGMENT + "@" + l_vsID + ":" + SequenceGenerator.getNextval("idg_users");
      GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)l_dbcon.sqlClassLookup(m_className);
      // An internal integer principal is created for the new ID, while the creator's principal is
      // looked up from its ID string alone, without needing a Principal object.
      int l_principal = PrincipalIDCache.createInternalPrincipalID("BRIDELIN_POOL", l_principalID, p_principalImplID, false, null, null, l_dbcon);
      int l_creator = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", p_creatorID, l_dbcon);
      l_globalGroupSql.create(l_dbcon, l_principalID, l_principal, p_name, l_vsID,
                              p_description, l_creator, ServletUtil.getGMT());

      // The returned object keeps p_location as passed, whereas both find methods fill the
      // location with the virtual server's name.
      GlobalGroup l_group = new GlobalGroup(l_principalID, p_name, p_location, p_description);
      if(XSSLog.m_bBridelinUserTrace) XSSLog.log(23, "GlobalGroup:341", "Successfully created Global Group " + l_group.getPrincipalID());
      ((ContextImpl)l_context).addEvent( new GlobalGroupCreatedEventImpl( l_group, l_context.getContextUser().getPrincipalID() ), true );

      l_context.commitContext();
      l_context = null;

      return l_group;
    } 
	  finally 
    {
	  if(l_context != null)
	  	l_context.rollbackContext();
	}
  }


  /**
   * Queries the database for the global group with the given principalID.
   * Ticket and contact list principalIDs yield null.
   */
  protected static GlobalGroup findGlobalGroup(String p_principalID, int p_principalImplID)
    throws WFSSecurityException
  {
    JDBCResultSetWrapper l_rset = null;
    Context l_context = null;
    GlobalGroup l_group = null;

    try
    {
      // Principal IDs of these two kinds get null without a context being opened.
      if(BridelinCorePrincipalManager.internalIsTicketPrincipalID(p_principalID) || BridelinCorePrincipalManager.internalIsContactListPrincipalID(p_principalID))
        return null;
 
      try
	  {
        l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
        JDBCConnection l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();
        try
		{
          GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)l_dbcon.sqlClassLookup(m_className);
          int l_principal = PrincipalIDCache.getInternalPrincipalIDNoCreate("BRIDELIN_POOL", p_principalID, l_dbcon);
          // A result of -1 is treated as not found: the query is skipped and the method returns
          // null.
          if(l_principal != -1)
		  {
            l_rset = l_globalGroupSql.find(l_dbcon, l_principal);
            // Columns are read as 2 name, 3 virtual server ID (converted to its name for the
            // location) and 4 description; only the first row is used.
            if(l_rset.next()) l_group = new GlobalGroup(p_principalID, l_rset.getString(2), VirtualServerImpl.find(l_rset.getInt(3)).getName(),
                                                        l_rset.getString(4));
          }
        }
	    finally
		{
          if(l_rset != null) l_rset.close();
        }
      }
	  finally
      {
        if(l_context != null)
        	l_context.rollbackContext();
      }
    }
    catch(BridelinException l_xe)
    {
      // Any BridelinException, including one raised while opening the context, is rethrown as
      // WFSSecurityException.
      throw new WFSSecurityException("GlobalGroup:400", l_xe);
    }
    return l_group;
  }


  /**
   * Searches the database to find a global group.
   * The ContextCache is not checked
   */
  protected static GlobalGroup findGlobalGroup(String p_name, int p_vServerID, Context p_context)
    throws StorageServerException, InternalException
  {
    JDBCResultSetWrapper l_rset = null;
    GlobalGroup l_group = null;
    try
    {
      // Runs on the caller's context and neither commits nor rolls it back, so create can call it
      // inside its own transaction.
      JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
      GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)l_dbcon.sqlClassLookup(m_className);
      l_rset = l_globalGroupSql.find(l_dbcon, p_name, p_vServerID);
      if(l_rset.next())
      {
        // Column 1 holds the internal principal number, which is mapped back to the string
        // principal ID.
        String l_principalID = PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", l_rset.getInt(1), p_context).getPrincipalID();
        l_group = new GlobalGroup(l_principalID, l_rset.getString(2), VirtualServerImpl.find(l_rset.getInt(3)).getName(), l_rset.getString(4));
      }
    }
    finally
    {
      if(l_rset != null) l_rset.close();
    }
    return l_group;
  }


  protected static void removeGlobalGroup(GlobalGroup p_group)
    throws WFSSecurityException
  {
    try 
	  {
	  	Context l_context = null;
	  	try {
      	l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
      	JDBCConnection l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();
      	GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)l_dbcon.sqlClassLookup(m_className);
      	int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", p_group, l_dbcon);
      	// Members are read before any delete so the deleted event can still list them.
      	Principal[] l_principals = p_group.internalGetMembers(l_dbcon);
      	l_globalGroupSql.removeFromAllRoles(l_dbcon, l_principal);
      //role cache is reloaded after removeFromAllRoles, but before the group is deleted
      	RoleCache.reload();
      	l_globalGroupSql.delete(l_dbcon, l_principal);
      	((ContextImpl)l_context).addEvent(new GlobalGroupDeletedEventImpl(p_group.m_principalID, p_group.m_name, p_group.m_location, p_group.m_description, l_principals, l_context.getContextUser().getPrincipalID()), true);
      	l_context.commitContext();
      	l_context = null;
      } 
	  	finally 
      	{
	  		if(l_context != null)
	  			l_context.rollbackContext();
	  	}
    }
    catch (BridelinException l_xe)
    {
      throw new WFSSecurityException("GlobalGroup:430", l_xe);
    }
  }


  protected static GroupArray searchGroups(String p_nameCriteria, String p_descCriteria, String p_location, int p_maxResults, boolean p_unlimited, Context p_context)
    throws WFSSecurityException
  {
    JDBCResultSetWrapper l_rset = null;
    List<Group> l_results = new ArrayList<Group>(10);
    boolean l_stopped = false;
    try
    {
      try
	  {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)l_dbcon.sqlClassLookup(m_className);
        // p_location is resolved to a virtual server ID for the query, and p_maxResults is also
        // handed to the SQL search.
        l_rset = l_globalGroupSql.search(l_dbcon, p_nameCriteria, p_descCriteria, ((VirtualServerImpl)VirtualServer.find(p_location)).getID(), p_maxResults);

        ContextConfigData l_config = p_context.getContextConfigData();
        int l_principalImplID = ManagerCache.getPrincipalImplID(l_config);

        while(!l_stopped && l_rset.next())
        {
          l_results.add(new GlobalGroup(PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", l_rset.getInt(1), l_principalImplID, l_dbcon).getPrincipalID(), l_rset.getString(2), p_location, l_rset.getString(3)));
          // With p_maxResults 2 and p_unlimited false, the first row leaves 1 and the loop
          // continues; the second leaves 0 and sets l_stopped. The GroupArray is then flagged as
          // stopped even when no third row exists. With p_unlimited true, every returned row is
          // read.
          p_maxResults--;
          //automatically stop when queryLimit is reached
          l_stopped = (!p_unlimited && p_maxResults <= 0);
        }
        return new GroupArray( (Group[])l_results.toArray(new GlobalGroup[0]), l_stopped);
      } 
	  finally 
	  {
	    if(l_rset != null) 
	    	l_rset.close();
	  }
    } 
	catch(BridelinException l_xe)
    {
      throw new WFSSecurityException("PrincipalManagerBase:1454", l_xe);
    }
  }


  /**
   * Returns whether or not the principalID represents a GlobalGroup.
   * This only checks to see whether or not a string is present in the principalID,
   * it does not necessarily mean that the GlobalGroup exists.
   */
  protected static boolean isGlobalGroupPrincipalID(final String p_principalID)
  {
    // Any ID that contains the segment anywhere matches; a null ID throws NullPointerException.
    return p_principalID.indexOf(GLOBAL_GROUP_PID_SEGMENT) >= 0;
  }

  /**
   * The principal manager implementation ID is resolved once, at construction. A failure is logged
   * only when user tracing is on, and it leaves the ID at -1.
   */
  private GlobalGroup(String p_principalID, String p_name, String p_location, String p_description)
  {
    m_name = p_name;
    m_location = p_location;
    m_description = p_description;
    m_principalID = p_principalID;
    int l_implID = -1;
    String l_implName = null;
    try
    {
      l_implName = getPrincipalImplName();
      if(l_implName != null)
        l_implID = ManagerCache.getPrincipalImplID(l_implName);
    }
    catch(BridelinException l_xe)
    {
      if(XSSLog.m_bBridelinUserTrace) XSSLog.logException(23, "GlobalGroup:895", "Could not determine principalImplID for principalID: "+m_principalID+" and impl name: " + l_implName, l_xe);
    }
    setPrincipalImplID(l_implID);
  }

  /**
   * Resolves the new member's internal principal and inserts the membership row stamped with the
   * current GMT time; nothing is committed here, so the caller's context commit or rollback
   * decides the outcome.
   */
  private void addMemberToDatabase(UserBase p_newMember, JDBCConnection p_dbConn, GlobalGroupSql p_globalGroupSql, int p_principal) throws InternalException, WFSSecurityException
  {
    int l_newMemberPrin = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", p_newMember, p_dbConn);
    p_globalGroupSql.addMember(p_dbConn, p_principal, p_newMember.getPrincipalID(), l_newMemberPrin, p_principal, ServletUtil.getGMT());
  }

  /**
   * The member is identified by its ID string alone, so memberships of users that no longer exist
   * can still be deleted, as internalCleanupInvalidMember requires.
   */
  private void removeMemberFromDatabase(String p_entryPrincipalID, JDBCConnection p_dbcon, GlobalGroupSql p_globalGroupSql, int p_principal) throws InternalException
  {
    int l_entryPrincipal = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", p_entryPrincipalID, p_dbcon);
    p_globalGroupSql.removeMember(p_dbcon, p_principal, l_entryPrincipal);
  }

  //does not check for permission, it should be assumed that permission to retrieve the list of members has already been granted
  private Principal[] internalGetMembers(JDBCConnection p_dbcon)
    throws BridelinException
  {
    Principal[] l_return = null;
    Collection<UserBase> l_users = new ArrayList<UserBase>();
    JDBCResultSetWrapper l_rset = null;
    try
    {
      GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)p_dbcon.sqlClassLookup(m_className);
      int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, p_dbcon);
      UserBase l_user = null;
      l_rset = l_globalGroupSql.getMembers(p_dbcon, l_principal);
      String l_entryPrincipalID = null;
      boolean l_needToCommit = false;
      int l_principalImplID = getPrincipalImplID();
      while(l_rset.next())
      {
        l_entryPrincipalID = PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", l_rset.getInt(1), l_principalImplID, p_dbcon).getPrincipalID();

        l_user = PrincipalManager.findUser(l_entryPrincipalID);

        //only add it if it exists.  maybe it was deleted.
        if(l_user != null)
        {
          l_users.add(l_user);
        }
        else
        {
          if(XSSLog.m_bBridelinUserTrace) XSSLog.log(23, "GlobalGroup:161", l_entryPrincipalID + " no longer exists, removing from member list of " + getPrincipalID());
          internalCleanupInvalidMember(p_dbcon, l_entryPrincipalID);
          l_needToCommit = true;
        }
      }

      //some principalIDs got removed
      if(l_needToCommit)
      {
        try
        {
          // Committing on the connection makes the pruning persist even for callers such as
          // getMembers that only roll back their context.
          p_dbcon.commit();
        }
        catch(Exception l_e)
        {
          throw new InternalException("GlobalGroup:741", l_e);
        }
      }

      if(!l_users.isEmpty())
      {
        l_return = l_users.toArray(new Principal[0]);
      }
      else
      {
        l_return = new Principal[0];
      }
    }
    finally
    {
      if(l_rset != null) l_rset.close();
    }
    return l_return;
  }

  /**
   * Removes a member from the membership list when an invalid principal is detected.
   *
   * NOTE: does not check for permission.
   */
  public void internalCleanupInvalidMember(JDBCConnection p_dbcon, String p_entryPrincipalID)
    throws InternalException
  {
    // Null or empty IDs are ignored silently here, unlike removeMember, which throws for them; the
    // delete is left for the caller to commit.
    if( (p_entryPrincipalID == null) || (p_entryPrincipalID.equals("")) )
      return;

    GlobalGroupSql l_globalGroupSql = (GlobalGroupSql)p_dbcon.sqlClassLookup(m_className);
    int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, p_dbcon);

    removeMemberFromDatabase(p_entryPrincipalID, p_dbcon, l_globalGroupSql, l_principal);
  }


  static
  {
    // Registers this class's identifier string with ClassVersionCache when the class is loaded.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/GlobalGroup.java#66 $");
  }

  
  /**
   * The sole identity used by equals and hashCode; every method that opens a context resolves the
   * internal principal from this object.
   */
  private String m_principalID;
  private String m_name;
  private String m_description;
  /**
   * Holds the virtual server name when the group was loaded by a find or a search, or the caller's
   * value when it was built by create.
   */
  private String m_location;
  
  /**
   * Key passed to sqlClassLookup on each connection to obtain the GlobalGroupSql statements.
   */
  private static String m_className = "com.bridelin.security.api.GlobalGroup";
  
}
