package com.bridelin.storageServer.directoryService.util;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Hex;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.GroupArray;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceGroup;
import com.bridelin.storageServer.directoryService.DirectoryServicePrincipalUtil;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class used to migrate the principalIDs of LDAP (directory service) groups to the value of
 * a unique attribute read from the directory.
 */
public class GroupPrincipalMigration
{
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/directoryService/util/GroupPrincipalMigration.java#21 $");
	}

	private static final String OPTION_LOG_OUT_FILE	= "o";

	/**
	 * Used from the command line to migrate all directory service groups to the given unique attribute.
	 * 
	 * @param p_args		the unique attribute name, optionally followed by -o and a log file path
	 */
	public static void main(String[] p_args)
	{
		//*** Set parms
		Properties	l_props	= System.getProperties();

		// Set before any Bridelin class is used so the server libraries start in standalone
		// application mode rather than servlet mode.
		l_props.put("Bridelin.RunMode", "application");

		String	l_uniqueAttrName	= null;
		String	l_logFileName		= null;

		//*** Setup Args and attempt to get the Unique Attribute Name.
		if ((p_args == null) || ((p_args.length != 1) && (p_args.length != 3)))
		{
			// Only two shapes are accepted: the attribute name alone, or the attribute name plus
			// "-o" and a path.
			printUsage();

			System.exit(1);
		}
		else
		{
			// Arguments are scanned by position, so "-o path" may come before or after the
			// attribute name.
			int	i	= 0;

			while (i < p_args.length)
			{
				if (p_args[i].equals("-" + OPTION_LOG_OUT_FILE))
				{
					l_logFileName	= p_args[i + 1];
					i				+= 2;
				}
				else
				{
					// Any argument that is not "-o" is taken as the attribute name, and the last
					// such argument wins.
					l_uniqueAttrName	= p_args[i];
					i					+= 1;
				}
			}

			// With three arguments but no "-o" among them, no log file name was read, so the
			// command line is rejected.
			if ((p_args.length == 3) && StringUtils.isBlank(l_logFileName))
			{
				printUsage();

				//*** Exit Program
				System.exit(1);
			}

			// A null file name sends all logging to standard out, as printUsage describes.
			DirectoryServiceUtilLog	l_log	= new DirectoryServiceUtilLog(l_logFileName);

			Context					l_context	= null;

			try
			{
				//*** Header
				l_log.log("GRP_MIGRATE_BEGIN", new String[] { Parameters.getLdapUniqueGroupValueAttributeName(), l_uniqueAttrName }, true);
				l_log.newline();

				//*** Get the Context
				l_context	= AdminUtil.getContextForAdmin("GroupPrincipalMigration");

				// Groups are gathered under their own short-lived contexts, so this admin context
				// holds only migration writes.
				DirectoryServiceGroup[]	l_allGroups	= getDirSvcGroups();

				List<String>			l_fixed		= new ArrayList<String>();
				List<String>			l_errored	= new ArrayList<String>();

				String					l_groupName	= null;

				// Each group is committed or rolled back on its own. A failure in one group leaves
				// the groups before it migrated.
				for (int j = 0; j < l_allGroups.length; j++)
				{
					try
					{
						//*** Get the Group Name for error logging.
						l_groupName	= l_allGroups[j].getDisplayName();

						//*** Attempt to fix the group.
						if (migrateGroup(l_allGroups[j], l_uniqueAttrName, l_log, l_context) == false)
						{
							//*** Group returned a false pass.
							l_log.log("GRP_MIGRATE_FATAL", new String[] { l_groupName, l_uniqueAttrName }, true);
							l_log.newline();

							//*** Close the log off. 
							l_log.log("GRP_MIGRATE_EARLY_EXIT", true);
							l_log.newline();

							//*** Log summary before exit.							
							logSummary(l_log, l_fixed, l_errored);

							//*** Close Log
							l_log.close();

							//*** Exit Program
							System.exit(1);
						}

						//*** Add name to fixed List for Summary.
						l_fixed.add(l_groupName);

						//*** Commit changes. 
						l_context.commitContext();
					}
					catch (Exception l_e)
					{
						//*** Log the Error.
						l_log.log("GRP_MIGRATE_EXCEPTION", new String[] { l_groupName, l_e.getMessage() }, true);

						//*** Add to errored for Summary
						l_errored.add(l_groupName);

						// Rolling back discards this group's partial updates so the shared context
						// can be reused for the next group.
						try
						{
							l_context.rollbackContext();
						}
						catch (Exception l_e2)
						{
							XSSLog.logException(0, "somewhere", "Rollback failed", l_e2);
						}
					}
				}

				//*** Close the Migration Log off. 
				l_log.newline();
				l_log.log("GRP_MIGRATE_END", true);

				//*** Update LDAP_UNIQUE_GROUP_ID_ATTRIBUTE_NAME if the migration completed cleanly.  
				//    Otherwise just tell the user what needs to happen. 
				if (l_errored.size() == 0)
				{
					l_log.newline();
					l_log.log("GRP_MIGRATE_SETTING_PARAM_BEGIN", l_uniqueAttrName, true);
					l_log.newline();

					ParameterMaster.LDAP_UNIQUE_GROUP_ID_ATTRIBUTE_NAME.setParameterValue(l_uniqueAttrName, l_context);
					
					// The parameter change needs its own commit because the last group commit came
					// before it.
					l_context.commitContext();

					l_log.log("GRP_MIGRATE_SETTING_PARAM_END", true);
				}
				else
				{
					l_log.newline();
					l_log.log("GRP_MIGRATE_PARAM_NOT_SET", l_uniqueAttrName, true);
				}

				l_log.newline();

				// After a successful run everything is committed. Clearing the reference stops the
				// finally block from rolling back. On any exception the reference is still set, so
				// open work is discarded.
				l_context	= null;

				//*** Final Summary for the worker.
				logSummary(l_log, l_fixed, l_errored);
			}
			catch (Exception l_e)
			{
				// Setup and parameter failures are only logged, and the process still exits with
				// status 0.
				l_log.log("GRP_MIGRATE_SETUP_ERROR", l_e.getMessage(), true);
			}
			finally
			{
				//*** Rollback the context if it isn't null. 
				if (l_context != null)
				{
					try
					{
						l_context.rollbackContext();
					}
					catch (Exception l_e2)
					{
						XSSLog.logException(0, "somewhere", "Rollback failed", l_e2);
					}
				}

				l_log.close();
			}
		}

		// Reached only on normal completion or after a logged setup error. Fatal group failures
		// exit with 1 earlier.
		System.exit(0);
	}

	private static void printUsage()
	{
		System.out.println("");

		System.out.println("");

		System.out.println("migrateLdapGroups UniqueAttributeName [-" + OPTION_LOG_OUT_FILE + " LogFile (Path)]");

		System.out.println("");

		System.out.println("   Example: ");

		System.out.println("   migrateLdapGroups objectGUID -" + OPTION_LOG_OUT_FILE + " /usr/local/GroupMigration.log");

		System.out.println("");

		System.out.println("   If a LogFile is not specified all Logging will");

		System.out.println("   go to Standard Out instead.");

		System.out.println("");

		System.out.println("");
	}

	/**
	 * Prints the counts of migrated and failed groups, then their names. An empty list prints no
	 * section.
	 */
	private static void logSummary(DirectoryServiceUtilLog p_log, List<String> p_fixed, List<String> p_errored)
	{
		p_log.log("GRP_UTIL_SUMMARY", new String[] { String.valueOf(p_fixed.size()), String.valueOf(p_errored.size()), }, false);
		p_log.newline();

		if (p_fixed.size() > 0)
		{
			p_log.log("GRP_UTIL_SUMMARY_SUCCESSFUL", false);

			for (int i = 0; i < p_fixed.size(); i++)
			{
				p_log.log("GRP_MIGRATE_SUMMARY_ACTION", p_fixed.get(i), false);
			}

			p_log.newline();
		}

		if (p_errored.size() > 0)
		{
			p_log.log("GRP_UTIL_SUMMARY_ERRORED", false);

			for (int i = 0; i < p_errored.size(); i++)
			{
				p_log.log("GRP_MIGRATE_SUMMARY_ACTION", p_errored.get(i), false);
			}

			p_log.newline();
		}
	}

	/**
	 * Changes the principalID of a single group to the value of its unique attribute.
	 * 
	 * @param p_group			the group to migrate
	 * @param p_uniqueAttrName	the name of the unique attribute
	 * @param p_log				the log to write to
	 * @param l_context			the context in which to make the change
	 * @return false if the group has no unique attribute value but its principalID is in use
	 * @throws Exception
	 */
	private static boolean migrateGroup(DirectoryServiceGroup p_group, String p_uniqueAttrName, DirectoryServiceUtilLog p_log, Context l_context)
		throws Exception
	{
		//*** Attempt to get the uniqueAttr from LDAP from the Group.
		String		l_httpSafeDN	= p_group.getPrincipalID();

		// The stored principalID is the group DN in HTTP-URI-safe form, so it is decoded before
		// the directory lookup.
		String		l_groupDN		= ServletUtil.httpURISafe2String(l_httpSafeDN);

		String		l_uniqueAttrValue		= null;

		Attributes	l_attrs					= DirectoryServiceUtil.getObjectAttributes(l_groupDN);

		
		// A null result means the group has no such attribute, which is handled like an empty
		// value below.
		Attribute	l_uniqueAttr = l_attrs.get(p_uniqueAttrName);
		
		//*** Get String version of the unique attribute from LDAP
		if (l_uniqueAttr != null)
		{
			// Binary attributes come back from JNDI as byte[], and the new principalID is their
			// hex string. Text attributes are used as returned.
			if (DirectoryServicePrincipalUtil.isAttributeBinary(p_uniqueAttrName))
			{
				//*** The Attribute value is binary so it should be converted to a hex string which is what is expected.
				l_uniqueAttrValue	= Hex.bytesToHex((byte[]) l_uniqueAttr.get());
			}
			else
			{
				l_uniqueAttrValue	= (String) l_uniqueAttr.get();
			}
		}
		
		//*** Attempt to Change the Group Name in Bridelin Enterprise
		if ((l_uniqueAttrValue != null) && !l_uniqueAttrValue.equals(""))
		{
			//*** This group needs to have its principalID changed.
			p_log.log("GRP_MIGRATE_CHANGING_ID", new String[] { p_group.getDisplayName(), l_httpSafeDN, l_uniqueAttrValue }, false);

			GroupPrincipalUtil.changeDirectoryServiceGroupID(l_httpSafeDN, l_uniqueAttrValue, l_context);
		}
		else
		{
			//*** The group has no value for the unique attribute.  If its principalID is already in use
			//    it cannot be migrated.
			if (GroupPrincipalUtil.isDirectoryServiceGroupIDInUse(p_group, l_context))
			{
				// The caller treats false as fatal and stops the whole migration.
				return false;
			}

			//*** The group is not in use, so it is only logged as missing the attribute.
			p_log.log("GRP_MIGRATE_MISSING_ATTR", new String[] { p_group.getDisplayName(), p_uniqueAttrName }, false);
		}

		// True covers both a changed ID and a group that is skipped because it has no records.
		return true;
	}

	private static DirectoryServiceGroup[] getDirSvcGroups()
		throws Exception
	{
		//*** Get all of the Group Locations
		String[]	l_groupDomains	= PrincipalManager.getGroupLocations();

		// Results from all group locations are merged into one array before filtering.
		GroupArray	l_groups		= new GroupArray();

		for (int i = 0; i < l_groupDomains.length; i++)
		{
			Context	l_context	= null;

			try
			{
				//*** Start Context
				l_context	= AdminUtil.getContextForAdmin("GroupPrincipalMigration:245");

				//*** Search for the Group
				l_groups.mergeGroups(PrincipalManager.searchForGroups("*", "*", l_groupDomains[i], -1, l_context));
			}
			finally
			{
				//*** Rollback the context if it isn't null. 
				if (l_context != null)
				{
					l_context.rollbackContext();
				}
			}
		}

		//*** Strip out only the DirectoryServiceGroups into a new Array
		Group[]	l_rawGroups	= l_groups.getGroups();

		List<Group> l_groupVector = new ArrayList<Group>();
				
		// Other group kinds returned by the search are not directory service groups and are left
		// out.
		for (int i = 0; i < l_rawGroups.length; i++)
		{
			if (l_rawGroups[i] instanceof DirectoryServiceGroup)
			{
				l_groupVector.add(l_rawGroups[i]);
			}
		}
		
		DirectoryServiceGroup[]	l_dirDvcGroups	= new DirectoryServiceGroup[l_groupVector.size()];
		
		return l_groupVector.toArray(l_dirDvcGroups);
	}
}
