/*
 * Turns the form fields of an admin HTTP request into role operations on one virtual server,
 * carried out through RolesManager and Role. A handler is built with an action code, a virtual
 * server name and a role name, and process sends control to one private action method for that
 * code. Most actions first call validate, which looks up the server and role and keeps them in
 * fields that the action then uses. Each action that succeeds stores a translated message in
 * m_returnMsg and, when admin tracing is on, logs it with the caller's remote address. The static
 * helpers parse a delimited ability list, find dependencies that were not selected, and join both
 * sets back into one delimited string.
 */
package com.bridelin.storageServer.admin.recordsManagement;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.DuplicateRoleException;
import com.bridelin.storageServer.security.api.roles.DuplicateRolePrincipalException;
import com.bridelin.storageServer.security.api.roles.Role;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * The class extracts parameters from the http request, validates them, and
 * manages  the proper lower-level calls.
 */
public class RolesActionHandler
{
	/**
	 * Action codes that process reads; any other value makes process throw.
	 */
	public static final int ACTION_CREATE=1;
	public static final int ACTION_MODIFY=2;
	public static final int ACTION_ADD_MEMBERS=3;
	public static final int ACTION_MODIFY_ABILITY=4;
	public static final int ACTION_DELETE_ROLE=5;
	public static final int ACTION_REMOVE_MEMBERS=6;
	public static final int ACTION_ADD_AUTHENTICATED_MEMBERS=7;

	public static final String PARAM_MESSAGE="message";

	/**
	 * m_action stays 0 here, so calling process on an instance made this way always throws "Action
	 * not recognized".
	 */
	public RolesActionHandler()
	{

	}

	/**
	* Constructor to set up the action to perform
	**/
	public RolesActionHandler(int p_action, String p_virtualServerName, String p_role)
	{
		// Only the names are stored; validate resolves them to objects when an action runs.
		m_action=p_action;
	    m_virtualServerName = p_virtualServerName;
		m_roleName=p_role;
	}

	/**
	* Performs an action specified by the action field.
	* @param p_Req Servlet request.
	* @param p_context The securitycontext object
	* */
	public void process(HttpServletRequest p_Req, Context p_context)
		throws BridelinException
	{
		switch(m_action){
			case ACTION_CREATE:
				addRole(p_Req, p_context);
				break;
			case ACTION_MODIFY:
				modifyRole(p_Req, p_context);
				break;
			case ACTION_ADD_MEMBERS:
				addUsersToRole(p_Req, p_context);
				break;
			case ACTION_MODIFY_ABILITY:
				modifyAbilityonRoles(p_Req, p_context);
				break;
			case ACTION_DELETE_ROLE:
				deleteRoles(p_Req, p_context);
				break;
			case ACTION_REMOVE_MEMBERS:
				removeUsersFromRole(p_Req, p_context);
				break;
			case ACTION_ADD_AUTHENTICATED_MEMBERS:
				addAuthenticatedUsersToRole(p_Req, p_context);
				break;
			default:
				// Reached for 0 and for any code outside 1 to 7.
				throw new WFSSecurityException("RolesActionHandler:105 - Action not recognized: " + m_action);
		}
	}

	/**
	 * Splits the "hiddenProperties" parameter on DELIMITER and resolves each name with
	 * RolesManager.getAbility, keeping request order and duplicates; for example "A||B|" yields
	 * the Ability objects for A and B, because StringTokenizer skips empty tokens. One failed
	 * lookup aborts the whole list, and an empty parameter gives an empty list.
	 */
	static public ArrayList getNewAbilities(HttpServletRequest p_req, VirtualServer p_vs, Context p_context)
        throws StorageServerException
    {
        String l_newabilities = ServletUtil.getStringParameter(p_req, "hiddenProperties","");
        ArrayList l_abilitySet = new ArrayList();
        if(l_newabilities!=null)
        {
            StringTokenizer l_abilTokenizer=new StringTokenizer(l_newabilities,DELIMITER);
            Ability l_abilDef = null;
            while(l_abilTokenizer.hasMoreTokens())
            {
                String l_abilityName= l_abilTokenizer.nextToken();

                try
                {
                    l_abilDef = RolesManager.getAbility(l_abilityName, p_vs, p_context);
                }
                catch(BridelinException l_xe)
                {
                    // Lookup failures are wrapped so that callers see only StorageServerException.
                    throw new StorageServerException("RolesActionHandler:236 error finding ability", l_xe, p_context);
                }

                if(l_abilDef==null)
                {
                    // An unknown name stops the parse instead of being skipped.
                    throw new StorageServerException("RolesActionHandler:236", p_context);
                }
                l_abilitySet.add(l_abilDef);
            }
        }
        return l_abilitySet;
    }

