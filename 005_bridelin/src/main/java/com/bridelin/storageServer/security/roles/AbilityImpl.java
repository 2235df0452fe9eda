/*
 * Implements an Ability whose state lives in database rows reached through an AbilitySql helper,
 * which each JDBC connection resolves from the class name in m_className. Static factory and
 * finder methods turn query rows into AbilityImpl objects, or into GlobalAbilityImpl objects when
 * a row's virtual server id is -1, and they return shared global instances for the two reserved
 * abilities. Setters and delete write to the database and record change events on the ContextImpl.
 * Dependencies are loaded lazily and cached on each instance. hasAbility resolves a principal
 * against the principals assigned the ability, using AbilityCache found and missing sets, user
 * aliases, group membership and recursive group nesting.
 */
package com.bridelin.storageServer.security.roles;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.PrincipalIDData;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.events.AbilityChangedEventImpl;
import com.bridelin.fileSystem.events.AbilityCreatedEventImpl;
import com.bridelin.fileSystem.events.AbilityDeletedEventImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.CantDeleteWhileInUseException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.DuplicateAbilityException;
import com.bridelin.storageServer.security.roles.sql.AbilitySql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * @see com.bridelin.storageServer.security.api.roles.Ability
 */

public class AbilityImpl implements Ability
{
    /**
     * Prefix of every key built by createKey, so createKey(42) yields "XY_AB_42".
     */
    public static final String KEY_PREFIX = "XY_AB_";

    /**
     * For a new ability this comes from createKey; for a loaded ability it comes from the row or
     * from the key the caller searched with.
     */
    private String m_unique_key;
    /**
     * Database id drawn from the sequence; equals and hashCode depend on this value alone.
     */
    private int m_id;
    private VirtualServer m_virtualServer;
    private String m_name;
    private String m_description;
    /**
     * Null means not loaded yet. internalGetDependencies fills it on first use, and
     * setDependencies replaces it after writing rows, so later reads skip the database.
     */
    private Ability[] m_dependencies;

    public String getName()
    {
        return m_name;
    }

    public String getKey()
    {
        return m_unique_key;
    }

    public String getDescription()
    {
        return m_description;
    }

    public VirtualServer getVirtualServer()
    {
        return m_virtualServer;
    }

    /**
     * Uses equals on m_name, so the current name must not be null. When the name is unchanged,
     * nothing is written and no event is recorded.
     */
    public void setName(String p_name, Context p_context) throws BridelinException
    {
        if (!m_name.equals(p_name))
        {
            String l_name = m_name;
            // The field changes before the event is built, so the event's ability object already
            // has the new name and the old name travels separately. Dependencies are passed as
            // both the before and after values because only the name changes.
            m_name = p_name;
            ( (ContextImpl) p_context ).addEvent(new AbilityChangedEventImpl(this, l_name, getDescription(), getDependencies(p_context),
                    getDependencies(p_context), p_context.getContextUser().getPrincipalID()), true);
            // Writes name, description and virtual server id for this id; the row count from
            // update is ignored here.
            update(p_context);
        }
    }

    /**
     * Works like setName, but for the description; m_description must not be null, because equals
     * is called on it.
     */
    public void setDescription(String p_description, Context p_context) throws BridelinException
    {
        if (!m_description.equals(p_description))
        {
            String l_description = m_description;
            m_description = p_description;
            ( (ContextImpl) p_context ).addEvent(new AbilityChangedEventImpl(this, getName(), l_description, getDependencies(p_context),
                    getDependencies(p_context), p_context.getContextUser().getPrincipalID()), true);
            update(p_context);
        }
    }

    /**
     * The first call queries the database; later calls on the same instance return the same cached
     * array.
     */
    public Ability[] getDependencies(Context p_context) throws BridelinException
    {
        return internalGetDependencies(p_context);
    }

