package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.TransactionLimitExceededException;
import com.bridelin.security.api.UnspecificLdapProblemException;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.api.EntryMissingException;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;
import com.bridelin.util.api.ServletUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is used to update the permissions of collections and files.  The various requests
 * that can be made is represented by the<br> constants.
 */
public class AdminPermissionsHandler {


    /* Constants representing the standard names of the HTML input elements */
    static final String ADD_USER="adduser";
    static final String NEW_USER_SERVER="newuservserver";
    static final String NEW_USER="newuser";

    static final String ADD_GROUP="addgroup";
    static final String NEW_GROUP_SERVER="newgroupvserver";
    static final String NEW_GROUP="newgroup";

    /*a dynamic javascript hidden field containing a list of
     comma-delimited principalIDs of ACEs to be saved (usually from groups)*/
    static final String NEW_ACES="newaces";

    static final String CASCADE="cascade";

    static final String CASCADE_NO="cascadeNo";
    static final String CASCADE_OVERWRITE="cascadeOverwrite";
    static final String CASCADE_CHANGES="cascadeChanges";

    /*flag indicators for removing the ACE.  Naming convention shows "RMV"
     but suffix is put on cgi parameter.*/
    static final String REMOVE_FLAG="@RMV";
    static final String READ_FLAG="@RF";
    static final String WRITE_FLAG="@WF";
    static final String DELETE_FLAG="@DF";
    static final String PERMS_FLAG="@PF";

    static final String READ_INHERIT_FLAG="@CIRF";
    static final String WRITE_INHERIT_FLAG="@CIWF";
    static final String DELETE_INHERIT_FLAG="@CIDF";
    static final String PERMS_INHERIT_FLAG="@CIPF";


    /* Values of the permission flag parameters */
    private static final String YES_CHANGED="YesChanged";
    private static final String YES_UNCHANGED="YesUnchanged";
    private static final String NO_CHANGED="NoChanged";