    /**
     * Maps the name of each selected ability to the list of its direct and indirect dependencies
     * that are not in p_newAbilities; abilities with nothing missing get no entry. An empty result
     * means the selection is already closed under its dependencies.
     */
    static public HashMap getMissingDependencies(ArrayList p_newAbilities, VirtualServer p_vs, Context p_context)
        throws BridelinException
    {
        HashMap l_return = new HashMap();
        for(int i = 0; i < p_newAbilities.size(); i++)
        {
            Ability l_cur = (Ability) p_newAbilities.get(i);
            ArrayList l_addMe = new ArrayList();
            // The list is new for each ability, so a dependency shared by two selected abilities
            // appears under both keys; getAllAbilitiesAndDependencies removes the repeats.
            findMissingAbilityDependencies(l_cur, l_addMe, p_newAbilities, p_context);
            if(!l_addMe.isEmpty())
            {
                l_return.put(l_cur.getName(), l_addMe);
            }
        }
        return l_return;
    }

    /**
     * Joins the selected names, in list order, and then the missing dependency names into one
     * string, with each name once and each name prefixed by DELIMITER. Example: selected A, B and
     * map {A:[C], B:[C, D]} give "|A|B|C|D" or "|A|B|D|C". The leading delimiter produces no empty
     * token, so getNewAbilities can read the result back.
     */
    public static String getAllAbilitiesAndDependencies(ArrayList p_newAbilities, HashMap p_map, VirtualServer p_vs, Context p_context)
    {
        String l_return = "";
        // Used only as a set of names already written; the values are always null.
        HashMap l_stopDuplicates = new HashMap();

        //add the selected abilities
        for(int i = 0; i < p_newAbilities.size(); i++)
        {
            String l_curName = ((Ability) p_newAbilities.get(i)).getName();
            if(!l_stopDuplicates.containsKey(l_curName))
            {
                l_return += DELIMITER + l_curName;
                l_stopDuplicates.put(l_curName, null);
            }
        }

        //add the abilities to be added as missing dependencies
        Iterator l_it = p_map.keySet().iterator();
        // HashMap key order is not defined, so the order of the dependency names in the result can
        // change between runs.
        while(l_it.hasNext())
        {
            String l_curKeyName = (String) l_it.next();
            ArrayList l_curList = (ArrayList) p_map.get(l_curKeyName);
            for(int j = 0; j < l_curList.size(); j++)
            {
                String l_curName = ((Ability) l_curList.get(j)).getName();
                if(!l_stopDuplicates.containsKey(l_curName))
                {
                    l_return += DELIMITER + l_curName;
                    l_stopDuplicates.put(l_curName, null);
                }
            }
        }

        return l_return;
    }

	// validate server and role
	private void validate(Context p_context)
		throws BridelinException
	{
	    // find the virtual server
	    m_virtualServer=VirtualServer.find(m_virtualServerName);
	    // Both lookups overwrite m_virtualServer and m_role; the action methods that call this use
	    // those fields without further null checks.
	    if(m_virtualServer==null)
	        throw new StorageServerException("RolesActionHandler:117 - Cannot find Virtual Server" + m_virtualServerName, p_context);

	    // find the role
	    m_role=RolesManager.getRole(m_roleName, m_virtualServer, p_context);
	    if(m_role==null)
	        throw new StorageServerException("RolesActionHandler:121 - Cannot find role" + m_roleName + " on " + m_virtualServerName, p_context);
	}