    /**
     * Replaces the whole dependency set: it deletes every stored row for this id, then inserts one
     * row for each distinct ability passed in, refreshes the cache, and records one change event
     * holding the old and new sets.
     */
    public void setDependencies(Ability[] p_dependentOn, Context p_context) throws BridelinException
    {
        List<Ability> l_set = new ArrayList<Ability>();

        // Must run before clearDependencies. If the cache is still empty this loads from the
        // database, and after the clear it would find no rows, so the event would lose the old
        // set.
        Ability[] l_before = getDependencies(p_context);

        JDBCConnection l_dbcon = ( (ContextImpl) p_context ).getBaseDBConnection();
        AbilitySql l_abilitySql = (AbilitySql) l_dbcon.sqlClassLookup(m_className);

        l_abilitySql.clearDependencies(l_dbcon, m_id);

        if (p_dependentOn != null && p_dependentOn.length > 0)
        {
            for (int i = 0; i < p_dependentOn.length; i++)
            {
                // Duplicates are skipped through equals, which compares class and id. For example,
                // [A(5), B(7), A(5)] inserts rows for ids 5 and 7 only. Each element must be an
                // AbilityImpl for the cast to getID to work.
                if (!l_set.contains(p_dependentOn[i]))
                {
                    l_abilitySql.setDependency(l_dbcon, m_id, ((AbilityImpl) p_dependentOn[i]).getID());
                    l_set.add(p_dependentOn[i]);
                }
            }

            // The cache is replaced before the event is built, so the getDependencies call there
            // returns the new set instead of reloading.
            m_dependencies = new Ability[l_set.size()];
            m_dependencies = l_set.toArray(m_dependencies);
        }
        else
        {
            // Null or empty input leaves no dependency rows and caches an empty array rather than
            // null, so no reload happens later.
            m_dependencies = new Ability[0];
        }

        ( (ContextImpl) p_context ).addEvent(new AbilityChangedEventImpl(this, getName(), getDescription(), l_before,
                getDependencies(p_context), p_context.getContextUser().getPrincipalID()), true);
    }

    public int getID()
    {
        return m_id;
    }

    /**
     * Returns true as soon as isAssigned yields one row; further rows are not read. The finally
     * block closes the result set even when next throws.
     */
    public boolean isUsed(Context p_context) throws InternalException, StorageServerException
    {
        JDBCConnection l_dbcon = ( (ContextImpl) p_context ).getBaseDBConnection();
        AbilitySql l_abilitySql = (AbilitySql) l_dbcon.sqlClassLookup(m_className);

        JDBCResultSetWrapper l_jdbcRset = null;

        boolean l_used = false;

        try
        {
            l_jdbcRset = l_abilitySql.isAssigned(l_dbcon, m_id);
            l_used = l_jdbcRset.next();
        }
        finally
        {
            if (l_jdbcRset != null)
            {
                l_jdbcRset.close();
            }
        }

        return l_used;
    }

    /**
     * @throws DuplicateAbilityException if Vserver already has an Ability by that name
     */
    public static AbilityImpl createAbility(String p_name, String p_description, VirtualServer p_virtualServer,
            Context p_context) throws StorageServerException, InternalException, DuplicateAbilityException
    {
        // The two reserved global ability names are rejected before a sequence value is drawn or
        // any SQL runs.
        if (AbilityToManageRoles.ABILITY_TO_MANAGE_ROLES_NAME.equals(p_name) ||
                AbilityToManageAbilities.ABILITY_TO_MANAGE_ABILITIES_NAME.equals(p_name))
        {
            throw new DuplicateAbilityException("AbilityImpl:173 " + "cannot create an ability with the same name as the ability to manage roles or the ability to manage abilities", p_context);
        }

        // The id is drawn before the insert so the key can be derived from it; for example, id 42
        // gives key "XY_AB_42".
        int l_abilityID = SequenceGenerator.getNextval("xy_abilities");
        String l_key = createKey(l_abilityID);

        JDBCConnection l_dbcon = ( (ContextImpl) p_context ).getBaseDBConnection();
        AbilitySql l_abilitySql = (AbilitySql) l_dbcon.sqlClassLookup(m_className);

        // Any row count other than exactly 1 is reported as a name clash within this virtual
        // server.
        int l_result = l_abilitySql.create(l_dbcon, l_abilityID, p_name, p_description, l_key, p_virtualServer.getID());
        if (l_result != 1)
        {
            throw new DuplicateAbilityException("AbilityImpl:87 " + "Ability by this name already exists in this VirtualServer.", p_context);
        }

        // The object is built only after a successful insert; the creation event records the
        // acting user's principal id.
        AbilityImpl l_newAbility = new AbilityImpl(l_abilityID, p_name, p_description, l_key, p_virtualServer);
        ( (ContextImpl) p_context ).addEvent(new AbilityCreatedEventImpl(l_newAbility, p_context.getContextUser().getPrincipalID()), true);

        return l_newAbility;
    } //createAbility