    /**
     * This method makes the changes to an ACE that were requested using the
     * HTML form corresponding to this code.
     * @param p_req the HttpServletRequest used to send the request.
     * @param p_context the Context in which this operation is to occur.
     * @param p_entry the FileSystemEntry for the file or collection to be changed.
     * @return a message listing the entry names that could not be updated, or null if all entries
     * were successfully updated.
     */
    public static String modifyAccessControlEntry(HttpServletRequest p_req, Context p_context,
                    FileSystemEntry p_entry) throws BridelinException, StorageServerException
    {

        // A set is used because cascading failures from different ACEs can report the same entry;
        // each entry is listed once.
        HashSet l_problemSet=new HashSet();
        FileSystemEntry l_problems[]=null;

        /*Loop through the ACL for this entry and fix the permissions based on the
          permission flag changes or delete them if they are marked for delete.  Apply
          to children if flagged to do so.  Also check for problems that come up.*/
        AccessControlEntry[] l_accessControlEntries= p_entry.getPrincipalAccessControlEntries();
        boolean l_hasAuthAce=false;


        /*The javascript will set any un-created parameters to "NoChanged"
          actual ACE's will be "YesChanged" if modified, "YesUnchanged" if not modified*/
        for(int i=0; i < l_accessControlEntries.length; i++)
        {
            //!!LATER: max recursive API restrictions on content collections will need to be added somewhere
            l_problems=readAndSetPermissions(p_req, l_accessControlEntries[i],
                            l_accessControlEntries[i].getPrincipalID(), p_context, p_entry);

            for(int ii=0; ii < l_problems.length; ii++)
            {
                l_problemSet.add(l_problems[ii]);
            }

            // Remembers whether the public authenticated principal already had an ACE so it is not
            // processed a second time below.
            if(l_accessControlEntries[i].getPrincipalID().equals("AUTHENTICATED@PUBLIC")) l_hasAuthAce=true;
        }//end of checking for modified ACE's

        if(!l_hasAuthAce)
        {
            // The authenticated principal is always given a chance to be updated from the form,
            // even with no existing ACE, using its ID as the parameter prefix.
            l_problems=readAndSetPermissions(p_req, p_entry.getAccessControlEntry("AUTHENTICATED@PUBLIC"),
                            "AUTHENTICATED@PUBLIC", p_context, p_entry);
            for(int ii=0; ii < l_problems.length; ii++)
            {
                l_problemSet.add(l_problems[ii]);
            }
        }

        //Now create any new ACE's in the additional groups or users section
        String l_ID;
        if((l_ID=ServletUtil.getStringParameter(p_req, ADD_USER, null)) != null)
        {
            String l_vServer=ServletUtil.getStringParameter(p_req, NEW_USER_SERVER, null);

            // An unknown user aborts the whole request with an input error, although earlier ACE
            // changes in this call have already been applied.
            Principal l_user=PrincipalManager.findUser(l_ID, l_vServer);
            if(l_user == null)
            {
                String[] l_params={l_ID};
                throw new AdminInputException("AdminPermissionsHandler:101",
                                "ADMINPERMISSIONSHANDLER_USER_NOT_FOUND_FORMAT", l_params, p_context);
            }

            String l_principalID=l_user.getPrincipalID();
            AccessControlEntry l_ace=p_entry.getAccessControlEntry(l_principalID);
            // Parameters for an added user are read under the fixed "newuser" prefix, not the
            // principal ID.
            l_problems=readAndSetPermissions(p_req, l_ace, NEW_USER, p_context, p_entry);
            for(int ii=0; ii < l_problems.length; ii++)
            {
                l_problemSet.add(l_problems[ii]);
            }
        }

        if((l_ID=ServletUtil.getStringParameter(p_req, ADD_GROUP, null)) != null)
        {
            String l_vServer=ServletUtil.getStringParameter(p_req, NEW_GROUP_SERVER, null);

            // Only the first matching group is used when the search returns several.
            Group[] groups=PrincipalManager.searchForGroups(l_ID, null, l_vServer, -1, p_context).getGroups();
            if(groups == null || groups.length <= 0)
            {
                String[] l_params={l_ID};
                throw new AdminInputException("AdminPermissionsHandler:125",
                                "ADMINPERMISSIONSHANDLER_GROUP_NOT_FOUND_FORMAT", l_params, p_context);
            }

            String l_principalID=groups[0].getPrincipalID();
            AccessControlEntry l_ace=p_entry.getAccessControlEntry(l_principalID);
            // Parameters for an added group are read under the fixed "newgroup" prefix.
            l_problems=readAndSetPermissions(p_req, l_ace, NEW_GROUP, p_context, p_entry);
            for(int ii=0; ii < l_problems.length; ii++)
            {
                l_problemSet.add(l_problems[ii]);
            }
        }


        //Now create any new ACE's from the javascript created groups/users
        String l_newACEs;
        if((l_newACEs=ServletUtil.getStringParameter(p_req, NEW_ACES, null)) != null)
        {
            // Each comma-separated principal ID doubles as the prefix of its own flag parameters;
            // empty tokens are skipped by StringTokenizer.
            StringTokenizer tokens=new StringTokenizer(l_newACEs, ",");

            while(tokens.hasMoreTokens())
            {
                String l_principalID=tokens.nextToken();
                AccessControlEntry l_ace=p_entry.getAccessControlEntry(l_principalID);
                l_problems=readAndSetPermissions(p_req, l_ace, l_principalID, p_context, p_entry);
                for(int ii=0; ii < l_problems.length; ii++)
                {
                    l_problemSet.add(l_problems[ii]);
                }
            }
        }



        //When an ancestor has cascading permissions and it is changed, the changes
        //are to be overwritten on all existing children recursively
        if(p_entry instanceof FileSystemDirectory)
        {
            // The recursive overwrite runs after all ACE edits so children receive the final state
            // of this directory.
            if(ServletUtil.getStringParameter(p_req, CASCADE, CASCADE_NO).equals(CASCADE_OVERWRITE))
            {
                FileSystemDirectory l_dir=(FileSystemDirectory)p_entry;
                l_dir.recursivePermissionsOverwrite();
            }
        }


        //Move the generated list of entries over to the array-based system for this portion of the code
        if(!l_problemSet.isEmpty())
        {
            l_problems=new FileSystemEntry[l_problemSet.size()];
            Iterator l_probIter=l_problemSet.iterator();
            for(int jj=0; l_probIter.hasNext(); jj++)
            {
                l_problems[jj]=(FileSystemEntry)l_probIter.next();
            }
        }


        // Also true when the set is empty but the last readAndSetPermissions call returned
        // entries, which were already added to the set, so the message still reflects them.
        if(l_problems != null && l_problems.length != 0)
        {
            String l_formattingString="";
            for(int jj=0; jj < l_problems.length; jj++)
            {
                // Names go into HTML with a line break before each; for example two failures give
                // " <br>a <br>b".
                l_formattingString+=" <br>" + ServletUtil.makeHtmlSafe(l_problems[jj].getName());
            }

            String l_returnMsg=InternalAdminUtil.translateAdminString(p_req,
                            "RECURSIVE_PERMISSIONS_FAILED_FORMAT", l_formattingString);
            return l_returnMsg;
        }
        return null;
    }//end modifyAccessControlEntry(HttpServletRequest p_req,Context p_context,FileSystemEntry p_entry