	// create new role
	private void addRole(HttpServletRequest p_req, Context p_context)
		throws BridelinException
	{
		// sanity check
		if(m_roleName.equals(""))
			throw new AdminInputException("RolesActionHandler:129", "ROLE_MUST_HAVE_NAME", p_context);

		// get description
		String l_description=ServletUtil.getStringParameter(p_req, "description", "");

        String l_isWritableStr = ServletUtil.getStringParameter(p_req, "editable", "false");
        // "Yes" in any case gives 0 and everything else, including the default "false", gives 1.
        // modifyRole reads a different parameter ("isWritable") and matches "Y".
        int l_isWritable = ((l_isWritableStr.equalsIgnoreCase("Yes"))? 0:1);

		// find the virtual server
		String l_vServerName=ServletUtil.getStringParameter(p_req, "vserver", null);
		// The server comes from the "vserver" parameter, not from m_virtualServerName, and
		// validate is not called because the role does not exist yet.
		if(l_vServerName == null || l_vServerName.equals(""))
		  throw new AdminInputException("RolesActionHandler:138", "Null Virtual Server.", p_context);

		VirtualServer l_vServer=VirtualServer.find(l_vServerName);
		if(l_vServer==null)
			throw new StorageServerException("RolesActionHandler:142 - Cannot find Virtual Server" + l_vServerName, p_context);

		try
		{
			RolesManager.createRole(m_roleName, l_description, l_isWritable, l_vServer, p_context);
		}
		catch(BridelinException l_xe)
		{
            // A duplicate name becomes an input error that quotes the role name; any other failure
            // is wrapped.
            if(l_xe instanceof DuplicateRoleException)
            {
                throw new AdminInputException("RolesActionHandler:174", "DUPLICATE_ROLENAME_FORMAT",
                                        new String[]{m_roleName}, p_context);
            }
			throw new StorageServerException("RolesActionHandler:148", l_xe, p_context);
		}
		// Set only after createRole has returned without error.
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ROLEHANDLER_ROLEADD_SUCCESS_FORMAT", m_roleName);
		if(XSSLog.m_bAdminTrace)
         XSSLog.log(35, "RolesActionHandler:155", m_returnMsg, "By "+p_req.getRemoteAddr());
	}

	// modify role (name, description)
	private void modifyRole(HttpServletRequest p_req, Context p_context)
		throws BridelinException
	{
		// get new role name
		String p_newRole=ServletUtil.getStringParameter(p_req, "role", "");
		// m_role is found by the old name m_roleName, which is why the new name is read into a
		// separate variable first.
		validate(p_context);

		try{
			// update role name
			m_role.setName(p_newRole, 0, p_context);

			String l_description=ServletUtil.getStringParameter(p_req, "description", "");
			String l_isWritableStr = ServletUtil.getStringParameter(p_req, "isWritable", "false");
		    // "Y" in any case gives 0 and everything else gives 1; the result is passed to
		    // setProtectedStatus.
		    int l_isWritable = ((l_isWritableStr.equalsIgnoreCase("Y"))? 0:1);

			//update role description
			m_role.setDescription(l_description,0,p_context);
			m_role.setProtectedStatus(l_isWritable,p_context);

			// The message quotes the old role name, not p_newRole.
			m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ROLESREQHANDLER_MODIFYROLE_SUCCESS_FORMAT", new String[]{m_roleName, m_virtualServerName});
		}catch(BridelinException l_xe)
		{
			// Calls run in order (name, description, status), and a failure in a later call does
			// not undo an earlier one here. StorageServerException passes through as it is, and
			// other errors are wrapped.
			if(l_xe instanceof StorageServerException)
				throw (StorageServerException)l_xe;
			throw new StorageServerException("RolesActionHandler:177", l_xe, p_context);
		}
		if(XSSLog.m_bAdminTrace)
		XSSLog.log(35, "RolesActionHandler:174 ModifyRole", m_returnMsg, "By "+p_req.getRemoteAddr());
	}

	// delete roles
	private void deleteRoles(HttpServletRequest p_req, Context p_context)
		throws BridelinException
	{
		validate(p_context);

		try{
			// The role object found by validate is passed, not its name.
			RolesManager.deleteRole(m_role, 0, p_context);

			m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ROLESREQHANDLER_ROLEDELETE_SUCCESS_FORMAT", new String[]{m_roleName, m_virtualServerName});
		}catch(BridelinException l_xe)
		{
			if(l_xe instanceof StorageServerException)
				throw (StorageServerException)l_xe;
			throw new StorageServerException("RolesActionHandler:193", l_xe, p_context);
		}
		if(XSSLog.m_bAdminTrace)
		XSSLog.log(35, "RolesActionHandler:196 Delete Role", m_returnMsg, "By "+p_req.getRemoteAddr());
	}