    /**
     * Row columns here are 1 id, 2 name, 3 description, 4 key, 5 virtual server id. Every object
     * built, global ones included, is given p_virtualServer rather than a server looked up from
     * the row.
     */
    public static Ability[] getAbilities(VirtualServer p_virtualServer, Context p_context)
            throws InternalException, StorageServerException
    {
        JDBCConnection l_dbcon = ( (ContextImpl) p_context ).getBaseDBConnection();
        AbilitySql l_abilitySql = (AbilitySql) l_dbcon.sqlClassLookup(m_className);

        Ability[] l_abilities = null;
        JDBCResultSetWrapper l_jdbcRset = null;

        try
        {
            List<Ability> l_abilitySet = new ArrayList<Ability>();

            l_jdbcRset = l_abilitySql.getAll(l_dbcon, p_virtualServer.getID());

            while (l_jdbcRset.next())
            {
                String l_key = l_jdbcRset.getString(4);
                int l_vserverID = l_jdbcRset.getInt(5);
                // A row with virtual server id -1 is global. Keys createKey(1) and createKey(2)
                // map to the shared instances from GlobalAbilityImpl, and any other global key
                // gets a new GlobalAbilityImpl.
                if (-1 == l_vserverID)
                {
                    // this is a special global new implementation of ability to manage abilities or
                    // ability to managed roles
                    if ("XY_AB_1".equals(l_key))
                    {
                        l_abilitySet.add(GlobalAbilityImpl.getAbilityToManageAbilities(p_virtualServer, p_context));
                    }
                    else if ("XY_AB_2".equals(l_key))
                    {
                        l_abilitySet.add(GlobalAbilityImpl.getAbilityToManageRoles(p_virtualServer, p_context));
                    }
                    else
                    {
                        // this must be designated as a global ability
                        l_abilitySet.add(new GlobalAbilityImpl(l_jdbcRset.getInt(1), l_jdbcRset.getString(2),
                                l_jdbcRset.getString(3), l_jdbcRset.getString(4), p_virtualServer));
                    }
                }
                else
                {
                    // regular implementation of ability
                    l_abilitySet.add(new AbilityImpl(l_jdbcRset.getInt(1), l_jdbcRset.getString(2), l_jdbcRset.getString(3),
                            l_jdbcRset.getString(4), p_virtualServer));
                }
            }

            // With no rows this yields a zero-length array; null is returned only if an exception
            // is thrown, and that exception propagates anyway.
            l_abilities = new Ability[l_abilitySet.size()];
            l_abilities = l_abilitySet.toArray(l_abilities);
        }
        finally
        {
            if (l_jdbcRset != null)
            {
                l_jdbcRset.close();
            }
        }

        return l_abilities;
    }

    /**
     * The two reserved keys return shared global instances with a null virtual server and run no
     * query. Any other key reads only the first matching row, and the method returns null when
     * there is none.
     */
    public static Ability findAbilityByKey(String p_key, Context p_context) throws InternalException, StorageServerException
    {
        JDBCConnection l_dbcon = ( (ContextImpl) p_context ).getBaseDBConnection();
        AbilitySql l_abilitySql = (AbilitySql) l_dbcon.sqlClassLookup(m_className);
        JDBCResultSetWrapper l_jdbcRset = null;
        Ability l_ability = null;
        if ("XY_AB_1".equals(p_key))
        {
            return GlobalAbilityImpl.getAbilityToManageAbilities(null, p_context);
        }
        else if ("XY_AB_2".equals(p_key))
        {
            return GlobalAbilityImpl.getAbilityToManageRoles(null, p_context);
        }

        try
        {
            l_jdbcRset = l_abilitySql.findByKey(l_dbcon, p_key);
            if (l_jdbcRset.next())
            {
                // In this query column 4 holds the virtual server id, and the key comes from the
                // argument rather than the row.
                int l_vserverID = l_jdbcRset.getInt(4);
                // find runs before the -1 test, so a global ability receives whatever find returns
                // for -1.
                VirtualServer l_vs = VirtualServerImpl.find(l_vserverID);
                if (-1 == l_vserverID)
                {
                    // this must be designated as a global ability
                    l_ability = new GlobalAbilityImpl(l_jdbcRset.getInt(1), l_jdbcRset.getString(2),
                            l_jdbcRset.getString(3), p_key, l_vs);
                }
                else
                {
                    // regular implementation of ability
                    l_ability = new AbilityImpl(l_jdbcRset.getInt(1), l_jdbcRset.getString(2), l_jdbcRset.getString(3), p_key, l_vs);
                }
            }
        }
        finally
        {
            if (l_jdbcRset != null)
            {
                l_jdbcRset.close();
            }
        }

        return l_ability;
    }

