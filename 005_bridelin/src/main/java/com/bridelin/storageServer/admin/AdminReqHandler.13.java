package com.bridelin.storageServer.admin;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.InternalUser;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.util.api.ServletUtil;
import java.util.HashMap;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminReqHandler
{

	private boolean m_returnStatus = true;
	private String m_returnMsg = "";

	/**
	* Sets a regular server group parameter.
	* 
	* @param p_context
	* @param p_req
	* @param p_sg
	* @param p_paramName
	* @return true if the parameter was changed
	* @exception com.bridelin.storageServer.api.StorageServerException
	* @exception com.bridelin.storageServer.admin.api.AdminInputException
	*/
	private static boolean handleRegularSGParam(Context p_context, HttpServletRequest p_req, ServerGroup p_sg, String p_paramName) throws StorageServerException, AdminInputException
	{
		// Handles one parameter of a server group from the admin form: an optional
		// "isDefault_<name>" checkbox for inheritance and the value field named after the
		// parameter.
		boolean l_changeFlag = false;

		Parameter l_param;

		try
		{
			int l_paramIndex = ParameterData.getParameterIndex(p_paramName);
			l_param = p_sg.getServerGroupParameter(l_paramIndex);
		} catch(BridelinException l_xe)
		{
			throw new StorageServerException("AdminReqHandler:2180 Bad parameter name or unloaded parameter "+p_paramName, l_xe, p_context);
		}

		if(l_param == null)
		  throw new StorageServerException("AdminReqHandler:2683 - parameter '"+p_paramName+"' could not be loaded", p_context);

		boolean l_inheritanceBool = false;

		boolean l_currentInheritance = l_param.isInherited();

		// The "default" group has no parent to inherit from, so its inheritance flag is never read
		// from the request or changed.
		if(!p_sg.getName().equals("default"))
		{
			String l_inheritanceStr = ServletUtil.getStringParameter(p_req, "isDefault_"+p_paramName, "false");
			if (l_inheritanceStr.equals("true"))
			  l_inheritanceBool = true;

			// Turning inheritance on is applied before the value is examined, so it takes effect
			// even when the request carries no value field for this parameter.
			if (l_inheritanceBool && !l_currentInheritance)
			{
				try
				{
					l_param.setInherited(l_inheritanceBool, p_context);
					l_changeFlag = true;
				}catch(BridelinException l_xe)
				{
					if(l_xe instanceof StorageServerException)
					  throw (StorageServerException)l_xe;
					else
					  throw new StorageServerException("AdminReqHandler:1332", l_xe, p_context);
				}
			}
		}

		String l_oldParamValue = l_param.getValue();

		// The sentinel default tells an absent field apart from one submitted empty; only a
		// present field may overwrite the stored value, so a form that omits a parameter leaves it
		// untouched.
		String l_paramValue = ServletUtil.getStringParameter(p_req, p_paramName, "XY_NO_PARAMETER_FOUND");

		if(!l_paramValue.equals("XY_NO_PARAMETER_FOUND"))
		{
		  // Read again with an empty default so that from here on the value is exactly what was
		  // submitted, never the sentinel.
		  String l_newParamValue = ServletUtil.getStringParameter(p_req, p_paramName, "");

			try
			{
				if (!l_newParamValue.equals(l_oldParamValue))
				{
					l_param.setParameterValue(l_newParamValue, p_context);
					l_changeFlag = true;
				}

				// Turning inheritance off happens only here, after the new value is stored, and
				// only when a value field was submitted.
				if(!p_sg.getName().equals("default"))
					if (l_inheritanceBool != l_currentInheritance)
					{
						l_param.setInherited(l_inheritanceBool, p_context);
						l_changeFlag = true;
					}
			}
			catch(BridelinException l_xe)
			{
				if(l_xe instanceof StorageServerException)
				  throw (StorageServerException)l_xe;
				else if(l_xe instanceof AdminInputException)
				  throw (AdminInputException) l_xe;
				else
				  throw new StorageServerException("AdminReqHandler:2719", l_xe, p_context);
			}
		}

		// True when the value or the inheritance flag was written; false when the request matched
		// what was already stored.
		return(l_changeFlag);
	}

	private void virusRescan(HttpServletRequest p_req, Context p_context)
	{
		m_returnMsg = AdminUtil.virusRescan(p_req);
	}

	/**
	 * Global settings are compared with the stored values first and written only when they differ;
	 * settings saved before a later exception stay saved.
	 */
	private void modifyVirusScanParameters(HttpServletRequest p_req, Context p_context) throws BridelinException
	{
		boolean l_wasVirusScanningEnabled = Parameters.isVirusScanningEnabled();

		boolean l_isVirusScanningToBeEnabled = InternalAdminUtil.getBooleanParameter(p_req, "Bridelin.VirusScan.Enabled", Boolean.FALSE);

		if (l_wasVirusScanningEnabled != l_isVirusScanningToBeEnabled)
		{
			Parameter l_param = Parameters.getGlobalParameter(Parameters.VIRUSSCAN_ENABLED);
			l_param.setParameterValue(l_isVirusScanningToBeEnabled?"T":"F", p_context);
		}

		ServerGroup[] l_serverGroups = ServerGroup.getAllServerGroups(p_context);
		// Filled with the server groups whose "SG_<encoded name>" checkbox came back as "on"; an
		// unchecked box is not sent and counts as "off".
		Vector l_virusScanningVector = new Vector();//which server groups should be virus scanned?
		//now check each
		for(int i=0; i<l_serverGroups.length; i++)
		{
			String l_paramName = "SG_" + ServletUtil.string2HttpSafe(l_serverGroups[i].getName());
			String l_isVirusScanning = ServletUtil.getStringParameter(p_req, l_paramName, "off");
			if (l_isVirusScanning.equals("on"))
				l_virusScanningVector.add(l_serverGroups[i]);
		}

		// Each selected group is encoded and followed by a comma, so two groups "a" and "b" give
		// "a,b," and no groups give "".
		String l_newValue = "";
		for (int j=0; j<l_virusScanningVector.size(); j++)
		{
			String l_serverGroupName = ((ServerGroup)l_virusScanningVector.elementAt(j)).getName();
			l_newValue += ServletUtil.string2HttpSafe(l_serverGroupName) + "," ;
		}

		StringArrayParameter l_virusScanningServerGroupParam = (StringArrayParameter)Parameters.getGlobalParameter(Parameters.VIRUSSCAN_SERVER_GROUPS);

		if (!l_virusScanningServerGroupParam.getValue().equals(l_newValue))
		{
			l_virusScanningServerGroupParam.setParameterValue(l_newValue, p_context);
		}

		String l_virusScanClass = ServletUtil.getStringParameter(p_req, "Bridelin.VirusScan.Class", "");
		// fall back to the custom scanner class input
		if ((l_virusScanClass == null) || (l_virusScanClass.equals("")))
		{
			l_virusScanClass = ServletUtil.getStringParameter(p_req, "custominput", "");
		}
		Parameter l_virusScanClassParam = Parameters.getGlobalParameter(Parameters.VIRUSSCAN_CLASS);
		if (!l_virusScanClassParam.getValue().equals(l_virusScanClass))
			l_virusScanClassParam.setParameterValue(l_virusScanClass, p_context);

		String l_template = ServletUtil.getStringParameter(p_req, "Bridelin.VirusScan.CopyingCommandLineTemplate", "");
		String l_directory = ServletUtil.getStringParameter(p_req, "Bridelin.VirusScan.CopyingCommandLineDirectory", "");
		String l_maxSimultaneous = ServletUtil.getStringParameter(p_req, "Bridelin.VirusScan.MaxSimultaneous", "");

		// The copying scanner cannot run without both a command template and a working directory,
		// so the request is rejected before either value is saved.
		if (l_virusScanClass.equals("com.bridelin.fileSystem.virusScan.CopyingCommandLineVirusScanner"))
			if (l_template.equals("") || l_directory.equals(""))
				throw new AdminInputException("AdminReqHandelr: 3775", "VIRUS_SCAN_COPYING_REQUIRES_PARAMS", p_context);

		Parameter l_templateParam = Parameters.getGlobalParameter(Parameters.VIRUSSCAN_COPYING_COMMAND_LINE_TEMPLATE);
		if (!l_templateParam.getValue().equals(l_template))
			l_templateParam.setParameterValue(l_template, p_context);

		Parameter l_directoryParam = Parameters.getGlobalParameter(Parameters.VIRUSSCAN_COPYING_COMMAND_LINE_DIRECTORY);
		if (!l_directoryParam.getValue().equals(l_directory))
			l_directoryParam.setParameterValue(l_directory, p_context);

		Parameter l_maxSimultaneousParam = Parameters.getGlobalParameter(Parameters.VIRUSSCAN_MAX_SIMULTANEOUS);
		if (!l_maxSimultaneousParam.getValue().equals(l_maxSimultaneous))
			l_maxSimultaneousParam.setParameterValue(l_maxSimultaneous, p_context);

		boolean l_isNotificationToBeEnabled = InternalAdminUtil.getBooleanParameter(p_req, "Bridelin.VirusScan.Notification.Enabled", Boolean.FALSE);

		BooleanParameter l_notificationEnabledParam = (BooleanParameter)Parameters.getGlobalParameter(Parameters.VIRUSSCAN_NOTIFICATION_ENABLED);

		if(l_isNotificationToBeEnabled != l_notificationEnabledParam.getBooleanValue())
			l_notificationEnabledParam.setParameterValue(l_isNotificationToBeEnabled?"T":"F", p_context);
	}

	private boolean internalModifyUserHomeDir(HttpServletRequest p_req
						  ,HttpServletResponse p_res
												  ,String p_newHomeDirName
												  ,String p_newHomeVServerName
												  ,boolean p_createNewHome
												  ,boolean p_moveContent
												  ,boolean p_deleteOldHome
												  ,boolean p_force
												  ,UserBase p_user
												  ,Context p_context)
		throws StorageServerException,AdminInputException
	{
		VirtualServer l_newHomeDirVServer = VirtualServer.find(p_newHomeVServerName);
		if(l_newHomeDirVServer == null)
		{
		  throw new StorageServerException("AdminReqHandler:2954 - Invalid new home directory virtual server: "+p_newHomeVServerName,p_context);
		}
		//Ensure a leading slash and remove the last slash
		p_newHomeDirName = p_newHomeDirName.trim();
		if (!p_newHomeDirName.startsWith("/"))
		  p_newHomeDirName = "/" + p_newHomeDirName;
		if (p_newHomeDirName.endsWith("/"))
		  p_newHomeDirName = p_newHomeDirName.substring(0,p_newHomeDirName.length()-1);

		try
		{
			if(p_user==null)
			{
			  String l_principalID = ServletUtil.getStringParameter(p_req, "name", "");
				if(l_principalID.equals(""))
				  throw new StorageServerException("AdminReqHandler:2937 - Must have principalID parameter", p_context);

				p_user = PrincipalManager.findUser(l_principalID);
				if (p_user == null)
				  throw new WFSSecurityException("AdminReqHandler:2941 - Invalid user principalID: "+l_principalID);
			}

			if (p_newHomeDirName == null || p_newHomeDirName.equals(""))
				throw new AdminInputException("AdminReqHandler:3662", "NEWHOMEDIRECTORY_CANT_BE_ROOT_DIRECTORY", p_context);

			// Same path on the same virtual server: nothing moves, and at most the missing
			// directory is created.
			if (p_newHomeDirName.equals(p_user.getHomeDirectoryName()) && p_newHomeVServerName.equals(p_user.getHomeDirectoryVirtualServer().getName()))
			{
			  if(p_createNewHome)
			  {
				if (FileSystem.findEntry(l_newHomeDirVServer, p_newHomeDirName, false, p_context) == null)
				  createUserNewHomeDir(null, p_newHomeDirName, l_newHomeDirVServer, p_user.getPrincipalID(), p_context);
			  }
			}
			else if (p_newHomeDirName.startsWith(p_user.getHomeDirectoryName() + "/") && p_newHomeVServerName.equals(p_user.getHomeDirectoryVirtualServer().getName()))
				throw new AdminInputException("AdminReqHandler:3267", "NEWHOMEDIRECTORY_SUBDIR_OF_HOMEDIRECTORY", p_context);

			else
			{
				// Without force, a user who would lack access to the new home is shown a
				// confirmation page carrying every option, and nothing changes until it is
				// resubmitted.
				if(!p_force)
				{
					try
					{
						  InternalAdminUtil.checkUserHomeDirectoryPermissions(p_user, l_newHomeDirVServer, p_newHomeDirName, p_createNewHome);
					}
					catch(AdminInputException p_aie)
					{
						throw p_aie;
					}
					catch(EntryPermissionDeniedException p_epde)
					{
						HashMap l_map = new HashMap();
						l_map.put("name",p_user.getPrincipalID());
						l_map.put("action","ModifyUserHomeDir");
						l_map.put("newhomedir",p_newHomeDirName);
						l_map.put("newhomevserver",l_newHomeDirVServer.getName());
						l_map.put("createnewhome", p_createNewHome ? "T" : "F");
						l_map.put("movecontent", p_moveContent ? "T" : "F");
						l_map.put("deleteoldhome", p_deleteOldHome ? "T" : "F");

						InternalAdminUtil.showConfirmPage(p_req
														   ,p_res
														   ,null
														   ,"CONFIRM_MODIFY_USER_NO_ACCESS_HOME_DIR_FORMAT"
														   ,new String[]{p_user.getID(),p_newHomeDirName}
														   ,"BUTTON_OK"
														   ,"BUTTON_CANCEL"
														   ,"modifyuser.jsp"
														   ,"modifyuser.jsp"
														   ,l_map
														   ,"CATEGORY_PRINCIPAL_MANAGEMENT"
														   ,null
														   ,"ITEM_USER_ADMIN"
														   ,"ModifyUserHomeDir");
						// False means a page was already written to the response and no success
						// message applies.
						return(false);
					}
				}
				setUserNewHomeDir(p_req,p_newHomeDirName,l_newHomeDirVServer,p_createNewHome,p_moveContent,p_deleteOldHome,p_user,p_context);
			}
			// The success message is set only when no earlier step in this request cleared the
			// status flag.
			if(m_returnStatus)
			  m_returnMsg = InternalAdminUtil.translateAdminString(p_req,
										"ADMINREQHANDLER_USERMODIFY_SUCCESS_FORMAT",
										new String[]{p_user.getID(), p_user.getLocation()});

			// Runs for every successful path, including the unchanged-home case; a failed
			// initialisation only adds a note to the message.
			InternalUser l_internalUser = new InternalUser(p_user);
			if(!l_internalUser.initializeUserIfHasHome(p_context))
			{
				addToReturnMsg(InternalAdminUtil.translateAdminString(p_req, "XM_MESSAGE_HOME_DIR_PERMISSIONS"));
			}

			return(true);
		} catch(AdminInputException p_aie)
		{
			m_returnStatus = false;
			throw p_aie;
		} catch(BridelinException p_xe)
		{
			m_returnStatus = false;
			// An existing entry in the way sends the browser to an overwrite confirmation that
			// repeats all options; that page is expected to resubmit with an "overwrite" value.
			if(p_xe instanceof DuplicateEntryException)
			{
				String l_principalID = p_user.getPrincipalID();

				p_res.setContentType("text/html; charset=UTF-8");
				p_res.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
				p_res.addHeader("Location","overwriteconfirm.jsp?"+
					"name="+ServletUtil.string2HttpSafe(l_principalID)+"&"+
					"entry="+ServletUtil.string2HttpSafe(p_newHomeDirName)+"&"+
					"vserver="+ServletUtil.string2HttpSafe(l_newHomeDirVServer.getName())+"&"+
					"action=ModifyUserHomeDir&"+
					"createnewhome="+(p_createNewHome ? "T" : "F")+"&"+
					"movecontent="+(p_moveContent ? "T" : "F")+"&"+
					"deleteoldhome="+(p_deleteOldHome ? "T" : "F"));

				return(false);
			}
			if(p_xe instanceof InvalidEntryNameException)
			{
				throw new AdminInputException("AdminReqHandler:3307", "NEWHOMEDIRECTORY_INVALID_NAME_FORMAT", new String[]{p_newHomeDirName}, p_context);
			}
			if(p_xe instanceof StorageServerException)
			  throw (StorageServerException)p_xe;

			throw new StorageServerException("AdminReqHandler:2987", p_xe, p_context);
		}
	}

	/**
	 * Order matters: check support, find or create the target, move contents, set quota, delete
	 * the old home, and only then point the user at the new path.
	 */
	private void setUserNewHomeDir(HttpServletRequest p_req
								   ,String p_newHomeDirName
								   ,VirtualServer p_newHomeDirVServer
								   ,boolean p_createNewHome
								   ,boolean p_moveContent
								   ,boolean p_deleteOldHome
								   ,UserBase p_user
								   ,Context p_context) throws AdminInputException,BridelinException
	{
		String l_overwrite = ServletUtil.getStringParameter(p_req, "overwrite", "");

		FileSystemDirectory l_userHomeDir = p_user.getHomeDirectory(p_context);

		p_newHomeDirName = p_newHomeDirName.trim();
		if(p_newHomeDirName.equals("/") || p_newHomeDirName.equals(""))
		  throw new AdminInputException("AdminReqHandler:3322", "NEWHOMEDIRECTORY_CANT_BE_ROOT", p_context);

		//the user model must support setting the home directory
		ContextConfigData l_config = p_context.getContextConfigData();
		PrincipalManagerBase l_instance = PrincipalManager.getPreferredPrincipalManagerImpl(l_config);
		if(!l_instance.isSetUserHomeDirectoryEnabled())
		  throw new StorageServerException("AdminReqHandler:3040 - Trying to modify user home directory when not support by user model",p_context);

		//an existing directory becomes the new home dir, otherwise one is created
		boolean l_dirCreated = false;
		FileSystemEntry l_newHomeDir = FileSystem.findEntry(p_newHomeDirVServer, p_newHomeDirName, false, p_context);
		if(l_newHomeDir == null)
		{
			// Check if they want to create a new directory
			if(!p_createNewHome)
				throw new AdminInputException("AdminReqHandler:3336", "NEWHOMEDIRECTORY_DOES_NOT_EXIST", new String[]{p_newHomeDirName}, p_context);

			l_newHomeDir = createUserNewHomeDir(l_userHomeDir, p_newHomeDirName, p_newHomeDirVServer, p_user.getPrincipalID(), p_context);
			l_dirCreated = true;
		}
		// Target must be a directory; an existing file at that path is refused.
		if (l_newHomeDir != null && !(l_newHomeDir instanceof FileSystemDirectory))
			throw new AdminInputException("AdminReqHandler:3344", "NEWHOMEDIRECTORY_EXISTING_NONDIRECTORY", p_context);

		//if user home dir == null then we can not move contents
		if(p_moveContent && l_userHomeDir!=null)
		{
			//moving across virtual servers is not supported
			if (!p_newHomeDirVServer.equals(l_userHomeDir.getVirtualServer()))
				throw new AdminInputException("AdminReqHandler:5014", "NEWHOMEDIRECTORY_CROSS_SERVER", p_context);

			moveDirContents(l_userHomeDir,p_newHomeDirName,l_overwrite,p_context);
		}

		//If we created a dir, try setting its quota
		if(l_dirCreated)
		{
			// A newly created home takes the old home's quota, or the configured new-user quota in
			// bytes when there is no old home, e.g. 100 MB gives 104857600; -1 leaves no quota
			// set.
			long l_quota = Parameters.getNewUserDirectoryQuotaMBytes() * 1024L * 1024L;
			if(l_userHomeDir != null)
				l_quota = l_userHomeDir.getDirectoryQuota();
			if(l_quota != -1)
				((FileSystemDirectory)l_newHomeDir).setQuota(l_quota);
		}
		//delete old home dir if deleteoldhome is true
		if(p_deleteOldHome && p_moveContent && l_userHomeDir!=null) //have to move before delete
		{
			//make sure dir is not cached
			FileSystem.findEntry(l_userHomeDir.getVirtualServer(), FileSystemUtil.getParentFullName(l_userHomeDir.getName()), true, p_context);
			l_userHomeDir = (FileSystemDirectory)FileSystem.findEntry(l_userHomeDir.getVirtualServer(), l_userHomeDir.getName(), true, p_context);
			if(l_userHomeDir != null)
			  l_userHomeDir.delete();
		}

		// Runs last so the user record changes only after every filesystem step has succeeded.
		p_user.setHomeDirectory(p_newHomeDirName, p_newHomeDirVServer);
	}

	private FileSystemDirectory createUserNewHomeDir(FileSystemDirectory p_userHomeDir, String p_newHomeDirName, VirtualServer p_newHomeDirVServer
	    ,String p_ownerPrincipalID, Context p_context) throws AdminInputException,BridelinException
	{
    FileSystemDirectory l_newDir = null;

    // A path that equals its own top-level directory, such as "/bob", is created as a top-level
    // directory in a document store; deeper paths are created under an existing parent.
    if(p_newHomeDirName.equals(FileSystemUtil.getTopLevelDirectory(p_newHomeDirName)))
    {
    	// if the user home dir does not exist then we just get the default doc store
			String l_docstoreName = Parameters.getNewUserDocumentStore();
			// The new top-level directory uses the old home's document store when there is one,
			// otherwise the default store for new users.
			if(p_userHomeDir != null)
			{
				l_docstoreName = ((DirectoryEntry)p_userHomeDir).getDocstoreName();
			}

			CreateTopLevelDirectoryData l_newTopDirData = new CreateTopLevelDirectoryData(p_newHomeDirVServer, p_newHomeDirName, l_docstoreName, p_ownerPrincipalID);
			// UnicodeNorm.FAIL makes creation fail on a name that would need Unicode normalisation
			// rather than altering it.
			FileSystemTopLevelDirectory l_newTopDir = FileSystem.createTopLevelDirectoryWithNorm(l_newTopDirData, FileSystem.UnicodeNorm.FAIL, p_context);
			l_newDir = l_newTopDir.getFileSystemDirectory(true, p_context);
    }
    else // the new user home dir is NOT a top level dir
    {
			String l_parentName = FileSystemUtil.getParentFullName(p_newHomeDirName);

			FileSystemDirectory l_parentPathDir = (FileSystemDirectory)FileSystem.findEntry(p_newHomeDirVServer, l_parentName, false, p_context);
			if(l_parentPathDir == null)
				throw new AdminInputException("AdminReqHandler:3383", "NEWHOMEDIRECTORY_PARENT_NONEXISTENT_FORMAT", new String[]{l_parentName}, p_context);

			String l_dirName = FileSystemUtil.getBaseName(p_newHomeDirName);
			CreateDirectoryData l_newDirData = new CreateDirectoryData(p_newHomeDirVServer, l_parentName, l_dirName, p_ownerPrincipalID);
			l_newDir = FileSystem.createDirectoryWithNorm(l_newDirData, FileSystem.UnicodeNorm.FAIL, p_context);
			l_newDir.setOwner(p_ownerPrincipalID);
    }

		String l_trashcanPath = null;
		if(p_userHomeDir != null)
			l_trashcanPath = p_userHomeDir.getTrashcanPath();

		// Only the last segment of the old trash can path is kept and placed under the new home,
		// so "/old/bob/trash" becomes "<new home>/trash".
		if(l_trashcanPath != null && !l_trashcanPath.equals(""))
		{
			l_newDir.changeTrashcan(p_newHomeDirName + "/" + FileSystemUtil.getBaseName(l_trashcanPath));
		}

		return(l_newDir);
	}
}
