/*
 * Carries out one global-group admin request held in its fields: create a group, change its
 * description, delete it, add a member or remove a member, chosen by the action code 1 to 5 in
 * process. Each action runs validate, then looks up the user through PrincipalManager and the
 * group through getThisGlobalGroup, and throws PlugInException on any miss. Member adds or removes
 * for the same group and action can be merged with canBeBatched and batchData. That switches
 * process to the bulk methods, which check every user before making one addMembers or
 * removeMembers call. Failures are counted in m_failures, once per request or once per batched
 * user.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.DuplicatePrincipalException;
import com.bridelin.security.api.GlobalGroup;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.storageServer.api.Parameters;

import java.util.ArrayList;

/**
 * Performs one global group action (add, modify, delete, add member, remove member).
 * Member additions or removals on the same group can be batched into one handler
 * and processed together.
 */

public class GroupActionHandler extends ActionHandler
{
        public GroupActionHandler()
        {
                super();
        }

        /**
         * The user name and location matter only for the member actions 4 and 5; AddGroup rejects
         * a request that sets either of them, and ModifyGroup stores p_description as given, even
         * when it is null.
         */
        public GroupActionHandler(int p_action, String p_groupName, String p_groupLocation,
                        String p_description, String p_userName, String p_userLocation)
        {
                super();
                m_action = p_action;
                m_groupName = p_groupName;
                m_groupLocation = p_groupLocation;
                m_description = p_description;
                m_userName = p_userName;
                m_userLocation = p_userLocation;
        }

        /**
        *
        * returns how many records were done
        */
        public int process(Context p_context) throws BridelinException
        {
                // Single-record actions report one record; only the batched member paths replace
                // this with the number of users they handled.
                int l_retVal = 1;

                // Resetting here makes getFailures report only the most recent call to process.
                m_failures = 0;
                switch(m_action)
                {

                        // Codes map as 1 create, 2 modify description, 3 delete, 4 add member and
                        // 5 remove member.
                        case 1:
                                AddGroup(p_context);
                                break;
                        case 2:
                                ModifyGroup(p_context);
                                break;
                        case 3:
                                DeleteGroup(p_context);
                                break;
                        case 4:
                                // m_bBatchedOperations is set only by batchData, so a handler that
                                // never absorbed another request takes the single-user path.
                                if (m_bBatchedOperations)
                                        l_retVal = AddBulkMembersToGroup(p_context);
                                else
                                        AddMemberToGroup(p_context);
                                break;
                        case 5:
                                if (m_bBatchedOperations)
                                        l_retVal = RemoveBulkMembersFromGroup(p_context);
                                else
                                        RemoveMemberFromGroup(p_context);
                                break;
                        // An unknown code throws before anything is counted, so m_failures stays 0
                        // for it.
                        default:
                                throw new PlugInException(m_className + ":43  Invalid action specified - "
                                        + getActionName() + ".");
                }
                return l_retVal;
        }

        /**
         * Number of user records counted as failed by the last process call, kept even when
         * process ended in an exception.
         */
        public int getFailures()
        {
                return m_failures;
        }

        private void validate() throws BridelinException
        {
                // Batched requests skip these user checks because the bulk loops test each stored
                // pair on their own.
                if (!m_bBatchedOperations
                        && (m_action == 4 || m_action == 5))
                {
                        if (m_userName == null)
                        {
                                setFailures();
                                throw new PlugInException(m_className + ":139  Null " +
                                                "user specified to " + " be added to the Group.");
                        }
                        if (m_userLocation == null)
                        {
                                setFailures();
                                throw new PlugInException(m_className + ":144  Null user location specified");
                        }
                }

                // Every action needs both group fields, since getThisGlobalGroup searches by name
                // and location.
                if (m_groupName == null || m_groupLocation == null)
                {
                        setFailures();
                        throw new PlugInException(m_className + ":48  Group name " +
                                                        "and location " + "must be specified.");
                }
        }

        private void AddGroup(Context p_context) throws BridelinException
        {
                validate();

                // Creation is refused while the global-group feature is switched off in
                // Parameters.
                if (Parameters.isGlobalGroupsEnabled() == false)
                {
                        setFailures();
                        throw new PlugInException(m_className + ":103  The GlobalGroup " +
                                                "functionality has been disabled.  " +
                                                "This must be enabled before working with GlobalGroups.");
                }

                // Members can only be added by a later action 4 on the group this call creates.
                if (m_userName != null || m_userLocation != null)
                {
                        throw new PlugInException(m_className + ":109  Can't add " +
                                        "any users before the group is created.");
                }
                // The cast throws ClassCastException if the returned implementation is not a
                // BridelinCorePrincipalManager; the principal ID of the context's user is passed
                // along with the new group's fields.
                PrincipalManagerBase l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
                ((BridelinCorePrincipalManager)l_xyCoreInstance).createGlobalGroup(m_groupName, m_groupLocation, m_description, 
                        p_context.getContextUser().getPrincipalID());
        }