    /**
     * Reserved names return shared global instances without a query. Otherwise the lookup is by
     * name within the virtual server, and the method returns null when there is no row.
     */
    public static Ability findAbility(String p_name, VirtualServer p_virtualServer, Context p_context)
            throws InternalException, StorageServerException
    {
        JDBCConnection l_dbcon = ( (ContextImpl) p_context ).getBaseDBConnection();
        AbilitySql l_abilitySql = (AbilitySql) l_dbcon.sqlClassLookup(m_className);
        JDBCResultSetWrapper l_jdbcRset = null;
        Ability l_ability = null;

        if (AbilityToManageAbilities.ABILITY_TO_MANAGE_ABILITIES_NAME.equals(p_name))
        {
            return GlobalAbilityImpl.getAbilityToManageAbilities(p_virtualServer, p_context);
        }
        else if (AbilityToManageRoles.ABILITY_TO_MANAGE_ROLES_NAME.equals(p_name))
        {
            return GlobalAbilityImpl.getAbilityToManageRoles(p_virtualServer, p_context);
        }

        try
        {
            l_jdbcRset = l_abilitySql.find(l_dbcon, p_name, p_virtualServer.getID());
            if (l_jdbcRset.next())
            {
                // The column layout differs from getAbilities: 1 id, 2 description, 3 key, 4
                // virtual server id, with the name taken from the argument.
                if (-1 == l_jdbcRset.getInt(4))
                {
                    // this must be designated as a global ability
                    l_ability = new GlobalAbilityImpl(l_jdbcRset.getInt(1), p_name, l_jdbcRset.getString(2),
                            l_jdbcRset.getString(3), p_virtualServer);
                }
                else
                {
                    // regular implementation of ability
                    l_ability = new AbilityImpl(l_jdbcRset.getInt(1), p_name, l_jdbcRset.getString(2), l_jdbcRset.getString(3),
                            p_virtualServer);
                }
            }
        }
        finally
        {
            if (l_jdbcRset != null)
            {
                l_jdbcRset.close();
            }
        }

        return l_ability;
    }

    /**
     * @throws CantDeleteWhileInUseException if Ability is assigned to one or more Roles OR another ability depends on it
     * @throws InternalException
     * @throws StorageServerException
     */
    public static void delete(Ability p_ability, Context p_context) throws InternalException, StorageServerException, CantDeleteWhileInUseException
    {
        // Both guards, role assignment first and dependent abilities second, throw before anything
        // is recorded or deleted. p_ability must be an AbilityImpl.
        if ( ( (AbilityImpl) p_ability ).isUsed(p_context))
            throw new CantDeleteWhileInUseException("AbilityImpl:148 " + "Cant Delete Ability that is assigned to a Role in the System.", p_context);

        //Cannot delete an Ability that another Ability depends on
        Ability[] l_dependsOnMe = getAbilitiesDependentOnMe(p_ability, p_ability.getVirtualServer(), p_context);
        // Any ability listing this one as a dependency blocks the delete, so dependents must be
        // changed or deleted first.
        if (l_dependsOnMe.length > 0)
            throw new CantDeleteWhileInUseException("AbilityImpl:304 " + "Can't delete ability while other abilities depend on it", p_context);

        ( (ContextImpl) p_context ).addEvent(new AbilityDeletedEventImpl(p_ability.getKey(), p_ability.getName(), p_ability.getDescription(),
                p_ability.getVirtualServer(), ( (AbilityImpl) p_ability ).internalGetDependencies(p_context),
                p_context.getContextUser().getPrincipalID()), true);

        // The delete event is recorded before the rows go, so internalGetDependencies can still
        // load the dependency set from the database.
        JDBCConnection l_dbcon = ( (ContextImpl) p_context ).getBaseDBConnection();
        AbilitySql l_abilitySql = (AbilitySql) l_dbcon.sqlClassLookup(m_className);

        // This ability's own dependency rows are removed before its main row.
        l_abilitySql.clearDependencies(l_dbcon, ( (AbilityImpl) p_ability ).getID());

        l_abilitySql.delete(l_dbcon, ( (AbilityImpl) p_ability ).getID());
    }

