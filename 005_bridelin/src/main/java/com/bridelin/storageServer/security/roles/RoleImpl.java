/*
 * Models a named role within a virtual server that links a set of abilities to a set of principal
 * IDs, and keeps three copies of that link in step: database rows written through a RoleSql
 * obtained by class-name lookup, role objects held in RoleCache, and principal-to-ability grants
 * held in AbilityCache. Static methods create, list, look up and delete roles; each load of an
 * uncached role goes through construct, which reads the role's abilities and principals in two
 * further queries. The ability and principal mutators run the protection check, write the
 * database, adjust AbilityCache, reassign the in-memory array, and finally queue a
 * RoleChangedEventImpl holding the previous array.
 */
package com.bridelin.storageServer.security.roles;

import com.bridelin.common.ArrayUtil;
import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.events.RoleChangedEventImpl;
import com.bridelin.fileSystem.events.RoleCreatedEventImpl;
import com.bridelin.fileSystem.events.RoleDeletedEventImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.DuplicateAbilityException;
import com.bridelin.storageServer.security.api.roles.DuplicateRoleException;
import com.bridelin.storageServer.security.api.roles.DuplicateRolePrincipalException;
import com.bridelin.storageServer.security.api.roles.InvalidRoleActionException;
import com.bridelin.storageServer.security.api.roles.Role;
import com.bridelin.storageServer.security.api.roles.RolePermissionsException;
import com.bridelin.storageServer.security.roles.sql.RoleSql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * One instance per role row; instances loaded from the database are registered with
 * RoleCache.addFound, and new ones with RoleCache.add.
 */
public class RoleImpl implements Role
{
  /**
   * Value of m_protectedStatus for a protected role; the database stores it as a flag that reads
   * back as "Y" (compared case-insensitively), and createRole and updateRole pass it as the
   * boolean protectedStatus == PROTECTED.
   */
  public static final int PROTECTED = 1;
  /**
   * Any flag value other than "Y" read from the database maps to this constant.
   */
  public static final int NOT_PROTECTED = 0;


 // instance variables
  private int m_id;
  private String m_name;
  private String m_description;
  /**
   * Holds PROTECTED or NOT_PROTECTED; checkPermissions compares it with the caller's
   * p_checkProtectedStatus before most changes.
   */
  private int m_protectedStatus;
  private VirtualServer m_virtualServer;

  /**
   * Reassigned on each change rather than indexed into here, and the prior reference is handed to
   * the change event as the before value; the cache helpers iterate whatever this field holds at
   * the moment they run.
   */
  private Ability[] m_abilities;
  /**
   * External principal ID strings; the database rows hold the internal integer IDs that
   * PrincipalIDCache maps to and from these strings.
   */
  private String[] m_principalIDs;



  public String getName() { return m_name; }

  public String getDescription() { return m_description; }

  public int getProtectedStatus() { return m_protectedStatus; }

  public VirtualServer getVirtualServer() { return m_virtualServer; }


  /**
   * Passing PROTECTED as p_checkProtectedStatus enforces protection, and any other value skips the
   * check. When the name is unchanged nothing is written and no event is queued.
   */
  public void setName(String p_name, int p_checkProtectedStatus, Context p_context) throws BridelinException
  {
    checkPermissions(p_checkProtectedStatus, p_context);
    if (!m_name.equals(p_name))
    {
      String l_before = m_name;
      m_name = p_name;
      ((ContextImpl)p_context).addEvent(new RoleChangedEventImpl(this, l_before, getDescription(),
          getAbilities(), getPrincipalIDs(), getProtectedStatus(), p_context.getContextUser().getPrincipalID()), true);

      // updateRole writes name, description, status and virtual server together, so this one call
      // also persists any field set earlier without a write.
      updateRole(p_context);
    }
  }

  public void setDescription(String p_description, int p_checkProtectedStatus, Context p_context) throws BridelinException
  {
    checkPermissions(p_checkProtectedStatus, p_context);
    // m_description is never null, because the constructor replaces null with an empty string, so
    // this equals call cannot fail on the stored side.
    if (!m_description.equals(p_description))
    {
      String l_before = m_description;
      m_description = p_description;
      ((ContextImpl)p_context).addEvent(new RoleChangedEventImpl(this, getName(), l_before,
          getAbilities(), getPrincipalIDs(), getProtectedStatus(), p_context.getContextUser().getPrincipalID()), true);

      updateRole(p_context);
    }
  }