        private void AddMemberToGroup(Context p_context) throws BridelinException
        {
                validate();

                // The user is resolved before the group, so an unknown user fails without a group
                // search.
                UserBase l_user = PrincipalManager.findUser(m_userName, m_userLocation);
                if (l_user != null)
                {
                        GlobalGroup l_group = getThisGlobalGroup(p_context);

                        if (l_group != null)
                        {
                                try
                                {
                                        l_group.addMember(l_user);
                                }
                                catch (DuplicatePrincipalException l_ex)
                                {
                                        setFailures();
                                        // The new exception keeps the duplicate principal ID from
                                        // the original and adds the group name to the message.
                                        throw new DuplicatePrincipalException(l_ex.getDuplicatePrincipalID(),
                                                "GroupActionHandler:185 " +
                                                      "Attempting to add duplicate member to group "+l_group.getName());
                                }
                        }
                        else
                        {
                                setFailures();
                                throw new PlugInException(m_className + ":139  The Global Group " +
                                        "specified could not be found.");
                        }
                }
                else
                {
                        setFailures();
                        throw new PlugInException(m_className + ":143  Invalid user " +
                                        "specified to " + "add to Group.");
                }
        }

        /**
         * Checks every stored (name, location) pair before changing the group, so one bad entry
         * aborts the whole batch with no member added; on success it returns the batch size, e.g.
         * 3 for three pairs.
         */
        private int  AddBulkMembersToGroup(Context p_context) throws BridelinException
        {
                int l_numRecords = 0;
                validate();

                GlobalGroup l_group = getThisGlobalGroup(p_context);

                if (l_group != null)
                {
                        ArrayList<UserBase> l_users = new ArrayList<UserBase>();

                        for (int i = 0; i < m_users.size(); i++)
                        {
                                 if (m_users.get(i).m_first == null)
                                 {
                                         setFailures();
                                         throw new PlugInException(m_className + ":224  No " +
                                                 "user specified to " + "add to Group.");
                                 }

                                 UserBase l_user = PrincipalManager.findUser(m_users.get(i).m_first, m_users.get(i).m_second);
                                 if (l_user == null)
                                 {
                                         setFailures();
                                         throw new PlugInException(m_className + ":230  The user " +
                                                 m_users.get(i).m_first + " could not be found. Batch failed for " +
                                                 m_users.size() + " users.");
                                 }

                                 // Membership is read from the group afresh for each user; the
                                 // same user listed twice in a batch passes this check and is left
                                 // to addMembers.
                                 if (isUserMemberOfGroup(l_user, l_group))
                                 {
                                         setFailures();
                                         throw new DuplicatePrincipalException(l_user.getID(),
                                                "GroupActionHandler:222 " +
                                                      "Attempting to add duplicate member(s) to group "+ l_group.getName()+
                                                      ". Batch failed for " + m_users.size() + " users.");
                                 }
                                 l_users.add(l_user);
                                 // Counts users accepted so far; the count is returned only if the
                                 // whole loop and addMembers succeed.
                                 l_numRecords++;
                        }
                        
                        try
                        {
                                 // A single call adds the whole batch; a
                                 // DuplicatePrincipalException from it is rethrown with the batch
                                 // size.
                                 l_group.addMembers(l_users.toArray(new UserBase[0]));
                        }
                        catch (DuplicatePrincipalException l_ex)
                        {
                                setFailures();
                                throw new DuplicatePrincipalException(l_ex.getDuplicatePrincipalID(),
                                        "GroupActionHandler:185 Attempting to add duplicate member(s) to group "+
                                                l_group.getName() +". Batch failed for " + l_users.size() + " users.");
                        }
                }
                else
                {
                        setFailures();
                        throw new PlugInException(m_className + ":139  The Global Group " +
                                "specified could not be found.");
                }
                 return l_numRecords;
        }

        /**
         * Decides whether p_addition may join p_batch: only addmembers and removemembers requests
         * qualify, a null p_batch means a new batch can start, and otherwise group name, location
         * and action name must match exactly.
         */
        public static boolean canBeBatched(GroupActionHandler p_batch, GroupActionHandler p_addition)
        {
                if (p_addition.getActionName().equals("addmembers") ||
                        p_addition.getActionName().equals("removemembers"))
                {
                        if (p_batch == null)
                                return true;

                        // The String equals calls are case sensitive, so the same group written in
                        // a different case starts a separate batch.
                        if (p_addition.m_groupName.equals(p_batch.m_groupName) &&
                                p_addition.m_groupLocation.equals(p_batch.m_groupLocation) &&
                                p_addition.getActionName().equals(p_batch.getActionName()))
                                        return true;
                }
                return false;
        }