    /**
     * @param p_principal, p_ability, p_context
     * @return true if p_principal has p_ability
     * @throws StorageServerException
     */
    public static boolean hasAbility(Principal p_principal, Ability p_ability, Context p_context) throws StorageServerException
    {
        // Checks run from cheapest to costliest: cached found ids, the authenticated-group
        // shortcut, aliases, cached groups and the cached missing set. Only then does it load
        // every principal holding the ability and test the principal, its aliases, the
        // authenticated group, its groups, or, for a Group, nested membership. Hits are cached as
        // found; a full miss for a user caches the user and each of its groups as missing.
        try
        {
            String l_principalID = p_principal.getPrincipalID();

            // Ids already known to hold this ability in this context; a direct hit here needs no
            // database access.
            Collection<String> l_cachedFoundPrincipals = AbilityCache.getCachedFoundPrincipals(p_ability, p_context);
            // is quick check to see if ability and principal has already been cached as existing together
            if (l_cachedFoundPrincipals.contains(l_principalID))
            {
                return true;
            }

            UserBase l_user = null;
            String[] l_userGroups = null;
            PrincipalIDData[] l_dataSet = null;

            // for Users
            if (p_principal instanceof UserBase)
            {
                // If the authenticated group is cached as holding the ability, any user passes
                // unless it uses a ticket or is the unauthenticated principal.
                l_user = (UserBase) p_principal;

                //Cube Hack, checking if user is in Ability(Group:AUTHENTICATED@PUBLIC)
                if (l_cachedFoundPrincipals.contains("AUTHENTICATED@PUBLIC") && !Ticket.isUsingTicket( (UserBase) p_principal) &&
                        !p_principal.getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
                {
                    return true;
                }

                JDBCConnection l_dbcon = ( (ContextImpl) p_context ).getBaseDBConnection();
                // Entries in this set whose id differs from the user's own id are treated as
                // aliases; a cached hit on any alias grants the ability.
                l_dataSet = PrincipalIDCache.getPrincipalIDDataSet(l_user, l_dbcon);

                for (PrincipalIDData l_data : l_dataSet)
                {
                    if (!l_data.getPrincipalID().equals(l_principalID))
                    {
                        // an alias that is already cached as having the ability means the user has it too
                        if (l_cachedFoundPrincipals.contains(l_data.getPrincipalID()))
                        {
                            return true;
                        }
                    }
                }

                //Get the user's groups and global groups,

                l_userGroups = PrincipalManager.getGroupMembership(l_user);
                Collection<String> l_cachedMissingPrincipals = AbilityCache.getCachedMissingPrincipals(p_ability, p_context);
                // The user counts as known missing only if the user itself and every group are
                // cached missing. One uncached group clears the flag, and it stays false
                // afterwards. For example, user missing, G1 missing and G2 not gives false, so the
                // full check runs.
                boolean l_cachedMissing = l_cachedMissingPrincipals.contains(l_principalID);

                // check to see if any of the user's groups have the ability (cached)
                for (int i = 0; i < l_userGroups.length; i++)
                {
                    if (l_cachedFoundPrincipals.contains(l_userGroups[i]))
                    {
                        // we found a group in the list that was cached as "has the ability"
                        return true;
                    }
                    // only known missing if the user and every one of its groups are cached as missing
                    if (l_cachedMissing)
                    {
                        l_cachedMissing = l_cachedMissingPrincipals.contains(l_userGroups[i]);
                    }
                }
                // principal is known not to have the ability
                if (l_cachedMissing)
                {
                    // Skips the query only when every id tested above is cached as missing.
                    return false;
                }
            }

            // We do not check the ability cache here for groups

            // get all principals who have the ability
            Vector<String> l_principalsWithTheAbility = ( (AbilityImpl) p_ability ).getPrincipalsWithAbility(p_context);

            // we found the principal in the list
            if (l_principalsWithTheAbility.contains(l_principalID))
            {
                // The direct id is cached, and for a user every alias is cached too, so a later
                // lookup by any alias returns on the first cache check.
                AbilityCache.addFoundPrincipal(l_principalID, p_ability, p_context);
                // l_dataSet is set only in the user branch, so Group principals skip the alias
                // caching.
                if (p_principal instanceof UserBase && l_dataSet != null)
                {
                    for (PrincipalIDData l_data : l_dataSet)
                    {
                        if (!l_data.getPrincipalID().equals(l_principalID))
                        {
                            // sneak in the aliases to the cache really quickly
                            AbilityCache.addFoundPrincipal(l_data.getPrincipalID(), p_ability, p_context);
                        }
                    }
                }
                return true;
            }
            else if (p_principal instanceof UserBase)
            {
                // A match on any alias, not on the user's own id, grants the ability. Then every
                // entry in the set, including the user's own id, is cached as found.
                boolean l_aliasHasAbility = false;
                if (l_dataSet != null)
                {
                    for (PrincipalIDData l_data : l_dataSet)
                    {
                        if (!l_data.getPrincipalID().equals(l_principalID))
                        {
                            if (l_principalsWithTheAbility.contains(l_data.getPrincipalID()))
                            {
                                l_aliasHasAbility = true;
                                break;
                            }
                        }
                    }
                }
                if (l_aliasHasAbility)
                {
                    for (PrincipalIDData l_data : l_dataSet)
                    {
                        AbilityCache.addFoundPrincipal(l_data.getPrincipalID(), p_ability, p_context);
                    }
                    return true;
                }
            }

            //Cube Hack, checking if user is in Ability(Group:AUTHENTICATED@PUBLIC)
            if (l_principalsWithTheAbility.contains("AUTHENTICATED@PUBLIC"))
            {
                // The group id is cached as found even when this principal does not qualify. A
                // Group, a ticket user or the unauthenticated principal then falls through to the
                // checks below.
                AbilityCache.addFoundPrincipal("AUTHENTICATED@PUBLIC", p_ability, p_context);
                if (p_principal instanceof UserBase && !p_principal.getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID) &&
                        !Ticket.isUsingTicket( (UserBase) p_principal))
                {
                    return true;
                }
            }

            // l_user is non-null exactly when the principal is a UserBase, so l_userGroups was
            // filled in that branch.
            if (null != l_user)
            {
                // check to see if any of the user's groups or global groups have the ability
                for (int i = 0; i < l_userGroups.length; i++)
                {
                    // Only the first matching group is cached as found before returning.
                    if (l_principalsWithTheAbility.contains(l_userGroups[i]))
                    {
                        //A group that we are in has the ability!
                        AbilityCache.addFoundPrincipal(l_userGroups[i], p_ability, p_context);
                        return true;
                    }
                }
            }
            else if (p_principal instanceof Group)
            {
                // we're looking for a Group, not a User - i.e. recursive group search
                // see if the group has the ability or is a member of a groups with the ability
                Iterator<String> l_principals = l_principalsWithTheAbility.iterator();
                Group l_group = null;
                String l_principalIDWithAbility;
                // Shared across every grant tested in this loop, so a group already walked for one
                // holder is not walked again.
                List<Group> l_checkedGroups = new ArrayList<Group>(); // to avoid getting caught in infinite loops

                while (l_principals.hasNext())
                {
                    l_principalIDWithAbility = l_principals.next();
                    // Ids for which findGroup returns null are skipped; only group holders can
                    // contain the principal. A positive result here is not cached.
                    l_group = PrincipalManager.findGroup(l_principalIDWithAbility);

                    if ( (l_group != null) && (doesGroupHaveGroupMember(l_group, (Group) p_principal, l_checkedGroups)))
                        return true;
                }
            }

            // no ability grant found, cache the fact that the principal does NOT have the ability
            if (null != l_userGroups)
            {
                // Runs only for users, because l_userGroups is assigned only in the user branch; a
                // Group that misses caches nothing.
                AbilityCache.addMissingPrincipal(l_principalID, p_ability, p_context);
                for (int i = 0; i < l_userGroups.length; i++)
                {
                    AbilityCache.addMissingPrincipal(l_userGroups[i], p_ability, p_context);
                }
            }

            return false;
        }
        catch (BridelinException l_xe)
        {
            // StorageServerException is rethrown unchanged. Any other BridelinException is wrapped
            // so the declared throws clause holds.
            if (l_xe instanceof StorageServerException)
            {
                throw (StorageServerException) l_xe;
            }
            throw new StorageServerException("AbilityImpl:307", l_xe, p_context);
        }
    } //hasAbility

