package com.bridelin.storageServer.admin;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.InternalUser;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.DuplicatePrincipalException;
import com.bridelin.security.api.InvalidIDException;
import com.bridelin.security.api.PasswordException;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.BandwidthAdministrator;
import com.bridelin.storageServer.admin.api.RecoveryManager;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.storageServer.api.webApplication.ServletContextConfigData;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminReqHandler
{

  private boolean m_returnStatus = true;
  private String m_returnMsg = "";
  private HashMap m_parameters = new HashMap();




  /**
   * Recover external storage for the given context.
   *
   * @return true if processing can continue to the next page, false if we have shown a confirmation page first.
   */
  public boolean recoverExternalStorage(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context)
  throws BridelinException, AdminInputException
  {
    try
    {
      if (ServletUtil.getStringParameter(p_req, "Recover", "").equals("Recover"))
      {
        m_returnMsg = recoverSelected(p_req, p_res, p_context, p_req.getParameterValues("ExternalStorageURL"));
      }
      else if (ServletUtil.getStringParameter(p_req, "Recover", "").equals("Recover All"))
      {
        m_returnMsg = recoverAll(p_req, p_res, p_context);
      }
      else if (ServletUtil.getStringParameter(p_req, "Recover", "").equals("Stop Recovery"))
      {


        boolean l_force = InternalAdminUtil.getBooleanParameter(p_req, "force", Boolean.FALSE);

        // Without force=true the first request only shows a confirmation page; the page resubmits
        // "Stop Recovery" so the next request comes back here.
        if (!l_force)
        {
          HashMap l_passThroughParams = new HashMap();
          l_passThroughParams.put("Recover", "Stop Recovery");

          InternalAdminUtil.showConfirmPage(p_req, p_res, null,
            "XM_MESSAGE_CONFIRM_CANCEL_RECOVERY", null, "BUTTON_OK", "BUTTON_CANCEL", "listexternalstorageurls.jsp", "listexternalstorageurls.jsp",
            l_passThroughParams, "CATEGORY_CONTENT_MANAGEMENT", null, "ITEM_RECOVERY", "RecoverExternalStorage");

          // False tells the caller a page was already written and it must not forward to the next
          // page.
          return false; // indicate that we have shown an intermediate page.
        }


        m_returnMsg = stopRecovery(p_req, p_res, p_context);
      }
      else
      {
        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_MESSAGE_INVALID_ACTION");
      }
    }
    catch (BridelinException l_xe)
    {
      // Storage and input errors pass through unchanged so their own messages reach the admin
      // page; other Bridelin errors are wrapped.
      if (l_xe instanceof StorageServerException)
        throw (StorageServerException)l_xe;
      else if (l_xe instanceof AdminInputException)
        throw (AdminInputException)l_xe;
      else
        throw new StorageServerException("AdminReqHandler:1086", l_xe, p_context);
    }


    // Trace logging runs only when recovery completed without showing a confirmation page.
    if (XSSLog.m_bAdminTrace) XSSLog.log(35,
      "AdminReqHandler:712 recoverExternalStorage", m_returnMsg, "By " + p_req.getRemoteAddr());

    return true; // OK to continue to next page

  }




  /** 
   * Performs an ExternalStorageCheck() against any external
   * storage URLs that were selected.
   */
  public void externalStorageCheck(HttpServletRequest p_req, Context p_context)
  throws BridelinException, AdminInputException
  {
    String l_logFile = ServletUtil.getStringParameter(p_req, "logfile", "");

    // Make sure a log file was specified and that it is either an existing
    // file that can be written to, or a file in a directory that exists.
    if (l_logFile.equals("")) 
       throw new AdminInputException("AdminReqHandler:1705", "ADMINREQHANDLER_ORPHANED_CONTENT_LOGFILE_NEEDED", p_context);
    File l_file = new File(l_logFile);
    // A new log file is accepted when its parent directory exists; an existing path must be a
    // writable regular file. A bare name like "log.txt" has no parent and is rejected.
    if (!l_file.exists()) {
        File l_parent = l_file.getParentFile();
        if ((l_parent == null) || (!l_parent.exists()))
            throw new AdminInputException("AdminReqHandler:1812", "ADMINREQHANDLER_ORPHANED_CONTENT_LOGFILE_INVALID", p_context);
	}
	else if ((!l_file.isFile()) || (!l_file.canWrite()))
        throw new AdminInputException("AdminReqHandler:1818", "ADMINREQHANDLER_ORPHANED_CONTENT_LOGFILE_INVALID", p_context);

    try
    {
        // Only the "Cleanup" button runs the check; any other value skips it but still sets the
        // report message.
        if (ServletUtil.getStringParameter(p_req, "Clean", "").equals("Cleanup"))
        {
            // User wants to run the checks.
            
            String[] l_storageurls = p_req.getParameterValues("ExternalStorageURL");
            if (l_storageurls == null)
                throw new AdminInputException("AdminReqHandler:1775", "ADMINREQHANDLER_ORPHANED_CONTENT_NO_STORAGE_LOCATIONS", p_context);

            // Trace through the list of storage locations that the user picked
            // and make sure that the user selected at least one.  If they don't
            // tell them to pick one!
            boolean l_checkInProgress = false;
            // see if we should try to move the Systems objects...
            boolean l_moveOrphans = ServletUtil.getStringParameter(p_req, "moveOrphanedSystems", "off").equalsIgnoreCase("on");

            Vector l_pickedStorageVector = new Vector();
            for (int i = 0; i < l_storageurls.length; i++) 
            {
                // Checkbox names follow the URL positions, so "chbExtStorage2" selects the third
                // URL in the submitted list.
                if (ServletUtil.getStringParameter(p_req, "chbExtStorage" + i, "").equals("on"))
                {
                    l_pickedStorageVector.add(l_storageurls[i]);
                    l_checkInProgress = true;
                }
            }
            // URLs submitted without any ticked checkbox count as no selection.
            if (!l_checkInProgress) 
               throw new AdminInputException("AdminReqHandler:1785", "ADMINREQHANDLER_ORPHANED_CONTENT_NO_STORAGE_LOCATIONS", p_context);

            // We have a list of storage locations that we want to
            // run the cleanup on, so run it.
            String[] l_pickedUrls = new String[l_pickedStorageVector.size()];
            l_pickedUrls = (String[])l_pickedStorageVector.toArray(l_pickedUrls);
            RecoveryManager.ExternalStorageCheck(l_pickedUrls, l_logFile, l_moveOrphans);
        }

    }
    catch (BridelinException l_xe)
    {
      if (l_xe instanceof AdminInputException)
        throw (AdminInputException)l_xe;
      else
        throw l_xe;
    }

    m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_ORPHANEDCONTENTREPORT_FORMAT", l_logFile);

    if (XSSLog.m_bAdminTrace) XSSLog.log(35,
      "AdminReqHandler:1470 cleanupOrphanedContent", m_returnMsg, "By " + p_req.getRemoteAddr());

  }




  /**
   * Checks that user creation is enabled and that the user does not exist yet, and keeps
   * the entered values for the confirmation step.
   */
  public void verifyUser(HttpServletRequest p_req, Context p_context) throws AdminInputException, StorageServerException, BridelinException
  {
    ServletContextConfigData l_config = ServletContextConfigData.getServletContextConfig(p_req.getContextPath());
    PrincipalManagerBase l_preferredPMImpl = PrincipalManager.getPreferredPrincipalManagerImpl(l_config);

    // Check that creating users is enabled by the principal manager plugin implementation
    if (!l_preferredPMImpl.isCreateUserEnabled())
      throw new StorageServerException("AdminReqHandler:1513 - create user not enabled by plugin Principal manager", p_context);

    String l_newUsername = ServletUtil.getStringParameter(p_req, "name", "");
    String l_userLocation = ServletUtil.getStringParameter(p_req, "userlocation", "");
    String l_newUserTemplateName = ServletUtil.getStringParameter(p_req, "newUserTemplate", "");

    // Test for duplicate userid/userlocation combination, throw error if found
    UserBase l_user = PrincipalManager.findUser(l_newUsername, l_userLocation);
    // A user with the same name and location already present stops the check before anything is
    // stored.
    if (l_user != null)
    {
      throw new AdminInputException("AdminReqHandler:1995", "ERROR_DUPLICATE_USER", p_context);
    }

    // Recreates the map if something cleared it, so the entered values can always be stored for
    // the confirmation step.
    if (m_parameters == null)
      m_parameters = new HashMap();

    m_parameters.put("name", l_newUsername);
    m_parameters.put("userlocation", l_userLocation);
    m_parameters.put("newUserTemplate", l_newUserTemplateName);
  }


  /**
   * Adds a user and sets up the user's home directory, either directly or through a new user template.
   */
  public void addUser(HttpServletRequest p_req, Context p_context) throws AdminInputException, StorageServerException, BridelinException
  {
    ServletContextConfigData l_webApp = ServletContextConfigData.getServletContextConfig(p_req.getContextPath());
    PrincipalManagerBase l_preferredPMImpl = PrincipalManager.getPreferredPrincipalManagerImpl(l_webApp);

    // Check that creating users is enabled by the principal manager plugin implementation
    if (!l_preferredPMImpl.isCreateUserEnabled())
      throw new StorageServerException("AdminReqHandler:1513 - create user not enabled by plugin Principal manager", p_context);

    // Only the DefaultPrincipalManager class gets the extra user location check below; a subclass
    // or other plugin does not.
    boolean l_usingBridelinImpls = l_preferredPMImpl.getClass().getName().equals("com.bridelin.security.DefaultPrincipalManager");

    VirtualServer l_homeVServer;
    String l_newUsername = ServletUtil.getStringParameter(p_req, "name", "");
    String l_password = ServletUtil.getStringParameter(p_req, "password", "");
    String l_password2 = ServletUtil.getStringParameter(p_req, "password2", "");
    String l_userLocation = ServletUtil.getStringParameter(p_req, "userlocation", "");
    String l_homeVServerName = ServletUtil.getStringParameter(p_req, "homevserver", "");
    String l_homeDirName = ServletUtil.getStringParameter(p_req, "homedir", "").trim();
    // The full name defaults to the user name when the field is absent.
    String l_fullName = ServletUtil.getStringParameter(p_req, "fullname", l_newUsername);
    String l_email = ServletUtil.getStringParameter(p_req, "email", "");
    String l_language = ServletUtil.getStringParameter(p_req, "language", "en");
    String l_timezone = ServletUtil.getStringParameter(p_req, "timezone", "GMT");
    String l_newUserTemplateName = ServletUtil.getStringParameter(p_req, "newUserTemplate", "");
    int l_dateFormat = ServletUtil.getIntParameter(p_req, "dateformat", 1);
    String l_createHomeDir = ServletUtil.getStringParameter(p_req, "createHomeDir", "OFF");

    String l_homeDirParentName = null;

    // Verify that all required forms fields are not null
    if ( l_newUsername.equals("")
      || l_password.equals("")
      || l_userLocation.equals("") )
    {
      throw new AdminInputException("AdminReqHandler:1559", "USER_USERNAME_LOCATION_PASSWORD_REQUIRED", p_context);
    }

    if (l_homeDirName.equals(""))
    {
      throw new AdminInputException("AdminReqHandler:1562", "USER_HOME_DIRECTORY_REQUIRED", p_context);
    }

    // Verify that the supplied email address is valid
    if (!l_email.equals("") && !UserBase.isValidEmailAddress(l_email))
    {
      throw new AdminInputException("AdminReqHandler:2261", "INVALID_EMAIL_ADDRESS", p_context);
    }

    // If we're using the Bridelin principal manager implementation, do an additional check to
    // see if the specified user location (virtual server name) is valid.  For non-DefaultPrincipalManager
    // implementation, assume the user location specification is correct.
    if (l_usingBridelinImpls)
    {
      VirtualServer l_userVServer = VirtualServer.find(l_userLocation);
      if (l_userVServer == null)
      {
        throw new StorageServerException("AdminReqHandler:1551 - Invalid virtual server name", p_context);
      }
    }

    l_homeVServer = VirtualServer.find(l_homeVServerName);

    // make sure the directory path has a leading slash and no trailing slash.
    if (!l_homeDirName.startsWith("/"))
       l_homeDirName = "/" + l_homeDirName;
    if (l_homeDirName.endsWith("/"))
       l_homeDirName = l_homeDirName.substring(0,l_homeDirName.length()-1);

    l_homeDirParentName = FileSystemUtil.getParentFullName(l_homeDirName);

    // Verify that the two passwords match
    if (!l_password.equals(l_password2))
    {
      throw new AdminInputException("AdminReqHandler: 1572", "USER_UNMATCHED_PASSWORDS", p_context);
    }

    // Encrypt the password before handing it to the principal manager.
    byte [] l_encryptPassword = InternalUser.encryptPassword(l_password);

    // Attempt to create the new user.
    // Throws a BridelinException if there's a problem.
    UserBase l_user;

    boolean l_success = false;
    try
    {
      // this call creates an "unregistered" user; registerUser() below completes the creation.
      l_user = l_preferredPMImpl.createUnregisteredUser(l_newUsername, l_userLocation,
          l_encryptPassword, l_fullName, l_homeDirName, l_homeVServer, l_dateFormat, l_timezone, l_language,
          l_email, p_context.getContextUser().getPrincipalID());

      // Now "register" the user.
      l_success = l_preferredPMImpl.registerUser(l_user.getPrincipalID(), l_user.getRegisterUserToken());

      // l_success is checked after the home directory has been handled below.
    }
    catch (BridelinException l_xe)
    {
      if (l_xe instanceof DuplicatePrincipalException)
      {
        // l_homeVServer may be null here when the home server name did not match, which would stop
        // this log line.
        if (XSSLog.m_bInfo) XSSLog.log(36,
          "AdminReqHandler:1480", "Duplicate user '" + l_newUsername + "' on location '"  + l_homeVServer.getName() + "' cannot be created.");

        throw new AdminInputException("AdminReqHandler:1593", "ERROR_DUPLICATE_USER", p_context);
      }
      else if (l_xe instanceof InvalidIDException)
      {
        throw new AdminInputException("AdminReqHandler:1595", "ERROR_INVALID_USERID", p_context);
      }
      else if (l_xe instanceof PasswordException)
      {
        throw new AdminInputException("AdminReqHandler:1597", "ERROR_SHORT_PASSWORD", p_context);
      }
      else
        throw new StorageServerException("AdminReqHandler:1600", l_xe, p_context);
    }



    FileSystemEntry l_homeDir = null;
    // This status is the default and is reported unless a later branch replaces it.
    String l_dirStatus = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_USERADD_DIRSTATUS_NOTEXIST_FORMAT", l_homeVServer.getName() +
          l_homeDirName);
    try
    {
      boolean l_initalizeUser = false;
      // The literal "**NONE**" is the form value for no template; an empty template name does not
      // take this branch and is looked up as a template.
      if( l_newUserTemplateName.equals("**NONE**"))
      {
        // No user template was used
        // Attempt to find the user's specified home directory
        l_homeDir = FileSystem.findEntry(l_homeVServer, l_homeDirName, false, p_context);

        // When the directory is absent and creation was not requested, the user is not initialized
        // and the home directory stays null.
        if (null == l_homeDir)
        {
          // Home directory does not exist, so create it if requested
          if (l_createHomeDir.equals("ON"))
          {
            l_homeDir = createHomeDir(l_homeDirName, l_homeVServer, l_user.getPrincipalID(), p_context);
            l_initalizeUser = true;
            // l_homeDirName is the full path for the home directory
            l_dirStatus = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_USERADD_DIRSTATUS_CREATED_FORMAT", l_homeVServer.getName() +
                  l_homeDirName);
          }
        }
        else
        {
          // The home directory already exists; leave it as it is but still initialize the user.
          l_dirStatus = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_USERADD_DIRSTATUS_EXISTS_FORMAT", l_homeVServer.getName() +
                l_homeDirName);
          l_initalizeUser = true;
        }
      }
      else
      {
        // A user template was used
        NewUserTemplate l_newUserTemplate = NewUserTemplate.find(l_newUserTemplateName, p_context);

        if (l_newUserTemplate == null)
        {
          throw new AdminInputException("AdminReqHandler:2414", "XM_ERROR_USER_TEMPLATE_NOT_FOUND", new String[]{l_newUserTemplateName},
              p_context);
        }


        // Create the user's home directory with the specified template.
        // If the template has a parent directory path, the home directory is created under it
        // by its base name; otherwise the full home directory path is used.
        String l_parentDirPath = l_newUserTemplate.getHomeDirectoryParentPath();

        // A template parent path of null, empty or "/" means no parent, so the whole home path is
        // used and the virtual server comes from the template, replacing the one chosen on the
        // form.
        if (l_parentDirPath == null || l_parentDirPath.equals("") || l_parentDirPath.equals("/"))
        {
          // use the full home directory path on the virtual server taken from the template
          l_homeVServer = l_newUserTemplate.getHomeDirectoryVirtualServer();
          l_newUserTemplate.getHomeDirectoryTemplate().createForNewUser(l_homeVServer, l_user, l_homeDirName, p_context, "");
        }
        else
        {
          // the template has a parent path under which we need a directory name only.
          String l_homeDirBaseName = FileSystemUtil.getBaseName(l_homeDirName);
          l_newUserTemplate.getHomeDirectoryTemplate().createForNewUser(l_homeVServer, l_user, l_homeDirBaseName, p_context, l_parentDirPath);
        }

        // a user template was used and the home directory was created
        l_homeDir = l_user.getHomeDirectory(p_context);
        l_dirStatus = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_USERADD_TEMPLATE_USED_FORMAT",
          new String[]{l_homeVServer.getName() + l_homeDir.getName(), l_newUserTemplateName});

        l_initalizeUser = true;
      }


      // let principal manager initialize if needed
      if (l_initalizeUser)
      {
        // initializes the user only if the user has a home directory
        InternalUser l_internalUser = new InternalUser(l_user);
        // When initialization reports false, a note about home directory permissions is appended
        // to the status instead of failing the request.
        if (!l_internalUser.initializeUserIfHasHome(p_context))
        {
            l_dirStatus = l_dirStatus + " " + InternalAdminUtil.translateAdminString(p_req, "XM_MESSAGE_HOME_DIR_PERMISSIONS");
        }
      }
    }
    catch (BridelinException l_xe)
    {
      if (l_xe instanceof NoSuchParentDirectoryException)
      {
        // A missing parent is not thrown; the user already exists, so the method carries on and
        // reports the problem through the status text while marking the result as not fully
        // successful.
        m_returnStatus = false; // the home directory could not be created because its parent is missing
        l_dirStatus = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_USERADD_NO_PARENT_DIR_FORMAT",
          new String[]{l_homeVServer.getName() + l_homeDirName, l_homeVServer.getName() + l_homeDirParentName});

      }
      else
      {
        throw l_xe;
      }
    }
    catch (Exception l_uee)
    {
      throw new StorageServerException("AdminReqHandler:1789 - error creating user home directory", l_uee, p_context);
    }
    // A null home directory keeps the "does not exist" status set earlier unless the status text
    // is empty.
    if (l_homeDir == null)
    {
      if ((l_dirStatus == null) || (l_dirStatus.equals("")))
      {
        l_dirStatus = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_USERADD_DIRSTATUS_NOTEXISTNOTCREATED_FORMAT", l_homeVServer.getName() + l_homeDirName);
      }
    }
    else
    {
      // The entry found at the home path may be a file; the status then says it is not a
      // directory, but the rest of the method still uses it.
      if (!(l_homeDir instanceof FileSystemDirectory))
      {
        l_dirStatus = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_USERADD_DIRSTATUS_NOTDIRECTORY");
      }
    }

    // Registration failure is only reported here, after the home directory has been handled, so
    // the directory work still runs for a user whose registration returned false.
    if (!l_success)
    {
      throw new StorageServerException("AdminReqHandler:1681 - Could not register new user account.", p_context);
    }

    try
    {
      m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_USERADD_SUCCESS_FORMAT", l_user.getDisplayName());
    }
    catch (BridelinException p_xe)
    {
      if (p_xe instanceof StorageServerException)
        throw (StorageServerException)p_xe;
      else
        throw new StorageServerException("Failure to get new user's display name.", p_xe, p_context);
    }

    // Make the OWNER@PUBLIC access control entry on the new user's home directory non-deletable.
    try
    {
      // Nothing is protected when no home directory was found or created.
      if (l_homeDir != null)
      {
        AccessControlEntry l_accessControlEntry = l_homeDir.getAccessControlEntry("OWNER@PUBLIC");
        l_accessControlEntry.setDeleteable(false);
      }
    }
    catch (BridelinException l_xe)
    {
      if (l_xe instanceof StorageServerException)
        throw (StorageServerException)l_xe;
      else
        throw new StorageServerException("Failure to set access control on new user directory", l_xe, p_context);
    }
    
    addToReturnMsg(l_dirStatus);

    if (XSSLog.m_bAdminTrace) XSSLog.log(35,
      "AdminReqHandler:1050", m_returnMsg, "By " + p_req.getRemoteAddr());

  }


  /*
   * Creates the home directory with the new user quota, trashcan and owner settings.
   * A path directly below the root becomes a top level directory; otherwise a
   * subdirectory is created in the existing parent directory.
   */
  public FileSystemDirectory createHomeDir(String p_homeDirName, VirtualServer p_homeVServer, String p_ownerPrincipalID, Context p_context) throws BridelinException
  {
    // The caller passes a path with a leading slash and no trailing slash.
    int l_finalSlashIndex = p_homeDirName.lastIndexOf("/");
    // A slash only at index 0, as in "/alice", means the directory sits directly below the root
    // and must be created as a top level directory. "/home/alice" has its last slash at 5 and goes
    // to the subdirectory branch with parent "/home" and name "alice".
    if (l_finalSlashIndex == 0)
    {
      // a top level directory is required. 
      CreateTopLevelDirectoryData l_createData = new CreateTopLevelDirectoryData(p_homeVServer, p_homeDirName, Parameters.getNewUserDocumentStore(), p_ownerPrincipalID);
      l_createData.setBandwidthQuota(Parameters.getNewUserBandwidthQuotaBytes());
      // the quota parameter is in megabytes, the create data expects bytes
      l_createData.setQuota(Parameters.getNewUserDirectoryQuotaMBytes()*1024L*1024L);
      // The trashcan lives inside the home directory, so "/alice" gets "/alice/trash".
      l_createData.setTrashcan(p_homeDirName + "/trash");
      l_createData.setQuotaProtectedFlag(true);
      FileSystemTopLevelDirectory l_dir = FileSystem.createTopLevelDirectoryWithNorm(l_createData, FileSystem.UnicodeNorm.FAIL, p_context);
      FileSystemDirectory l_dirTop = l_dir.getFileSystemDirectory(true, p_context);
      // A new-user bandwidth quota of -2 skips the explicit limit change; any other value,
      // including the one already put into the create data, is applied to the created directory.
      if (Parameters.getNewUserBandwidthQuotaBytes() != -2)
         BandwidthAdministrator.changeBandwidthQuotaLimit(l_dirTop,Parameters.getNewUserBandwidthQuotaBytes(), p_context);
      return l_dirTop;
    }
    else
    {
      // a subdirectory with a parent directory
      String l_parentName = p_homeDirName.substring(0, l_finalSlashIndex);
      String l_dirName = p_homeDirName.substring(l_finalSlashIndex+1);
      CreateDirectoryData l_createDirData = new CreateDirectoryData(p_homeVServer, l_parentName, l_dirName, p_ownerPrincipalID);
      l_createDirData.setQuota(Parameters.getNewUserDirectoryQuotaMBytes()*1024L*1024L);
      l_createDirData.setQuotaProtectedFlag(true);
      l_createDirData.setTrashcan(p_homeDirName + "/trash");
      FileSystemDirectory l_dir = FileSystem.createDirectoryWithNorm(l_createDirData, FileSystem.UnicodeNorm.FAIL, p_context);
      l_dir.setOwner(p_ownerPrincipalID);
      // The owner is set again after creation, beyond the owner passed in the create data.
      return l_dir;
    }
  }


}