        /**
         * Folds another request's user into this handler; the first call seeds the list with this
         * handler's own user, e.g. handler (u1) absorbing (u2) then (u3) ends with [u1, u2, u3].
         */
        public void batchData(GroupActionHandler p_addition)
        {
                if (m_users == null)
                {
                        m_users = new ArrayList<Pair<String, String>>();
                        m_users.add(new Pair<String, String> (m_userName, m_userLocation));
                }
                m_users.add(new Pair<String, String> (p_addition.m_userName,
                                                 p_addition.m_userLocation));

                // From here on process takes the bulk path and setFailures counts the whole list.
                m_bBatchedOperations = true;
        }

        /**
         * Looks up all users first, collecting their principal IDs, then removes them with one
         * removeMembers call, so a missing user aborts before any removal.
         */
        private int RemoveBulkMembersFromGroup(Context p_context) throws BridelinException
        {
                int l_numRecords = 0;
                validate();

                GlobalGroup l_group = getThisGlobalGroup(p_context);

                if (l_group != null)
                {

                        ArrayList<String> l_userPrincipalIds = new ArrayList<String>(m_users.size());

                        for (Pair<String,String> l_user : m_users)
                        {
                                 // Counted before the checks; if a check throws, the count is
                                 // never returned.
                                 l_numRecords++;

                                 if (l_user.m_first == null)
                                 {
                                         setFailures();
                                         throw new PlugInException(m_className + ":319  No " +
                                                 "user specified to " + "add to Group.");
                                 }

                                 UserBase l_userBase = PrincipalManager.findUser(l_user.m_first, l_user.m_second);

                                 if (l_userBase == null)
                                 {
                                         setFailures();
                                         throw new PlugInException(m_className + ":312  The user " +
                                                 l_user.m_first + " could not be found. Batch failed for " +
                                                 m_users.size() + " users.");
                                 }
                                 l_userPrincipalIds.add(l_userBase.getPrincipalID());
                       }

                       // Removal goes by principal ID, not by user object, unlike the bulk add.
                       l_group.removeMembers(l_userPrincipalIds.toArray(new String[0]));
                }
                else
                {
                        setFailures();
                        throw new PlugInException(m_className + ":162  The Global Group " +
                                "specified could not be found.");
                }
                return l_numRecords;
        }

        private void RemoveMemberFromGroup(Context p_context) throws BridelinException
        {
                validate();

                UserBase l_user = PrincipalManager.findUser(m_userName, m_userLocation);

                if (l_user != null)
                {
                        GlobalGroup l_group = getThisGlobalGroup(p_context);

                        if (l_group != null)
                        {
                                        // The single remove also passes the principal ID rather
                                        // than the user.
                                        l_group.removeMember(l_user.getPrincipalID());
                        }
                        else
                        {
                                setFailures();
                                throw new PlugInException(m_className + ":162  The Global Group " +
                                        "specified could not be found.");
                        }
                }
                else
                {
                        setFailures();
                        throw new PlugInException(m_className + ":166  Invalid user " +
                                        "specified to " + "remove from Group.");
                }
        }

        private void DeleteGroup(Context p_context) throws BridelinException
        {
                validate();

                GlobalGroup l_group = getThisGlobalGroup(p_context);

                if (l_group != null)
                {
                        // Same cast as in AddGroup; the group object found by the search is handed
                        // over for deletion.
                        PrincipalManagerBase l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
                        ((BridelinCorePrincipalManager)l_xyCoreInstance).deleteGlobalGroup(l_group);
                }
                else
                {
                        setFailures();
                        throw new PlugInException(m_className + ":159  The Global Group specified " +
                                                "could not be found.");
                }
        }

        private void ModifyGroup(Context p_context) throws BridelinException
        {
                validate();

                GlobalGroup l_group = getThisGlobalGroup(p_context);

                if (l_group != null)
                {
                        // Only the description changes; name and location serve only to find the
                        // group.
                        l_group.setDescription(m_description);
                }
                else
                {
                        setFailures();
                        throw new PlugInException(m_className + ":213  The Global Group specified " +
                                                "could not be found.");
                }
        }