    /**
     * Requires the same runtime class and the same id, so a GlobalAbilityImpl never equals an
     * AbilityImpl even when their ids match.
     */
    public boolean equals(Object p_other)
    {
        if ( (p_other != null) && (this.getClass().equals(p_other.getClass())))
        {
            return ( (AbilityImpl) p_other ).getID() == this.getID();
        }
        else
        {
            return false;
        }
    }

    public int hashCode()
    {
        // Uses the same id that equals compares, which keeps hashing consistent with equality.
        return this.getID();
    }

    //*************************************************************************
    // Protected Methods
    //*************************************************************************
    protected AbilityImpl(int p_id, String p_name, String p_description, String p_key, VirtualServer p_virtualServer)
    {
        // Dependencies are left null here so they load on first request; the key is stored as
        // given.
        m_id = p_id;
        m_name = p_name;
        m_description = p_description;
        m_virtualServer = p_virtualServer;
        m_unique_key = p_key;
    }

    //*************************************************************************
    // Private Methods
    //*************************************************************************
    private Ability[] internalGetDependencies(Context p_context) throws StorageServerException, InternalException
    {
        // Queries only while the cache is null; after that this instance keeps returning the same
        // array. Row columns are 1 id, 2 name, 3 description, 4 key, 5 virtual server id, and
        // every object built receives this ability's virtual server.
        if (m_dependencies == null)
        {
            JDBCConnection l_dbcon = ( (ContextImpl) p_context ).getBaseDBConnection();
            AbilitySql l_abilitySql = (AbilitySql) l_dbcon.sqlClassLookup(m_className);
            JDBCResultSetWrapper l_jdbcRset = null;

            List<Ability> l_abilities = new ArrayList<Ability>();

            try
            {
                l_jdbcRset = l_abilitySql.getDependencies(l_dbcon, m_id);
                Ability l_ability = null;
                while (l_jdbcRset.next())
                {
                    int l_id = l_jdbcRset.getInt(1);
                    String l_name = l_jdbcRset.getString(2);
                    String l_description = l_jdbcRset.getString(3);
                    String l_key = l_jdbcRset.getString(4);
                    int l_vserver = l_jdbcRset.getInt(5);
                    // Reserved abilities are matched by their id constants here, whereas
                    // getAbilitiesDependentOnMe matches them by name.
                    if (AbilityToManageAbilities.ABILITY_TO_MANAGE_ABILITIES_ID == l_id)
                    {
                        l_ability = GlobalAbilityImpl.getAbilityToManageAbilities(m_virtualServer, p_context);
                    }
                    else if (AbilityToManageRoles.ABILITY_TO_MANAGE_ROLES_ID == l_id)
                    {
                        l_ability = GlobalAbilityImpl.getAbilityToManageRoles(m_virtualServer, p_context);
                    }
                    else if ( -1 == l_vserver)
                    {
                        l_ability = new GlobalAbilityImpl(l_id, l_name, l_description, l_key, m_virtualServer);
                    }
                    else
                    {
                        l_ability = new AbilityImpl(l_id, l_name, l_description, l_key, m_virtualServer);
                    }
                    l_abilities.add(l_ability);
                }
            }
            finally
            {
                if (l_jdbcRset != null)
                {
                    l_jdbcRset.close();
                }
            }

            // With no rows this caches a zero-length array, which is non-null, so later calls skip
            // the query.
            m_dependencies = new Ability[l_abilities.size()];
            m_dependencies = l_abilities.toArray(m_dependencies);
        }

        return m_dependencies;
    }