  /**
   * Calls no checkPermissions, so the protected flag can be switched either way here whatever its
   * current value; unchanged values cause no write and no event.
   */
  public void setProtectedStatus(int p_protectedStatus, Context p_context) throws BridelinException
  {
    if (m_protectedStatus != p_protectedStatus)
    {
      int l_before = m_protectedStatus;
      m_protectedStatus = p_protectedStatus;
      ((ContextImpl)p_context).addEvent(new RoleChangedEventImpl(this, getName(), getDescription(),
        getAbilities(), getPrincipalIDs(), l_before, p_context.getContextUser().getPrincipalID()), true);

      updateRole(p_context);
    }
  }


  public Ability[] getAbilities() { return m_abilities; }

  /**
   * Replaces the whole ability set. Each element must be an AbilityImpl because of the cast in the
   * loop. Example: with 2 principals, 3 old abilities and 2 new ones, the cache sees 6
   * removePrincipal calls and then 4 addNewPrincipal calls.
   */
  public void  setAbilities(Ability[] p_abilities, int p_checkProtectedStatus, Context p_context) throws BridelinException
  {
    checkPermissions(p_checkProtectedStatus, p_context);

    // Deletes all of this role's ability rows at once before the new ones are inserted one by one.
    clearAllAbilities(p_context);
    // Must run before m_abilities is reassigned, because it pairs the old abilities with the
    // current principals to find which grants to drop.
    clearCachedPrincipalsAndAbilities(p_context);

    for (int i = 0; i < p_abilities.length; i++)
    {
      setAbility((AbilityImpl)p_abilities[i], p_context);
      // Pairs this ability with each current principal; the principal list is untouched by this
      // method.
      addNewAbilityToCache(p_abilities[i], p_context);
    }
    Ability[] l_before = m_abilities;
    m_abilities = p_abilities;

    // Only this ability mutator notifies RoleCache of the change; the add and remove variants do
    // not call it.
    RoleCache.change(this, p_context);
    ((ContextImpl)p_context).addEvent(new RoleChangedEventImpl(this, getName(), getDescription(),
            l_before, getPrincipalIDs(), getProtectedStatus(), p_context.getContextUser().getPrincipalID()), true);
  }

  public void addAbility(Ability p_ability, int p_checkProtectedStatus, Context p_context) throws BridelinException
  {
    checkPermissions(p_checkProtectedStatus, p_context);
    // Membership is tested through a list view of the array, using the abilities' equals method,
    // and a duplicate is rejected before any write.
    if (Arrays.asList(m_abilities).contains(p_ability))
      throw new DuplicateAbilityException("RoleImpl:110 An Ability can only be added to a Role once.",p_context);

    setAbility((AbilityImpl)p_ability, p_context);

    // Grants the new ability to every principal already in the role.
    addNewAbilityToCache(p_ability, p_context);

    Ability[] l_before = m_abilities;
    m_abilities = ArrayUtil.add(m_abilities, p_ability);

    ((ContextImpl)p_context).addEvent(new RoleChangedEventImpl(this, getName(), getDescription(),
      l_before, getPrincipalIDs(), getProtectedStatus(), p_context.getContextUser().getPrincipalID()), true);
  }

  public void removeAbility(Ability p_ability, int p_checkProtectedStatus, Context p_context) throws BridelinException
  {
    checkPermissions(p_checkProtectedStatus, p_context);
    // Removing an ability that is not in the role does nothing: no write, no cache change and no
    // event.
    if (Arrays.asList(m_abilities).contains(p_ability))
    {
      clearAbility((AbilityImpl)p_ability, p_context);

      // Withdraws this ability from each current principal in AbilityCache, mirroring
      // addNewAbilityToCache.
      removeAbilityFromCache(p_ability, p_context);

      Ability[] l_before = m_abilities;
      m_abilities = ArrayUtil.remove(m_abilities, p_ability);

      ((ContextImpl)p_context).addEvent(new RoleChangedEventImpl(this, getName(), getDescription(),
            l_before, getPrincipalIDs(), getProtectedStatus(), p_context.getContextUser().getPrincipalID()), true);
    }
  }