	private void addAuthenticatedUsersToRole(HttpServletRequest p_req, Context p_context)
		throws BridelinException
	{
		validate(p_context);

		try{
			// Adds one fixed principal id instead of reading a user from the request.
			m_role.addPrincipalID("AUTHENTICATED@PUBLIC", 0, p_context);
			m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ROLESREQHANDLER_USERADD_SUCCESS_FORMAT", new String[]{m_roleName, m_virtualServerName});
		}catch(BridelinException l_xe)
		{
			// Adding this principal a second time is reported as an input error.
			if(l_xe instanceof DuplicateRolePrincipalException)
			{
				throw new AdminInputException("RolesActionHandler:addAuthenticatedUsersToRole():337", "DUPLICATE_USERNAME_FORMAT", new String[]{m_roleName}, p_context);
			}
			if(l_xe instanceof StorageServerException)
				throw (StorageServerException)l_xe;
			throw new StorageServerException("RolesActionHandler:addAuthenticatedUsersToRole():342", l_xe, p_context);
		}
		if(XSSLog.m_bAdminTrace)
		XSSLog.log(35, "RolesActionHandler:addAuthenticatedUsersToRole():349 added authenticated users", m_returnMsg, "By "+p_req.getRemoteAddr());
	}

	// add user to roles
	private void addUsersToRole(HttpServletRequest p_req, Context p_context)
		throws BridelinException
	{
		validate(p_context);

		// "newaces" holds comma-separated principal ids, and "includealluser" set to exactly "yes"
		// selects all of them.
		String l_newAcesString = ServletUtil.getStringParameter(p_req, "newaces", "");
		String l_includeallAces = ServletUtil.getStringParameter(p_req, "includealluser", "");

		StringTokenizer tokens = new StringTokenizer(l_newAcesString, ",");
		String[] l_newAces = new String[tokens.countTokens()];
		for(int j=0;j<l_newAces.length;j++)
			l_newAces[j] = tokens.nextToken();

		String l_realNewAces = "";
		// keep entry j when its "includeuser<j>" checkbox is on, or keep all
		// entries when "includealluser" is "yes"
		for(int j=0;j<l_newAces.length;j++)
		{
		  // Checkbox j matches the j-th id by position. Example: newaces "a,b,c" with
		  // includeuser0=on and includeuser2=on gives "a,c"; with includealluser=yes it gives
		  // "a,b,c".
		  String l_isThisAceUsed = ServletUtil.getStringParameter(p_req, "includeuser"+j, "off");
		  if(l_isThisAceUsed.equals("on")||l_includeallAces.equals("yes"))
		  {
			if(l_realNewAces.equals(""))
				l_realNewAces = l_newAces[j];
			else
			{
				l_realNewAces += ",";
				l_realNewAces += l_newAces[j];
			}
		  }
		}

		// The kept ids are joined with commas and then split again, so an empty selection adds
		// nobody but still reports success.
		StringTokenizer l_idTokens = new StringTokenizer(l_realNewAces, ",");

		try{
			while(l_idTokens.hasMoreTokens())
			{
				String nexttoken = l_idTokens.nextToken();
				// Ids are added one at a time; if one fails, for example as a duplicate, the ids
				// added before it are not removed here and no success message is set.
				m_role.addPrincipalID(nexttoken, 0, p_context);
			}

			// at this point, submission is successful...
			m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ROLESREQHANDLER_USERADD_SUCCESS_FORMAT", new String[]{m_roleName, m_virtualServerName});
		}catch(BridelinException l_xe)
		{
			if(l_xe instanceof DuplicateRolePrincipalException)
			{
				throw new AdminInputException("RolesActionHandler:277", "DUPLICATE_USERNAME_FORMAT", new String[]{m_roleName}, p_context);

			}
			if(l_xe instanceof StorageServerException)
				throw (StorageServerException)l_xe;
			throw new StorageServerException("RolesActionHandler:215", l_xe, p_context);
		}
		if(XSSLog.m_bAdminTrace)
		XSSLog.log(35, "RolesActionHandler:218 add user", m_returnMsg, "By "+p_req.getRemoteAddr());
	}

// delete user from role
	private void removeUsersFromRole(HttpServletRequest p_req, Context p_context)
		throws BridelinException
	{
		validate(p_context);

		// A missing "user" parameter gives "", which is passed to removePrincipalID unchanged.
		String l_user = ServletUtil.getStringParameter(p_req, "user", "");
		try{
			m_role.removePrincipalID(l_user, 0, p_context);
			m_returnMsg = InternalAdminUtil.translateAdminString(p_req,"ROLESREQHANDLER_ROLEUSERDELETE_SUCCESS_FORMAT", new String[]{l_user, m_roleName, m_virtualServerName});
		}catch(BridelinException l_xe)
		{
			if(l_xe instanceof StorageServerException)
				throw (StorageServerException)l_xe;
			throw new StorageServerException("RolesActionHandler:267", l_xe, p_context);
		}
		if(XSSLog.m_bAdminTrace)
		XSSLog.log(35, "RolesActionHandler:270 Delete User from Role", m_returnMsg, "By "+p_req.getRemoteAddr());
	}