    private int update(Context p_context) throws InternalException, StorageServerException
    {
        JDBCConnection l_dbcon = ( (ContextImpl) p_context ).getBaseDBConnection();
        AbilitySql l_abilitySql = (AbilitySql) l_dbcon.sqlClassLookup(m_className);

        // Returns AbilitySql.update's result; setName and setDescription ignore it.
        return l_abilitySql.update(l_dbcon, m_id, m_name, m_description, m_virtualServer.getID());
    }


    /**
     * This method returns the principal IDs of all the principals who possess an ability.
     * This operation is also used in the hasAbility operation to check to see if a principal has an ability.
     * @param p_context
     * @return Vector<String> list of principal IDS with the ability
     * @throws InternalException
     * @throws StorageServerException
     */
    private Vector<String> getPrincipalsWithAbility(Context p_context) throws InternalException, StorageServerException
    {
        // Each row's integer in column 1 is turned into a principal id string through
        // PrincipalIDCache, using a fixed pool name and the principal implementation id for this
        // context's configuration. Duplicates are kept.
        JDBCConnection l_dbcon = ( (ContextImpl) p_context ).getBaseDBConnection();
        AbilitySql l_abilitySql = (AbilitySql) l_dbcon.sqlClassLookup(m_className);
        JDBCResultSetWrapper l_jdbcRset = null;

        Vector<String> l_principalSet = new Vector<String>();

        try
        {
            ContextConfigData l_appModule = p_context.getContextConfigData();
            // Resolved once before the loop and reused for every row.
            int l_principalImplID = ManagerCache.getPrincipalImplID(l_appModule);

            l_jdbcRset = l_abilitySql.getPrincipalsWithAbility(l_dbcon, m_id);

            while (l_jdbcRset.next())
            {
                // get principal id and juice up the Principals that have an assigned ability.
                l_principalSet.add(PrincipalIDCache.getPrincipalID(
                        "BRIDELIN_POOL", l_jdbcRset.getInt(1), l_principalImplID, l_dbcon).getPrincipalID());
            }
        }
        finally
        {
            if (null != l_jdbcRset)
            {
                l_jdbcRset.close();
                l_jdbcRset = null;
            }
        }
        return l_principalSet;
    }

