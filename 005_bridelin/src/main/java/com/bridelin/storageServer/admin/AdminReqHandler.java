package com.bridelin.storageServer.admin;

import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.webApplication.ServletContextConfigData;
import com.bridelin.util.AsciiUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

public class AdminReqHandler {

  /**
   * Used to signal whether the administrative action was successful or not (true = successfully and good to
   * continue, false = the context is not committed).
   */
  private boolean m_returnStatus = true;

  /**
   * Message text returned to be rendered as the body of the displayed page.
   */
  private String m_returnMsg = "";

  /**
   * If set, this value will be used as the target for the resulting action.
   */
  private String m_overriddenTarget = null;

  /** The parameters to be passed from actionDispatch to doTarget */
  private HashMap m_parameters = new HashMap();

  // Indicates that all principals related to a given LDAP userid should be deleted
  public static final String LDAP_CLEANUP_PRINCIPAL_IDS = "##deletePrincipal##";

  /* Trash Folder support */
  public static final String SET_TRASH_LOCALLY = "setTrashLocally";
  public static final String SET_TRASH_RECURSIVELY = "setTrashRecursively";

  public static final String USE_EXISTING_TRASH_FOLDER = "useExistingTrashFolder";
  public static final String USE_NEW_TRASH_FOLDER = "useNewtrashFolder";
  public static final String USE_NO_TRASH_FOLDER = "useNoTrashFolder";
  public static final String RENAMED_TRASHCAN = "renamed_trashcan";
  private static final int DELETE_NEVER = 0;

  /** Action for finding a global group */
  public static final String ACTION_FIND_GLOBAL_GROUP = "FindGlobalGroup";

  /** Action for finding a global group for the superuser */
  public static final String ACTION_FIND_GLOBAL_GROUP_FOR_SUPERUSER = "FindGlobalGroupForSuperuser";

  /** Action for setting the superuser group */
  public static final String ACTION_SET_SUPERUSER_GROUP = "SetSuperuserGroup";

  public static final String OPTION_SECURITY_NONE = "XY_OPTION_NONE";

  /** Action for finding a user */
  public static final String ACTION_FIND_USER = "FindUser";

  /** A request attribute indicating the selected virtual server. */
  public static final String SELECTED_SERVER = "SelectedServer";