    /**
     * @param p_bOnlyChanged true to only consider flags marked as changed.
     * @param p_paramValue the value of the flag parameter.
     * @return a Boolean value representing the flag setting for the permissions input
     * or null if the flag was not modified.
     */
    static Boolean getValue(boolean p_bOnlyChanged, String p_paramValue)
    {
        //if it wasn't set to null should be one of the possible settings
        if(p_paramValue == null) return null;

        /*If the user only selected to update the changed flags
          then we will only look at those specifically marked as changed*/
        if(p_bOnlyChanged && !isChanged(p_paramValue)) return null;

        // Unchanged values are returned only when every flag is applied, as in a cascading
        // overwrite.
        return getFlag(p_paramValue);
    }


    private AdminPermissionsHandler()
    {
    }

    /**
     * This method looks at any of the permissions that were changed for this ACE and sets them accordingly.
     * @param p_req the HttpServletRequest that was used to spawn this operation.
     * @param p_ace the AccessControlEntry to be updated.
     * @param p_prefix the prefix used to access the these values (usually the principal's ID).
     * @param p_context the Context in which this operation is to occur.
     * @param p_entry the FileSystemEntry that this ACE corresponds to.
     * @return the files/collections where the update failed
     */
    private static FileSystemEntry[] readAndSetPermissions(HttpServletRequest p_req, AccessControlEntry p_ace,
                    String p_prefix, Context p_context, FileSystemEntry p_entry) throws BridelinException
    {
        /*the REMOVE_FLAG is not always generated and therefore will be null.  When it is present
          it will be set to "F" unless the user requested that it be removed*/
        boolean l_bRemove=(ServletUtil.getStringParameter(p_req, p_prefix + REMOVE_FLAG, "F").equals("T"));
        if(l_bRemove)
        {
            //!!LATER: make recursive API exceptions more developer friendly

            if(p_entry instanceof FileSystemDirectory)
            {
                FileSystemDirectory l_dir=(FileSystemDirectory)p_entry;
                String l_cascade=ServletUtil.getStringParameter(p_req, CASCADE, CASCADE_NO);
                // Any cascade value other than "cascadeNo", including "cascadeChanges" and
                // "cascadeOverwrite", deletes the ACE from all descendants too.
                boolean l_bCascade=!l_cascade.equals(CASCADE_NO);

                if(l_bCascade)
                {
                    try
                    {
                        l_dir.deleteAccessControlEntryRecursive(p_ace.getPrincipalID());
                        return new FileSystemEntry[0];
                    }
                    catch(BridelinException l_xe)
                    {
                        // Transaction limit, missing entry and LDAP failures abort the whole
                        // request; any other failure is reported by returning this entry as a
                        // problem.
                        if(l_xe.isWrappedInstanceOf(TransactionLimitExceededException.class)
                                        || l_xe.isWrappedInstanceOf(EntryMissingException.class)
                                        || l_xe.isWrappedInstanceOf(UnspecificLdapProblemException.class))
                        {
                            throw l_xe;
                        }
                        else
                        {
                            FileSystemEntry[] l_returns=new FileSystemEntry[1];
                            l_returns[0]=l_dir;
                            return l_returns;
                        }
                    }
                }
                else
                {
                    try
                    {
                        l_dir.deleteAccessControlEntry(p_ace.getPrincipalID());
                        return new FileSystemEntry[0];
                    }
                    catch(BridelinException l_xe)
                    {
                        if(l_xe.isWrappedInstanceOf(TransactionLimitExceededException.class)
                                        || l_xe.isWrappedInstanceOf(EntryMissingException.class)
                                        || l_xe.isWrappedInstanceOf(UnspecificLdapProblemException.class))
                        {
                            throw l_xe;
                        }
                        else
                        {
                            FileSystemEntry[] l_returns=new FileSystemEntry[1];
                            l_returns[0]=l_dir;
                            return l_returns;
                        }
                    }
                }
            }
            else
            {
                try
                {
                    // Non-directory entries have no children, so removal never cascades regardless
                    // of the cascade parameter.
                    p_entry.deleteAccessControlEntry(p_ace.getPrincipalID());
                    return new FileSystemEntry[0];
                }
                catch(BridelinException l_xe)
                {
                    if(l_xe.isWrappedInstanceOf(TransactionLimitExceededException.class)
                                    || l_xe.isWrappedInstanceOf(EntryMissingException.class)
                                    || l_xe.isWrappedInstanceOf(UnspecificLdapProblemException.class))
                    {
                        throw l_xe;
                    }
                    else
                    {
                        FileSystemEntry[] l_returns=new FileSystemEntry[1];
                        l_returns[0]=p_entry;
                        return l_returns;
                    }
                }
            }
        }

        DirectoryAccessControlEntry l_dace;
        //Next we check for ACE changes, if this is an ACE, not DACE, we only update the standard permissions
        if(p_entry instanceof FileSystemDirectory)
        {
            FileSystemDirectory l_dir=(FileSystemDirectory)p_entry;
            // A directory's ACE is expected to be a DirectoryAccessControlEntry; a plain ACE here
            // throws ClassCastException.
            l_dace=(DirectoryAccessControlEntry)p_ace;

            String l_cascade=ServletUtil.getStringParameter(p_req, CASCADE, CASCADE_NO);
            // With "cascadeNo" or "cascadeChanges" only flags marked as changed are applied;
            // "cascadeOverwrite" applies every flag present.
            boolean l_bCascade=!l_cascade.equals(CASCADE_NO),
            /*only the changed flags are applied unless we are
            overwriting the cascading permissions of its children*/
            l_bChanges=!l_cascade.equals(CASCADE_OVERWRITE);

            //standard permissions
            Boolean l_bRead=getValue(l_bChanges, ServletUtil.getStringParameter(p_req, p_prefix + READ_FLAG, null)),
                            l_bWrite=getValue(l_bChanges,
                                            ServletUtil.getStringParameter(p_req, p_prefix + WRITE_FLAG, null)),
                            l_bDelete=getValue(l_bChanges,
                                            ServletUtil.getStringParameter(p_req, p_prefix + DELETE_FLAG, null)),
                            l_bPerms=getValue(l_bChanges,
                                            ServletUtil.getStringParameter(p_req, p_prefix + PERMS_FLAG, null));

            //cascading inheritable permissions
            Boolean l_bReadInherit=getValue(l_bChanges,
                            ServletUtil.getStringParameter(p_req, p_prefix + READ_INHERIT_FLAG, null)),
                            l_bWriteInherit=getValue(l_bChanges,
                                            ServletUtil.getStringParameter(p_req, p_prefix + WRITE_INHERIT_FLAG, null)),
                            l_bDeleteInherit=getValue(l_bChanges,
                                            ServletUtil.getStringParameter(p_req, p_prefix + DELETE_INHERIT_FLAG,
                                                            null)),
                            l_bPermsInherit=getValue(l_bChanges,
                                            ServletUtil.getStringParameter(p_req, p_prefix + PERMS_INHERIT_FLAG,
                                                            null));

            //if any ACE changes have been made, then call set permissions
            boolean l_setAnyACE=l_bRead != null || l_bWrite != null || l_bDelete != null || l_bPerms != null
                            || l_bReadInherit != null || l_bWriteInherit != null || l_bDeleteInherit != null
                            || l_bPermsInherit != null;
            // With every flag null no call is made, so an untouched ACE is not rewritten.
            if(l_setAnyACE)
            {
                try
                {
                    // The directory call reports its own list of descendants it failed to update,
                    // returned as-is to the caller.
                    return l_dace.setAccessControlEntry(l_bCascade, l_bRead, l_bWrite, l_bDelete, l_bPerms,
                                    l_bReadInherit, l_bWriteInherit, l_bDeleteInherit, l_bPermsInherit);
                }
                catch(BridelinException l_xe)
                {
                    if(l_xe.isWrappedInstanceOf(TransactionLimitExceededException.class)
                                    || l_xe.isWrappedInstanceOf(EntryMissingException.class)
                                    || l_xe.isWrappedInstanceOf(UnspecificLdapProblemException.class))
                    {
                        throw l_xe;
                    }
                    else
                    {
                        FileSystemEntry[] l_returns=new FileSystemEntry[1];
                        l_returns[0]=l_dir;
                        return l_returns;
                    }
                }
            }
        }
        else
        {
            //standard permissions
            Boolean l_bRead=getValue(false, ServletUtil.getStringParameter(p_req, p_prefix + READ_FLAG, null)),
                            l_bWrite=getValue(false,
                                            ServletUtil.getStringParameter(p_req, p_prefix + WRITE_FLAG, null)),
                            l_bDelete=getValue(false,
                                            ServletUtil.getStringParameter(p_req, p_prefix + DELETE_FLAG, null)),
                            l_bPerms=getValue(false,
                                            ServletUtil.getStringParameter(p_req, p_prefix + PERMS_FLAG, null));

            boolean l_setAnyACE=l_bRead != null || l_bWrite != null || l_bDelete != null || l_bPerms != null;
            if(l_setAnyACE)
            {
                try
                {
                    // Flags left null are passed through as null.
                    p_ace.setAccessControlEntry(l_bRead, l_bWrite, l_bDelete, l_bPerms);
                    return new FileSystemEntry[0];
                }
                catch(BridelinException l_xe)
                {
                    if(l_xe.isWrappedInstanceOf(TransactionLimitExceededException.class)
                                    || l_xe.isWrappedInstanceOf(EntryMissingException.class)
                                    || l_xe.isWrappedInstanceOf(UnspecificLdapProblemException.class))
                    {
                        throw l_xe;
                    }
                    else
                    {
                        FileSystemEntry[] l_returns=new FileSystemEntry[1];
                        l_returns[0]=p_entry;
                        return l_returns;
                    }
                }
            }
        }
        return new FileSystemEntry[0];
    }

    //Returns true if the parameter value marks the permission as changed
    private static boolean isChanged(String p_paramValue)
    {
        if(p_paramValue == null) return false;
        // "NoChanged" counts as a change, so a permission the form reports as never set is applied
        // as false.
        if(p_paramValue.equals(NO_CHANGED) || p_paramValue.equals(YES_CHANGED)) return true;
        else return false;
    }


    //This method returns the current request's setting for this permission
    //(either yes or no)
    private static Boolean getFlag(String p_paramValue)
    {
        if(p_paramValue == null) return null;
        // Any value other than the two yes values, including unexpected text, maps to false rather
        // than being ignored.
        if(p_paramValue.equals(YES_CHANGED) || p_paramValue.equals(YES_UNCHANGED)) return Boolean.TRUE;
        else return Boolean.FALSE;

    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/AdminPermissionsHandler.java#34 $");
    }
}