  public String[] getPrincipalIDs() { return m_principalIDs; }

  /**
   * Replaces the whole principal set with the same clear-then-insert order as setAbilities, using
   * the old principal array to drop cached grants before it is reassigned.
   */
  public void setPrincipalIDs(String[] p_principalIDs, int p_checkProtectedStatus, Context p_context) throws BridelinException
  {
    checkPermissions(p_checkProtectedStatus, p_context);

    clearAllPrincipals(p_context);

    clearCachedPrincipalsAndAbilities(p_context);

    for (int i = 0; i < p_principalIDs.length; i++)
    {
      // The unauthenticated principal ID is refused; the check runs per element inside the loop,
      // after the clears above and after the rows for earlier elements.
      if (p_principalIDs[i].equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
        throw new InvalidRoleActionException("RoleImpl:218 - Cannot assign the 'Public' user to a Role.", p_context);

      setPrincipal(p_principalIDs[i], p_context);

      // Grants every current ability of the role to this principal in AbilityCache.
      addNewPrincipalToCache(p_principalIDs[i], p_context);
    }

    String[] l_before = m_principalIDs;
    m_principalIDs = p_principalIDs;

    ((ContextImpl)p_context).addEvent(new RoleChangedEventImpl(this, getName(), getDescription(),
            getAbilities(), l_before, getProtectedStatus(), p_context.getContextUser().getPrincipalID()), true);
  }

  public void addPrincipalID(String p_principalID, int p_checkProtectedStatus, Context p_context) throws BridelinException
  {
    checkPermissions(p_checkProtectedStatus, p_context);
    // The duplicate check runs before the unauthenticated check, so a repeated ID fails with
    // DuplicateRolePrincipalException first.
    if (Arrays.asList(m_principalIDs).contains(p_principalID))
      throw new DuplicateRolePrincipalException("RoleImpl:153 You can not add a Principal to a Role more than once.", p_context);

    if (p_principalID.equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
      throw new InvalidRoleActionException("RoleImpl:245 - Cannot assign the 'Public' user to a Role.", p_context);

    setPrincipal(p_principalID, p_context);

    addNewPrincipalToCache(p_principalID, p_context);

    String[] l_before = m_principalIDs;
    m_principalIDs = ArrayUtil.add(m_principalIDs, p_principalID);

    ((ContextImpl)p_context).addEvent(new RoleChangedEventImpl(this, getName(), getDescription(),
            getAbilities(), l_before, getProtectedStatus(), p_context.getContextUser().getPrincipalID()), true);
  }

  public void removePrincipalID(String p_principalID, int p_checkProtectedStatus, Context p_context) throws BridelinException
  {
    checkPermissions(p_checkProtectedStatus, p_context);
    // Absent IDs are ignored silently, with no event.
    if (Arrays.asList(m_principalIDs).contains(p_principalID))
    {
      clearPrincipal(p_principalID, p_context);

      // Withdraws each of the role's abilities from this principal in AbilityCache.
      removePrincipalFromCache(p_principalID, p_context);

      String[] l_before = m_principalIDs;
      m_principalIDs = ArrayUtil.remove(m_principalIDs, p_principalID);

      ((ContextImpl)p_context).addEvent(new RoleChangedEventImpl(this, getName(), getDescription(),
            getAbilities(), l_before, getProtectedStatus(), p_context.getContextUser().getPrincipalID()), true);
    }
  }


  /**
   * Returns true only when every dependency of every ability in the role is itself one of the
   * role's abilities, using equals via the list view. Example: abilities A and B where A depends
   * on C gives false; a role with no abilities gives true.
   */
  public boolean areAbilityDependenciesSatisfied(Context p_context) throws BridelinException
  {
    Ability[] l_abilities = this.getAbilities();
    List l_abilityList = Arrays.asList(l_abilities);

    for (int i = 0; i < l_abilities.length; i++)
    {
      Ability[] l_dependencies = l_abilities[i].getDependencies(p_context);
      for (int j = 0; j < l_dependencies.length; j++)
      {
        if (!l_abilityList.contains(l_dependencies[j]))
          return false;
      }
    }
    return true;
  }



  public int getID() { return m_id; }

  public static RoleImpl createRole(String p_name, String p_description, int p_protectedStatus,
    VirtualServer p_virtualServer, Context p_context) throws InternalException, StorageServerException, DuplicateRoleException
  {
    // The ID is drawn from the sequence before the insert, so it is used even when the insert is
    // then rejected.
    int l_roleID = SequenceGenerator.getNextval("xy_roles");

    JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
    RoleSql l_roleSql = (RoleSql)l_dbcon.sqlClassLookup(m_className);
    int l_result = l_roleSql.create(l_dbcon, l_roleID, p_name, p_description, p_protectedStatus==PROTECTED, p_virtualServer.getID());

    // Any row count other than exactly 1 is reported as a duplicate name within the virtual
    // server.
    if (l_result != 1)
      throw new DuplicateRoleException("RoleImpl:187 Role by this name already exists in this VirtualServer.", p_context);

    // A new role starts with empty ability and principal arrays, so no AbilityCache entries are
    // needed yet.
    RoleImpl l_newRole = new RoleImpl(l_roleID, p_name, p_description, p_protectedStatus, p_virtualServer, new Ability[0], new String[0]);

    ((ContextImpl)p_context).addEvent(new RoleCreatedEventImpl(l_newRole,  p_context.getContextUser().getPrincipalID()), true);

    RoleCache.add(l_newRole, p_context);

    return l_newRole;
  }

  public static RoleImpl[] getRoles(VirtualServer p_virtualServer, Context p_context) throws StorageServerException, InternalException
  {
    JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
    RoleSql l_roleSql = (RoleSql)l_dbcon.sqlClassLookup(m_className);

    JDBCResultSetWrapper l_jdbcRset = null;

    RoleImpl[] l_all = null;

    try
    {
      // Result columns used here: 1 role ID, 2 name, 3 description, 4 protected flag.
      l_jdbcRset = l_roleSql.getAll(l_dbcon, ((VirtualServerImpl)p_virtualServer).getID());

      int l_roleID = -1;
      String l_name = null;
      String l_description = null;
      int l_protectedStatus = -1;

      List<RoleImpl> l_allRoles = new ArrayList<RoleImpl>();

      RoleImpl l_role = null;

      while(l_jdbcRset.next())
      {
        l_roleID = l_jdbcRset.getInt(1);

        // A cached role object is returned as is, and its row values are ignored; only uncached
        // roles are built from the row.
        l_role = (RoleImpl)RoleCache.find(l_roleID, p_context);

        if (l_role == null)
        {
          l_name = l_jdbcRset.getString(2);
          l_description = l_jdbcRset.getString(3);
          l_protectedStatus =  l_jdbcRset.getString(4).equalsIgnoreCase("Y") ? PROTECTED : NOT_PROTECTED;


          // construct issues two more queries for this role, so listing N uncached roles costs 2N
          // extra queries.
          l_role = construct(l_roleID, l_name, p_virtualServer, l_description, l_protectedStatus, p_context);

          RoleCache.addFound(l_role, p_context);

        }
        l_allRoles.add(l_role);
      }

      l_all = new RoleImpl[l_allRoles.size()];
      l_all = l_allRoles.toArray(l_all);
    }
    finally
    {
      // Closing in finally releases the result set even when construct throws partway through the
      // rows.
      if (l_jdbcRset!= null) l_jdbcRset.close();
    }
    return l_all;
  }

  /**
   * Collects the roles a user belongs to directly and through its groups, in two query passes. A
   * null user returns an empty array without touching the database.
   */
  public static Role[] getRoleMembership(UserBase p_user, Context p_context) throws StorageServerException, InternalException
  {
    if (p_user == null)
      return new Role[0];

    JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
    RoleSql l_roleSql = (RoleSql)l_dbcon.sqlClassLookup(m_className);

    JDBCResultSetWrapper l_jdbcRset = null;

    List<Role> l_allRolesList = new ArrayList<Role>(0);

    try
    {
      // ROLE: get the groups the user belongs to
      String[] l_groupMembership = PrincipalManager.getGroupMembership(p_user);

      // ROLE: get roles based on user membership
      int l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", p_user, p_context);

      // Rows from this query add column 5, the role's virtual server ID, because member roles may
      // lie in any virtual server.
      l_jdbcRset = l_roleSql.getRolesByInternalMemberID(l_dbcon, new Integer[] {l_internalPrincipalID});

      int l_roleID = -1;
      String l_name = null;
      String l_description = null;
      int l_protectedStatus = -1;
      VirtualServer l_vServer = null;
      int l_vServerID = -1;
      RoleImpl l_role = null;

      while (l_jdbcRset.next())
      {
        l_roleID = l_jdbcRset.getInt(1);

        l_role = (RoleImpl)RoleCache.find(l_roleID, p_context);

        if (l_role == null)
        {
          l_name = l_jdbcRset.getString(2);
          l_description = l_jdbcRset.getString(3);
          l_vServerID = l_jdbcRset.getInt(5);
          // Each uncached role is given the virtual server looked up from its own row rather than
          // a caller-supplied one.
          l_vServer = VirtualServerImpl.find(l_vServerID);
          l_protectedStatus =  l_jdbcRset.getString(4).equalsIgnoreCase("Y") ? PROTECTED : NOT_PROTECTED;


          l_role = construct(l_roleID, l_name, l_vServer, l_description, l_protectedStatus, p_context);

          RoleCache.addFound(l_role, p_context);

        }

        // RoleImpl defines no equals, so this compares references; a role is collapsed only when
        // both lookups yield the same object.
        if (!l_allRolesList.contains(l_role))
        {
          l_allRolesList.add(l_role);
        }
      }

      // Closing and then nulling the variable stops the finally block from closing this result set
      // a second time once it is reused for the group query.
      l_jdbcRset.close();
      l_jdbcRset = null;

      //ROLE:: iterate through each group to see if it is in a role
      Group l_group = null;
      List<Integer> l_groupInternalIDList = new ArrayList<Integer>(0);
      int l_internalGroupID = -1;
      Integer l_internalGroupIDInteger = null;

      // Groups that findGroup cannot resolve are skipped, and repeated internal IDs are added
      // once, so the query receives distinct IDs.
      for (String l_groupPrincipalID : l_groupMembership)
      {
        l_group = PrincipalManager.findGroup(l_groupPrincipalID);
        if (l_group != null)
        {
          l_internalGroupID = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", l_group, p_context);
          l_internalGroupIDInteger = l_internalGroupID;
          if (!l_groupInternalIDList.contains(l_internalGroupIDInteger))
          {
            l_groupInternalIDList.add(l_internalGroupIDInteger);
          }
        }
      }

      Integer[] l_groupInternalIDs = l_groupInternalIDList.toArray(new Integer[l_groupInternalIDList.size()]);

      l_jdbcRset = l_roleSql.getRolesByInternalMemberID(l_dbcon, l_groupInternalIDs);

      while (l_jdbcRset.next())
      {
        l_roleID = l_jdbcRset.getInt(1);

        l_role = (RoleImpl)RoleCache.find(l_roleID, p_context);

        if (l_role == null)
        {
          l_name = l_jdbcRset.getString(2);
          l_description = l_jdbcRset.getString(3);
          l_vServerID = l_jdbcRset.getInt(5);
          l_vServer = VirtualServerImpl.find(l_vServerID);
          l_protectedStatus =  l_jdbcRset.getString(4).equalsIgnoreCase("Y") ? PROTECTED : NOT_PROTECTED;


          l_role = construct(l_roleID, l_name, l_vServer, l_description, l_protectedStatus, p_context);

          RoleCache.addFound(l_role, p_context);

        }

        if (!l_allRolesList.contains(l_role))
        {
          l_allRolesList.add(l_role);
        }
      }

      l_jdbcRset.close();
      l_jdbcRset = null;

      // Roles found directly come first, then those reached only through groups, each in query
      // order.
      return l_allRolesList.toArray(new Role[l_allRolesList.size()]);
    }
    catch (InternalException l_ie)
    {
      // InternalException and StorageServerException are caught before BridelinException so they
      // escape unchanged; any other BridelinException is wrapped in a StorageServerException.
      throw l_ie;
    }
    catch (StorageServerException l_sse)
    {
      throw l_sse;
    }
    catch (BridelinException l_xe)
    {
      throw new StorageServerException("RoleImpl:452", l_xe, p_context);
    }
    finally
    {
      if (l_jdbcRset!= null) l_jdbcRset.close();
    }
  }

  /**
   * Tries RoleCache by name and virtual server first, and queries the database only on a miss;
   * returns null when neither finds the role.
   */
  public static RoleImpl findRole(String p_name, VirtualServer p_virtualServer, Context p_context) throws StorageServerException, InternalException
  {
    RoleImpl l_role = (RoleImpl)RoleCache.find(p_name, p_virtualServer, p_context);

    if (l_role == null)
    {
      JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
      RoleSql l_roleSql = (RoleSql)l_dbcon.sqlClassLookup(m_className);
      JDBCResultSetWrapper l_jdbcRset = null;

      try
      {
        // This query returns a different column layout from getAll: 1 role ID, 2 description, 3
        // protected flag, with the name already known.
        l_jdbcRset = l_roleSql.find(l_dbcon, p_name, ((VirtualServerImpl)p_virtualServer).getID());

        // Only the first row is read; a name is unique within a virtual server, as createRole
        // enforces.
        if (l_jdbcRset.next())
        {
          int l_roleID = l_jdbcRset.getInt(1);
          String l_description = l_jdbcRset.getString(2);
          int l_protectedStatus = l_jdbcRset.getString(3).equalsIgnoreCase("Y") ? PROTECTED : NOT_PROTECTED;

          l_role = construct(l_roleID, p_name, p_virtualServer, l_description, l_protectedStatus, p_context);
          RoleCache.addFound(l_role, p_context);
        }
      }
      finally
      {
        if (l_jdbcRset!= null) l_jdbcRset.close();
      }
    }

    return l_role;
  }

  /**
   * The protection check runs before anything else, so a refused delete leaves database, caches
   * and events untouched.
   */
  public static void delete(Role p_role, int p_checkProtectedStatus, Context p_context) throws RolePermissionsException, StorageServerException, InternalException
  {
    ((RoleImpl)p_role).checkPermissions(p_checkProtectedStatus, p_context);
    ((ContextImpl)p_context).addEvent(new RoleDeletedEventImpl(p_role.getName(), p_role.getDescription(),
            p_role.getVirtualServer(), p_role.getAbilities(), p_role.getPrincipalIDs(),
            p_role.getProtectedStatus(), p_context.getContextUser().getPrincipalID()), true);

    // The deleted event is queued before the delete itself, built from the role's values while it
    // is still complete.
    JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
    RoleSql l_roleSql = (RoleSql)l_dbcon.sqlClassLookup(m_className);

    l_roleSql.delete(l_dbcon, ((RoleImpl)p_role).getID());

    // Removing from RoleCache first means later lookups reload from the database, where the row is
    // gone.
    RoleCache.remove(p_role, p_context);

    // Drops every ability and principal pair the role granted from AbilityCache, the same cross
    // product that clearCachedPrincipalsAndAbilities walks.
    for (int i = 0; i < ((RoleImpl)p_role).m_abilities.length; i++)
    {
      for (int j = 0; j < ((RoleImpl)p_role).m_principalIDs.length; j++)
      {
       AbilityCache.removePrincipal(((RoleImpl)p_role).m_principalIDs[j], ((RoleImpl)p_role).m_abilities[i], p_context);
      }
    }
  }




  // protected
  protected RoleImpl(int p_id, String p_name, String p_description, int p_protectedStatus, VirtualServer p_virtualServer,
          Ability[] p_abilities, String[] p_principalIDs)
  {
    m_id = p_id;
    m_name = p_name;
    // A null description is stored as an empty string, which the equals call in setDescription
    // relies on.
    m_description = p_description != null ? p_description : "";
    m_protectedStatus = p_protectedStatus;
    m_virtualServer = p_virtualServer;
    m_abilities = p_abilities;
    m_principalIDs = p_principalIDs;
  }


  // private--
  private void checkPermissions(int p_checkProtectedStatus, Context p_context) throws RolePermissionsException
  {
    // Only when both the caller's flag and the role are PROTECTED is the change refused; a caller
    // passing NOT_PROTECTED always passes this check.
    if ((p_checkProtectedStatus == PROTECTED) && (m_protectedStatus == PROTECTED))
      throw new RolePermissionsException("RoleImpl:200 This Role is protected.", p_context);
  }


  /**
   * Builds a role from its row values plus two queries, one for its abilities and one for its
   * principals.
   */
  private static RoleImpl construct(int p_roleID, String p_name, VirtualServer p_virtualServer, String p_description, int p_protectedStatus,
          Context p_context) throws StorageServerException, InternalException
  {
    JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
    RoleSql l_roleSql = (RoleSql)l_dbcon.sqlClassLookup(m_className);
    JDBCResultSetWrapper l_jdbcRset = null;


    // get the abilities
    Ability[] l_abilities = null;
    String[] l_principals = null;

    try
    {

      l_jdbcRset = l_roleSql.getRoleAbilites(l_dbcon, p_roleID);

      List<Ability> l_abilitySet = new ArrayList<Ability>();
      int l_abilityID =-1;
      int l_abilityVServer = 0;
      AbilityImpl l_ability = null;

      while (l_jdbcRset.next())
      {
        l_abilityID = l_jdbcRset.getInt(1);
        // Column 5 is the ability's virtual server ID, where -1 marks a global ability; columns 2
        // to 4 are passed straight to the ability constructors.
        l_abilityVServer = l_jdbcRset.getInt(5);

        // The two management ability IDs resolve to the objects returned by the GlobalAbilityImpl
        // getters instead of new instances built from the row.
        if (AbilityToManageRoles.ABILITY_TO_MANAGE_ROLES_ID == l_abilityID)
           l_ability = (GlobalAbilityImpl)GlobalAbilityImpl.getAbilityToManageRoles(p_virtualServer, p_context);
        else
        if (AbilityToManageAbilities.ABILITY_TO_MANAGE_ABILITIES_ID == l_abilityID)
           l_ability = (GlobalAbilityImpl)GlobalAbilityImpl.getAbilityToManageAbilities(p_virtualServer, p_context);
        else
        if (-1 == l_abilityVServer)
           l_ability = new GlobalAbilityImpl(l_abilityID, l_jdbcRset.getString(2), l_jdbcRset.getString(3), l_jdbcRset.getString(4), p_virtualServer);
        else
           l_ability = new AbilityImpl(l_abilityID, l_jdbcRset.getString(2), l_jdbcRset.getString(3), l_jdbcRset.getString(4), p_virtualServer);

        l_abilitySet.add(l_ability);
      }

      l_abilities = new Ability[l_abilitySet.size()];
      l_abilities = l_abilitySet.toArray(l_abilities);
    }
    finally
    {
      if (l_jdbcRset!= null) l_jdbcRset.close();
    }


    // get the principals
    try
    {

      l_jdbcRset = l_roleSql.getRolePrincipals(l_dbcon, p_roleID);

      Vector<String> l_principalSet = new Vector<String>();

      while (l_jdbcRset.next())
      {
        // Each row holds an internal principal integer, which PrincipalIDCache maps back to the
        // external ID string kept in m_principalIDs.
        l_principalSet.add(PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", l_jdbcRset.getInt(1), p_context).getPrincipalID());
      }

      l_principals = new String[l_principalSet.size()];
      l_principals = l_principalSet.toArray(l_principals);
    }
    finally
    {
      l_jdbcRset.close();
    }

    return new RoleImpl(p_roleID, p_name, p_description, p_protectedStatus, p_virtualServer, l_abilities, l_principals);
 }


 /**
  * Writes all role columns from the current fields and returns the RoleSql result, which the
  * setters discard.
  */
 private int updateRole(Context p_context) throws InternalException, StorageServerException
 {
   JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
   RoleSql l_roleSql = (RoleSql)l_dbcon.sqlClassLookup(m_className);

   return l_roleSql.updateRole(l_dbcon, m_id, m_name, m_description, m_protectedStatus==PROTECTED, m_virtualServer.getID());
 }

 private void setAbility(AbilityImpl p_ability, Context p_context) throws InternalException, StorageServerException
 {
   JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
   RoleSql l_roleSql = (RoleSql)l_dbcon.sqlClassLookup(m_className);
   l_roleSql.setAbility(l_dbcon, m_id, p_ability.getID());
 }

 private void clearAbility(AbilityImpl p_ability, Context p_context) throws InternalException, StorageServerException
 {
   JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
   RoleSql l_roleSql = (RoleSql)l_dbcon.sqlClassLookup(m_className);
   l_roleSql.clearAbility(l_dbcon, m_id, p_ability.getID());
 }

 private void clearAllAbilities(Context p_context) throws InternalException, StorageServerException
 {
   JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
   RoleSql l_roleSql = (RoleSql)l_dbcon.sqlClassLookup(m_className);
   l_roleSql.clearAllAbilities(l_dbcon, m_id);
 }

 private void setPrincipal(String p_principalID, Context p_context) throws InternalException, StorageServerException
 {
   JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
   RoleSql l_roleSql = (RoleSql)l_dbcon.sqlClassLookup(m_className);
   // The NoPrincipal lookup maps an ID string to its internal integer using the connection
   // directly, with no principal object.
   int l_principal = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", p_principalID, l_dbcon);

   l_roleSql.setPrincipal(l_dbcon, m_id, l_principal);
 }

 private void clearPrincipal(String p_principalID, Context p_context) throws InternalException, StorageServerException
 {
   JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
   RoleSql l_roleSql = (RoleSql)l_dbcon.sqlClassLookup(m_className);
   int l_principal = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", p_principalID, l_dbcon);

   l_roleSql.clearPrincipal(l_dbcon, m_id, l_principal);
 }

 private void clearAllPrincipals(Context p_context) throws InternalException, StorageServerException
 {
   JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
   RoleSql l_roleSql = (RoleSql)l_dbcon.sqlClassLookup(m_className);
   l_roleSql.clearAllPrincipals(l_dbcon, m_id);
 }

 /**
  * Walks the cross product of the current arrays, so it must run before either array is
  * reassigned; with either array empty it makes no calls.
  */
 private void clearCachedPrincipalsAndAbilities(Context p_context)
 {
   for (int i = 0; i < m_abilities.length; i++)
   {
     for (int j = 0; j < m_principalIDs.length; j++)
     {
       AbilityCache.removePrincipal(m_principalIDs[j], m_abilities[i], p_context);
     }
   }
 }

 /**
  * Uses the current principal array, so it is called while m_abilities still excludes the new
  * ability and m_principalIDs is already settled.
  */
 private void addNewAbilityToCache(Ability p_ability, Context p_context)
 {
   for (int j = 0; j < m_principalIDs.length; j++)
   {
     AbilityCache.addNewPrincipal(m_principalIDs[j], p_ability, p_context);
   }
 }

 private void removeAbilityFromCache(Ability p_ability, Context p_context)
 {
   for (int j = 0; j < m_principalIDs.length; j++)
   {
     AbilityCache.removePrincipal(m_principalIDs[j], p_ability, p_context);
   }
 }

 /**
  * Uses the current ability array; with no abilities, adding a principal changes nothing in
  * AbilityCache.
  */
 private void addNewPrincipalToCache(String p_principalID, Context p_context)
 {
   for (int i = 0; i < m_abilities.length; i++)
   {
     AbilityCache.addNewPrincipal(p_principalID, m_abilities[i], p_context);
   }
 }

 private void removePrincipalFromCache(String p_principalID, Context p_context)
 {
   for (int i = 0; i < m_abilities.length; i++)
   {
     AbilityCache.removePrincipal(p_principalID, m_abilities[i], p_context);
   }
 }

  /**
   * Key passed to sqlClassLookup to obtain the RoleSql implementation for each connection.
   */
  private static String m_className = "com.bridelin.storageServer.security.roles.RoleImpl";

  // static initializer
    static
    {
        // Runs once when the class loads, recording this class's identifier string with
        // ClassVersionCache.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/security/roles/RoleImpl.java#28 $");
    }

}