  /**
   * Dispatches and processes, or performs, the administrative action requested. Eventually the
   * doTarget method will be called, to finish handling the request.
   * 
   * @param p_adminReq The admin request object with the form data and the passed request.
   * @param p_resp The response object to be acted upon by doTarget.
   * @param p_servlet The servlet that called the handler.
   * @exception Exception Thrown if an internal error occurs.
   */
  public void actionDispatch(AdminRequest p_adminReq, HttpServletResponse p_resp,
      HttpJspPage p_servlet) throws Exception {
    HttpServletRequest p_req=p_adminReq.getRequest();
    Context l_context = null;
    boolean l_bDoTarget = true;
    try {
      try {
        String l_action = p_adminReq.getAction();
        //
        // Set up and enter transaction, if needed
        //
        ServletContextConfigData l_config = ServletContextConfigData.getServletContextConfig(p_adminReq.getRequest());
        l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr() + " " + l_action);
        l_context.setContextConfigData(l_config);
        if (XSSLog.m_bAdminTrace) {
          XSSLog.log(35, "AdminReqHandler:162", "Action=" + l_action);
        }
        // Check for appropriate actions
        if (l_action.equals("") == true) {
          throw new StorageServerException("AdminReqHandler:118 - No action specified in request", l_context);
        }
        if (l_action.equals("ModifyWikiTempDefDir") == true) {
          modifyWikiTemplateDefaultDir(p_req, l_context);
        }
        else if (l_action.equals("shutdownServer") == true) {
          shutdownServer(p_req, l_context);
        }
        else if (l_action.equals("AddVirtualServer") == true) {
          l_bDoTarget = addVirtualServer(p_req, p_resp, l_context);
        }
        else if (l_action.equals("AddNetworkAddress") == true) {
          addNetworkAddress(p_req, l_context);
        }
        else if (l_action.equals("DeleteNetworkAddress") == true) {
          deleteNetworkAddress(p_req, l_context);
        }
        // i18n-related actions
        else if (l_action.equals("AddLanguage") == true) {
          addLanguage(p_req, l_context);
        }
        else if (l_action.equals("DeleteLanguage") == true) {
          deleteLanguage(p_req, l_context);
        }
        else if (l_action.equals("AddServerGroup") == true) {
          addServerGroup(p_req, l_context);
        }
        else if (l_action.equals("DeleteServerGroup") == true) {
          deleteServerGroup(p_req, l_context);
        }
        else if (l_action.equals("AddTimezone") == true) {
          addTimezone(p_req, l_context);
        }
        else if (l_action.equals("DeleteTimezone") == true) {
          deleteTimezone(p_req, l_context);
        }
        else if (l_action.equals("AddTopLevelDirectory") == true) {
          addTopLevelDirectory(p_req, l_context);
        }
        else if (l_action.equals("AddRegularDirectory") == true) {
          addRegularDirectory(p_req, l_context);
        }
        else if (l_action.equals("ModifyFile") == true) {
          modifyFile(p_req, l_context);
        }
        else if ((l_action.equals("ModifyTopDirectoryPermissions") == true)
            || (l_action.equals("ModifyDirectoryPermissions") == true)) {
          // permission changes may be staged in batches, so this command is handled
          // a little differently.
          boolean l_isTopLevelDirectory = false;
          if (l_action.equals("ModifyTopDirectoryPermissions") == true) {
            l_isTopLevelDirectory = true;
          }
          else if (l_action.equals("ModifyDirectoryPermissions") == true) {
            l_isTopLevelDirectory = false;
          }
          String l_cascadeParameter =
              ServletUtil.getStringParameter(p_req, "cascade", "cascadeNo");
          // In transaction processing mode 1, a cascading change ("cascadeOverwrite" or
          // "cascadeChanges") goes through the batched handler; its result text becomes the page
          // message.
          if ((Parameters.getTransactionProcessingMode() == 1)
              && (l_cascadeParameter.equalsIgnoreCase("cascadeOverwrite")
                  || l_cascadeParameter.equalsIgnoreCase("cascadeChanges"))) {
            // Batched cascading permission changes run without this context, so it is rolled back
            // and nulled here; the null makes the commit step and the finally block skip it.
            l_context.rollbackContext();
            l_context = null;
            // the permission change is handled as a batched process,
            // so the context here is not committed
            m_returnMsg =
                AdminPermissionsHandlerBatched.modifyAccessControlEntry(p_req, l_isTopLevelDirectory);
          }
          else if ((Parameters.getTransactionProcessingMode() == 0)
              || ((Parameters.getTransactionProcessingMode() != 0)
              && (l_cascadeParameter.equalsIgnoreCase("cascadeNo")))) {
            // revert to normal mode of doing things
            if (l_isTopLevelDirectory) {
              modifyTopLevelDirectoryPermissions(p_req, l_context);
            }
            else {
              if (l_isTopLevelDirectory) {
                throw new WFSSecurityException("AdminReqHandler:220 - Invalid Action: " + l_action
                    + " with cascade parameter " + l_cascadeParameter);
              }
              modifyDirectoryPermissions(p_req, l_context);
            }
          }
          else {
            String l_errMsg =
                "AdminReqHandler:220 - Invalid processing mode: "
                    + Parameters.getTransactionProcessingMode() + " with cascade parameter "
                    + l_cascadeParameter;
            throw new WFSSecurityException(l_errMsg);
          }
        }
        else if (l_action.equals("ModifyFilePermissions") == true) {
          modifyFilePermissions(p_req, l_context);
        }
        else if (l_action.equals("DeleteEntry") == true) {
          l_bDoTarget = deleteEntry(p_adminReq, p_resp, l_context);
        }
        else if (l_action.equals("ModifyDocStore") == true) {
          modifyDocStore(p_req, l_context);
        }
        else if (l_action.equals("ModifyConnectionPool") == true) {
          modifyConnectionPool(p_req, l_context);
        }
        else if (l_action.equals("DeleteConnectionPool") == true) {
          deleteConnectionPool(p_req, l_context);
        }
        else if (l_action.equals("CreateConnectionPool") == true) {
          createConnectionPool(p_req, l_context);
        }
        else if (l_action.equals("VerifyUser") == true) {
          verifyUser(p_req, l_context);
        }
        else if (l_action.equals("AddUser") == true) {
          addUser(p_req, l_context);
        }
        else if (l_action.equals("ModifyUser") == true) {
          modifyUser(p_req, l_context);
        }
        else if (l_action.equals("ModifyUserHomeDir") == true) {
          l_bDoTarget = modifyUserHomeDir(p_req, p_resp, l_context);
        }
        else if (l_action.equals("ModifyUserName") == true) {
          l_bDoTarget = modifyUserName(p_req, p_resp, l_context);
        }
        else if (l_action.equals("DeleteUser") == true) {
          deleteUser(p_req, l_context);
        }
        else if (l_action.equals("ModifyParameters") == true) {
          modifyParameters(p_req, p_servlet, l_context);
        }
        else if (l_action.equals("ModifySGParameters") == true) {
          modifySGParameters(p_req, p_servlet, l_context);
        }
        else if (l_action.equals("RecoverExternalStorage") == true) {
          l_bDoTarget = recoverExternalStorage(p_req, p_resp, l_context);
        }
        else if (l_action.equals("Migrate") == true) {
          migrateContent(p_req, l_context, p_servlet);
        }
        else if (l_action.equals("ExternalStorageCheck") == true) {
          externalStorageCheck(p_req, l_context);
        }
        else if (l_action.equals("AddGlobalGroup") == true) {
          addGlobalGroup(p_req, l_context);
        }
        else if (l_action.equals("DeleteGlobalGroup") == true) {
          deleteGlobalGroup(p_req, l_context);
        }
        else if (l_action.equals("AddUsersToGlobalGroup") == true) {
          addUsersToGlobalGroup(p_req, l_context);
        }
        else if (l_action.equals("DeleteSingleUserFromGlobalGroup") == true) {
          removeSingleUserFromGlobalGroup(p_req, l_context);
        }
        else if (l_action.equals("DeleteUsersFromGlobalGroup") == true) {
          removeUsersFromGlobalGroup(p_req, l_context);
        }
        else if (l_action.equals("ModifyGlobalGroup") == true) {
          modifyGlobalGroup(p_req, l_context);
        }
        else if (l_action.equals("AddStorageLocation") == true) {
          addStorageLocation(p_req, l_context);
        }
        else if (l_action.equals("ModifyStorageLocation") == true) {
          modifyStorageLocation(p_req, l_context);
        }
        else if (l_action.equals("MigrateDocStore") == true) {
          migrateDocStore(p_req, l_context);
        }
        else if (l_action.equals("VirusRescan") == true) {
          virusRescan(p_req, l_context);
        }
        else if (l_action.equals("SetPrimaryNetworkAddress") == true) {
          setPrimaryNetworkAddress(p_req, l_context);
        }
        else if (l_action.equals("ModifyVirusScanParameters") == true) {
          modifyVirusScanParameters(p_req, l_context);
        }
        else if (l_action.equals("ModifyAnyParameter") == true) {
          modifySingleParameter(p_req, l_context);
        }
        // -- User Model Wizard
        else if (l_action.equals("UserModelWizardStartPage") == true) {
          dispatchUserModelWizard(p_req, l_context);
        }
        else if (l_action.equals("UserModelActiveDirectory") == true) {
          l_bDoTarget = chooseActiveDirectoryDefaults(p_req, p_resp, l_context);
        }
        else if (l_action.equals("UserModelOtherLDAPServer") == true) {
          l_bDoTarget = chooseOtherLDAPDefaults(p_req, p_resp, l_context);
        }
        else if (l_action.equals("UserModelCustom") == true) {
          setCustomUserModel(p_req, l_context);
        }
        // - SMB admin
        else if (l_action.equals("AddSMBShare") == true) {
          addSMBShare(p_req, l_context);
        }
        else if (l_action.equals("DeleteSMBShare") == true) {
          deleteSMBShare(p_req, l_context);
        }
        else if (l_action.equals("ModifySMBShare") == true) {
          modifySMBShare(p_req, l_context);
        }
        else if (l_action.equals("ModifySMBParameters") == true) {
          modifySMBParams(p_req, p_servlet, l_context);
        }
        else if (l_action.equals("LdapUserCleanup") == true) {
          ldapUserCleanup(p_req, p_resp, l_context);
        }
        else if (l_action.equals("ImportWorkflowDefinition") == true) {
          importWorkflowDefinition(p_adminReq, p_resp, l_context);
        }
        else if (l_action.equals("ModifyWorkflowParameters") == true) {
          modifyWorkflowParameters(p_req, l_context);
        }
        else if (l_action.equals("ModifyAppModule") == true) {
          modifyAppModule(p_req, l_context);
        }
        else if (l_action.equals("ModifyThreadCount") == true) {
          modifyThreadCount(p_req, l_context);
        }
        else if (l_action.equals("CreateLogTag") == true) {
          createLogTag(p_req, l_context);
        }
        else if (l_action.equals("EmptyLDAPCaches") == true) {
          flushLdapAndMembershipCaches(p_req, l_context);
        }
        else if (l_action.equals("ModifyRootDirectory") == true) {
          modifyRootDirectory(p_req, p_resp, l_context);
        }
        else if (l_action.equals("ModifyTopDirectory") == true) {
          modifyTopLevelDirectory(p_req, l_context);
        }
        else if (l_action.equals("ModifyDirectory") == true) {
          modifyDirectory(p_req, l_context);
        }
        else if (l_action.equals("ModifyBranding") == true) {
          modifyLogo(p_req, p_servlet, l_context);
        }
        else if (l_action.equals("ReloadParameters") == true) {
          reloadParameters(p_req, l_context);
        }
        else {
          throw new WFSSecurityException("AdminReqHandler:191 - Action not recognized: "
              + l_action);
        }
        // Only a context still held is committed; setting it to null afterwards stops the finally
        // block from rolling back work that has already been committed.
        if (m_returnStatus) {
          if (l_context != null) {
            l_context.commitContext();
            l_context = null;
          }
        }
      }
      finally {
        //
        // Do a precautionary rolback of the context
        //
        if (l_context != null) {
          // The rollback happens inside the inner try, so it has finished before any of the catch
          // blocks below log or rethrow the exception.
          l_context.rollbackContext();
        }
      }
    }
    catch (AdminInputException l_aie) {
      throw l_aie;
    }
    catch (DuplicateEntryException l_dee) {
      throw l_dee;
    }
    catch (AdminDirectoryChangeException l_adce) {
      // Only the wrapped cause is logged for a directory change error; if there is no cause,
      // nothing is logged before the rethrow.
      if (l_adce.getCause() != null) {
        XSSLog.logException(37, "AdminReqHandler:148", l_adce.getCause());
      }
      throw l_adce;
    }
    catch (Exception l_e) {
      // log all exceptions before rethrowing them
      XSSLog.logException(37, "AdminReqHandler:148", l_e);
      throw l_e;
    }
    // Handlers that have already written a confirmation page to the response return false, and
    // doTarget is skipped so that a second page is not rendered.
    if (l_bDoTarget == true) {
      doTarget(m_overriddenTarget, p_adminReq, p_resp, m_returnMsg, m_parameters);
    }
  }
  /**
   * Add a new Virtual Server on this instance of Bridelin.
   * 
   * @param p_req The request which provides the name of the virtual server to add.
   * @param p_context The Bridelin application context.
   * @return true Action took place and the doTarget method may be called to finish.
   *         false A confirmation page was shown instead and doTarget is not to be called now.
   * @throws StorageServerException An error occurred that should result in the error.jsp page
   *         rendering.
   * @throws AdminInputException An error occurred that allows retry with modified data on the
   *         original page.
   */
  public boolean addVirtualServer(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context)
      throws StorageServerException, AdminInputException {
    // Gather parameters
    String l_newVServer = ServletUtil.getStringParameter(p_req, "name", "");
    String l_host = ServletUtil.getStringParameter(p_req, "host", "");
    // -1 means the port was not supplied. The same sentinel is used for protocol, and together
    // with an empty host it decides whether a network address is added.
    int l_port = ServletUtil.getIntParameter(p_req, "port", -1);
    int l_protocol = ServletUtil.getIntParameter(p_req, "protocol", -1);
    boolean l_force = InternalAdminUtil.getBooleanParameter(p_req, "force", Boolean.FALSE);
    // Validate
    if (l_newVServer.equals("") == true) {
      throw new AdminInputException("AdminReqHandler:195", "ADMINREQHANDLER_VSERVER_NO_NAME",
          p_context);
    }
    if (!AsciiUtil.isAscii(l_newVServer)) {
      throw new AdminInputException("AdminReqHandler:232", "ADMINREQHANDLER_VSERVER_NOT_ASCII",
          p_context);
    }
    // A server is created only with a complete host, port and protocol, or when "force" confirms
    // creating it without an address. Otherwise a confirmation page is shown and false is
    // returned.
    if ((l_host.equals("") == false && l_port != -1
        && l_protocol != -1) || l_force) {
      // create the new virtual server
      try {
        // The server is created before its address is added. If adding the address then fails, the
        // exception unwinds to actionDispatch, which rolls back the context.
        VirtualServer.addNewVirtualServer(l_newVServer);
      }
      catch (BridelinException l_ie) {
        throw new StorageServerException("AdminReqHandler:187", l_ie, p_context);
      }
      //now, add the network address to it
      try {
        // Under "force" with incomplete address data, the server is created with no network
        // address.
        if (l_host.equals("") == false && l_port != -1
            && l_protocol != -1) {
          VirtualServer l_virtualServer = VirtualServer.find(l_newVServer);
          l_virtualServer.addNewNetworkAddress(l_protocol, l_host, l_port, p_context);
        }
      }
      catch (BridelinException l_ie) {
        // Any failure while adding the address is reported as the host and port already being in
        // use, so the form can be resubmitted.
        throw new AdminInputException("AdminReqHandler:262",
            "NETWORKADDRESS_ADD_ALREADY_USED_FORMAT", new String[] { l_host,
                Integer.toString(l_port) }, l_ie, p_context);
      }
      // Return with success
      m_returnMsg =
          InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_VSERVERADD_SUCCESS_FORMAT",
              new String[] { l_newVServer });
      if (XSSLog.m_bAdminTrace) {
        XSSLog.log(35, "AdminReqHandler:10", m_returnMsg, "By " + p_req.getRemoteAddr());
      }
      return true;
    }
    // ask for confirmation before creating a virtual server without a network address
    HashMap l_passThroughParams = new HashMap();
    // Only the server name is passed through to the confirmation page, so confirming re-runs
    // "AddVirtualServer" under the name alone.
    l_passThroughParams.put("name", l_newVServer);
    InternalAdminUtil.showConfirmPage(p_req, p_res, null,
        "CONFIRM_VIRTUAL_SERVER_WARNING_CREATE_SHOULD_HAVE_HOST_AND_PORT", null, "BUTTON_OK",
        "BUTTON_CANCEL", "virtualservers.jsp", "virtualservers.jsp", l_passThroughParams,
        "CATEGORY_SITE_MANAGEMENT", null, "ITEM_VIRTUALSERVERS", "AddVirtualServer");
    // The caller skips doTarget because the confirmation page has already been written to the
    // response.
    return false;

  }
  /**
   * Add a new network address to the current Virtual Server.
   * 
   * @param p_req The request which provides the network address to add.
   * @param p_context The Bridelin application context.
   * @throws StorageServerException An error occurred that should result in the error.jsp page
   *         rendering.
   * @throws AdminInputException An error occurred that allows retry with modified data on the
   *         original page.
   */
  public void addNetworkAddress(HttpServletRequest p_req, Context p_context)
      throws StorageServerException, AdminInputException {
    // Gather parameters
    String l_vServerName = ServletUtil.getStringParameter(p_req, "name", "");
    String l_host = ServletUtil.getStringParameter(p_req, "host", "");
    int l_port = ServletUtil.getIntParameter(p_req, "port", -1);
    int l_protocol = ServletUtil.getIntParameter(p_req, "protocol", -1);
    // Validate
    if (l_vServerName.equals("") == false && l_host.equals("") == false
        && l_protocol != -1) {
      // default ports: protocol 0 uses 80, protocol 1 uses 443; protocol 2 needs no port
      if (l_protocol != 2 && l_port == -1) {
        if (l_protocol == 0) {
          l_port = 80;
        }
        else if (l_protocol == 1) {
          l_port = 443;
        }
        else {
          throw new AdminInputException("AdminReqHandler:260",
              "NETWORKADDRESS_ADD_REQUIRES_HOST_AND_PROTOCOL", p_context);
        }
      }
      // Add the network address
      VirtualServer l_vServer = VirtualServer.find(l_vServerName);
      // The lookup happens after input validation, so a missing server is reported as a
      // StorageServerException rather than an input error.
      if (l_vServer == null) {
        throw new StorageServerException("AdminReqHandler:267 - Cannot find Virtual Server"
            + l_vServerName, p_context);
      }
      if (XSSLog.m_bAdminTrace == true) {
        XSSLog.log(35, "AdminReqHandler:40", "addNetworkAddress to " + l_vServerName + " (" + l_host + ","
            + l_port + "," + l_protocol + ")", "By " + p_req.getRemoteAddr());
      }
      try {
        l_vServer.addNewNetworkAddress(l_protocol, l_host, l_port, p_context);
      }
      catch (BridelinException l_xe) {
        // Every BridelinException from the add is shown to the user as the host and port being
        // already in use.
        throw new AdminInputException("AdminReqHandler:278", "NETWORKADDRESS_ADD_ALREADY_USED_FORMAT",
            new String[] { l_host, Integer.toString(l_port) }, l_xe, p_context);
      }
    }
    else {
      throw new AdminInputException("AdminReqHandler:260",
          "NETWORKADDRESS_ADD_REQUIRES_HOST_AND_PROTOCOL", p_context);
    }

  }
  /**
   * Sets the primary network address for the current Virtual Server.
   * 
   * @param p_req The request which provides the network address to make primary.
   * @param p_context The Bridelin application context.
   * @throws StorageServerException An error occurred that should result in the error.jsp page
   *         rendering.
   * @throws AdminInputException An error occurred that allows retry with modified data on the
   *         original page.
   */
  public void setPrimaryNetworkAddress(HttpServletRequest p_req, Context p_context)
      throws StorageServerException, AdminInputException {
    // Gather parameters
    String l_vServerName = ServletUtil.getStringParameter(p_req, "name", "");
    String l_host = ServletUtil.getStringParameter(p_req, "host", "");
    int l_port = ServletUtil.getIntParameter(p_req, "port", -1);
    int l_protocol = ServletUtil.getIntParameter(p_req, "protocol", -1);
    // Validate
    if ((l_vServerName.equals("") == false) && (l_host.equals("") == false) && (l_port != -1)
        && (l_protocol != -1)) {
      // Check for the given virtual server
      VirtualServer l_vServer = VirtualServer.find(l_vServerName);
      if (l_vServer == null) {
        throw new StorageServerException("AdminReqHandler:297 - Cannot find Virtual Server",
            p_context);
      }
      // Only VirtualServerImpl exposes setPrimaryNetworkAddress, so any other implementation is
      // rejected before the cast further down.
      if (l_vServer instanceof VirtualServerImpl == false) {
        throw new StorageServerException("AdminReqHandler:301 - Virtual Server not correct type",
            p_context);
      }
      // Find the network address to make primary
      if (XSSLog.m_bAdminTrace == true) {
        XSSLog.log(35, "AdminReqHandler:266", "setPrimaryNetworkAddress for " + l_vServerName + " ("
            + l_host + "," + l_port + "," + l_protocol + ")", "By " + p_req.getRemoteAddr());
      }
      try {
        NetworkAddress[] l_addresses = l_vServer.findAllNetworkAddresses();
        boolean l_matched = false;
        for (int i = 0; i < l_addresses.length; i++) {
          // An address matches only if host, port and protocol are all equal. Host matching is
          // case-sensitive, and only the first match is used.
          if ((l_addresses[i].getHost().equals(l_host) == true)
              && (l_addresses[i].getPort() == l_port)
              && (l_addresses[i].getProtocol() == l_protocol)) {
            // update the virtual server!
            ((VirtualServerImpl) l_vServer).setPrimaryNetworkAddress(l_addresses[i], p_context);
            l_matched = true;
            break;
          }
        }
        // When nothing matches, the primary address stays as it was and no error is raised; this
        // is logged only when admin tracing is on.
        if (l_matched == false) {
          if (XSSLog.m_bAdminTrace == true) {
            XSSLog.log(35, "AdminReqHandler:284",
                "did not match any existing network addresses - primary not changed.");
          }
        }
      }
      catch (BridelinException l_xe) {
        // StorageServerExceptions are rethrown as they are, so they are not wrapped twice; other
        // BridelinExceptions are wrapped with this context.
        if (l_xe instanceof StorageServerException) {
          throw (StorageServerException) l_xe;
        }
        throw new StorageServerException("AdminReqHandler:328", l_xe, p_context);
      }
    }
    else {
      throw new StorageServerException(
          "AdminReqHandler:292 - Must enter host, port (a number) and protocol scheme.", p_context);
    }
  }
}