        /**
         * Finds exactly one GlobalGroup by name in the given location; with a batch, each error
         * message adds how many users the batch held.
         */
        private GlobalGroup getThisGlobalGroup(Context p_context) throws BridelinException
        {
                // search for the specified global group
                if (VirtualServer.find(m_groupLocation) == null)
                {
                        setFailures();
                        throw new PlugInException(m_className + ":235  Invalid location \""+
                                m_groupLocation +
                                "\" specified for the Group." +
                                ((m_bBatchedOperations) ? " Batch failed for " + m_users.size() + " users." : ""));
                }

                // validate already rejects a null name; this check repeats it for any caller that
                // skips validate.
                if (m_groupName == null)
                {
                        setFailures();
                        throw new PlugInException(m_className + ":418  No " +
                                        "group specified" + ((m_bBatchedOperations) ?
                                        " Batch failed for " + m_users.size() + " users." : ""));
                }
                // Searches by name and location with the current context, passing 1 as the fourth
                // argument and null as the second.
                Group[] l_ggroup = PrincipalManager.searchForGroups(m_groupName,
                                                null, m_groupLocation, 1, p_context).getGroups();

                // Zero hits, several hits or a plain Group that is not a GlobalGroup all count as
                // failure, so the cast below is safe.
                if (l_ggroup == null || l_ggroup.length != 1
                                || !(l_ggroup[0] instanceof GlobalGroup))
                {
                        setFailures();
                        throw new PlugInException(m_className + ":443  Global Group search " +
                                        "found none or more than one group matching the criteria: "
                                        +m_groupName+" and "+m_groupLocation+"."
                                        + ((m_bBatchedOperations) ? " Batch failed for " + m_users.size() + " users." : ""));
                }

                GlobalGroup l_group = (GlobalGroup)l_ggroup[0];

                return l_group;
        }

        /**
         * Compares principal IDs, not object identity; a group whose getMembers returns null
         * counts as having no members.
         */
        private boolean isUserMemberOfGroup(UserBase p_user, GlobalGroup p_group) throws BridelinException
        {
                Principal[] l_members = p_group.getMembers();
                if (l_members != null)
                {
                        for (Principal l_p : l_members)
                        {
                                if (l_p.getPrincipalID().equals(p_user.getPrincipalID()))
                                {
                                        return true;
                                }
                        }
                }
                return false;
        }

        /**
         * In batch mode one failure marks every stored user as failed, e.g. a batch of 4 adds 4;
         * otherwise it adds 1.
         */
        private void setFailures()
        {
                if (m_bBatchedOperations)
                {
                        m_failures+=m_users.size();
                }
                else
                {
                        m_failures++;
                }
        }



        private String m_groupName = null;
        private String m_groupLocation = null;
        private String m_description = null;
        /**
         * Holds the (user name, user location) pairs of a batch; stays null until batchData is
         * first called, and the batched branches read its size.
         */
        private ArrayList <Pair<String,String>> m_users= null;
        private String m_userName = null;
        private String m_userLocation = null;
        /**
         * Chooses the bulk path in process and the per-batch counting in setFailures.
         */
        private boolean m_bBatchedOperations = false;

        private static String m_className = "com.bridelin.storageServer.admin.GroupActionHandler";

        /**
         * A small value holder for a batched user's name and location; equality and hashing cover
         * both fields and treat null as a value.
         */
        static class Pair<FirstClass, SecondClass>
        {
                public FirstClass m_first;
                public SecondClass m_second;

                public Pair(FirstClass p_first, SecondClass p_second)
                {
                        m_first = p_first;
                        m_second = p_second;
                }

                @Override
                public int hashCode()
                {
                        // A null member hashes as 0, so [null, null] hashes to 0; equal pairs give
                        // equal hashes, which is what HashMap and HashSet rely on.
                        int l_hash1 = ((m_first == null) ? 0 : m_first.hashCode());
                        int l_hash2 = ((m_second == null) ? 0 : m_second.hashCode());
                        // The sum is symmetric, so [a, b] and [b, a] share a hash yet are not
                        // equal.
                        return l_hash1 + l_hash2;
                }

                @Override
                public String toString()
                {
                        String l_first = ((m_first == null) ? "null" : m_first.toString());
                        String l_second = ((m_second == null) ? "null" : m_second.toString());
                        return "[" + l_first + ", " + l_second + "]";
                }

                @Override
                @SuppressWarnings("unchecked")
                public boolean equals(Object p_other)
                {
                        // Two pairs are equal only when both fields match, with null matching only
                        // null.
                        if (p_other == null) return false;
                        if (!(p_other instanceof Pair)) return false;
                        Pair l_other = (Pair)p_other;
                        if (m_first == null)
                        {
                                if (l_other.m_first != null) return false;
                        }
                        else
                        {
                                if (l_other.m_first == null) return false;
                                if (!m_first.equals(l_other.m_first)) return false;
                        }
                        if (m_second == null)
                        {
                                if (l_other.m_second != null) return false;
                        }
                        else
                        {
                                if (l_other.m_second == null) return false;
                                if (!m_second.equals(l_other.m_second)) return false;
                        }
                        return true;
                }

        }

        /**
         * Reset at the start of every process call and raised only through setFailures.
         */
        private int m_failures = 0;
        static
        {
                ClassVersionCache.addClass
                        ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/GroupActionHandler.java#34 $");
        }

}