    /* This method recursively checks to see if a Group has another Group as one of its members */
    private static boolean doesGroupHaveGroupMember(Group p_group, Group p_memberGroup, List<Group> p_checkedGroups) throws BridelinException
    {
        // p_group is recorded as visited before its members are scanned, so a cycle such as A
        // containing B containing A stops instead of recursing forever.
        p_checkedGroups.add(p_group);

        Principal[] l_members = p_group.getMembers();
        if (null != l_members)
        {
            // Tests direct membership first with equals on the member array, then searches depth
            // first through member groups not yet visited.
            if (Arrays.asList(l_members).contains(p_memberGroup))
            {
                return true;
            }
            else
            {
                for (int i = 0; i < l_members.length; i++)
                {
                    // Only Group members are followed, and visited groups are skipped even when
                    // reached along a different path.
                    if ( (l_members[i] instanceof Group) && (!p_checkedGroups.contains(l_members[i])))
                    {
                        if (doesGroupHaveGroupMember( (Group) l_members[i], p_memberGroup, p_checkedGroups))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /*
     * This method returns an array of Ability objects that depend on the p_ability Ability.
     * If none, 0 length array is returned
     */
    private static Ability[] getAbilitiesDependentOnMe(Ability p_ability, VirtualServer p_vs, Context p_context)
            throws StorageServerException, InternalException
    {
        // Returns the abilities whose dependency rows point at p_ability's id, with the same
        // five-column layout as internalGetDependencies; each object built receives p_vs.
        JDBCConnection l_dbcon = ( (ContextImpl) p_context ).getBaseDBConnection();
        AbilitySql l_abilitySql = (AbilitySql) l_dbcon.sqlClassLookup(m_className);
        JDBCResultSetWrapper l_jdbcRset = null;

        List<Ability> l_abilities = new ArrayList<Ability>();
        int l_Abilityid = ( (AbilityImpl) p_ability ).getID();

        try
        {
            l_jdbcRset = l_abilitySql.getAbilitiesDependentOnMe(l_dbcon, l_Abilityid);
            Ability l_ability = null;
            while (l_jdbcRset.next())
            {
                int l_id = l_jdbcRset.getInt(1);
                String l_name = l_jdbcRset.getString(2);
                String l_description = l_jdbcRset.getString(3);
                String l_key = l_jdbcRset.getString(4);
                int l_vserver = l_jdbcRset.getInt(5);

                // Reserved abilities are matched by name here and replaced with the shared global
                // instances.
                if (AbilityToManageAbilities.ABILITY_TO_MANAGE_ABILITIES_NAME.equals(l_name))
                {
                    l_ability = GlobalAbilityImpl.getAbilityToManageAbilities(p_vs, p_context);
                }
                else if (AbilityToManageRoles.ABILITY_TO_MANAGE_ROLES_NAME.equals(l_name))
                {
                    l_ability = GlobalAbilityImpl.getAbilityToManageRoles(p_vs, p_context);
                }
                else if ( -1 == l_vserver)
                {
                    l_ability = new GlobalAbilityImpl(l_id, l_name, l_description, l_key, p_vs);
                }
                else
                {
                    l_ability = new AbilityImpl(l_id, l_name, l_description, l_key, p_vs);
                }
                l_abilities.add(l_ability);
            }
        }
        finally
        {
            if (l_jdbcRset != null)
            {
                l_jdbcRset.close();
            }
        }
        // Copies the list into an array of the same size, so no dependents gives a zero-length
        // array, never null.
        Ability[] l_return = new Ability[l_abilities.size()];
        for (int i = 0; i < l_abilities.size(); i++)
        {
            l_return[i] = l_abilities.get(i);
        }

        return l_return;
    }

    /**
     * Concatenates the prefix with the decimal id; for example, 7 becomes "XY_AB_7".
     */
    protected static String createKey(int l_abilityID)
    {
        return KEY_PREFIX + l_abilityID;
    }

    /**
     * Every method passes this name to sqlClassLookup to get the AbilitySql implementation for the
     * connection in use.
     */
    private static String m_className = "com.bridelin.storageServer.security.roles.AbilityImpl";

    static
    {
        // Registers this class's identifier string with ClassVersionCache when the class is
        // loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/security/roles/AbilityImpl.java#38 $");
    }
} //class AbilityImpl