	/**
	 * Parses "hiddenProperties" as getNewAbilities does but resolves names against the validated
	 * server and gives the role the whole resulting array. Its declared exception is only
	 * StorageServerException, so errors from validate and getAbility are caught and wrapped below.
	 */
	private void modifyAbilityonRoles(HttpServletRequest p_req, Context p_context)
		throws StorageServerException
	{
	  String l_newabilities = ServletUtil.getStringParameter(p_req, "hiddenProperties", "");

	  try
	  {
			// find the virtual server and the role
        	validate(p_context);

            //parse through the abilities and get ability array that is passed to the method

            Vector l_abilitySet = new Vector();
            if(l_newabilities!=null)
            {
                StringTokenizer l_abilTokenizer=new StringTokenizer(l_newabilities,DELIMITER);
                Ability l_abilDef = null;
                while(l_abilTokenizer.hasMoreTokens())
                {
                 String l_abilityName=l_abilTokenizer.nextToken();
                 // Unlike getNewAbilities, a failed lookup is not wrapped here; the outer catch
                 // handles it.
                 l_abilDef = RolesManager.getAbility(l_abilityName, m_virtualServer, p_context);
                 if(l_abilDef==null)
                 {
                   throw new StorageServerException("RolesActionHandler:236", p_context);
                 }
                 l_abilitySet.add(l_abilDef);
                }

                Ability[] l_abilities = null;
            	l_abilities = new Ability[l_abilitySet.size()];
            	// An empty parameter gives a zero-length array, which is still passed to
            	// setAbilities.
            	l_abilities = (Ability[])l_abilitySet.toArray(l_abilities);


                m_role.setAbilities(l_abilities, 0, p_context);
            }

			m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ROLESREQHANDLER_MODIFYABILITY_SUCCESS_FORMAT", new String[]{m_roleName, m_virtualServerName});
		}catch(BridelinException l_xe)
		{
			// StorageServerException passes through as it is, and every other BridelinException is
			// wrapped with context.
			if(l_xe instanceof StorageServerException)
				throw (StorageServerException)l_xe;
			throw new StorageServerException("RolesActionHandler:267", l_xe, p_context);
		}

		if(XSSLog.m_bAdminTrace)
			XSSLog.log(35, "RolesActionHandler:264 modify ability", m_returnMsg, "By "+p_req.getRemoteAddr());

   }

    /**
     * Depth-first walk over the dependencies: each dependency that is in neither list is appended
     * to p_found and then walked itself. The p_found check also ends cycles. Example: selected [A]
     * with A→B, B→C, C→B gives [B, C]. List.contains uses Ability.equals.
     */
    private static void findMissingAbilityDependencies(Ability p_ability, ArrayList p_found, ArrayList p_added, Context p_context)
        throws BridelinException
    {
        Ability[] l_dependencies = p_ability.getDependencies(p_context);
        for(int i = 0; i < l_dependencies.length; i++)
        {
            Ability l_cur = l_dependencies[i];
            if(!p_found.contains(l_cur) && !p_added.contains(l_cur))
            {
                p_found.add(l_cur);
                findMissingAbilityDependencies(l_cur, p_found, p_added, p_context);
            }
        }
    }

	/**
	 * Set by the constructor; m_virtualServer and m_role below are filled only by validate.
	 */
	private String m_roleName = null;
	private String m_returnMsg = null;
	private String m_virtualServerName = null;

	/**
	 * One of the ACTION_ codes; it chooses the branch in process.
	 */
	private int m_action=0;
	private VirtualServer m_virtualServer=null;
	private Role m_role = null;

    /**
     * StringTokenizer treats each character of this string as a delimiter, and the string helpers
     * also use it as the separator they write.
     */
    public static final String DELIMITER = "|";

	static
	{
		// Registers the id string with ClassVersionCache once, when the class is loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/recordsManagement/RolesActionHandler.java#24 $");
	}

}
