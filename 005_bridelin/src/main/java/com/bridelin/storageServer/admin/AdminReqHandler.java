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
import com.bridelin.common.api.Language;
import com.bridelin.common.api.Timezone;
import com.bridelin.storageServer.admin.api.BandwidthAdministrator;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.TopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemLimits;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import org.apache.commons.lang.StringUtils;
import com.bridelin.security.api.TransactionLimitExceededException;
import com.bridelin.security.api.UnspecificLdapProblemException;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.ContentMigration;
import com.bridelin.storageServer.api.EntryMissingException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.InvalidContentTypeException;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import com.bridelin.common.ExternalStorageLocationImpl;
import com.bridelin.common.api.CloudStorageLocation;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.util.api.ConnectionPool;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import com.bridelin.security.InternalUser;
import com.bridelin.security.api.DuplicatePrincipalException;
import com.bridelin.security.api.InvalidIDException;
import com.bridelin.security.api.PasswordException;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.storageServer.admin.api.RecoveryManager;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import java.io.File;
import java.util.Vector;
import com.bridelin.security.InstanceManager;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.api.GlobalGroup;
import com.bridelin.security.api.InvalidEmailAddressException;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.bridelin.HotfixVersion;
import javax.servlet.ServletContext;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.DatabaseStorageLocation;
import com.bridelin.common.api.Hex;
import com.bridelin.security.ReseedUserMatchInfoDataThread;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.util.DatabasePasswordUtil;
import java.util.Enumeration;
import java.util.StringTokenizer;
import com.bridelin.storageServer.admin.api.SMBShare;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.storageServer.smb.SMBBridelinServer;
import com.bridelin.util.api.ServletParameterFormatException;
import com.bridelin.workflow.api.ProcessManager;
import com.bridelin.workflow.api.WorkflowException;
import java.io.InputStream;
import org.xml.sax.InputSource;
import com.bridelin.common.api.StorageFilter;
import com.bridelin.storageServer.api.ModificationCollisionException;
import com.bridelin.storageServer.api.ParameterValueUnchangedException;
import com.bridelin.storageServer.properties.api.BooleanPropertyInfo;
import com.bridelin.storageServer.threadconfig.ThreadConfigConstraintViolatedException;
import com.bridelin.storageServer.threadconfig.ThreadConfigurationBatchImpl;
import com.bridelin.storageServer.threadconfig.ThreadConfigurationImpl;
import java.util.Hashtable;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.sql.SessionManagerBaseSql;
import com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager;
import com.bridelin.storageServer.api.directoryService.Domain;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.fileSystem.InternalFileSystemUtil;
import com.bridelin.storageServer.admin.api.Server;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This class executes requests submitted from the admin pages.
 */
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

	
	/**
	 * Removes one network address from a virtual server. Name, host and protocol are required, and
	 * port is required for every protocol except 2.
	 */
	public void deleteNetworkAddress(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException {
		 String l_vServerName=ServletUtil.getStringParameter(p_req, "name", "");
		 String l_host=ServletUtil.getStringParameter(p_req, "host", "");
                 int l_port=ServletUtil.getIntParameter(p_req, "port", -1);
		 int l_protocol=ServletUtil.getIntParameter(p_req, "protocol", -1);
		 //make sure the required fields are specified
		 if(!l_vServerName.equals("") && !l_host.equals("") && l_protocol != -1) {
                      //make sure port is specified for every protocol except 2
                      if(l_protocol != 2 && l_port==-1) throw new StorageServerException("AdminReqHandler:342 - Must enter port (a number)", p_context);
                      
		      // A virtual server name that matches nothing is reported here, before any delete is
		      // tried.
		      VirtualServer l_vServer = VirtualServer.find(l_vServerName);
		      if(l_vServer == null){
				throw new StorageServerException("AdminReqHandler:346 - Cannot find Virtual Server", p_context);
		      }
		      if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:50", "deleteNetworkAddress to " + l_vServerName + " (" + l_host + "," + l_port + "," + l_protocol + ")", "By " + p_req.getRemoteAddr());
                  // StorageServerException passes through unchanged. Any other BridelinException is
                  // wrapped so the method's declared throws stay the same.
                  try{
                      l_vServer.deleteNetworkAddress(l_protocol, l_host, l_port, p_context);
                  }catch(BridelinException l_xe){
                      if(l_xe instanceof StorageServerException){
                          throw (StorageServerException)l_xe;
                      }else{
                          throw new StorageServerException("AdminReqHandler:60", l_xe, p_context); 
                      }
                  }
                  
		 }else{
			throw new StorageServerException("AdminReqHandler:339 - Must enter virtual server name and host.", p_context);
		 }
	}

	
	/**
	 * Adds a language named by "name". A name with a space is rejected before Language.add is
	 * called.
	 */
	public void addLanguage(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException {
		String l_lang=ServletUtil.getStringParameter(p_req, "name", "");
		if (l_lang.indexOf(' ')!=-1) {
			throw new AdminInputException("AdminReqHandler:367","LANGUAGE_ADD_NAME_MUST_NOT_CONTAIN_SPACES",p_context);
		}
		try{
			Language.add(l_lang, p_context);
		}catch(StorageServerException p_sse){	
			// Rethrown unchanged so it is not wrapped by the broader BridelinException clause below.
			throw p_sse;
		}
		catch(BridelinException l_xe){
			throw new StorageServerException("AdminReqHandler:374", l_xe, p_context); 
		}
		// The add is committed here, before the success text is built. A failed commit is wrapped
		// and the success text is never set.
		try{
			p_context.commitContext();
		}catch (BridelinException l_xe){
			throw new StorageServerException("AdminReqHandler:431", l_xe, p_context); 
		}
		m_returnMsg=InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_LANGUAGEADD_SUCCESS_FORMAT", new String[] {l_lang});
		if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:80 addLanguage", m_returnMsg, "By " + p_req.getRemoteAddr());
	}

	
	/**
	 * Deletes the language named by "name". A missing parameter reaches Language.delete as an
	 * empty string.
	 */
	public void deleteLanguage(HttpServletRequest p_req, Context p_context) throws StorageServerException {
		String l_lang=ServletUtil.getStringParameter(p_req, "name", "");
		try{
			Language.delete(l_lang, p_context);
		}catch(BridelinException l_xe){
			if(l_xe instanceof StorageServerException){
				throw (StorageServerException)l_xe;
			}else{
				throw new StorageServerException("AdminReqHandler:90", l_xe, p_context); 
			}
		}
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_LANGUAGEDELETE_SUCCESS_FORMAT", new String[] {l_lang});
		if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:100 deleteLanguage", m_returnMsg, "By " + p_req.getRemoteAddr());
	}

	
	/**
	 * Creates a server group. The name must be non-empty ASCII and must not match an existing
	 * group.
	 */
	public void addServerGroup (HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException{
		String l_name=ServletUtil.getStringParameter(p_req, "name", null);
		if(l_name==null || l_name.equals("")) {
			throw new AdminInputException("AdminReqHandler:411","SERVERGROUP_ADD_EMPTY_NAME",p_context);
		}else if (!ServletUtil.isStringAscii(l_name)) {
		   throw new AdminInputException("AdminReqHandler:415","SERVERGROUP_ADD_INVALID_NAME",p_context);
		}		

		try{
			// Looking up an existing group first gives a duplicate name its own input error
			// instead of whatever createServerGroup would raise.
			ServerGroup l_existingServerGroup = ServerGroup.find(l_name, p_context);
			if(l_existingServerGroup != null){
				throw new AdminInputException("AdminReqHandler:501","SERVERGROUP_ADD_DUPLICATE_NAME",p_context);
			}
			ServerGroup.createServerGroup(l_name, p_context); 
		}catch(AdminInputException l_xe){
			throw l_xe;
		}catch(BridelinException l_xe){
			if(l_xe instanceof StorageServerException){
				throw (StorageServerException)l_xe;
			}else{
				throw new StorageServerException("AdminReqHandler:110", l_xe, p_context); 
			}
		}
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_SERVERGROUPADD_SUCCESS_FORMAT", new String[] {l_name});
		if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:120 addServerGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
	}

	public void deleteServerGroup (HttpServletRequest p_req, Context p_context) throws StorageServerException{
		// The raw name is passed through httpFormSafe2String with the request content type before
		// it is used.
		String l_name=ServletUtil.httpFormSafe2String(ServletUtil.getStringParameter(p_req, "name", null), p_req.getContentType());
		try{
			ServerGroup.deleteServerGroup(l_name,p_context);
		}catch(BridelinException l_xe){
			if(l_xe instanceof StorageServerException){
				throw (StorageServerException)l_xe;
			}else{
				throw new StorageServerException("AdminReqHandler:130", l_xe, p_context); 
			}
		}
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_SERVERGROUPDELETE_SUCCESS_FORMAT", new String[] {l_name});
		if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:140 deleteServerGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
	}

	
	/**
	 * Creates a timezone from the form. Missing numeric fields default to 0. BUILTIN and DST are
	 * true only when exactly "1".
	 */
	public void addTimezone(HttpServletRequest p_req, Context p_context)throws StorageServerException, DuplicateEntryException, AdminInputException{
		String l_name=ServletUtil.getStringParameter(p_req, "name", null);
		int l_offset=ServletUtil.getIntParameter(p_req, "OFFSET", 0);
        	String l_javaBuiltIn=ServletUtil.getStringParameter(p_req, "BUILTIN", "0");
		String l_javaVersion=ServletUtil.getStringParameter(p_req, "JAVAVERSION", "1.2");
        	String l_hasDST=ServletUtil.getStringParameter(p_req, "DST", "0");
		int l_startMonth=ServletUtil.getIntParameter(p_req, "STARTMONTH", 0);
		int l_startDay=ServletUtil.getIntParameter(p_req, "STARTDAY", 0);
		int l_startDOW=ServletUtil.getIntParameter(p_req, "STARTDOW", 0);
		int l_startTime=ServletUtil.getIntParameter(p_req, "STARTTIME", 0);
		int l_endMonth=ServletUtil.getIntParameter(p_req, "ENDMONTH", 0);
		int l_endDay=ServletUtil.getIntParameter(p_req, "ENDDAY", 0);
		int l_endDOW=ServletUtil.getIntParameter(p_req, "ENDDOW", 0);
		int l_endTime=ServletUtil.getIntParameter(p_req, "ENDTIME", 0);
		
		try{
			Timezone.createTimezone(l_name, l_offset, l_javaBuiltIn.equals("1"),l_javaVersion, l_hasDST.equals("1"), l_startMonth, l_startDay, l_startDOW, l_startTime,
				l_endMonth, l_endDay, l_endDOW, l_endTime, p_context);
		}catch(BridelinException l_xe){
			// Every failure, including StorageServerException, is reported as an input error with
			// the cause attached.
			throw new AdminInputException("AdminReqHandler:482", "TIMEZONE_ADD_FAILURE", l_xe, p_context);
		}
		m_returnMsg=InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_TIMEZONEADD_SUCCESS_FORMAT", l_name);
		if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:150 addTimezone", m_returnMsg, "By " + p_req.getRemoteAddr());
	}

	
	/**
	 * Deletes the timezone named by "name". A missing parameter is passed on as an empty string.
	 */
	public void deleteTimezone(HttpServletRequest p_req, Context p_context) throws StorageServerException{
		String l_name=ServletUtil.getStringParameter(p_req, "name", "");
		try{
			Timezone.deleteTimezone(l_name, p_context);
		}catch(BridelinException l_xe){
			if(l_xe instanceof StorageServerException){
				throw (StorageServerException)l_xe;
			}else{
				throw new StorageServerException("AdminReqHandler:160", l_xe, p_context);
			}
		}
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_TIMEZONEDELETE_SUCCESS_FORMAT", l_name);
		if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:170 deleteTimezone", m_returnMsg, "By " + p_req.getRemoteAddr());
	}

	
	/**
	 * Creates a top-level directory on a virtual server. The name is trimmed and must be
	 * non-empty, and docStore and vserver are required.
	 */
	public void addTopLevelDirectory(HttpServletRequest p_req, Context p_context) 
		throws StorageServerException, InvalidEntryNameException, DuplicateEntryException, AdminInputException, InvalidTrashCanException, NoSuchParentDirectoryException{
		String l_name=ServletUtil.getStringParameter(p_req, "dirname", "").trim();
		if (l_name.equals("")) throw new AdminInputException("AdminReqHandler:523","TLD_MUST_HAVE_NAME",p_context);
		String l_docStore=ServletUtil.getStringParameter(p_req, "docStore", "");
		String l_vServerName=ServletUtil.getStringParameter(p_req, "vserver", "");
		//Check for required fields
		if(!l_docStore.equals("") && !l_vServerName.equals("")){
			//must begin with a slash
			if(!l_name.startsWith("/")) l_name = "/"+l_name; 
			// One trailing slash is dropped, so "docs/" becomes "/docs".
			if(l_name.endsWith("/")) { 
				l_name = l_name.substring(0, l_name.length() - 1); 
			} 

			//read bandwidth and quota
			long		l_bandwidthBytes	= readBandwidthFromRequest(p_req, p_context);
			long		l_quota			= readQuotaFromRequest(p_req, p_context);
                        boolean         l_protectQuota          = true;
                        String l_protectQuotaStr=ServletUtil.getStringParameter(p_req, "protectquota", "");
			// Quota protection is on unless the form sends exactly "N".
			if(l_protectQuotaStr.equals("N")) l_protectQuota = false;
			VirtualServer l_vServer = VirtualServer.find(l_vServerName);
			if(l_vServer != null){
				FileSystemTopLevelDirectory l_tlDir	= null; 
			
				String l_trashcan = ServletUtil.getStringParameter(p_req, "trashcan", "");
				// A relative trashcan path is made absolute. An empty trashcan means none.
				if (!l_trashcan.equals("") && !l_trashcan.startsWith("/")) l_trashcan = "/"+l_trashcan;
			
				
				//find the user to assign this top level directory to (using the owner principal field)
				String l_ownerPrincipalID = InternalAdminUtil.findOwnerPID(p_req, p_context);
				// With no owner found, the directory goes to NO_USER@PUBLIC, and the user is told
				// below.
				if(l_ownerPrincipalID == null) l_ownerPrincipalID = "NO_USER@PUBLIC";

				try{
	             			//Okay to create a TLD without a trashcan, as long as trashcan parent exists
					String l_trashCanParent = FileSystemUtil.getParentFullName(l_trashcan);
					// The trashcan parent must already exist as a directory. This check is skipped
					// when the parent is the new directory itself, which does not exist until the
					// create below.
					if ((!"".equals(l_trashcan)) && (l_trashCanParent != null) && (!(l_trashCanParent.equals(l_name)))) {
						FileSystemEntry l_parentTrash = FileSystem.findEntry(l_vServer, l_trashCanParent, false, p_context);
						if ((l_parentTrash == null) || (!(l_parentTrash instanceof FileSystemDirectory))){
							throw new NoSuchParentDirectoryException(l_trashCanParent, p_context);
						}
					}
				
             				// The trashcan path is checked after its parent, so a missing parent
             				// is reported ahead of a bad name.
             				if (!isTrashcanPathValid(l_trashcan)) {
             					throw new InvalidEntryNameException(l_trashcan, p_context);
             				}				
					CreateTopLevelDirectoryData l_createData = new CreateTopLevelDirectoryData(l_vServer, l_name, l_docStore, l_ownerPrincipalID);
		                        l_createData.setQuota(l_quota);
					l_createData.setBandwidthQuota(l_bandwidthBytes);
		                        l_createData.setTrashcan(l_trashcan);
					l_createData.setQuotaProtectedFlag(l_protectQuota);
					// UnicodeNorm.FAIL is passed, so normalization is not applied silently.
					l_tlDir = FileSystem.createTopLevelDirectoryWithNorm(l_createData, FileSystem.UnicodeNorm.FAIL, p_context);
				}catch(BridelinException l_xe){
					// These specific exceptions are rethrown by type so callers can tell them
					// apart. Anything else is wrapped.
					if(l_xe instanceof DuplicateEntryException) {
						throw (DuplicateEntryException) l_xe;
					}else if (l_xe instanceof InvalidEntryNameException) {
						throw (InvalidEntryNameException) l_xe;
					}else if (l_xe instanceof InvalidTrashCanException) {
						throw (InvalidTrashCanException) l_xe;
					}else if (l_xe instanceof NoSuchParentDirectoryException) {
						throw (NoSuchParentDirectoryException) l_xe;
					}else {
						throw new StorageServerException("AdminReqHandler:180", l_xe, p_context);
					}
				}
				
				try{
					// Called with true right after the create, and its failure is reported
					// separately from the create's failure.
					l_tlDir.getFileSystemDirectory(true, p_context);
				}catch(BridelinException l_xe){
					if(l_xe instanceof StorageServerException){
						throw (StorageServerException)l_xe;
					}else{
						throw new StorageServerException("AdminReqHandler:511", l_xe, p_context);
					}
				}	
	
				// only send up the success message if we didn't encounter some other error
				if(m_returnStatus) addToReturnMsg(InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_DIRECTORYADD_SUCCESS_FORMAT", new String[]{l_vServerName, l_name}));
	
				//notify the user when no valid owner was found
				if(l_ownerPrincipalID.equals("NO_USER@PUBLIC")) addToReturnMsg(InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_DIRECTORYADD_INVALIDOWNER"));
	
				if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:200 addTopLevelDirectory", m_returnMsg, "By " + p_req.getRemoteAddr());
			}else{
				throw new StorageServerException("AdminReqHandler:460 - virtual server "+l_vServerName+" not found", p_context);
			}
		}else{
			throw new StorageServerException("AdminReqHandler:533 - Must enter doc store and virtual server", p_context);
		}
	}

	
	/**
	 * Creates a directory under an existing parent. The path is built as parent name plus the
	 * slash-led user name, e.g. "/a" plus "b" gives "/a/b".
	 */
	public void addRegularDirectory(HttpServletRequest p_req, Context p_context) 
		throws StorageServerException, InvalidEntryNameException, DuplicateEntryException, AdminInputException, BridelinException{
		String l_name=ServletUtil.getStringParameter(p_req, "dirname", "").trim();
		String l_parentName=ServletUtil.getStringParameter(p_req, "name", "");
		String l_vServerName=ServletUtil.getStringParameter(p_req, "vserver", "");

		if(!l_name.equals("") && !l_parentName.equals("") && !l_vServerName.equals("")){
			if(!l_name.startsWith("/")) l_name = "/"+l_name; 
			if(l_name.endsWith("/")) l_name = l_name.substring(0, l_name.length() - 1); 
			//the new dir name is the parent dir name followed by the name specified by the user
			String l_newDirName = l_parentName+l_name;
		
			String l_ownerPrincipalID = InternalAdminUtil.findOwnerPID(p_req, p_context);
			if(l_ownerPrincipalID == null) l_ownerPrincipalID = "NO_USER@PUBLIC";
			VirtualServer l_vServer = VirtualServer.find(l_vServerName);
		
			// The parent is looked up from the combined path. The cast assumes the entry found is
			// a directory.
			FileSystemDirectory	l_parent = (FileSystemDirectory)FileSystem.findEntry(l_vServer, FileSystemUtil.getParentFullName(l_newDirName), false, p_context);
			if (l_parent == null)
				throw new StorageServerException("AdminReqHandler:673 - The Directory must be created inside an existing Directory.", p_context);
			
			//read quota and bandwidth
			long		l_quota				= readQuotaFromRequest(p_req, p_context);
			boolean		l_protectQuota		= true;
			String l_protectQuotaStr=ServletUtil.getStringParameter(p_req, "protectquota", "");
			if(l_protectQuotaStr.equals("N")) l_protectQuota = false;

			long l_bandwidthBytes = readBandwidthFromRequest(p_req, p_context);

			String l_dirName = FileSystemUtil.getBaseName(l_newDirName);
			CreateDirectoryData l_createData = new CreateDirectoryData( l_vServer, l_parent.getName(), l_dirName, l_ownerPrincipalID);
                        l_createData.setQuota(l_quota);
                        l_createData.setQuotaProtectedFlag(l_protectQuota);
                        // The bandwidth quota is not part of the create data. It is applied to the
                        // new directory afterwards.
                        FileSystemDirectory l_dir = FileSystem.createDirectoryWithNorm(l_createData,FileSystem.UnicodeNorm.FAIL,p_context);
			//make sure the requested owner is set on the new directory
			if(!l_dir.getEntryOwnerPrincipalID().equals(l_ownerPrincipalID))
				l_dir.setOwner(l_ownerPrincipalID);
			// -2 means the bandwidth quota is removed
			if (l_bandwidthBytes == -2L)
			{
				// Read from the form, -2 removes the bandwidth quota and any other value becomes
				// the new limit.
				BandwidthAdministrator.removeBandwidthQuota(l_dir,p_context);
			}
			else
			{
				BandwidthAdministrator.changeBandwidthQuotaLimit(l_dir, l_bandwidthBytes, p_context);
			}
			// Owner and bandwidth changes are committed before overrideInitialDefaultSettings runs
			// on the new directory.
			p_context.commitContext();

			overrideInitialDefaultSettings(p_req, l_dir, p_context);
			// directory has been created successfully
			if(m_returnStatus) addToReturnMsg(InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_DIRECTORYADD_SUCCESS_FORMAT", new String[]{l_vServerName, l_newDirName}));
			//derive the owner principal id to check for validity, used for notifying user
			l_ownerPrincipalID = l_dir.getEntryOwnerPrincipalID();
			// The owner is read back from the directory after the settings change, so the notice
			// reflects the stored owner.
			if(l_ownerPrincipalID.equals("NO_USER@PUBLIC")) addToReturnMsg(InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_DIRECTORYADD_INVALIDOWNER"));
			if (XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:220 addRegularDirectory", m_returnMsg, "By " + p_req.getRemoteAddr());
		}else{
			throw new AdminInputException("AdminReqHandler:641", "DIRECTORY_ADD_EMPTY_FIELD", p_context);
		}
	}


   /**
    * Renames a top-level directory and returns the new name, slash-led. The rename runs only when
    * the name differs from the current one.
    */
   public String renameTopLevelDirectory(FileSystemTopLevelDirectory p_topDir, VirtualServer p_vServer,
                                         HttpServletRequest p_req, Context p_context) 
      throws AdminInputException, StorageServerException 
   {
      String l_oldName = p_topDir.getName();
      String l_newName = ServletUtil.getStringParameter(p_req,"newname","").trim(); 

      // always put a forward slash at beginning of the new name
      // if there is no forward slash there
      if(!l_newName.startsWith("/")) l_newName = "/"+l_newName;

      if(!l_newName.equals("") && !l_newName.equals(p_topDir.getName())) {
         try {
            p_topDir.rename(p_vServer,l_newName,p_context);
            FileSystemDirectory l_newDir = 
               (FileSystemDirectory)FileSystem.findEntry(p_vServer,l_newName,false,p_context);
            // if trashcan was specified as a subdirectory of the renamed top level
            // directory, pass on the trashcan path under the new name
            String l_specifiedTCP = ServletUtil.getStringParameter(p_req,"trashcan","");
            // A trashcan given under the old name would no longer resolve, so the renamed
            // directory's trashcan path is passed on through a request attribute.
            if (l_specifiedTCP.startsWith(l_oldName + "/")) {
               p_req.setAttribute("renamed_trashcan",l_newDir.getTrashcanPath());
            }
            if (XSSLog.m_bAdminTrace)
               XSSLog.log(35,
                             "AdminReqHandler:706 renameTopLevelDirectory to "+l_newName,
                             "By "+p_req.getRemoteAddr());
         }catch(DuplicateEntryException l_dee){
            // A name clash is turned into an input error that shows the new name.
            throw new AdminInputException("AdminReqHandler:756", "DUPLICATE_TOP_LEVEL_DIRECTORY_FORMAT",
                                          new String[] {l_newName}, p_context);
         }catch(StorageServerException l_sse){
            throw l_sse;
         }catch(BridelinException l_xe){
            throw new StorageServerException("AdminReqHandler:713", l_xe, p_context);
         }
      }
      return l_newName;
   }

   /**
    * Applies the directory form settings to the directory behind a top-level directory, passing
    * true to getFileSystemDirectory.
    */
   public String changeTLDirParameters(FileSystemTopLevelDirectory p_topDir, HttpServletRequest p_req,
                                       Context p_context)
      throws BridelinException 
   {
      FileSystemDirectory l_dir = p_topDir.getFileSystemDirectory(true,p_context);
      return changeDirParameters(l_dir,p_req,p_context);
   }

    /**
     * Both "name" and "vserver" are required. The entry is found by full name and cast straight to
     * a directory, so a non-directory entry fails with a cast error instead of the not-found
     * message.
     */
    public void modifyDirectory(HttpServletRequest p_req, Context p_context) throws BridelinException
    {
        String l_name = ServletUtil.getStringParameter(p_req, "name", ""); //$NON-NLS-1$
        String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver",""); //$NON-NLS-1$ //$NON-NLS-2$
        if( StringUtils.isBlank(l_name) ||
            StringUtils.isBlank(l_vServerName))
        {
            throw new AdminInputException("AdminReqHandler:1361", "XM_MESSAGE_MISSING_PARAMETERS", p_context); //$NON-NLS-1$  //$NON-NLS-2$
        }

        VirtualServer l_vServer = VirtualServer.find(l_vServerName);
        if( l_vServer == null )
        {
            throw new StorageServerException("AdminReqHandler:1367 - Cannot find Virtual Server: "+l_vServerName, p_context);//$NON-NLS-1$
        }

        FileSystemDirectory l_directory = (FileSystemDirectory)FileSystem.findEntry(l_vServer, l_name, false, p_context);

        if( l_directory == null )
        {
            throw new StorageServerException("AdminReqHandler:1372 - Cannot find top level directory: "+l_name, p_context);//$NON-NLS-1$
        }

        m_returnMsg = changeDirParameters(l_directory, p_req, p_context);
        // A blank result is replaced with the "no parameters modified" text, so m_returnMsg is
        // never left blank after success.
        if( StringUtils.isBlank(m_returnMsg))
        {
            m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_NO_PARAMS_MODIFIED");//$NON-NLS-1$
        }
    return;
    }

    /**
     * Applies owner, bandwidth, quota, trash and then versioning and logging settings from the
     * request to p_dir. Returns a success message, or throws on the first invalid input. Changes
     * made before a throw are not undone here.
     */
    public String changeDirParameters(FileSystemDirectory p_dir,  HttpServletRequest p_req, Context p_context)throws BridelinException {

        String l_protectQuota = ServletUtil.getStringParameter(p_req, "protectquota", ""); //$NON-NLS-1$ //$NON-NLS-2$
        String l_newOwnerPID = InternalAdminUtil.findOwnerPID(p_req, p_context);
        String l_recursiveOwnerChangeChoice = ServletUtil.getStringParameter(p_req, "local_owner_change", ""); //$NON-NLS-1$ //$NON-NLS-2$

        String l_name = p_dir.getName();

        String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver",""); //$NON-NLS-1$ //$NON-NLS-2$

        DirectorySearchThread l_traversal = null;
        DirectorySearchThread l_changeTrashcanTraversalThread = null;

        // The owner is required whatever the recursion choice. An unrecognised
        // "local_owner_change" value changes no owner at all.
        if (l_newOwnerPID == null)
        {   //error
            throw new AdminInputException("AdminReqHandler:953", //$NON-NLS-1$
                "ADMINREQHANDLER_INVALIDOWNER", //$NON-NLS-1$
                p_context);
        }

        // The local change skips setOwner when the owner is already the same. The recursive
        // choices only queue a traversal here; it runs later in this method.
        if (l_recursiveOwnerChangeChoice.equals(InternalAdminUtil.RECURSE_OWNER_LOCAL_CHANGE))
        {
            if (!l_newOwnerPID.equals(p_dir.getEntryOwnerPrincipalID()))
            {
                p_dir.setOwner(l_newOwnerPID);
            }
        }
        else if (l_recursiveOwnerChangeChoice.equals(InternalAdminUtil.RECURSE_OWNER_SIMPLE))
        {
            l_traversal = new DirectorySearchThread();
            InternalAdminUtil.setOwnerRecursive(p_dir, l_newOwnerPID, p_context, l_traversal);
        }
        else if (l_recursiveOwnerChangeChoice.equals(InternalAdminUtil.RECURSE_OWNER_A_TO_B))
        {
            l_traversal = new DirectorySearchThread();
            // The current owner of this directory is read before any change and passed as the
            // "from" owner, so only entries owned by that principal move to the new owner.
            InternalAdminUtil.setOwnerFromOwnerRecursive(p_dir, l_newOwnerPID, p_dir.getEntryOwnerPrincipalID(), p_context, l_traversal);
        }

        // The bandwidth quota is read and applied unless getBandwidthLimitsEnabled() returns 4. A
        // read of -2 means the quota is removed instead of set.
        if(Parameters.getBandwidthLimitsEnabled()!=4)
        {
            long l_bandwidthBytes = readBandwidthFromRequest(p_req, p_context);
            if(l_bandwidthBytes == -2)
            {
                BandwidthAdministrator.removeBandwidthQuota(p_dir,p_context);
            }
            else
            {
                BandwidthAdministrator.changeBandwidthQuotaLimit(p_dir, l_bandwidthBytes, p_context);
            }
        }

        long l_quotaBytes = readQuotaFromRequest(p_req, p_context);

        //get quota protection
        boolean l_bQuotaP = p_dir.isDirectoryQuotaProtected();
        // Protection is cleared only around setQuota and then put back to its earlier value, so
        // the new quota can be written without the protect flag blocking it. The explicit
        // "protectquota" choice below, when present, overrides the restored value.
        p_dir.changeQuotaProtectedFlag(false);//lift quota protection temporarily so the new quota can be set
        p_dir.setQuota(l_quotaBytes);
        p_dir.changeQuotaProtectedFlag(l_bQuotaP);



        if (!l_protectQuota.equals("")) //$NON-NLS-1$
        {
            boolean l_boolPQ = false;
            if ((l_protectQuota.equals("Y"))) //$NON-NLS-1$
            {
                l_boolPQ = true;
            }

            // Any non-empty value other than "Y" turns protection off; an empty parameter leaves
            // the flag as restored above.
            p_dir.changeQuotaProtectedFlag(l_boolPQ);
        }

        String l_trashcan = (String)p_req.getAttribute("renamed_trashcan");//$NON-NLS-1$
        //check if they're changing the trash folder
        boolean l_useNewtrash = ServletUtil.getStringParameter(p_req, "trashFolderChange", "").equals("useNewtrashFolder");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        boolean l_useNoTrash = ServletUtil.getStringParameter(p_req, "trashFolderChange", "").equals("useNoTrashFolder");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // A trash path already put on the request as "renamed_trashcan" is used as given and skips
        // all validation below.
        if (l_trashcan == null)
        {
         // only check the trash path if it was not renamed ...
         // and not ... using notrash
            if (!l_useNoTrash)
            {
                if (l_useNewtrash)
                {
                    String l_trashfoldername = ServletUtil.getStringParameter(p_req, "newtrashfoldername", "");//$NON-NLS-1$ //$NON-NLS-2$
                    if (l_trashfoldername.equals(""))//$NON-NLS-1$
                    {
                        throw new AdminInputException("AdminReqHandler:1000", //$NON-NLS-1$
                                "ADMINREQHANDLER_DIRECTORYMODIFY_INVALIDTRASHFOLDERNAME", //$NON-NLS-1$
                                p_context);
                    }
                    if (l_trashfoldername.indexOf('/') != -1)
                    {
                        throw new AdminInputException("AdminReqHandler:1000", //$NON-NLS-1$
                                "ADMINREQHANDLER_DIRECTORYMODIFY_INVALIDTRASHFOLDERNAME", //$NON-NLS-1$
                                p_context);
                    }

                    String l_trashParent = ServletUtil.getStringParameter(p_req, "newtrashparent", ""); //$NON-NLS-1$ //$NON-NLS-2$
                    if (l_trashParent.equals("/"))//$NON-NLS-1$
                    {
                        l_trashcan = "/" + l_trashfoldername;//$NON-NLS-1$
                    }
                    else
                    {
                        l_trashcan = l_trashParent + (l_trashParent.endsWith("/") ? "" : "/") + l_trashfoldername;//$NON-NLS-1$
                    }
                } else
                {
                    l_trashcan = ServletUtil.getStringParameter(p_req, "existingtrashdir", "");//$NON-NLS-1$ //$NON-NLS-2$
                }
                // A relative path is taken as relative to this directory, so "Trash" under "/home"
                // becomes "/home/Trash". An empty path stays empty.
                if (!l_trashcan.equals("") && !l_trashcan.startsWith("/"))//$NON-NLS-1$ //$NON-NLS-2$
                {
                    l_trashcan = l_name + "/" + l_trashcan; //$NON-NLS-1$
                }
                // Only one trailing slash is removed, so "/home/Trash/" is compared and looked up
                // as "/home/Trash".
                if (l_trashcan.endsWith("/")) //$NON-NLS-1$
                {
                    l_trashcan = l_trashcan.substring(0, l_trashcan.length() - 1);
                }

                // check that the trash can is valid...
                if (!isTrashcanPathValid(l_trashcan))
                {
                    throw new AdminInputException("AdminReqHandler:1027",  //$NON-NLS-1$
                            "ERROR_BAD_ENTRY_NAME", //$NON-NLS-1$
                            new String[] { String.valueOf(FileSystemLimits.getMaximumPathLength()) },
                            p_context);
                }

                //remove leading and trailing whitespace from trash path
                l_trashcan = l_trashcan.trim();

                // The trash folder may not be the directory itself. The path is trimmed first so
                // surrounding spaces cannot get past this check.
                if (l_name.equals(l_trashcan))
                {
                    throw new AdminInputException("AdminReqHandler:1037",  //$NON-NLS-1$
                            "XM_ADMINREQHANDLER_DIRECTORYMODIFY_TRASHRECURSE", //$NON-NLS-1$
                            p_context);
                }

                VirtualServer l_vServer = VirtualServer.find(l_vServerName);
                // The parent of the trash path must already exist as a directory. The trash folder
                // itself may be missing.
                FileSystemEntry l_parentTrash = FileSystem.findEntry(l_vServer, FileSystemUtil.getParentFullName(l_trashcan), false, p_context);
                if (l_parentTrash == null || !(l_parentTrash instanceof FileSystemDirectory))
                {
                    throw new AdminInputException(
                            "AdminReqHandler:1050", //$NON-NLS-1$
                            "ADMINREQHANDLER_DIRECTORYMODIFY_INVALIDTRASH", p_context); //$NON-NLS-1$
                }
                FileSystemEntry l_trashDir = FileSystem.findEntry(l_vServer, l_trashcan, false, p_context);
                // An existing directory at the trash path is accepted only if its content type is
                // "trash". A missing entry passes, and so does an existing entry that is not a
                // directory.
                if (l_trashDir instanceof FileSystemDirectory)
                {
                    if (!("trash".equals(l_trashDir.getFileContentType())))//$NON-NLS-1$
                    {
                        throw new AdminInputException("AdminReqHandler:1046", //$NON-NLS-1$
                                "ADMINREQHANDLER_DIRECTORYMODIFY_INVALIDTRASHTYPE", //$NON-NLS-1$
                                p_context);
                    }
                }
            }
            else
            {
                // if we are using notrash, the path will be ""
                l_trashcan = "";//$NON-NLS-1$
            }
        }

        // Without the parameter the trash change applies to this directory alone. Only
        // "setTrashRecursively" walks the tree.
        String l_trashChangeRecursiveParameter =
            ServletUtil.getStringParameter(p_req, "trashChangeRecursive", "setTrashLocally");//$NON-NLS-1$ //$NON-NLS-2$
        boolean l_trashChangeRecursive = l_trashChangeRecursiveParameter.equals("setTrashRecursively");//$NON-NLS-1$

        if (!l_trashChangeRecursive)
        {
            p_dir.changeTrashcan(l_trashcan);
        }
        else
        {
            l_changeTrashcanTraversalThread = new DirectorySearchThread();
            l_changeTrashcanTraversalThread.directorySearchThreadSet(
                    p_dir, 2, p_context);
            l_changeTrashcanTraversalThread.addChangeTrashcanPath(l_trashcan);
        }

        // The entry ID is kept because the traversals below may change the entry. The directory is
        // looked up again by ID afterwards, so later steps do not work on a stale object.
        String l_dirId = p_dir.getEntryID();

        // The owner traversal runs before the trash traversal. Either failure is wrapped in
        // AdminDirectoryChangeException, and a failed owner change stops the trash change from
        // running.
        if (l_traversal != null)
        {
            try
            {
                l_traversal.runOperation();
            }
            catch(BridelinException l_e)
            { throw new AdminDirectoryChangeException(
                    "XM_MESSAGE_ERROR_CHANGE_OWNER",  l_e, p_context); } //$NON-NLS-1$

        }
        if (l_changeTrashcanTraversalThread != null)
        {
            try
            {
                l_changeTrashcanTraversalThread.runOperation();
            }
            catch(BridelinException l_e)
            { throw new AdminDirectoryChangeException(
                    "XM_MESSAGE_ERROR_CHANGE_TRASHCAN_PATH",l_e, p_context); } //$NON-NLS-1$
        }

        FileSystemEntry l_dir = FileSystem.findEntryFromEntryID(l_dirId, false, p_context);
        if (l_dir instanceof FileSystemDirectory)
        {
            p_dir = (FileSystemDirectory)l_dir;
        }
        else
        {
            throw new StorageServerException("AdminReqHandler:1097 - Cannot find directory to change with entry ID:"+l_dirId+"; and name:"+l_name, p_context);//$NON-NLS-1$ //$NON-NLS-2$
        }

        changeDirRootTooParameters(p_dir, p_req, p_context);


        String l_successMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_ENTRY_MODIFIED_FORMAT", l_vServerName + l_name); //$NON-NLS-1$

        if (XSSLog.m_bAdminTrace)
        {
            XSSLog.log(35, "AdminReqHandler:807 modifyTopLevelDir", l_successMsg, "By "+p_req.getRemoteAddr()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return l_successMsg;
    }



    /**
     * Versioning and access logging are handled the same way. A traversal is created only when the
     * request differs from the stored value, or when cascading to subresources is asked for.
     */
    public void changeDirRootTooParameters(FileSystemDirectory p_dir,
        HttpServletRequest p_req, Context p_context) throws BridelinException
    {
        boolean l_userSelectedVersioning;
        boolean l_userSelectedVersioningWriteable;
        boolean l_defaultVersioningWriteableTrue;
        boolean l_defaultVersioningOn;
        boolean l_cacadeVersioning;
        boolean l_userSelectedLoggingWriteable ;
        boolean l_defaultAccessLoggingWriteableTrue ;

        String l_defaultVersioningScope =
            ServletUtil.getStringParameter(p_req, "versioning_scope", ""); //$NON-NLS-1$ //$NON-NLS-2$
        l_cacadeVersioning
            = l_defaultVersioningScope
                .equals("directory_and_subresources"); //$NON-NLS-1$
        // Do we have to traverse the tree do modify the properties?
        l_userSelectedVersioning =
            ServletUtil.getStringParameter(p_req, "forcedversioning", "").equals("ON"); //$NON-NLS-1$ //$NON-NLS-2$




        // Only traverse if we have to.
        boolean l_changeVersioning = true;

        // Extract values of force versioning property from db:

        PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(
                PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName(),
                PropertyInfos.DEFAULT_VERSIONING.getPropertyName(),
                p_context);
        // A missing stored property falls back to the definition's default value, compared as the
        // string "true".
        Property l_defaultVersioningProperty = p_dir.getProperty(l_propDef,true, p_context);
        l_defaultVersioningOn = l_defaultVersioningProperty == null?
                "true".equals(PropertyInfos.DEFAULT_VERSIONING.getDefaultValue()) : //$NON-NLS-1$
                    "true".equals(l_defaultVersioningProperty.getValue()); //$NON-NLS-1$

        //Extract values of Default Versioning Writeable Property from db
        l_propDef = PropertyDefinitionManager.findPropertyDefinition(
                PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(),
                PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName(),
                p_context);
        Property l_defaultVersioningWriteableProperty = p_dir.getProperty(l_propDef,true, p_context);

        l_defaultVersioningWriteableTrue = l_defaultVersioningWriteableProperty == null?
                "true".equals(PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getDefaultValue()) : //$NON-NLS-1$
                    "true".equals(l_defaultVersioningWriteableProperty.getValue()); //$NON-NLS-1$

        //Check if we have to set versioning writeable
        // from the request parameter versioning writeable
        l_userSelectedVersioningWriteable =
            ServletUtil.getStringParameter(p_req, "forcedversioningwriteable", "").equals("Y");  //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$

        // Nothing is changed when the stored on/off value and the writeable flag both already
        // match the request and no cascade is asked for.
        if (l_defaultVersioningOn == l_userSelectedVersioning
                && !l_cacadeVersioning
                && l_defaultVersioningWriteableTrue == l_userSelectedVersioningWriteable)
        {
            l_changeVersioning = false;
        }

        // Prepare a set of threads...
        DirectorySearchThread l_defaultVersioningTraversal
             = null;

        if (l_changeVersioning)
        {
                 l_defaultVersioningTraversal
                 = new DirectorySearchThread();
                 // Set up thread params
                 int l_versioningDepth =
                     l_cacadeVersioning ? 2
                         : 0;
                 l_defaultVersioningTraversal.directorySearchThreadSet(
                     p_dir, l_versioningDepth, p_context);
                 computeDefaultVersioning(l_defaultVersioningTraversal, p_req, (DirectoryEntry) p_dir, p_context);
        }

            // Do we have to traverse the tree do modify the properties?
            boolean l_cacadeAccessLogging;
            boolean l_defaultAccessLoggingOn;
            boolean l_userSelectedLogging;
            boolean l_changeLogging = true;
            l_userSelectedLogging = ServletUtil.getStringParameter(p_req, "forcedaccesslogging", "").equals("ON");  //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$

            String l_defaultAccessLoggingScope = ServletUtil.getStringParameter(p_req, "logging_scope", ""); //$NON-NLS-1$ //$NON-NLS-2$
            l_cacadeAccessLogging = l_defaultAccessLoggingScope.equals("directory_and_subresources"); //$NON-NLS-1$

            // Extract values of force access logging property from db:
            l_propDef = PropertyDefinitionManager.findPropertyDefinition(
                    PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyNamespaceName(),
                    PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName(),
                    p_context);
            Property l_defaultAccessLoggingProperty = p_dir.getProperty(l_propDef,true, p_context);
            l_defaultAccessLoggingOn = l_defaultAccessLoggingProperty == null?
                    "true".equals(PropertyInfos.DEFAULT_ACCESS_LOGGING.getDefaultValue()) : //$NON-NLS-1$
                        "true".equals(l_defaultAccessLoggingProperty.getValue()); //$NON-NLS-1$


             //Extract values of Default Access Logging Writeable Property from db.
            l_propDef = PropertyDefinitionManager.findPropertyDefinition(
                    PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName(),
                    PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName(),
                    p_context);
            Property l_defaultAccessLoggingWriteableProperty = p_dir.getProperty(l_propDef,true, p_context);

            l_defaultAccessLoggingWriteableTrue = l_defaultAccessLoggingWriteableProperty == null?
                    "true".equals(PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getDefaultValue()) : //$NON-NLS-1$
                        "true".equals(l_defaultAccessLoggingWriteableProperty.getValue()); //$NON-NLS-1$

            //Check if we have to set access logging writeable
            // from the request parameter access logging writeable
            l_userSelectedLoggingWriteable =
                ServletUtil.getStringParameter(p_req, "forcedaccessloggingwriteable", "").equals("Y");  //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$


            // Same skip rule as for versioning, using the logging parameters.
            if (l_defaultAccessLoggingOn == l_userSelectedLogging
                    && !l_cacadeAccessLogging
                    && l_defaultAccessLoggingWriteableTrue == l_userSelectedLoggingWriteable)
            {
                l_changeLogging = false;
            }

             // Prepare a set of threads...
             DirectorySearchThread l_defaultAccessLoggingTraversal = null;

            if (l_changeLogging)
            {
                     l_defaultAccessLoggingTraversal
                     = new DirectorySearchThread();
                     // Set up thread params
                     int l_accessLoggingDepth =
                         l_cacadeAccessLogging ? 2
                             : 0;
                     l_defaultAccessLoggingTraversal.directorySearchThreadSet(
                         p_dir, l_accessLoggingDepth, p_context);
                     computeDefaultAccessLogging(l_defaultAccessLoggingTraversal, p_req, (DirectoryEntry) p_dir, p_context);
            }

                 // run the tree modifying threads if they are to be used:
                 if (l_defaultVersioningTraversal != null)
                 {
                     try
                     {
                         l_defaultVersioningTraversal.runOperation();
                     }
                     catch(BridelinException l_e)
                     { throw new AdminDirectoryChangeException(
                             "XM_MESSAGE_ERROR_OVERRIDE_DEF_VERSIONING",l_e, p_context); } //$NON-NLS-1$
                 }

                 // run the tree modifying threads if they are to be used:
                 if (l_defaultAccessLoggingTraversal != null)
                 {
                     try
                     {
                         l_defaultAccessLoggingTraversal.runOperation();
                     }
                     catch(BridelinException l_e)
                     { throw new AdminDirectoryChangeException(
                             "XM_MESSAGE_ERROR_OVERRIDE_DEF_LOGGING",l_e, p_context); } //$NON-NLS-1$
                 }


     }

    /**
     * Order matters: the document store changes first, then the rename, then the settings are
     * applied to the directory found under its new name.
     */
    public void modifyTopLevelDirectory(HttpServletRequest p_req, Context p_context) throws BridelinException
    {
        try
        {
            String l_name = ServletUtil.getStringParameter(p_req, "name", ""); //$NON-NLS-1$ //$NON-NLS-2$
            String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver", ""); //$NON-NLS-1$ //$NON-NLS-2$
            String l_docStore = ServletUtil.getStringParameter(p_req, "docStore", ""); //$NON-NLS-1$ //$NON-NLS-2$
            if( StringUtils.isBlank(l_name) ||
                StringUtils.isBlank(l_vServerName) ||
                StringUtils.isBlank(l_docStore))
            {
                throw new AdminInputException("AdminReqHandler:1205", "XM_MESSAGE_MISSING_PARAMETERS", p_context); //$NON-NLS-1$  //$NON-NLS-2$
            }

            VirtualServer l_vServer = VirtualServer.find(l_vServerName);
            if( l_vServer == null )
            {
                throw new StorageServerException("AdminReqHandler:1175 - Cannot find Virtual Server: "+l_vServerName, p_context);//$NON-NLS-1$
            }

            FileSystemTopLevelDirectory l_topDir = FileSystem.findTopLevelDirectoryEntry(l_vServer, l_name, p_context);
            if( l_topDir == null )
            {
                throw new StorageServerException("AdminReqHandler:1180 - Cannot find top level directory: "+l_name, p_context);//$NON-NLS-1$
            }

            try
            {
                // changeDocstore is called only when the store name actually differs from the
                // current one.
                if (StringUtils.isNotBlank(l_docStore) && !l_docStore.equals(l_topDir.getDocumentStoreName()))
                {
                    l_topDir.changeDocstore(l_vServer, l_docStore, p_context);
                }
            }
            catch(BridelinException l_xe)
            {
                // StorageServerExceptions pass through unchanged. Any other BridelinException is
                // wrapped so callers see only one exception type from this step.
                if (l_xe instanceof StorageServerException)
                {
                    throw (StorageServerException)l_xe;
                }
                throw new StorageServerException("AdminReqHandler:1340", l_xe, p_context);//$NON-NLS-1$
            }

            String l_newName = renameTopLevelDirectory(l_topDir, l_vServer, p_req, p_context);
            // The directory is looked up again by the name renameTopLevelDirectory returns, since
            // the old object may refer to the previous name.
            FileSystemTopLevelDirectory l_renamedDir = FileSystem.findTopLevelDirectoryEntry(l_vServer, l_newName, p_context);
            if( l_renamedDir == null )
            {
                throw new StorageServerException("AdminReqHandler:1346 - Cannot find top level directory: "+l_newName, p_context);//$NON-NLS-1$
            }

            m_returnMsg = changeTLDirParameters(l_renamedDir, p_req, p_context);
            if( StringUtils.isBlank(m_returnMsg))
            {
                m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_NO_PARAMS_MODIFIED");//$NON-NLS-1$
            }

            if (m_parameters == null)
            {
                m_parameters = new HashMap();
            }
            // The new name is stored so later use of these parameters points at the renamed
            // directory.
            m_parameters.put("name", l_newName); //$NON-NLS-1$
            return;
        }
        catch(Throwable l_e)
        {
            // refresh the cached top level directories after a failed change
            TopLevelDirectory.reload();
            // Any failure, including errors, reloads the cached top-level directories and then
            // rethrows the original throwable.
            throw l_e;
        }
    }


/**

*************************************

ROOT permission methods

*************************************/

/**

Handles the modifyPermissions function for top level directories

*/
    public void modifyTopLevelDirectoryPermissions(HttpServletRequest p_req, Context p_context) throws StorageServerException, BridelinException
    {
	//Get toplevel directory we wish to modify
	String l_name=ServletUtil.getStringParameter(p_req,"name","");
	String l_vServerName=ServletUtil.getStringParameter(p_req,"vserver","");

	//find the appropriate top level dir object
	VirtualServer l_vServer = VirtualServer.find(l_vServerName);	

	if(l_vServer==null) {
		throw new StorageServerException("AdminReqHandler:761: Virtual server not found", p_context);
	}	

	FileSystemTopLevelDirectory l_thisTopDir = null;
	try {
		l_thisTopDir = FileSystem.findTopLevelDirectoryEntry(l_vServer, l_name, p_context);
	} catch(BridelinException l_xe) {
		if(l_xe instanceof StorageServerException) {
			throw (StorageServerException)l_xe;
		}
		else {
			throw new StorageServerException("AdminReqHandler:761", l_xe, p_context);
		}
	}

	if(l_thisTopDir==null) {
		throw new StorageServerException("AdminReqHandler:766", p_context);
	}

	FileSystemDirectory l_dir = null;
	try {
		l_dir = l_thisTopDir.getFileSystemDirectory(true, p_context);
	} catch(BridelinException l_xe) {
		if(l_xe instanceof StorageServerException) {
			throw (StorageServerException)l_xe;
		}
		else {
			throw new StorageServerException("AdminReqHandler:776", l_xe, p_context);
		}
	}

	//modify parameters for the object
	try {
		m_returnMsg = AdminPermissionsHandler.modifyAccessControlEntry(p_req, p_context, l_dir);
	} catch(BridelinException l_e) {
		m_returnStatus = false;	
		
		if(l_e.isWrappedInstanceOf(TransactionLimitExceededException.class)) {
				m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "TRANSACTION_LIMIT_EXCEEDED");
		}else if(l_e.isWrappedInstanceOf(EntryMissingException.class)) {
				m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_ERROR_ENTRY_MISSING");
		}else if(l_e.isWrappedInstanceOf(UnspecificLdapProblemException.class)) {
				m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_UNSPECIFIED_LDAP_EXCEPTION");
		}else	
			throw l_e;
	}
	
	if(m_returnMsg==null) {
		m_returnMsg=InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PERMISSIONSMODIFY_SUCCESS_FORMAT", new String[] {l_vServerName, l_name});
	}

	if (XSSLog.m_bAdminTrace) 
		XSSLog.log(35, "AdminReqHandler:786 modifyTopLevelDirPermissions", m_returnMsg, "By " + p_req.getRemoteAddr());
   }

/**************************************

 DIRECTORY METHODS

**************************************/

/**

Handles the modifyPermissions function for directories

*/
    public void modifyDirectoryPermissions(HttpServletRequest p_req, Context p_context) throws StorageServerException, BridelinException
    {
	//Get directory we wish to modify
	String l_name=ServletUtil.getStringParameter(p_req,"name","");
	String l_vServerName=ServletUtil.getStringParameter(p_req,"vserver","");

	//find the appropriate directory object
	VirtualServer l_vServer = VirtualServer.find(l_vServerName);	

	FileSystemEntry l_entry=null;
	FileSystemDirectory l_dir=null;

	try {
		l_entry = FileSystem.findEntry(l_vServer, l_name, true, p_context);
		if(l_entry instanceof FileSystemDirectory) {
			l_dir = (FileSystemDirectory) l_entry;
		} else {
			throw new StorageServerException("AdminReqHandler:410 - l_entry is not instanceof FileSystemDirectory",p_context);
		}
	} catch(BridelinException l_xe) {
		if(l_xe instanceof StorageServerException) {
			throw (StorageServerException)l_xe;
		}
		else {
			throw new StorageServerException("AdminReqHandler:420", l_xe, p_context);
		}
	}

	//modify parameters for the object
	try {
		m_returnMsg = AdminPermissionsHandler.modifyAccessControlEntry(p_req, p_context, l_dir);
	} catch(BridelinException l_e) {
		m_returnStatus = false;	
		
		if(l_e.isWrappedInstanceOf(TransactionLimitExceededException.class)) {
				m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "TRANSACTION_LIMIT_EXCEEDED");
		}else if(l_e.isWrappedInstanceOf(EntryMissingException.class)) {
				m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_ERROR_ENTRY_MISSING");
		}else if(l_e.isWrappedInstanceOf(UnspecificLdapProblemException.class)) {
				m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_UNSPECIFIED_LDAP_EXCEPTION");
		}else	
			throw l_e;
	}
	
	if(m_returnMsg==null) {
		m_returnMsg=InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PERMISSIONSMODIFY_SUCCESS_FORMAT", new String[] {l_vServerName, l_name});
	}

	if (XSSLog.m_bAdminTrace) 
		XSSLog.log(35, "AdminReqHandler:820 modifyDirectoryPermissions", m_returnMsg, "By " + p_req.getRemoteAddr());
    }

/**************************************

 FILE METHODS

**************************************/

/**

handles the modifyPermissions function for files

*/
    public void modifyFilePermissions(HttpServletRequest p_req, Context p_context) throws StorageServerException, BridelinException
    {
	//Get file we wish to modify
	String l_name=ServletUtil.getStringParameter(p_req,"name","");
	String l_vServerName=ServletUtil.getStringParameter(p_req,"vserver","");

	//find the appropriate file object
	VirtualServer l_vServer = VirtualServer.find(l_vServerName);	

	if(l_vServer==null) {
		throw new StorageServerException("AdminReqHandler:853 - virtual server " + l_vServerName + " not found", p_context);
	}

	FileSystemEntry l_entry=null;
	FileSystemFile l_file=null;

	try {
		l_entry = FileSystem.findEntry(l_vServer, l_name, true, p_context);
		if(l_entry instanceof FileSystemFile) {
			l_file = (FileSystemFile) l_entry;
		} else {
			throw new StorageServerException("AdminReqHandler:1026 - l_entry is not instanceof FileSystemFile",p_context);
		}
	} catch(BridelinException l_xe) {
		if(l_xe instanceof StorageServerException) {
			throw (StorageServerException)l_xe;
		}
		else {
			throw new StorageServerException("AdminReqHandler:1031", l_xe, p_context);
		}
	}

	//modify parameters for the object
	m_returnMsg = AdminPermissionsHandler.modifyAccessControlEntry(p_req, p_context, l_file);

	if(m_returnMsg==null) {
		m_returnMsg=InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PERMISSIONSMODIFY_SUCCESS_FORMAT", new String[] {l_vServerName, l_name});
	}

	if (XSSLog.m_bAdminTrace) 
		XSSLog.log(35, "AdminReqHandler:854 modifyFilePermissions", m_returnMsg, "By " + p_req.getRemoteAddr());
    }



/**

handles the migrateContent function for files

*/
    public void migrateContent(HttpServletRequest p_req, Context p_context, HttpJspPage p_servlet) throws StorageServerException, AdminInputException, BridelinException
    {
	String l_from=ServletUtil.getStringParameter(p_req,"localroot","");
	String l_to=ServletUtil.getStringParameter(p_req,"remoteroot","");
	String l_vServerName=ServletUtil.getStringParameter(p_req,"vserver","");
	String l_logFile=ServletUtil.getStringParameter(p_req,"logfile","");
	String l_lastModified=ServletUtil.getStringParameter(p_req,"lastmodified","");
	String l_lastModifiedDay=ServletUtil.getStringParameter(p_req,"day","");
	String l_lastModifiedMonth=ServletUtil.getStringParameter(p_req,"month","");
	String l_lastModifiedYear=ServletUtil.getStringParameter(p_req,"year","");
	VirtualServer l_vServer = VirtualServer.find(l_vServerName);	
		if(l_vServer==null) {
			throw new StorageServerException("AdminReqHandler:895 = virtual server " + l_vServerName + " not found.",p_context);
		}		
	boolean l_overWrite=false;
	if(ServletUtil.getStringParameter(p_req,"overwrite","").equals("on")) {
		l_overWrite=true;
	}

	//check for null root dirs, from or to
	if ( l_from.equals("") || l_from.equals("/") || l_from.equals("\\") ) {
		throw new AdminInputException("AdminReqHandler:1346",
											   "MIGRATION_CANT_MIGRATE_FROM_ROOT", p_context);
	}

	if ( l_to.equals("") || l_to.equals("/") ) {
		throw new AdminInputException("AdminReqHandler:1352",
										   "MIGRATION_CANT_MIGRATE_TO_ROOT", p_context);
	}

	//check for only one lastModified option being set
	if(!l_lastModified.equals("setnewlastmodified")) {//no real date specified, check for nonsense other params
		if(!(l_lastModifiedDay.equals("notset") && l_lastModifiedMonth.equals("notset") && l_lastModifiedYear.equals("notset"))) {
			throw new AdminInputException("AdminReqHandler:1011",
											   "MIGRATION_LASTMODIFIED_ILLEGAL", p_context);
		}
	} else {//a real date specified, check to make sure everything's all here
		if(l_lastModifiedDay.equals("notset") || l_lastModifiedMonth.equals("notset") || l_lastModifiedYear.equals("notset")) {
			throw new AdminInputException("AdminReqHandler:1019",
											   "MIGRATION_LASTMODIFIED_NOT_SET", p_context);
	
		}
	}

	
	long l_lastModifiedTime;
	int l_lastModifiedFlag;
	if(l_lastModified.equals("setnewlastmodified")) {//they chose some date
		int l_year=Integer.parseInt(l_lastModifiedYear);
		int l_month=Integer.parseInt(l_lastModifiedMonth)-1;//JANUARY = 0
		int l_day=Integer.parseInt(l_lastModifiedDay);
		
		try {
			// use the user's timezone in determining last mod date
			String l_tzString = System.getProperty("user.timezone");
			if( l_tzString == null || l_tzString.equals("") )
			{
			  UserBase l_contextUser = p_context.getContextUser();
			  if( l_contextUser != null )
			  {
			    l_tzString = l_contextUser.getTimezoneCode();
			  }
			  if( l_tzString == null || l_tzString.equals("") )
			  {
				l_tzString = "GMT";
			  }
			}				  
			TimeZone l_timezone = TimeZone.getTimeZone( l_tzString );	
			GregorianCalendar l_calendar=new GregorianCalendar(l_timezone);
			l_calendar.set(l_year, l_month, l_day, 12, 0);
			l_lastModifiedTime = l_calendar.getTime().getTime();
			l_lastModifiedFlag=2;
		} catch (IllegalArgumentException l_iae) {	
			throw new StorageServerException("AdminReqHandler:1043 - Something was wrong with the date entered: "+l_lastModifiedDay+"/"+l_lastModifiedMonth+"/"+l_lastModifiedYear, p_context);
		}
	} else if (l_lastModified.equals("retainlastmodified")){//they chose to retain the date
		l_lastModifiedTime=0;
		l_lastModifiedFlag=0;
	} else {//they chose to set the date to the time the file was migrated
		l_lastModifiedTime=0;
		l_lastModifiedFlag=1;
	}

	if (!l_to.startsWith("/")) {
		l_to = "/" + l_to;
	}
	FileOutputStream l_logFileOut = null;
	try {
		if((l_logFile!=null)&&(!l_logFile.equals(""))) {
			try {
				l_logFileOut = new FileOutputStream(l_logFile, true);
			}
			catch(FileNotFoundException l_fnfe) {
				throw new AdminInputException("AdminReqHandler:1233",
											   "ERROR_LOG_FILE_NOT_FOUND",l_fnfe, p_context);
			}
		}
		try{
			ContentMigration l_contentMigrate = new ContentMigration(l_from, l_to, l_logFileOut, l_vServer, p_context,p_servlet.getServletConfig().getServletContext(),l_lastModifiedFlag,l_lastModifiedTime, l_overWrite);
			l_contentMigrate.migrateTree();
		}catch (NoSuchParentDirectoryException l_nspde) {
			if(l_nspde.getMessage().equals("Source Directory not Found")) {
				throw new AdminInputException("AdminReqHandler:1420",
											   "ADMINREQHANDLER_NO_SUCH_PARENT_SOURCE",l_nspde, p_context);
			}
			else if(l_nspde.getMessage().equals("Destination Directory not Found")) {
				throw new AdminInputException("AdminReqHandler:1425",
										   "ADMINREQHANDLER_NO_SUCH_PARENT_DESTINATION",l_nspde, p_context);
			}
			else {
				throw new AdminInputException("AdminReqHandler:1430",
											   "ADMINREQHANDLER_NO_SUCH_PARENT",l_nspde, p_context);
			}
		}
    } finally {
		if (l_logFileOut != null) {
			try {
				l_logFileOut.close();
			} catch (IOException l_ioe) {
				XSSLog.logException(0, "AdminReqHandler:920", "Failed to close " + l_logFile, l_ioe);
			}
		}
	} 
	if (XSSLog.m_bAdminTrace) 
		XSSLog.log(35, "AdminReqHandler:939 migrateContent", "from " + l_from + ", to " + l_to, "By " + p_req.getRemoteAddr());

	m_returnStatus=true;
	m_returnMsg=InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_IMPORT_SUCCESS");
    }

/**

Handles modifying the owner, content type, versioning and logging of a file

*/

    public void modifyFile(HttpServletRequest p_req, Context p_context)
	    throws StorageServerException
    {
		String l_name=ServletUtil.getStringParameter(p_req,"name","");
		String l_vServerName=ServletUtil.getStringParameter(p_req,"vserver","");

		String l_contentType=ServletUtil.getStringParameter(p_req,"contenttype","");
		String l_versioning=ServletUtil.getStringParameter(p_req,"versioning","");
		String l_logging=ServletUtil.getStringParameter(p_req,"logging","");


		String l_ownerPID = InternalAdminUtil.findOwnerPID(p_req, p_context);

		VirtualServer l_vServer = VirtualServer.find(l_vServerName);	

		if(l_vServer==null) {
			throw new StorageServerException("AdminReqHandler:960 - virtual server " + l_vServerName + " not found",p_context);
		}

		FileSystemEntry l_entry=null;
		FileSystemFile l_file=null;

		try {
			l_entry = FileSystem.findEntry(l_vServer, l_name, true, p_context);
			if(l_entry instanceof FileSystemFile) {
				l_file = (FileSystemFile) l_entry;
			} 
			else {
				throw new StorageServerException("AdminReqHandler:1026 - l_entry is not instanceof FileSystemFile",p_context);
			}
		} 
		catch(BridelinException l_xe) {
			if(l_xe instanceof StorageServerException) {
				throw (StorageServerException)l_xe;
			}
			else {
				throw new StorageServerException("AdminReqHandler:1031", l_xe, p_context);
			}
		}

		try {
			if(l_ownerPID == null) {
				 m_returnStatus = false;
				 addToReturnMsg(InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_INVALIDOWNER"));									 
			} 
			else if(!l_ownerPID.equalsIgnoreCase(l_file.getEntryOwnerPrincipalID())) {
				l_file.setOwner(l_ownerPID);
			}
		}
		catch(BridelinException l_xe) {
			if( l_xe instanceof EntryPermissionDeniedException) {
				throw new StorageServerException("AdminReqHandler:1048", l_xe, p_context);
			}
			else {
				throw new StorageServerException("AdminReqHandler:1050", l_xe, p_context);
			}
		}

		if(StringUtils.isNotBlank(l_contentType)) {
			try{
				if(!l_contentType.equals(l_file.getFileContentType())) {
					l_file.setFileContentType(l_contentType);
				}
			}
			catch(StorageServerException l_sse) {
				//rethrow exception
				throw l_sse;
			}
			catch(InvalidContentTypeException l_ice) {
				m_returnStatus=false;
				addToReturnMsg(InternalAdminUtil.translateAdminString(p_req,"XM_MESSAGE_INVALID_CONTENT_TYPE"));
			}
			catch(BridelinException l_xe) {
				throw new StorageServerException("AdminReqHandler:1061", l_xe, p_context);
			}
		}

		if(!l_versioning.equals("")) {
		  String l_oldVersioningValue=l_file.isRevisionable() ? "Y" : "N";
		  if (!l_versioning.equals(l_oldVersioningValue)) {
		    try {
		      l_file.setFileRevisionable(!l_file.isRevisionable());
		    } 
		    catch(BridelinException l_xe) {
			if(l_xe instanceof StorageServerException) {
				throw (StorageServerException)l_xe;
			}
			else {
				throw new StorageServerException("AdminReqHandler:1073", l_xe, p_context);
			}
		    }
		  }
        }        
        if(!l_logging.equals("")) {
		  String l_oldLoggingValue=l_file.isLogging() ? "Y" : "N";
		  if (!l_logging.equals(l_oldLoggingValue)) {
		    try {
		      l_file.setFileLogging(!l_file.isLogging());
		    } 
		    catch(BridelinException l_xe) {
			if(l_xe instanceof StorageServerException) {
				throw (StorageServerException)l_xe;
			}
			else {
				throw new StorageServerException("AdminReqHandler:1086", l_xe, p_context);
			}
		    }
		  }
        }        


		if(m_returnStatus) {
			m_returnMsg=InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_ENTRYMODIFY_SUCCESS_FORMAT", new String[] {l_vServerName, l_name});
		}
	
		if (XSSLog.m_bAdminTrace) 
			XSSLog.log(35, "AdminReqHandler:1107 modifyFile", m_returnMsg, "By " + p_req.getRemoteAddr());
    }

    public boolean deleteEntry(AdminRequest p_adminReq, HttpServletResponse p_res, Context p_context) throws StorageServerException, RecursiveDeleteException, AdminInputException {

        HttpServletRequest l_req = p_adminReq.getRequest();

        String l_entryName = ServletUtil.httpFormSafe2String(ServletUtil.getStringParameter(l_req, "toDeleteEntry", ""), l_req.getContentType());
        String l_vServerName = ServletUtil.getStringParameter(l_req, "vserver", "");
        VirtualServer l_vServer = VirtualServer.find(l_vServerName);

        // Look up the entry to delete
        FileSystemEntry l_entry = null;

        try {
            l_entry = FileSystem.findEntry(l_vServer, l_entryName, false, p_context);
        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:1364", l_xe, p_context);
        }

        try {
            if (l_entry == null)
                throw new RecursiveDeleteException(p_context);

            // A null lookup result is reported as RecursiveDeleteException, so the catch below
            // turns a missing entry into ERROR_RECURSIVE_DELETE rather than
            // XM_ERROR_ENTRY_MISSING.
            l_entry.delete();
        } catch (BridelinException l_xe) {
            // Direct subclasses are tested with instanceof first, then wrapped causes; only the
            // first match is thrown, so the order decides which message the admin sees.
            if (l_xe instanceof EntryPermissionDeniedException)
                throw new StorageServerException("AdminReqHandler:1372", l_xe, p_context);

            else if (l_xe instanceof QuotaExceededException)
                throw new AdminInputException("AdminReqHandler:1198", "DELETE_DIRECTORY_TRASHCAN_FULL", p_context);

            else if (l_xe instanceof RecursiveDeleteException)
                throw new AdminInputException("AdminReqHandler:1429", "ERROR_RECURSIVE_DELETE", p_context);

            else if (l_xe.isWrappedInstanceOf(TransactionLimitExceededException.class))
                throw new AdminInputException("AdminReqHandler:1578", "TRANSACTION_LIMIT_EXCEEDED", p_context);

            else if (l_xe.isWrappedInstanceOf(UnspecificLdapProblemException.class))
                throw new AdminInputException("AdminReqHandler:1828", "XM_UNSPECIFIED_LDAP_EXCEPTION", p_context);

            else if (l_xe.isWrappedInstanceOf(EntryMissingException.class))
                throw new AdminInputException("AdminReqHandler:1871", "XM_ERROR_ENTRY_MISSING", p_context);

            // Anything not mapped above becomes a generic StorageServerException carrying the
            // original as its cause.
            throw new StorageServerException("AdminReqHandler: 1379", l_xe, p_context);
        }

        m_returnMsg = InternalAdminUtil.translateAdminString(l_req, "ADMINREQHANDLER_ENTRYDELETE_SUCCESS_FORMAT", new String[] { l_vServerName, l_entryName });

        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "AdminReqHandler:1384 deleteEntry", m_returnMsg, "By " + l_req.getRemoteAddr());

        String l_searchAgain = ServletUtil.getStringParameter(l_req, "searchagain", null);

        // With "searchagain" present this method writes the response itself through doTarget and
        // returns false, telling the caller not to render its own page; otherwise it returns true
        // and leaves the response untouched.
        if (l_searchAgain != null) {

            HashMap l_params = new HashMap();

            l_params.put("searchagain", l_searchAgain);

            // m_overriddenTarget is never assigned in this class, so null is passed unless
            // something else sets the field.
            doTarget(m_overriddenTarget, p_adminReq, p_res, m_returnMsg, l_params);

            return false;
        }

        return true;
    }

    public void modifyDocStore(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException {

        String l_name = ServletUtil.getStringParameter(p_req, "name", "");

        String l_displayName = ServletUtil.getStringParameter(p_req, "DISPLAYNAME", "");

        //do some sanity checking
        if (l_name.equals("")) {
            throw new StorageServerException("AdminReqHandler:1224 - Need doc store name", p_context);
        }

        try {

            DocumentStore l_docStore = DocumentStore.findDocumentStore(l_name, p_context);

            l_docStore.setDisplayName(l_displayName, p_context);

            l_docStore.setNewDBUserName(ServletUtil.getStringParameter(p_req, "USERNAME", ""), p_context);

            l_docStore.setNewJDBCDriverClassName(ServletUtil.getStringParameter(p_req, "CONNECTIONDRIVER", ""), p_context);

            l_docStore.setNewJDBCConnectionURL(ServletUtil.getStringParameter(p_req, "CONNECTIONURL", ""), p_context);

            String l_storageName = ServletUtil.getStringParameter(p_req, "STORAGENAME", "");

            String l_temporaryStorageName = ServletUtil.getStringParameter(p_req, "TEMPORARYSTORAGENAME", "");

            StorageLocation l_storageLocation = StorageLocation.find(l_storageName, p_context);

            StorageLocation l_temporaryStorageLocation = StorageLocation.find(l_temporaryStorageName, p_context);

            // A cloud location may never serve as temporary storage, whatever the main location
            // is.
            if (l_temporaryStorageLocation instanceof CloudStorageLocation) {
                throw new AdminInputException("AdminReqHandler:1807", "XM_DOC_STORE_SETTINGS_CLOUD_NOT_ALLOWED", p_context);
            }

            // A cloud main location requires no temporary location at all; an empty
            // TEMPORARYSTORAGENAME is only accepted here if StorageLocation.find returns null for
            // it.
            if (l_storageLocation instanceof CloudStorageLocation && l_temporaryStorageLocation != null) {
                throw new AdminInputException("AdminReqHandler:1813", "XM_DOC_STORE_SETTINGS_CLOUD_TEMP_LOCATION", p_context);
            }

            String l_password = ServletUtil.getStringParameter(p_req, "PASSWORD", "");

            String l_storageFilterClass = ServletUtil.getStringParameter(p_req, "STORAGEFILTER", "");

            int l_expire = ServletUtil.getIntParameter(p_req, "EXPIRE", -1);
            int l_max = ServletUtil.getIntParameter(p_req, "MAX", -1);
            int l_min = ServletUtil.getIntParameter(p_req, "MIN", -1);
            int l_dead = ServletUtil.getIntParameter(p_req, "DEAD", -1);

            boolean l_deleteDaysNever = ServletUtil.getStringParameter(p_req, "DATABASEDELETEDAYSTOGGLE", "FALSE").equalsIgnoreCase("NEVER");

            int l_deleteDays = ServletUtil.getIntParameter(p_req, "DATABASEDELETEDAYS", -1);
            int l_auditDays = ServletUtil.getIntParameter(p_req, "SYSTEMDELETEAUDITDAYS", -1);

            // validate values BEFORE setting any info
            checkConnectionPoolSettings(l_expire, l_max, l_min, l_dead, p_context);

            // Main and temporary storage must differ; this dereferences l_storageLocation, so an
            // unknown STORAGENAME fails here rather than as an input error.
            if (l_storageLocation.equals(l_temporaryStorageLocation))
                throw new AdminInputException("AdminReqHandler:1270", "DOCUMENTSTORE_SETTINGS_SAME_STORAGE_LOCATIONS", p_context);

            // now set the properties. We don't set the password unless something was provided.

            if (!l_password.equals(""))
                l_docStore.setNewDBPassword(l_password, p_context);

            // set the storage and temporary storage locations
            l_docStore.setStorageLocations(p_context, l_storageLocation, l_temporaryStorageLocation);

            l_docStore.setNewConnectionExpirationMinutes(l_expire, p_context);
            l_docStore.setNewMaxConnections(l_max, p_context);
            l_docStore.setNewMinConnections(l_min, p_context);
            l_docStore.setNewConnectionDeadSeconds(l_dead, p_context);

            // The "NEVER" toggle is stored as 0 delete days; any other toggle value requires a
            // positive DATABASEDELETEDAYS, e.g. 30, and 0 or a missing value (-1) is rejected.
            if (l_deleteDaysNever) {
                l_docStore.setTemporaryStorageDeleteDays(0, p_context);
            } else {
                // This check runs after storage locations and pool values are already set, so
                // those changes remain when it throws.
                if (l_deleteDays <= 0) {
                    throw new AdminInputException("AdminReqHandler:1276", "DOCUMENTSTORE_INVALID_DELETE_DAYS", p_context);
                }

                l_docStore.setTemporaryStorageDeleteDays(l_deleteDays, p_context);
            }

            // A missing or negative SYSTEMDELETEAUDITDAYS leaves the audit setting unchanged; 0 is
            // stored.
            if (l_auditDays >= 0) {
                l_docStore.setNewDeleteAuditDays(l_auditDays, p_context);
            }

            setDocStoreStorageFilter(l_docStore, l_storageFilterClass, p_context);

            setDocStoreManagement(l_docStore, p_req, p_context);
        } catch (BridelinException l_xe) {
            // Both declared exception types are rethrown as they are; every other BridelinException
            // is wrapped.
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else if (l_xe instanceof AdminInputException)
                throw (AdminInputException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:960", l_xe, p_context);
        }

        // The success message uses the display name, falling back to the internal name when the
        // display name is empty.
        String l_msgName = l_displayName;
        if (l_msgName.equals(""))
            l_msgName = l_name;

        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_DOCSTOREMODIFY_SUCCESS_FORMAT", l_msgName);

        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "AdminReqHandler:1160 modifyDocStore", m_returnMsg, "By " + p_req.getRemoteAddr());
    }

    /**
     * Starts moving data to the storage locations set by modifyDocStore; the message key says the
     * migration has started, not that it has finished.
     */
    public void migrateDocStore(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException {

        String l_name = ServletUtil.getStringParameter(p_req, "name", "");

        //do some sanity checking
        if (l_name.equals("")) {
            throw new StorageServerException("AdminReqHandler:  Need doc store name", p_context);
        }

        try {

            DocumentStore l_docStore = DocumentStore.findDocumentStore(l_name, p_context);

            l_docStore.migrateDataToNewStorageLocations();

        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else if (l_xe instanceof AdminInputException)
                throw (AdminInputException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:1189", l_xe, p_context);
        }

        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "MIGRATION_STARTED");

        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "AdminReqHandler:1160 modifyDocStore", m_returnMsg, "By " + p_req.getRemoteAddr());
    }

    /**
     * Returns all external storage locations except those used as temporary storage by any
     * document store; the Set drops duplicates and its order is undefined.
     */
    public static ExternalStorageLocation[] getRecoverableLocations(Context p_context) throws StorageServerException {

        Set<ExternalStorageLocation> l_recoveryManagerEntriesList = new HashSet();

        try {

            l_recoveryManagerEntriesList.addAll(Arrays.asList(ExternalStorageLocation.getAllExternalStorageLocations(p_context)));

            String[] l_documentStoresNames = DocumentStore.getAllDocumentStoreNames(p_context);

            // external locations used as temporary storage of a document store are not recoverable
            for (String l_documentStoreName : l_documentStoresNames) {

                DocumentStore l_store = DocumentStore.findDocumentStore(l_documentStoreName, p_context);

                // The instanceof test is false for null, so the null check only repeats it; the
                // location is fetched up to three times per store.
                if (l_store.getTemporaryStorageLocation(p_context) != null && l_store.getTemporaryStorageLocation(p_context) instanceof ExternalStorageLocation) {

                    l_recoveryManagerEntriesList.remove(l_store.getTemporaryStorageLocation(p_context));
                }
            }

        } catch (StorageServerException l_sse) {
            throw l_sse;
        } catch (Exception l_ex) {
            throw new StorageServerException("AdminReqHandler:1988", l_ex, p_context);
        }

        return l_recoveryManagerEntriesList.toArray(new ExternalStorageLocation[] {});
    }

    public void addStorageLocation(HttpServletRequest p_req, Context p_context) throws StorageServerException, DuplicateEntryException, AdminInputException {

        // Both paths are trimmed before validation, so surrounding whitespace never reaches the
        // stored location.
        String l_windowsStorageLocation = ServletUtil.getStringParameter(p_req, "windowsStorageLocation", "").trim();

        String l_unixStorageLocation = ServletUtil.getStringParameter(p_req, "unixStorageLocation", "").trim();

        // Both the Windows and the Unix path must pass the path check; one bad path rejects the
        // whole request before anything is created.
        if (!(ExternalStorageLocationImpl.isExternalPathCorrect(l_windowsStorageLocation) && ExternalStorageLocationImpl.isExternalPathCorrect(l_unixStorageLocation))) {
            throw new AdminInputException("AdminReqHandler:1991", "XM_ERROR_WRONG_EXTERNAL_STORAGE_PATH", p_context);
        }

        // Create the new storage location, and throws error if it is a duplicate
        try {
            ExternalStorageLocation.create(l_windowsStorageLocation, l_unixStorageLocation, p_context);
        } catch (BridelinException l_xe) {
            // Any BridelinException that is none of these three types makes this cast throw
            // ClassCastException.
            if (l_xe instanceof DuplicateEntryException)
                throw (DuplicateEntryException) l_xe;
            else if (l_xe instanceof AdminInputException)
                throw (AdminInputException) l_xe;
            else
                throw (StorageServerException) l_xe;
        }

        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_EXTERNALSTORAGEADD_SUCCESS");

        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "AdminReqHandler:1100 addStorageLocation", m_returnMsg, "By " + p_req.getRemoteAddr());
    }

    public void modifyConnectionPool(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException {

        String l_name = ServletUtil.getStringParameter(p_req, "name", "");

        //do some sanity checking
        if (l_name.equals("")) {
            throw new StorageServerException("AdminReqHandler :600  Need connection pool name", p_context);
        }

        ConnectionPool l_connectionPool = null;

        try {
            // Only pools of type "CUSTOM_POOL" are found by display name here.
            l_connectionPool = ConnectionPool.findConnectionPoolByDisplayName(l_name, p_context, "CUSTOM_POOL");

            // User, URL and type are saved before the numeric settings are validated, so a
            // rejected value below still leaves these changed.
            l_connectionPool.setNewDBUserName(ServletUtil.getStringParameter(p_req, "USERNAME", ""), p_context);
            l_connectionPool.setNewJDBCConnectionURL(ServletUtil.getStringParameter(p_req, "CONNECTIONURL", ""), p_context);
            l_connectionPool.setNewDBType(ServletUtil.getStringParameter(p_req, "DBTYPE", ""), p_context);

            String l_password = ServletUtil.getStringParameter(p_req, "PASSWORD", "");

            // An empty PASSWORD keeps the existing password.
            if (!l_password.equals(""))
                l_connectionPool.setNewDBPassword(l_password, p_context);

        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:1063", l_xe, p_context);
        }

        // Missing numeric fields default to -1 here and reach checkConnectionPoolSettings as such;
        // createConnectionPool uses 0 instead.
        int l_expire = ServletUtil.getIntParameter(p_req, "EXPIRE", -1);
        int l_max = ServletUtil.getIntParameter(p_req, "MAX", -1);
        int l_min = ServletUtil.getIntParameter(p_req, "MIN", -1);
        int l_dead = ServletUtil.getIntParameter(p_req, "DEAD", -1);

        String l_driverClass = ServletUtil.getStringParameter(p_req, "CONNECTIONDRIVER", "");

        // validate the settings

        checkConnectionPoolSettings(l_expire, l_max, l_min, l_dead, p_context);

        // now set values

        try {
            l_connectionPool.setNewConnectionExpirationMinutes(l_expire, p_context);
            l_connectionPool.setNewMaxConnections(l_max, p_context);
            l_connectionPool.setNewMinConnections(l_min, p_context);
            l_connectionPool.setNewConnectionDeadSeconds(l_dead, p_context);
            // The driver class is set even when CONNECTIONDRIVER is empty.
            l_connectionPool.setJDBCDriverClassName(l_driverClass, p_context);

        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:1085", l_xe, p_context);
        }

        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_CONNECTIONPOOLMODIFY_SUCCESS_FORMAT", l_connectionPool.getDisplayName());

        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "AdminReqHandler:617 modifyConnectionPool", m_returnMsg, "By " + p_req.getRemoteAddr());
    }

    /**
     * Pool name, database user and connection URL are required; password, driver and DBTYPE may be
     * empty.
     */
    public void createConnectionPool(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException {

        String l_cpname = ServletUtil.getStringParameter(p_req, "CPNAME", "");
        if (l_cpname.equals(""))
            throw new AdminInputException("AdminReqHandler:1399", "CONNECTIONPOOL_NAME_EMPTY", p_context);

        String l_username = ServletUtil.getStringParameter(p_req, "USERNAME", "");
        if (l_username.equals(""))
            throw new AdminInputException("AdminReqHandler:1404", "CONNECTIONPOOL_DB_USERNAME_EMPTY", p_context);

        String l_password = ServletUtil.getStringParameter(p_req, "PASSWORD", "");
        String l_connectiondriver = ServletUtil.getStringParameter(p_req, "CONNECTIONDRIVER", "");

        String l_connectionurl = ServletUtil.getStringParameter(p_req, "CONNECTIONURL", "");
        if (l_connectionurl.equals(""))
            throw new AdminInputException("AdminReqHandler:1411", "CONNECTIONPOOL_DB_URL_EMPTY", p_context);

        String l_dbtype = ServletUtil.getStringParameter(p_req, "DBTYPE", "");
        // Missing numeric fields default to 0 and are validated before the pool is created.
        int l_expire = ServletUtil.getIntParameter(p_req, "EXPIRE", 0);
        int l_max = ServletUtil.getIntParameter(p_req, "MAX", 0);
        int l_min = ServletUtil.getIntParameter(p_req, "MIN", 0);
        int l_dead = ServletUtil.getIntParameter(p_req, "DEAD", 0);

        checkConnectionPoolSettings(l_expire, l_max, l_min, l_dead, p_context);

        try {

            ConnectionPool.createConnectionPool(l_cpname, l_username, l_password, l_dbtype, l_connectiondriver, l_connectionurl, l_expire, l_max, l_min, l_dead, p_context);
        } catch (BridelinException l_xe) {
            // The real cause is only logged, and only when info logging is on; the admin sees just
            // CONNECTIONPOOL_ADD_FAILURE.
            if (XSSLog.m_bInfo)
                XSSLog.logException(36, "AdminReqHandler:1437", l_xe);

            throw new AdminInputException("AdminReqHandler:1439", "CONNECTIONPOOL_ADD_FAILURE", p_context);
        }

        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_CONNECTIONPOOLADD_SUCCESS_FORMAT", l_cpname);

        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "AdminReqHandler:663 createConnectionPool", m_returnMsg, "By " + p_req.getRemoteAddr());
    }

    public void deleteConnectionPool(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException {

        // The name is decoded with httpFormSafe2String using the request content type, as
        // deleteEntry does for its entry name; modifyConnectionPool reads its name without this.
        String l_name = ServletUtil.httpFormSafe2String(ServletUtil.getStringParameter(p_req, "name", ""), p_req.getContentType());

        //do some sanity checking
        if (l_name.equals("")) {
            throw new StorageServerException("AdminReqHandler:675  Need connection pool name", p_context);
        }

        try {

            // The pool is looked up by display name among "CUSTOM_POOL" pools, but deleted by its
            // ID.
            ConnectionPool l_dbcp = ConnectionPool.findConnectionPoolByDisplayName(l_name, p_context, "CUSTOM_POOL");

            String l_id = l_dbcp.getID();

            ConnectionPool.deleteConnectionPool(l_id, p_context);

        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:1156", l_xe, p_context);
        }

        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_CONNECTIONPOOLDELETE_SUCCESS_FORMAT", l_name);

        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "AdminReqHandler:679 deleteConnectionPool", m_returnMsg, "By " + p_req.getRemoteAddr());
    }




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

    public void modifyUser(HttpServletRequest p_req, Context p_context)
        throws StorageServerException, AdminInputException{

        String l_principalID = ServletUtil.getStringParameter(p_req, "name", "");
        String l_password1 = ServletUtil.getStringParameter(p_req, "password", "");
        String l_password2 = ServletUtil.getStringParameter(p_req, "password2", "");
        String l_fullName = ServletUtil.getStringParameter(p_req, "fullname", "");
        String l_email = ServletUtil.getStringParameter(p_req, "email", "");

        //retrieve new per-user settings
        String l_language = ServletUtil.getStringParameter(p_req, "language", "");
        String l_timezone = ServletUtil.getStringParameter(p_req, "timezone", "");
        int l_dateFormat = ServletUtil.getIntParameter(p_req, "dateformat", -1);

        if(l_principalID.equals("")) {
            throw new StorageServerException("AdminReqHandler:1756 - Must have principalID parameter", p_context);
        }

        try{
            UserBase l_user = null;
            l_user = PrincipalManager.findUser(l_principalID);

            if(l_user == null) {
                throw new StorageServerException("AdminReqHandler:1761 - Invalid User PrincipalID: " + l_principalID, p_context);
            }
            // Use the principal manager that owns this user; fall back to the context's preferred
            // one when that implementation is not registered.
            PrincipalManagerBase l_pmbInstance = InstanceManager.getPrincipalManagerInstance(ManagerCache.getPrincipalImplID(l_user.getPrincipalImplName()));
            if(l_pmbInstance == null)
            {
                com.bridelin.storageServer.api.webApplication.ContextConfigData l_config =
                                p_context.getContextConfigData();
                l_pmbInstance = PrincipalManager.getPreferredPrincipalManagerImpl(l_config);
            }

            // Change the password only if both passwords are not empty
            if(!l_password1.equals("") && !l_password2.equals("")) {
                if(!l_password1.equals(l_password2))
                    throw new AdminInputException("AdminReqHandler:1768", "USER_UNMATCHED_PASSWORDS", p_context);
                // Only the encrypted form is stored as the authenticator, never the plain text.
                l_user.setAuthenticator(InternalUser.encryptPassword(l_password1));
            }

            // If the passed in fullname is different from the one currently saved
            // and change display name is enabled,
            // then save it.
            if(!l_fullName.equals("") && !l_fullName.equals(l_user.getDisplayName()) &&
                       l_pmbInstance.isSetDisplayNameEnabled()) {
                l_user.setDisplayName(l_fullName);
            }

            //If new email is valid and set email is enabled
            // changed set it in the database
            if(l_pmbInstance.isSetEmailEnabled()) {
                // An empty email passes validation, so with email setting enabled a blank field
                // clears a stored address.
                if(!l_email.equals("") && !UserBase.isValidEmailAddress(l_email)) {
                    throw new AdminInputException("AdminReqHandler:2261", "INVALID_EMAIL_ADDRESS", p_context);
                }
                try {
                    if(!l_email.equals(l_user.getEmailAddress()) && l_pmbInstance.isSetEmailEnabled()) {
                        l_user.setEmailAddress(l_email);
                    }
                } catch(InvalidEmailAddressException l_ieae) {
                    //If something still fails saving, explicitly print the message that this
                    // could be caused by the ascii only setting
                    throw new AdminInputException("AdminReqHandler:1784", "USER_EMAIL_ASCII_ONLY", p_context);
                }
            }
            // If the passed in language code is different from the one
            // currently saved
            // and set userlanguagecode is enabled,
            // then save it.
            if(l_pmbInstance.isSetUserLanguageCodeEnabled() && !l_language.equals("") && !l_language.equals(l_user.getLanguageCode()))
            {
                l_user.setUserLanguageCode(l_language, p_context);
            }
            //If the passed in timezone code is different from the one
            //currently saved
            // and set time zone is enabled,
            // then save it
            if(l_pmbInstance.isSetUserTimezoneCodeEnabled() && !l_timezone.equals("") && !l_timezone.equals(l_user.getTimezoneCode()))
            {
                l_user.setUserTimezoneCode(l_timezone, p_context);
            }
            //If the passed in user dateformat is different from the one
            //currently saved and set user dateformat is enabled,
            //then save it
            if(l_pmbInstance.isSetUserDateTimeFormatEnabled() && l_dateFormat != -1 && l_dateFormat != l_user.getDateFormatCode())
            {
                l_user.setUserDateTimeFormat(l_dateFormat);
            }

            m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_USERMODIFY_SUCCESS_FORMAT",
                                                                 new String[]{l_user.getID(), l_user.getLocation()});
        } catch(java.lang.NumberFormatException l_nfe) {
            throw new AdminInputException("AdminReqHandler:1811", "USER_MODIFY_ENTERED_CHARS_NUM_FIELD", p_context);
        } catch(AdminInputException l_aie) {
            // Rethrown unchanged so it is not wrapped by the broader BridelinException handler
            // below.
            throw l_aie;
        } catch(BridelinException l_xe) {
            // A rejected password is reported as too short, whatever the exact rule that failed.
            if(l_xe instanceof com.bridelin.security.api.PasswordException)
                throw new AdminInputException("AdminReqHandler:2356", "ERROR_SHORT_PASSWORD", p_context);
            // Storage errors pass through as they are; any other Bridelin error is wrapped with the
            // context.
            if(l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:1220", l_xe, p_context);
        }

        if( XSSLog.m_bAdminTrace ) {
            XSSLog.log(35, "AdminReqHandler:1170 modifyUser", m_returnMsg,
                       "By " + p_req.getRemoteAddr());
        }
    }

    public boolean modifyUserName(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context)
        throws StorageServerException, AdminInputException {

        String l_principalID = ServletUtil.getStringParameter(p_req, "name", "");
        String l_newUserName = ServletUtil.getStringParameter(p_req, "newusername", "");
        // The home dir name is decoded against the request's content type and trimmed, so a value
        // of only spaces becomes empty here.
        String l_newHomeDirName = ServletUtil.httpFormSafe2String(ServletUtil.getStringParameter(p_req, "newhomedir", ""), p_req.getContentType()).trim();
        String l_newHomeVServerName = ServletUtil.getStringParameter(p_req, "newhomevserver", "");
        boolean l_createNewHome = InternalAdminUtil.getBooleanParameter(p_req, "createnewhome", Boolean.FALSE);
        boolean l_moveContent = InternalAdminUtil.getBooleanParameter(p_req, "movecontent", Boolean.FALSE);
        boolean l_deleteOldHome = InternalAdminUtil.getBooleanParameter(p_req, "deleteoldhome", Boolean.FALSE);
        boolean l_force = InternalAdminUtil.getBooleanParameter(p_req, "force", Boolean.FALSE);

        if(l_principalID.equals("")) {
            throw new StorageServerException("AdminReqHandler:1773 - Must have principalID parameter", p_context);
        }

        boolean l_result = true;
        try{
            // Check if the new user name already exists
            UserBase l_user = null;
            UserBase l_existingUser = null;
            String l_userVServerName = "";
            l_user = PrincipalManager.findUser(l_principalID);
            if(l_user == null) {
                throw new WFSSecurityException("AdminReqHandler:1781 - Invalid user principalID: " + l_principalID);
            }
            l_userVServerName = l_user.getLocation();
            VirtualServer l_userVServer = VirtualServer.find(l_userVServerName);
            if(l_userVServer == null) {
                throw new StorageServerException("AdminReqHandler:1787 - Invalid user virtual server: " + l_userVServerName, p_context);
            }

            // A blank new name, or one equal to the current ID, skips renaming entirely; only the
            // home dir step below still runs.
            if(!l_newUserName.equals(l_user.getID()) && !l_newUserName.equals("")) {
                // Uniqueness is checked only on the user's own virtual server, so the same name on
                // another location is not treated as a clash.
                l_existingUser = PrincipalManager.findUser(l_newUserName, l_userVServerName);
                if(l_existingUser != null) {
                    if( XSSLog.m_bInfo ) {
                        XSSLog.log(36, "AdminReqHandler:1795", "Username '" + l_newUserName + "' on location '" + l_userVServerName + "' already exists.");
                    }
                    throw new AdminInputException("AdminReqHandler:1853", "USER_NAME_ALREADY_EXISTS_FORMAT", new String[] {l_newUserName}, p_context);
                }
                PrincipalManagerBase l_pmbInstance = InstanceManager.getPrincipalManagerInstance(ManagerCache.getPrincipalImplID(l_user.getPrincipalImplName()));
                if(l_pmbInstance == null)
                {
                    com.bridelin.storageServer.api.webApplication.ContextConfigData l_config =
                                p_context.getContextConfigData();
                    l_pmbInstance = PrincipalManager.getPreferredPrincipalManagerImpl(l_config);
                }
                // Renaming depends on the user's principal manager; when it does not allow setting
                // IDs the request fails rather than silently keeping the old name.
                if(l_pmbInstance.isSetUserIDEnabled()) {
                   l_user.setID(l_newUserName);
                }
                else{
                    throw new StorageServerException("AdminReqHandler:1805 - Trying to modify username when not support by user model", p_context);
                }
            }
            // Now do any needed home dir updating
            l_result = internalModifyUserHomeDir(p_req, p_res, l_newHomeDirName, l_newHomeVServerName, l_createNewHome, l_moveContent, l_deleteOldHome, l_force, l_user, p_context);
        } catch(AdminInputException l_aie) {
            // A failure marks the handler's status as failed before rethrowing, so a caller
            // reading m_returnStatus sees the error.
            m_returnStatus = false;
            throw l_aie;
        } catch(BridelinException l_xe) {
            m_returnStatus = false;
            // An invalid ID from setID is turned into an input error for the form instead of a
            // server error.
            if(l_xe instanceof InvalidIDException)
                throw new AdminInputException("AdminReqHandler:2081", "ERROR_INVALID_USERID", p_context);
            if(l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:1820", l_xe, p_context);
        }

        if( XSSLog.m_bAdminTrace ) {
            XSSLog.log(35, "AdminReqHandler:1825 modifyUserName", m_returnMsg, "By " + p_req.getRemoteAddr());
        }
        return l_result;
    }

    public boolean modifyUserHomeDir(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context)
        throws StorageServerException, AdminInputException {

        String l_newHomeDirName = ServletUtil.httpFormSafe2String(ServletUtil.getStringParameter(p_req, "newhomedir", ""), p_req.getContentType()).trim();
        String l_newHomeVServerName = ServletUtil.getStringParameter(p_req, "newhomevserver", "");
        boolean l_createNewHome = InternalAdminUtil.getBooleanParameter(p_req, "createnewhome", Boolean.FALSE);
        boolean l_moveContent = InternalAdminUtil.getBooleanParameter(p_req, "movecontent", Boolean.FALSE);
        boolean l_deleteOldHome = InternalAdminUtil.getBooleanParameter(p_req, "deleteoldhome", Boolean.FALSE);
        boolean l_force = InternalAdminUtil.getBooleanParameter(p_req, "force", Boolean.FALSE);

        // The trace logs whatever m_returnMsg holds before the change is made, so it can carry
        // text from an earlier call on this handler.
        if( XSSLog.m_bAdminTrace ) {
            XSSLog.log(35, "AdminReqHandler:1845 modifyUserHomeDir", m_returnMsg, "By " + p_req.getRemoteAddr());
        }

        // Passes no user, unlike modifyUserName, so the home dir step has to identify the user
        // itself.
        return internalModifyUserHomeDir(p_req, p_res, l_newHomeDirName, l_newHomeVServerName, l_createNewHome, l_moveContent, l_deleteOldHome, l_force, null, p_context);
    }

    public void deleteUser(HttpServletRequest p_req, Context p_context)
        throws StorageServerException{
        String l_name = ServletUtil.getStringParameter(p_req, "name", "");

        try{
            // No check for an unknown name here, so a missing user is not turned into a message of
            // its own.
            UserBase l_user = PrincipalManager.findUser(l_name);

            // ID and location are read before deletion so they can still go into the success
            // message.
            String l_id = l_user.getID();
            String l_location = l_user.getLocation();

            PrincipalManager.deleteUser(l_user);

            m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_USERDELETE_SUCCESS_FORMAT",
                                                                 new String[]{l_id, l_location});
        } catch(BridelinException l_xe) {
            if(l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:34", l_xe, p_context);
        }

        if( XSSLog.m_bAdminTrace ) {
            XSSLog.log(35, "AdminReqHandler:1180 deleteUser", m_returnMsg, "By " + p_req.getRemoteAddr());
        }
    }

    public void addGlobalGroup(HttpServletRequest p_req, Context p_context)
        throws StorageServerException, AdminInputException{
        String l_name = ServletUtil.getStringParameter(p_req, "name", "");
        String l_groupLocation = ServletUtil.getStringParameter(p_req, "vserver", null);
        String l_description = ServletUtil.getStringParameter(p_req, "description", "");
        // Up to numusers indexed fields (username0, uservserver0, ...) are read, five when not
        // given; blank slots are skipped.
        int l_numusers = ServletUtil.getIntParameter(p_req, "numusers", 5);

        //first test for null values
        if(l_name.equals(""))
            throw new AdminInputException("AdminReqHandler:1941", "GROUP_CREATE_NAME_EMPTY", p_context);
        // Rejects a name made only of whitespace; names that merely contain spaces are allowed.
        Pattern l_forbiddenInputPatter = Pattern.compile("\\s+");
        Matcher l_forbiddenInputMatcher = l_forbiddenInputPatter.matcher(l_name);
        if(l_forbiddenInputMatcher.matches())
            throw new AdminInputException("AdminReqHandler:2775", "XM_LABEL_WHITESPACE_GROUP_NAME", p_context);

        // retrieve the collection of Users indicated by the system
        Collection l_users = new LinkedList();
        Collection l_invalidUsernames = new LinkedList();
        boolean l_invalidUserFound = false;
        GlobalGroup l_group = null;

        try {
            for(int i = 0; i < l_numusers; i++) {
                String l_username = ServletUtil.getStringParameter(p_req, "username" + i, "");
                String l_userLocation = ServletUtil.getStringParameter(p_req, "uservserver" + i, "");
                if(!l_username.equals("")) {
                    UserBase l_tempUser = PrincipalManager.findUser(l_username, l_userLocation);
                    if(l_tempUser != null)
                        l_users.add(l_tempUser);
                    else {
                        // Lookups continue after an unknown user so every bad name can be reported
                        // in one pass.
                        l_invalidUserFound = true;
                        l_invalidUsernames.add(l_username);
                    }
                }
            }
        } catch(BridelinException l_xe) {
            if(l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:2188 - " + l_xe.getMessage(), l_xe, p_context);
        }
        //if there are any invalid users, report them and go back to the create page
        if(l_invalidUserFound) {
            overrideTarget("creategroup.jsp");
            m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_GLOBALGROUPADD_INVALIDUSERS");
            Iterator l_it = l_invalidUsernames.iterator();
            while(l_it.hasNext())
                addToReturnMsg((String) l_it.next());
        } else { //there are no invalid users, so continue on

            // now attempt to create the group
            try {
                PrincipalManagerBase l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
                // Groups are always created through the core principal manager, with the
                // unauthenticated principal as creator.
                l_group = ((BridelinCorePrincipalManager) l_xyCoreInstance).createGlobalGroup(l_name, l_groupLocation, l_description, PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID);
            } catch(DuplicatePrincipalException l_dgme) {
                throw new AdminInputException("AdminReqHandler:2231", "GROUP_ADD_GROUP_ALREADY_EXISTS_FORMAT",
                                              new String[] {l_name, l_groupLocation}, p_context);
            } catch(BridelinException l_xe) {
                if(l_xe instanceof StorageServerException)
                    throw (StorageServerException) l_xe;
                else
                    throw new StorageServerException("AdminReqHandler:2213 - " + l_xe.getMessage(), l_xe, p_context);
            }

            // add each user to the group
            try {
                // The new group's principal ID is exposed on the request so the next page can
                // address the group.
                p_req.setAttribute("principalid", l_group.getPrincipalID());
                Iterator l_it = l_users.iterator();
                while(l_it.hasNext()) {
                    // Members are added one by one; if one fails the group still exists with the
                    // members added so far.
                    l_group.addMember((UserBase) l_it.next());
                }

                m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_GLOBALGROUPADD_SUCCESS_FORMAT",
                                                                     new String[]{l_group.getID(), l_group.getLocation()});
            } catch(DuplicatePrincipalException l_dgme) {
                // A duplicate while adding members means a user listed twice or already in the
                // group.
                throw new AdminInputException("AdminReqHandler:2231", "GROUP_ADD_USER_ALREADY_BELONGS", p_context);
            } catch(BridelinException l_xe) {
                if(l_xe instanceof StorageServerException)
                    throw (StorageServerException) l_xe;
                else
                    throw new StorageServerException("AdminReqHandler:2235 - " + l_xe.getMessage(), l_xe, p_context);
            }
        }//end of else of if(fail)
        if( XSSLog.m_bAdminTrace ) {
            XSSLog.log(35, "AdminReqHandler:2240 addGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
        }
    }

    public void deleteGlobalGroup(HttpServletRequest p_req, Context p_context)
        throws StorageServerException{
        String l_groupID = ServletUtil.getStringParameter(p_req, "principalid", "");
        try{
            BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
            GlobalGroup l_group = l_xyCoreInstance.findGlobalGroup(l_groupID);

            // ID and location are kept before the delete so the message can still name the group.
            String l_id = l_group.getID();
            String l_location = l_group.getLocation();

            l_xyCoreInstance.deleteGlobalGroup(l_group);
            m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_GLOBALGROUPDELETE_SUCCESS_FORMAT", new String[]{l_id, l_location});

        } catch(BridelinException l_xe) {
            if(l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:1597", l_xe, p_context);
        }

        if( XSSLog.m_bAdminTrace ) {
            XSSLog.log(35, "AdminReqHandler:1601 deleteGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
        }
    }

    public void overrideTarget(String p_newTarget)
    {
        // Lets a handler send the request to a different page than normal, as addGlobalGroup does
        // when users are invalid.
        m_overriddenTarget = p_newTarget;
    }

    public void modifyGlobalGroup(HttpServletRequest p_req, Context p_context)
    throws StorageServerException{
        String l_groupID = ServletUtil.getStringParameter(p_req, "principalid", "");
        String l_existingDescription = ServletUtil.getStringParameter(p_req, "description", "");
        String l_newDescription = ServletUtil.getStringParameter(p_req, "newdescription", "");
        String l_existingName = ServletUtil.getStringParameter(p_req, "name", "");
        String l_newName = ServletUtil.getStringParameter(p_req, "newname", "");

        GlobalGroup l_group = null;
        try {
            BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
            l_group = l_xyCoreInstance.findGlobalGroup(l_groupID);

            boolean l_changedName = false;
            boolean l_changedDesc = false;
            // Change is detected by comparing the form's old and new values, not the stored group;
            // an unknown group changes nothing.
            if(!l_existingName.equals(l_newName) && l_group != null) {
                l_group.setName(l_newName);
                l_changedName = true;
            }
            if(!l_existingDescription.equals(l_newDescription) && l_group != null) {
                l_group.setDescription(l_newDescription);
                l_changedDesc = true;
            }

            // With no change m_returnMsg keeps its earlier value, since none of the branches set
            // it.
            if(l_changedName && l_changedDesc) {
                m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_GLOBALGROUP_GROUPCHANGED");
            } else if(l_changedName) {
                m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_GLOBALGROUP_NAMECHANGED");
            } else if(l_changedDesc) {
                m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_GLOBALGROUP_DESCRIPTIONCHANGED");
            }

        } catch(BridelinException l_xe) {
            if(l_xe instanceof StorageServerException) {
                throw (StorageServerException) l_xe;
            } else {
                throw new StorageServerException("AdminReqHandler:1630" , l_xe, p_context);
            }
        }

        if( XSSLog.m_bAdminTrace ) {
            XSSLog.log(35, "AdminReqHandler:1635 modifyGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
        }
    }


    private static String DEFAULT_WIKI_TEMPLATE_DIRECTORY_VS_PARAMETER = "XY_DEFAULT_WIKI_TEMPLATE_DIR";

    // ==========================================
    // addUsersToGlobalGroup
    // ==========================================
    public void addUsersToGlobalGroup(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException {
        String l_groupID = ServletUtil.getStringParameter(p_req, "principalid", "");
        String l_name = ServletUtil.getStringParameter(p_req, "name", "");
        // Falls back to three rows when the form sends no count; rows run from username0 to
        // username(numusers - 1).
        int l_numusers = ServletUtil.getIntParameter(p_req, "numusers", 3);
        try {
            Collection l_users = new LinkedList();
            // Every username that can't be found is collected, not just the first one, so the
            // error message lists them all.
            Collection l_invalidUsernames = new LinkedList(); // using collection here so we can keep track of
                                                              // usernames that weren't found, in order to print them in
                                                              // the error msg
            boolean l_invalidUserFound = false;
            // get the info from the form and look up the users to add
            for (int i = 0; i < l_numusers; i++) {
                String l_username = ServletUtil.getStringParameter(p_req, "username" + i, "");
                // skip blank usernames
                if (!l_username.equals("")) {
                    String l_userLocation = ServletUtil.getStringParameter(p_req, "uservserver" + i, null);
                    UserBase l_tempUser = PrincipalManager.findUser(l_username, l_userLocation);
                    if (l_tempUser != null) {
                        l_users.add(l_tempUser);
                    } else {
                        l_invalidUserFound = true;
                        l_invalidUsernames.add(l_username);
                    }
                }
            }
            // first check for invalid usernames - so we don't add just some of the batch if there's an invalid
            // username
            if (l_invalidUserFound) {
                m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_GLOBALGROUPMODIFY_INVALIDUSERS");
                Iterator l_it = l_invalidUsernames.iterator();
                while (l_it.hasNext()) {
                    addToReturnMsg((String)l_it.next());
                }
            } else if (l_users.size() != 0) { // no errors and some users to add
                // get the owning group
                BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
                GlobalGroup l_group = l_xyCoreInstance.findGlobalGroup(l_groupID);
                if (l_group != null) {
                    // add the users, per iterator
                    Iterator l_it = l_users.iterator();
                    while (l_it.hasNext()) {
                        l_group.addMember((UserBase)l_it.next());
                    }
                    m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_GLOBALGROUPMODIFY_ADDUSERS_FORMAT",
                                                      l_group.getID());
                } else {
                    m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_GLOBALGROUPMODIFY_INVALIDGROUP_FORMAT",
                                                      ServletUtil.string2HttpSafe(l_name));
                }
            } // end of some valid users to add
        } // end of try
        catch (DuplicatePrincipalException l_dgme) {
            throw new AdminInputException("AdminReqHandler:2135", "GROUP_ADD_USER_ALREADY_BELONGS", p_context);
        } catch (BridelinException l_xe) {
            // AdminInputException and StorageServerException pass through unchanged; any other
            // BridelinException is wrapped so callers only see the two declared types.
            if (l_xe instanceof AdminInputException) {
                throw (AdminInputException)l_xe;
            }
            if (l_xe instanceof StorageServerException) {
                throw (StorageServerException)l_xe;
            }
            throw new StorageServerException("AdminReqHandler:1704", l_xe, p_context);
        }
        if (XSSLog.m_bAdminTrace) {
            XSSLog.log(35, "AdminReqHandler:1708 addUsersToGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
        }
    }

    // ==========================================
    // removeUsersFromGlobalGroup
    // ==========================================
    public void removeUsersFromGlobalGroup(HttpServletRequest p_req, Context p_context) throws StorageServerException,
                                                                            AdminInputException {
        String l_groupName = ServletUtil.getStringParameter(p_req, "name", "");
        String l_groupID = ServletUtil.getStringParameter(p_req, "principalid", "");
        String[] l_checkedBoxes = p_req.getParameterValues("usercheckbox");
        // No checked boxes is not an error; the method just logs and returns.
        if(l_checkedBoxes != null){ // make sure some were selected - if not, just return (no error)
            int numChecked = l_checkedBoxes.length;
            try {
                // get the group
                BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
                GlobalGroup l_group = l_xyCoreInstance.findGlobalGroup(l_groupID);
                if (l_group != null) {
                    // remove the checked users
                    for (int i = 0; i < numChecked; i++) {
                        // Each checkbox value is a row index pointing at the matching username and
                        // uservserver fields. A value that isn't a number throws
                        // NumberFormatException, which the catch below does not handle.
                        int checkedBoxNumber = Integer.parseInt(l_checkedBoxes[i]);
                        String l_username = ServletUtil.getStringParameter(p_req, "username" + checkedBoxNumber, "");
                        String l_userLocation = ServletUtil.getStringParameter(p_req, "uservserver" + checkedBoxNumber, "");
                        UserBase l_currentUser = PrincipalManager.findUser(l_username, l_userLocation);
                        // Users who can't be found are skipped quietly, and the rest are still
                        // removed.
                        if (l_currentUser != null) {
                            l_group.removeMember(l_currentUser.getPrincipalID());
                        }
                    }
                    m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_GLOBALGROUPMODIFY_REMOVEUSERS_FORMAT",
                                                      l_group.getID());
                } else {
                    // Unlike addUsersToGlobalGroup, a missing group here throws instead of setting
                    // a message. The group name goes into the exception text without being
                    // escaped.
                    throw new StorageServerException("AdminReqHandler:2276 - Group " + l_groupName + " doesn't exist.",
                                                     p_context);
                }
            } catch (BridelinException l_xe) {
                if (l_xe instanceof StorageServerException) {
                    throw (StorageServerException)l_xe;
                }
                throw new StorageServerException("AdminReqHandler:2188", l_xe, p_context);
            }
        } // end if checked boxes != null
        if (XSSLog.m_bAdminTrace) {
            XSSLog.log(35, "AdminReqHandler:1761 removeUsersFromGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
        }

    }

    public void removeSingleUserFromGlobalGroup(HttpServletRequest p_req, Context p_context) throws
                                                                                              StorageServerException,
                                                                                              AdminInputException {
        String l_groupName = ServletUtil.getStringParameter(p_req, "name", "");
        String l_groupID = ServletUtil.getStringParameter(p_req, "principalid", "");
        String l_username = ServletUtil.getStringParameter(p_req, "username", null);
        String l_userLocation = ServletUtil.getStringParameter(p_req, "uservserver", null);

        try {
            // get the user object
            BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
            UserBase l_user = PrincipalManager.findUser(l_username, l_userLocation);
            // When the user can't be found, nothing changes and no message is set.
            if (l_user != null) {
                // get the group
                GlobalGroup l_group = l_xyCoreInstance.findGlobalGroup(l_groupID);
                if (l_group != null) {
                    l_group.removeMember(l_user.getPrincipalID());
                    m_returnMsg = InternalAdminUtil.translateAdminString(p_req,
                                                      "ADMINREQHANDLER_GLOBALGROUPMODIFY_REMOVEUSER_FORMAT",
                                                      l_username);
                } else {
                    m_returnMsg = InternalAdminUtil.translateAdminString(p_req,
                                                      "ADMINREQHANDLER_GLOBALGROUPMODIFY_INVALIDGROUP_FORMAT",
                                                      ServletUtil.string2HttpSafe(l_groupName));
                }
            }
        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException) {
                throw (StorageServerException)l_xe;
            }
            throw new StorageServerException("AdminReqHandler:2221", l_xe, p_context);
        }
        if (XSSLog.m_bAdminTrace) {
            XSSLog.log(35, "AdminReqHandler:1800 removeSingleUserFromGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
        }

    }

    /**
     * Sets the default wiki template directory parameter of the named virtual server. A blank
     * value is accepted and stored without checking, which clears the setting; a non-blank value
     * must resolve to a directory.
     */
    public void modifyWikiTemplateDefaultDir(HttpServletRequest p_req, Context p_context) throws AdminInputException, BridelinException {
        String l_vsName = ServletUtil.getStringParameter(p_req, "vserver", null);
        String l_defaultDir = ServletUtil.getStringParameter(p_req, "wikidirvalue", "");
        VirtualServer l_vs = VirtualServer.find(l_vsName);
        // The name check guards against find returning a server other than the one asked for;
        // unless the stored name equals the request value exactly, the request is refused as if no
        // server was found.
        if(l_vs != null && l_vs.getName().equals(l_vsName)) {
            FileSystemEntry l_fse = FileSystem.findEntry(l_vs, l_defaultDir, false, p_context);
            // A missing entry is null, which fails the instanceof test, so a path that does not
            // exist is rejected the same way as a path that names a file.
            if(!l_defaultDir.equals("") && !(l_fse instanceof FileSystemDirectory)) {
                throw new AdminInputException("AdminReqHandler:3017", "XY_WIKI_ERROR_NO_WTDD", p_context);
            }
            else {
                l_vs.setVirtualServerParameter(DEFAULT_WIKI_TEMPLATE_DIRECTORY_VS_PARAMETER, l_defaultDir, p_context);
            }
        }
        else {
            throw new AdminInputException("AdminReqHandler:3009", "XY_WIKI_ERROR_NO_VS", p_context);
        }
    }

    /**
     * Builds the web logo URL under the servlet output prefix. When versioned paths are supported,
     * the patch version goes between static and images, for example
     * prefix/static/<patch>/images/logo.png. Otherwise it is prefix/static/images/logo.png.
     */
    public static String getWfsDefaultLogoPath(ServletContext p_servletContext) {
        boolean l_versioningSupported = isVersionedPathSupported(p_servletContext);
        return ServletUtil.stripTrailingSlash(Parameters.getServletOutPrefix()) +
               "/static"                     + (l_versioningSupported ? "/" + HotfixVersion.getPatchVersion() : "") +
               "/images"                     +
               "/logo.png";
    }

    /**
     * Same layout as the web logo path, but rooted at the fixed /xythosmobile context and not at
     * the output prefix.
     */
    public static String getMobileDefaultLogoPath(ServletContext p_servletContext) {
        boolean l_versioningSupported = isVersionedPathSupported(p_servletContext);
        return "/xythosmobile/static"        + (l_versioningSupported ? "/" + HotfixVersion.getPatchVersion() : "") +
               "/css/images"                 +
               "/bridelinMobileLogo.png";
    }

    /**
     * Saves the web and mobile branding settings of one virtual server. Each parameter is written
     * as soon as it is resolved, so an exception partway through leaves the earlier ones saved.
     */
    public void modifyLogo(HttpServletRequest p_req, HttpJspPage p_servlet, Context p_context)
                throws AdminInputException, BridelinException {
        String p_vServerName     = ServletUtil.getStringParameter(p_req, "name", null);
        VirtualServer l_vServer  = VirtualServer.find(p_vServerName);
        if (l_vServer == null) {
            throw new AdminInputException("AdminReqHandler:3253", "SMB_NO_VS", p_context);
        }

        // WFS paramaters
        String l_siteTitle       = ServletUtil.getStringParameter(p_req, "SiteTitle", "").trim();
        String l_hyperlinkLogo   = ServletUtil.getStringParameter(p_req, "HyperlinkLogo", "no");
        String l_logoLinkHref     = ServletUtil.getStringParameter(p_req, "LogoLinkHref", null);
        String l_logoInputType   = ServletUtil.getStringParameter(p_req, "LogoInputType", null);
        String l_logoPath        = ServletUtil.getStringParameter(p_req, "LogoPath", null);
        String l_webdavURL       = ServletUtil.getStringParameter(p_req, "EntryURL", null);

        // WFS Validation
        String l_defaultSiteTitle = "Bridelin";
        String l_defaultLogoPath = getWfsDefaultLogoPath(p_servlet.getServletConfig().getServletContext());

        // A title left blank or made only of whitespace falls back to the product default, so the
        // stored title is never empty.
        if (StringUtils.isBlank(l_siteTitle)) {
            l_siteTitle = l_defaultSiteTitle;
        }
        l_vServer.setVirtualServerParameter("brandingSiteTitle", l_siteTitle, p_context);

        // Anything other than exactly "yes" stores a null link, which clears any link saved
        // before, even when an href was sent.
        if (!StringUtils.equals("yes", l_hyperlinkLogo)) {
            l_logoLinkHref = null;
        }
        l_vServer.setVirtualServerParameter("brandingLogoLinkHref", l_logoLinkHref, p_context);

        // With "URL" input the typed path is used as given. Any other input type, including a
        // missing one, takes the WebDAV entry URL. Both branches fall back to the default logo
        // when their value is blank.
        if (StringUtils.equals("URL", l_logoInputType)) {
            if (StringUtils.isBlank(l_logoPath)) {
                l_logoPath = l_defaultLogoPath;
            }
        } else {
            if (StringUtils.isBlank(l_webdavURL)) {
                l_logoPath = l_defaultLogoPath;
            } else {
                l_logoPath = l_webdavURL;
            }
        }
        l_vServer.setVirtualServerParameter("brandingLogoPath", l_logoPath, p_context);

        // Mobile parameters

        String l_mobileSiteTitle       = ServletUtil.getStringParameter(p_req, "MobileSiteTitle", "").trim();
        String l_mobileHyperlinkLogo   = ServletUtil.getStringParameter(p_req, "MobileHyperlinkLogo", "no");
        String l_mobileLogoLinkHref     = ServletUtil.getStringParameter(p_req, "MobileLogoLinkHref", null);
        String l_mobileLogoInputType   = ServletUtil.getStringParameter(p_req, "MobileLogoInputType", null);
        String l_mobileLogoPath        = ServletUtil.getStringParameter(p_req, "MobileLogoPath", null);
        String l_mobileWebdavURL       = ServletUtil.getStringParameter(p_req, "MobileEntryURL", null);

        String l_mobileDefaultSiteTitle = "Bridelin Mobile";
        String l_mobileDefaultLogoPath = getMobileDefaultLogoPath(p_servlet.getServletConfig().getServletContext());

        if (StringUtils.isBlank(l_mobileSiteTitle)) {
            l_mobileSiteTitle = l_mobileDefaultSiteTitle;
        }
        l_vServer.setVirtualServerParameter("mobileBrandingSiteTitle", l_mobileSiteTitle, p_context);

        if (!StringUtils.equals("yes", l_mobileHyperlinkLogo)) {
            l_mobileLogoLinkHref = null;
        }
        l_vServer.setVirtualServerParameter("mobileBrandingLogoLinkHref", l_mobileLogoLinkHref, p_context);

        if (StringUtils.equals("URL", l_mobileLogoInputType)) {
            if (StringUtils.isBlank(l_mobileLogoPath)) {
                l_mobileLogoPath = l_mobileDefaultLogoPath;
            }
        } else {
            if (StringUtils.isBlank(l_mobileWebdavURL)) {
                l_mobileLogoPath = l_mobileDefaultLogoPath;
            } else {
                l_mobileLogoPath = l_mobileWebdavURL;
            }
        }
        l_vServer.setVirtualServerParameter("mobileBrandingLogoPath", l_mobileLogoPath, p_context);

        // The saved message is set only after all settings have been written without an exception.
        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_MESSAGE_ADMIN_BRANDING_SAVED");
    }

	//
	// Constants
	//
	private static long MAXIMUM_TICKET_LIFETIME_IN_SECONDS = 365*24*60*60*1000L;

	
	/**
	 * Modifies the 'default' server group's parameters as per the passed-in HttpServletRequest.  All request parameters whose keys have the format Bridelin.* or CustomLogName.* will be handled.
	 * m_returnMsg will be set.
	 * @param p_req HttpServletRequest, typically received from a JSP page.  Its "name" parameter must be "default".  It should also have parameters used to set
	 * server parameters.  Note that this method handles all parameters of the global type when passed in.
	 * @param p_servlet The JSPPAGE calling this method
	 * @param p_context Our powers and privileges.
	 */
	public void modifyParameters(HttpServletRequest p_req, HttpJspPage p_servlet, Context p_context) throws StorageServerException, AdminInputException {
		boolean l_changeFlag;	//whether we changed any of this server group's parameters
		boolean l_invalidFlag;	//whether any of the parameters specified in the request aren't valid, for when we construct m_returnMsg
		Enumeration l_newParams = p_req.getParameterNames();
		String l_serverGroupName = ServletUtil.getStringParameter(p_req, "name", "");
		// Only the default group is accepted. Other groups are rejected before any parameter is
		// read.
		if(!l_serverGroupName.equals("default")) {
			throw new StorageServerException("AdminReqHandler:2238 - This function only handles 'default' parameters", p_context);
		}
		ServerGroup l_thisSG = null;
		int l_gridLazyLoadingMaxLoad;
		int l_gridLazyLoadingPageSize;
		int l_gridLazyLoadingPageCount;
		long l_limitedToLongValue;
		String l_lifetimeUnitSize;
		try {
			l_thisSG	= ServerGroup.find(l_serverGroupName, p_context);
			l_changeFlag = false;
			l_invalidFlag = false;
			l_gridLazyLoadingMaxLoad = 0;
			l_gridLazyLoadingPageSize = 0;
			l_gridLazyLoadingPageCount = 0;
			l_limitedToLongValue = 0L;
			l_lifetimeUnitSize = null;
		} catch(BridelinException l_xe) {
			// A StorageServerException is rethrown unchanged. Any other BridelinException is
			// wrapped.
			if(l_xe instanceof StorageServerException)
				throw (StorageServerException)l_xe;
			throw new StorageServerException("AdminReqHandler:1301", l_xe, p_context);
		}
		
		// Request parameters are visited in whatever order the enumeration gives. Checks that span
		// several parameters (ticket lifetime, grid lazy loading) fire only once every value they
		// need has been seen in this same request.
		while(l_newParams.hasMoreElements()) {
			String l_paramName = (String)l_newParams.nextElement();
			try {
				if(l_paramName.startsWith("Bridelin.")) {
					//get this param's ID & global status
					int l_paramIndex = ParameterData.getParameterIndex(l_paramName);
					boolean l_isGlobal = ParameterData.isGlobalParameter(l_paramIndex);
					
					//get the param
					Parameter l_param;
					if(l_isGlobal)
						l_param = Parameters.getGlobalParameter(l_paramIndex);
					else
						l_param = l_thisSG.getServerGroupParameter(l_paramIndex);
					
					//Set the new value of the param, but valiate it first if necessary.
					String l_newParamValue = ServletUtil.getStringParameter(p_req, l_paramName, "").trim();
					String l_oldParamValue = l_param.getValue();
					
					if("Bridelin.WebUI.TicketDefaultLifetimeLimitedToValue".equals(l_param.getName()) ||
					   "Bridelin.WebUI.TicketDefaultLifetimeUnitSize".equals(l_param.getName())) {
						
						// make sure we are set to get both parameters
						if("Bridelin.WebUI.TicketDefaultLifetimeLimitedToValue".equals(l_param.getName())) {
							try {
								l_limitedToLongValue = Long.parseLong(l_newParamValue);
								// Writing the parsed number back stores it in canonical form, so
								// "007" is saved as "7".
								l_newParamValue = Long.toString(l_limitedToLongValue);
								if(l_limitedToLongValue < 1L )
									throw new AdminInputException("AdminReqHandler:3316", "XM_MESSAGE_LIMITED_TO_VALUE", p_context);
							} catch (NumberFormatException l_nfe) {
								throw new AdminInputException("AdminReqHandler:3317", "XM_MESSAGE_LIMITED_TO_VALUE", p_context);
							}
						}
						
						if("Bridelin.WebUI.TicketDefaultLifetimeUnitSize".equals(l_param.getName())) {
							l_lifetimeUnitSize = l_newParamValue;
						}
						
						// check that value times unit does not exceed the maximum ticket lifetime
						if(l_limitedToLongValue > 0L && l_lifetimeUnitSize != null) {
							Parameters.TimeUnit l_timeUnit = getTickeTimeUnitfromString(l_lifetimeUnitSize, p_context);
							long l_timeUnitInSeconds = getTicketTimeUnitInSeconds(l_timeUnit);
							// The lifetime is the count multiplied by the length of one unit in
							// seconds. For example, 3 of a one-day unit gives 3 * 86400 = 259200.
							long l_lifeTime = l_limitedToLongValue * l_timeUnitInSeconds;
							if(l_lifeTime > MAXIMUM_TICKET_LIFETIME_IN_SECONDS)
								throw new AdminInputException("AdminReqHandler:3332", "XM_MESSAGE_LIFETIME", p_context);
						}
					}
	
					//Check to see that we're not trying to set an invalid sender email parameter
					if(l_param.getName().equals("Bridelin.StorageServer.NotificationSenderEmail") && !l_newParamValue.equals("") && !isValidEmail(l_newParamValue)) {
						throw new AdminInputException("AdminReqHandler:2857", "XM_INVALID_SENDER_EMAIL", p_context);
					}
					
					// if currently set to search, OVERRIDE if none selected
					if(l_param.getName().equals("Bridelin.Security.MultipleUserLocationSearch")) {
						// An empty submission is replaced by the SEARCH_SCOPE field, and may still
						// be empty after that.
						if(l_newParamValue == null || l_newParamValue.equals(""))
							l_newParamValue = ServletUtil.getStringParameter(p_req, "SEARCH_SCOPE", "");
					}
										
					//Certain particular parameters need special handling
					//d - for the subscriptions default, we have to deal with both the select box and the text box
					if(l_param.getName().equals("Bridelin.StorageServer.SubscriptionsDefaultExpirationSeconds")) {
						// A blank result means the select and text boxes gave no usable number of
						// seconds. The parameter is skipped and the invalid-entries message is
						// shown, but the rest of the request is still processed.
						l_newParamValue = determineSubscriptionsDefaultExpiration(p_req, l_newParamValue);
						if(l_newParamValue.equals("")) {		//determineSubscriptionsDefaultExpiration returns "" if it can't get a valid number of seconds
							l_invalidFlag = true;
							continue;
						}
					}
					
					//d - the UI uses minutes but translates to seconds
					if(l_param.getName().equals("Bridelin.StorageServer.NotificationMinimumDelaySeconds")) {
						try {
							// The UI works in minutes and the parameter is stored in seconds. For
							// example, 5 becomes 300.
							l_newParamValue = Integer.toString(Integer.parseInt(l_newParamValue)*60);
						} catch (NumberFormatException l_nfe) {
							throw new AdminInputException("AdminReqHandler:2664", "ADMINREQHANDLER_SUBSCRIPTIONS_DELAY_NOT_NUMBER", p_context);
						}
					}

					//d - the maximum notification item count must be a number
					if("Bridelin.StorageServer.NotificationMaximumItemCount".equals(l_param.getName())) {
						try {
							l_newParamValue = Integer.toString(Integer.parseInt(l_newParamValue));
						} catch (NumberFormatException l_nfe) {
							throw new AdminInputException("AdminReqHandler:3244", "ADMINREQHANDLER_NOTIFICATIONS_COUNT_NOT_NUMBER", p_context);
						}
					}

					//d - the UI uses megabytes but the parameter is stored in bytes
					if(l_param.getName().equals("Bridelin.Security.NewUserIntervalBandwidthQuotaBytes")) {
						try {
							// The UI works in megabytes, and 1.048576E06 is 1024 * 1024 bytes. For
							// example, 2.5 MB becomes 2621440. The cast to long drops any
							// fractional byte.
							l_newParamValue = Long.toString((long)(Double.parseDouble(l_newParamValue) * 1.048576E06));
						} catch (NumberFormatException l_nfe) {
							throw new AdminInputException("AdminReqHandler:2857", "ADMINREQHANDLER_DEFAULT_BANDWIDTH_QUOTA_NOT_NUMBER", p_context);
						}
					}

					//d - group parameters are chosen through select boxes
					if(l_param.getName().equals("Bridelin.Classification.AdminGroup")) {
						// Group parameters are resolved from their select box. The old value is
						// passed in so the helper can decide what to keep.
						l_newParamValue = validateGroupSelection(p_req, l_oldParamValue, l_newParamValue, "classificationAdminGroupSelect", p_context);
					}
					if(l_param.getName().equals("Bridelin.Classification.UsersGroup")) {
						l_newParamValue = validateGroupSelection(p_req, l_oldParamValue, l_newParamValue, "classificationUsersGroupSelect", p_context);
					}
					if(l_param.getName().equals("Bridelin.Security.SuperUserGroupPrincipalID")) {
						l_newParamValue = validateGroupSelection(p_req, l_oldParamValue, l_newParamValue, "superuserGroupSelect", p_context);
					}

					if(l_param.getName().equals("Bridelin.WebUI.HomeDirForUnauthUsers")) {
						// This value is passed through string2HttpSafe before it is stored.
						l_newParamValue = ServletUtil.string2HttpSafe(l_newParamValue);
					}

					//d - the exclude list is entered one entry per line but stored comma separated
					if(l_param.getName().equals("Bridelin.Webui.EmailFolderExcludeList") && !l_newParamValue.equals("")) {
						// One entry per line is turned into a comma-separated list. Each line
						// except the last loses its final character before the comma, so "a?\nb"
						// becomes "a,b". A blank first line still has to contain at least one
						// character, or the substring call fails.
						StringTokenizer l_tokenizer = new StringTokenizer(l_newParamValue, "\n");
						StringBuffer l_buffer = new StringBuffer();
						while(l_tokenizer.hasMoreTokens()) {
							String l_token = l_tokenizer.nextToken();
							if(l_tokenizer.hasMoreTokens()) {
								// drop the line's trailing character before the separator
								l_buffer.append(l_token.substring(0, l_token.length() - 1));
								l_buffer.append(",");
								continue;
							}
							l_buffer.append(l_token);
						}
						l_newParamValue = l_buffer.toString();
					}

					//d - for the file manager max load, we need to make sure it is valid and correct
					if( "Bridelin.WebUI.GridLazyLoadingMaxLoad".equals(l_param.getName()) ||
					    "Bridelin.WebUI.GridLazyLoadingPageSize".equals(l_param.getName()) ||
					    "Bridelin.WebUI.GridLazyLoadingPageCount".equals(l_param.getName()) ) {
						try {
							// remember whichever of the three values this parameter sets
							if("Bridelin.WebUI.GridLazyLoadingMaxLoad".equals(l_param.getName()))
								l_gridLazyLoadingMaxLoad = Integer.parseInt(l_newParamValue);
							if("Bridelin.WebUI.GridLazyLoadingPageSize".equals(l_param.getName()))
								l_gridLazyLoadingPageSize = Integer.parseInt(l_newParamValue);
							if("Bridelin.WebUI.GridLazyLoadingPageCount".equals(l_param.getName()))
								l_gridLazyLoadingPageCount = Integer.parseInt(l_newParamValue);
								
							// ...so now test and throw an error if necessary
							if(l_gridLazyLoadingMaxLoad > 0 && l_gridLazyLoadingPageSize > 0 && l_gridLazyLoadingPageCount > 0) {
								// The int product can overflow for very large inputs.
								int l_maxLazyLoad = l_gridLazyLoadingPageSize * l_gridLazyLoadingPageCount;
								if(l_maxLazyLoad > l_gridLazyLoadingMaxLoad) {
									throw new AdminInputException("AdminReqHandler:3322", "ADMINREQHANDLER_FILE_MANAGER_MAX_LOAD_EXCEEDED", new String[]{String.valueOf(l_gridLazyLoadingMaxLoad)}, p_context);
								}
							}
						} catch (NumberFormatException l_nfe) {
							throw new AdminInputException("AdminReqHandler:3244", "ADMINREQHANDLER_NOTIFICATIONS_COUNT_NOT_NUMBER", p_context);
						}
					}
					// d - thumbnail memory limit cannot be less than 0
					if ("Bridelin.Thumbnail.MemoryLimit".equals(l_param.getName())) {
						int l_memoryLimit = 0;
						try {
							l_memoryLimit = Integer.parseInt(l_newParamValue);
						} catch (NumberFormatException l_ex) {
							throw new AdminInputException("AdminReqHandler:3554", "XM_ERROR_THUMBNAIL_MEMORY_LIMIT", p_context);
						}
						// Zero is allowed and negative values are rejected.
						if (l_memoryLimit < 0) {
							throw new AdminInputException("AdminReqHandler:3359", "XM_ERROR_THUMBNAIL_MEMORY_LIMIT", p_context);
						}
					}

					if("Bridelin.Ldap.AuthenticationCacheSeconds".equals(l_param.getName())) {
						long l_authenticationCacheSeconds = 0;
						try {
							l_authenticationCacheSeconds = Long.parseLong(l_newParamValue);
						} catch (NumberFormatException l_ex) {
							throw new AdminInputException("AdminReqHandler:3598", "XM_ERROR_AUTHENTICATION_CACHE", p_context);
						}
						// Values must be at least one second.
						if (l_authenticationCacheSeconds < 1) {
							throw new AdminInputException("AdminReqHandler:3602", "XM_ERROR_AUTHENTICATION_CACHE", p_context);
						}
					}

					//Check to see that we're not trying to set an invalid critial error email parameter
					if("Bridelin.StorageServer.CriticalErrorEmailAddress".equals(l_param.getName()) && !l_newParamValue.equals("") && !isValidEmail(l_newParamValue)) {
						throw new AdminInputException("AdminReqHandler:3357","XM_CRITICAL_ERROR_WRONG_EMAIL_FORMAT",p_context);
					}

					//The critical error notification period must be a number
					if("Bridelin.StorageServer.CriticalErrorNotificationPeriod".equals(l_param.getName())) {
						try {
							l_newParamValue = Integer.toString(Integer.parseInt(l_newParamValue));
						} catch (NumberFormatException l_nfe) {
							throw new AdminInputException("AdminReqHandler:3244", "XM_CRITICAL_ERROR_PERIOD_NOT_NUMBER", p_context);
						}
					}

					// A blank password field means "leave as is". A non-blank value is encrypted
					// and stored as hex, never as the typed text.
					if("Bridelin.Ldap.AppPassword".equals(l_param.getName())) {
						if (l_newParamValue.equals("")) {
							// keep the old value
							l_newParamValue = l_oldParamValue;
						} else {
							// encrypt the cleartext and hex encode it
							byte[] l_encryptedBytes = DatabasePasswordUtil.encryptPassword(l_newParamValue);
							l_newParamValue = Hex.bytesToHex(l_encryptedBytes);
						}
					}
					
					// A value that is unchanged is skipped only while the parameter still reports
					// itself valid. An unchanged value is rewritten when isValid() is false.
					// Everything from here down runs only for values that will actually be
					// written.
					if(l_newParamValue.equals(l_oldParamValue) && (!l_newParamValue.equals(l_oldParamValue) || l_param.isValid()))
						continue;	//only update things that have changed, or are marked not valid anymore
							
					// delimiters require special handling			
					if(l_param.getName().equals("Bridelin.Ldap.DomainDelimiter")) {
						//return error if empty
						if(!DirectoryServiceUtil.isDelimiterNonwhitespace(l_newParamValue)) {
							throw new AdminInputException("AdminReqHandler:2954", "ADMINREQHANDLER_LDAP_DELIMITER_EMPTY", p_context);
						}
						// ldap has extra logic
						if(!DirectoryServiceUtil.isDelimiterValid(l_newParamValue)) {
							throw new AdminInputException("AdminReqHandler:2902", "ADMINREQHANDLER_LDAP_DELIMITER_INVALID_CHAR", p_context);
						}
					}
					
					if(l_param.getName().equals("Bridelin.Ldap.Type")) {
						if(Integer.parseInt(l_param.getValue()) == 0) {
							setLdapUserImpl(p_context);
						}
					}
					
					// The session table is cleared before the new class is validated. If
					// validation then fails, the table has already been cleared.
					if(l_param.getName().equals("Bridelin.Security.HttpSessionLifecycleClass")) {
						clearSessionTable(p_context);
					}
					if(l_param.getName().equals("Bridelin.Security.UserLifecycleClass") ||
					   l_param.getName().equals("Bridelin.Security.HttpSessionLifecycleClass")) {
						if(!isLifecycleClassValid(l_param.getName(), l_newParamValue, p_context)) {
						   
							throw new AdminInputException("AdminReqHandler:2297", "ADMINREQHANDLER_PARAMETERS_LIFECYCLE_INVALID", new String[]{l_param.getName()}, p_context);
							
						}
					}
					
					//Validation for custom security manager
					if(l_param instanceof JavaClassParameter && Parameters.FILE_SYSTEM_SECURITY_MANAGER_CLASS == ((JavaClassParameter)l_param).getIndex()) {
						try {
							if(!l_param.getValue().equals(l_newParamValue) && AdminUtil.isCustomSecMgrClassUnsafe(l_newParamValue)) {
								throw new AdminInputException("AdminReqHandler:3541", "XM_CUSTOM_SEC_MGR_AUGMENTED_ISSUE", new String[] {l_param.getName()}, p_context);
							}
						} catch (InternalException l_e) {
							//In this situation, we assume that the new custom security manager is safe to use... we'll
							//just log the exception if admin tracing is on
							if(XSSLog.m_bAdminTrace) {
								XSSLog.logException(35,"AdminReqHandler:3542", l_e);
							}
						}
					}
					
					//Set the Parameter's value!
					l_param.setParameterValue(l_newParamValue,p_context);	
					
					l_changeFlag = true;
					
					//Call to reseed User Match Info *data* if the settings have been changed to use User Match Info *data*, not User Match Info *table*
					if(l_param.getName().equals(ParameterData.getParameterName(Parameters.USER_IDENTITY_MATCH_TYPE))) {
						int l_newParamIntValue = Integer.parseInt(l_newParamValue);
						if(l_newParamIntValue == Parameters.USER_IDENTITY_MATCH_TYPE_USERID_MATCH || l_newParamIntValue == Parameters.USER_IDENTITY_MATCH_TYPE_EMAIL_MATCH) {
							//This reseeds the User Match Info data asynchronously
							ReseedUserMatchInfoDataThread l_reseedThread = ReseedUserMatchInfoDataThread.getInstance();
							l_reseedThread.start();
						}
					}
							
				} else if(l_paramName.startsWith("CustomLogName.")) {
					//a custom log class
					String l_customLogClass = l_paramName.substring("CustomLogName.".length());
					String l_value = ServletUtil.getStringParameter(p_req, l_paramName, "");
					boolean l_booleanValue = l_value.equals("true");
					// The change flag is set only if the helper reports that the stored value
					// actually differed.
					if(CustomLog.setDefaultCustomLogTraceOnValue(p_context, l_customLogClass, l_booleanValue)) {
						//the value changed
						l_changeFlag = true;
					}
				}
		
			} catch(BridelinException l_xe) {
				// Input errors reach the caller as AdminInputException so the page can show a user
				// message. Other failures are wrapped as StorageServerException.
				if(l_xe instanceof AdminInputException)
					throw (AdminInputException)l_xe;
				if(l_xe instanceof StorageServerException)
					throw (StorageServerException)l_xe;
				throw new StorageServerException("AdminReqHandler:1332", l_xe, p_context);
			}
		}
				
		//Record some data in m_returnMsg
		m_returnMsg = "";	//Empty the String, in case it's been used before
		if(l_invalidFlag) {
			addToReturnMsg(InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PARAMETERS_INVALIDENTRIES"));
		}
		if(l_changeFlag) {
			m_returnStatus = true;
			if(ServletUtil.getStringParameter(p_req, "target", "").equals("defaultservergroup.jsp")) {
				addToReturnMsg(InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PARAMETERS_DEFAULTSUCCESS"));
				
				// When more than one server group exists, an extra note is added to the message.
				try { if(ServerGroup.getAllServerGroups(p_context).length > 1) addToReturnMsg(InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PARAMETERS_MAYBEOTHERSGSUCCESS")); }
				catch(BridelinException l_xe) { if(l_xe instanceof StorageServerException) throw (StorageServerException)l_xe; throw new StorageServerException("AdminReqHandler:1356", l_xe, p_context); }
			} else
				addToReturnMsg(InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PARAMETERS_GLOBALSUCCESS"));
		} else {
			// A request that changes nothing counts as a failed status, even when there was no
			// error.
			m_returnStatus = false;
			addToReturnMsg(InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PARAMETERS_NONEMODIFIED"));
		}
		
		if(XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:2104 modifyParameters", m_returnMsg, "By "+p_req.getRemoteAddr());
	}

	
	/**
	 * "reloads" parameters, i.e. has each server, servergroup et al update their cached parameter values.
	 * m_returnMsg will be set.
	 * @param p_req The HttpServletRequest passed in from the JSP that calls this.  It is used to translate the return message.
	 * @param p_context Our powers and privileges
	 * @throws StorageServerException
	 * @throws AdminInputException 
	 */
	public void reloadParameters(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException{
		// Cached parameter values are refreshed across servers. The request is used only to
		// translate the message.
		AdminUtil.reloadParameters();
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_MESSAGE_RELOAD_SERVERS");
	}

	
	/**
	 * Modifies the paths of an external storage location as per the passed-in HttpServletRequest.
	 * m_returnMsg will be set.
	 * @param p_req HttpServletRequest, typically received from a JSP page.  It should have "storageName", "windowsStorageLocation1" and "unixStorageLocation1" set (the storage location's name and its new Windows and Unix paths resp.)
	 * @param p_context Our powers and privileges.
	 */
	public void modifyStorageLocation(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException {
		String l_windowsStorageLocation = ServletUtil.getStringParameter(p_req, "windowsStorageLocation1", "");
		String l_unixStorageLocation = ServletUtil.getStringParameter(p_req, "unixStorageLocation1", "");
		String l_storageName = ServletUtil.getStringParameter(p_req, "storageName", "");
		// Both paths are checked before the location is looked up, so a bad path leaves the
		// location untouched.
		if(!ExternalStorageLocationImpl.isExternalPathCorrect(l_windowsStorageLocation) || !ExternalStorageLocationImpl.isExternalPathCorrect(l_unixStorageLocation))
			throw new AdminInputException("AdminReqHandler:3580", "XM_ERROR_WRONG_EXTERNAL_STORAGE_PATH", p_context);
		
		try {
			StorageLocation l_sl = StorageLocation.find(l_storageName, p_context);
			// Only external locations have file paths. Unknown names and database locations are
			// rejected.
			if(l_sl == null || l_sl instanceof DatabaseStorageLocation)
				throw new StorageServerException("AdminReqHandler:12033", p_context);
			ExternalStorageLocation l_esl = (ExternalStorageLocation)l_sl;
			// The Unix path is set before the Windows path. If the second call fails, the first
			// has already been applied.
			l_esl.setUnixStorageLocation(l_unixStorageLocation, p_context);
			l_esl.setWindowsStorageLocation(l_windowsStorageLocation, p_context);
		} catch(BridelinException l_xe) {
			if(l_xe instanceof StorageServerException)
				throw (StorageServerException)l_xe;
			if(l_xe instanceof AdminInputException)
				throw (AdminInputException)l_xe;
			throw new StorageServerException("AdminReqHandler:1483", l_xe, p_context);
		}
		
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_EXTERNALSTORAGEMODIFY_SUCCESS");
		if(XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:1110 modifyStorageLocation", m_returnMsg, "By "+p_req.getRemoteAddr());
	}

  /**
   * Modifies all the parameters for the given server group with the information supplied
   * in the request.
   *
   * @param p_req the request with the form elements
   * @param p_servlet the servlet that the request was submitted from
   * @param p_context the current context
   *
   * @throws StorageServerException if something goes tragically wrong
   * @throws AdminInputException if there is something wrong with any of the values the user entered
   */
  public void modifySGParameters(HttpServletRequest p_req,
                                 HttpJspPage p_servlet,
                                 Context p_context)
   throws StorageServerException, AdminInputException
  {
    // A missing "name" parameter falls back to the server group called "default".
    final String l_serverGroupName = ServletUtil.getStringParameter(p_req,
                                                                    "name",
                                                                    "default");

    ServerGroup _thisSG = null;

    try
    {
      _thisSG = ServerGroup.find(l_serverGroupName, p_context);
    }
    catch(com.bridelin.common.api.BridelinException _xe)
    {
      // Storage errors are rethrown as they are, and any other BridelinException is wrapped, so
      // callers only ever see the two declared exception types.
      if (_xe instanceof StorageServerException)
        throw (StorageServerException)_xe;

      throw new StorageServerException("AdminReqHandler:1405", _xe, p_context);
    }

    // get a list of all the necessary params for server groups
    final Vector l_SGParams = getServerGroupParameterNames();

    // Parameters whose names start with "CustomLogName." go through the custom log class handler,
    // and all others are handled as plain server group parameters.
    for (int i = 0; i < l_SGParams.size(); i++)
    {
      final String _paramName = (String)l_SGParams.get(i);
      if (_paramName.startsWith("CustomLogName."))
      {
        if (handleCustomLogClassParameter(p_context, p_req, _thisSG, _paramName))
        {
          m_returnStatus = true;
        }   
      }
      else // a regular SG parameter     
      {
        if (handleRegularSGParam(p_context, p_req, _thisSG, _paramName))
        {
          m_returnStatus = true;
        }
      }
    }

    // This picks which message is appended with addToReturnMsg, so the text for this call is added
    // to anything m_returnMsg already holds.
    if (m_returnStatus)
    {
      addToReturnMsg(InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_PARAMETERS_SGSUCCESS_FORMAT", l_serverGroupName));
    }
    else
    {
      addToReturnMsg(InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_PARAMETERS_NONEMODIFIED"));
    }

    // The trace records the outcome message and the client address, and only when admin tracing is
    // on.
    if (XSSLog.m_bAdminTrace)
      XSSLog.log(35, "AdminReqHandler:2183 modifySGParameters", m_returnMsg, "By " + p_req.getRemoteAddr());

  }

  /**
   * This is a helper method that builds the full HashMap of parameters and shows the target page.
   * Values already present in the given HashMap take precedence over the request's values.
   */
  protected static void doTarget(String p_target, AdminRequest p_adminReq, HttpServletResponse p_res, String p_msg, HashMap p_parameters)
  {
    // An explicit p_target wins over the request's "target" parameter, which itself defaults to
    // "index.html".
    String l_target = p_adminReq.getStringParameter("target", "index.html");

    if (p_target != null)
      l_target = p_target;

    String l_principalID = p_adminReq.getStringParameter("principalid", "");

    // When the request has no "principalid" parameter, the request attribute of the same name is
    // used, and that may be null.
    if (l_principalID.equals(""))
      l_principalID = (String)p_adminReq.getRequest().getAttribute("principalid");

    String l_vServerName = p_adminReq.getStringParameter("vserver", "");

    String l_name = p_adminReq.getStringParameter("name", "");

    String l_entry = p_adminReq.getStringParameter("entry", "");

    // Values from p_parameters are copied first, and each request value below is only filled in
    // where the key is still unset. A caller can therefore override "name", "entry",
    // "principalid", "vserver" or "msg" by passing them in the map.
    HashMap l_fullParameters = new HashMap();

    if (p_parameters != null)
      l_fullParameters.putAll(p_parameters);

    if (l_fullParameters.get("name") == null)
      l_fullParameters.put("name", l_name);

    if (l_fullParameters.get("entry") == null)
      l_fullParameters.put("entry", l_entry);

    if (l_fullParameters.get("principalid") == null)
      l_fullParameters.put("principalid", l_principalID);

    if (l_fullParameters.get("vserver") == null)
      l_fullParameters.put("vserver", l_vServerName);

    if (l_fullParameters.get("msg") == null)
      l_fullParameters.put("msg", p_msg);


    InternalAdminUtil.showPage(p_res, l_fullParameters, l_target);
  }

  /**
   * modifySingleParameter takes in a parameter name, and parameter value,
   * and modifies the parameter accordingly.
   */
  public void modifySingleParameter(HttpServletRequest p_req, Context p_context)
   throws com.bridelin.storageServer.api.StorageServerException, com.bridelin.storageServer.admin.api.AdminInputException
  {
    // A missing "servergroup" parameter falls back to the group called "default".
    String l_ServerGroupName = ServletUtil.getStringParameter(p_req, "servergroup", "default");

    String l_paramName = ServletUtil.getStringParameter(p_req, "parametername", "");

    String l_paramValue = ServletUtil.getStringParameter(p_req, "parametervalue",null);

    if (l_paramName == null)
    {
      m_returnMsg = InternalAdminUtil.translateAdminString(p_req,"ADMINREQHANDLER_PARAMETERS_NONEMODIFIED");
    }
    else
    {
      // Surrounding whitespace is removed from both name and value, and a missing value becomes
      // the empty string before it is stored.
      l_paramName = l_paramName.trim();
      l_paramValue = (l_paramValue==null?"":l_paramValue.trim());
      ServerGroup _thisSG = null;

      try
      {
        _thisSG = ServerGroup.find(l_ServerGroupName, p_context);
      }
      catch(com.bridelin.storageServer.api.StorageServerException _sse)
      {
        throw (_sse);
      }
      catch(com.bridelin.common.api.BridelinException _xe)
      {
        throw new StorageServerException("AdminReqHandler:1405", _xe, p_context);
      }

      Vector l_SGParams = getServerGroupParameterNames();
      Parameter _param = null;

      int l_paramIndex = -1;
      try
      {
        // The name must be a known parameter, otherwise the user gets BAD_PARAMETER_NAME with the
        // name shown back to them.
        l_paramIndex = ParameterData.getParameterIndex(l_paramName);
      }
      catch (com.bridelin.common.InternalException _ie)
      {
        throw new AdminInputException("AdminReqHandler:2490", "BAD_PARAMETER_NAME", new String[]{l_paramName}, p_context);
      }

      try
      {
        // Names in the server group list are set on this server group, and any other known name is
        // treated as a global parameter.
        if (l_SGParams.contains(l_paramName))
          _param = _thisSG.getServerGroupParameter(l_paramIndex);
        else
          _param = Parameters.getGlobalParameter(l_paramIndex);

        _param.setParameterValue(l_paramValue, p_context);

      }
      catch (com.bridelin.storageServer.api.StorageServerException _sse)
      {
        throw _sse;
      }
      catch (com.bridelin.storageServer.admin.api.AdminInputException _aie)
      {
        throw _aie;
      } catch (BridelinException _xe)
      {
        throw new StorageServerException("AdminReqHandler:2354", _xe, p_context);
      }
    }

    // This method sets m_returnMsg only when there is no parameter name, so the trace may show a
    // message left over from earlier on this handler.
    if (XSSLog.m_bAdminTrace)
      XSSLog.log(35, "AdminReqHandler:2356 modifySingleParameter", m_returnMsg, "By " + p_req.getRemoteAddr());
  }

  /**
   * Returns the long quota (units are bytes) or -1 if quota is unlimited
   *
   * @param p_req the request to get parameters from
   * @param p_context the current context
   * @return the quota or -1 if quotas are turned off, etc.
   * @throws AdminInputException if something was wrong with a parameter the user entered
   */
  public static long readQuotaFromRequest(HttpServletRequest p_req, Context p_context) throws AdminInputException
  {
    // The value -1 stands for unlimited and is returned whenever "use_quota" is missing or equals
    // "unlimited".
    long l_quota = -1;
    String l_quotaParam = ServletUtil.getStringParameter(p_req, "quota", "");
    String l_limitedQuotaParam = ServletUtil.getStringParameter(p_req, "use_quota", "unlimited");

    if (!l_limitedQuotaParam.equals("unlimited"))
    {
      try
      {
        // The form value is given in megabytes and is converted to bytes as a long, so 5 becomes 5
        // * 1024 * 1024 = 5242880. A negative entry is rejected, and so is non-numeric text.
        l_quota = Integer.parseInt(l_quotaParam) * 1024l * 1024l;
        if (l_quota < 0)
            throw new AdminInputException("AdminReqHandler:3825", "ADMINREQHANDLER_INVALIDQUOTA", p_context);
      }
      catch (NumberFormatException l_nfe)
      {
        throw new AdminInputException("AdminReqHandler:3828", "ADMINREQHANDLER_INVALIDQUOTA", p_context);
      }
    }
    return l_quota;
  }

  /**
   * <p>Returns the long bandwidth usage (units are bytes).</p>
   *
   * <p>If the "unlimited" radio is selected, -1 is returned.</p>
   * <p>If the "no limit" radio is selected, -2 is returned.</p>
   * <p>If the "limited" radio is selected, the given bandwidth is read.</p>
   *
   * @param p_req the request to get parameters from
   * @param p_context the current context
   * @return the bandwidth, -1 if bandwidth is unlimited or -2 if there is no limit
   * @throws AdminInputException if something was wrong with a parameter the user entered
   */
  public static long readBandwidthFromRequest(HttpServletRequest p_req, Context p_context) throws AdminInputException
  {
    // A missing radio value counts as "limited", so the "bandwidth" field is read.
    String l_bandwidthRadioValue = ServletUtil.getStringParameter(p_req, "use_bandwidth", "limited");

    if (l_bandwidthRadioValue.equals("unlimited"))
    {
      return -1;
    }
    else if (l_bandwidthRadioValue.equals("nolimit"))
    {
      return -2;
    }
    else
    {
      // The default "-1" becomes negative after scaling and is rejected, so the "limited" choice
      // needs an explicit value.
      String l_bandwidthLongValue = ServletUtil.getStringParameter(p_req, "bandwidth", "-1");

      try
      {
        // Megabytes are converted to bytes, so 2 becomes 2097152. Zero is allowed and negative
        // values are rejected.
        long l_newBandwidth = Long.parseLong(l_bandwidthLongValue) * 1024l * 1024l;
        if (l_newBandwidth < 0)
        {
          throw new AdminInputException("AdminReqHandler:3256", "ADMINREQHANDLER_INVALIDBANDWIDTH", p_context);
        }
        else
        {
          return l_newBandwidth;
        }
      }
      catch (NumberFormatException l_nfe)
      {
        throw new AdminInputException("AdminReqHandler:3260", "ADMINREQHANDLER_INVALIDBANDWIDTH", p_context);
      }
    }
  }

  /**
   * Adds a new SMB share
   *
   * @param p_req the request object containing the share information (name, description, etc)
   * @param p_context the current context
   * @throws com.bridelin.storageServer.api.StorageServerException if something goes wrong in the file system
   * @throws com.bridelin.storageServer.admin.api.AdminInputException if something is wrong with the information received from the user
   */
  public void addSMBShare(HttpServletRequest p_req, Context p_context)
   throws com.bridelin.storageServer.api.StorageServerException, com.bridelin.storageServer.admin.api.AdminInputException
  {
    String l_shareName;
    
    try
    {
      // share names are restricted to ASCII
      l_shareName = ServletUtil.getASCIIStringParameter(p_req, "sharename", "");
    }
    catch(ServletParameterFormatException _spfe)
    {
      throw new AdminInputException("AdminReqHandler:2944", "SMB_SHARE_NAME_NOT_ASCII", _spfe, p_context);
    }

    String l_dirName = ServletUtil.getStringParameter(p_req, "dirname", "");

    String l_vsName = ServletUtil.getStringParameter(p_req, "name", "");

    String l_comment = ServletUtil.getStringParameter(p_req, "comment", "");

    // Only the first missing field is reported, checked in the order share name, then directory,
    // then virtual server.
    if (l_shareName.length() == 0 || l_dirName.length() == 0 || l_vsName.length() == 0)
    {
      throw new AdminInputException("AdminReqHandler:2542", (l_shareName.length() == 0? "SMB_NEED_SHARENAME" : (l_dirName.length() == 0? "SMB_NEED_DIR" : "SMB_NEED_VS")), p_context);
    }

    VirtualServer _vs = VirtualServer.find(l_vsName);
    // The lookup must return a server whose name matches the request exactly, otherwise it is
    // treated as not found.
    if (_vs == null || !_vs.getName().equals(l_vsName))
    {
      throw new AdminInputException("AdminReqHandler:2547", "SMB_NO_VS", p_context);
    }

    // They can't have slashes in their share names
    if (l_shareName.indexOf('/') > -1 || l_shareName.indexOf('\\') > -1)
    {
      throw new AdminInputException("AdminReqHandler:2822", "SMB_NO_SLASHES", p_context);
    }

    // The path is made absolute and a trailing slash is dropped, so "docs/" becomes "/docs" while
    // "/" is kept as the root.
    if (!l_dirName.startsWith("/"))
    {
      l_dirName = "/" + l_dirName;
    }

    if (!l_dirName.equals("/") && l_dirName.endsWith("/"))
    {
      l_dirName = l_dirName.substring(0, l_dirName.length() - 1);
    }

    FileSystemEntry _fs = null;
    try
    {
      // The directory must already exist on the virtual server, and this method never creates it.
      _fs = FileSystem.findEntry(_vs, l_dirName, false, p_context);
    }
    catch(com.bridelin.common.api.BridelinException _xe)
    {
      throw new StorageServerException("AdminReqHandler:2408", _xe, p_context);
    }

    if (_fs == null)
    {
      // then this directory does not exist.
      throw new AdminInputException("AdminReqHandler:2517", "SMB_NO_DIR", p_context);
    }

    try
    {
      // A duplicate share name is refused, and the message shows the name in upper case together
      // with the server name.
      if (!(SMBShare.findShare(p_context, l_shareName, _vs) == null))
      {
	throw new AdminInputException("AdminReqHandler:2523", "SMB_SHARE_ALREADY_EXISTS_FORMAT",
				      new String[]{l_shareName.toUpperCase(), _vs.getName()}, p_context);
      }
      SMBShare.addShare(p_context, l_shareName, _vs, l_dirName, l_comment);
    }
    catch(com.bridelin.common.api.BridelinException _xe)
    {
      // The AdminInputException thrown just above is caught by this handler, so it must be
      // rethrown as is and not wrapped.
      if (_xe instanceof AdminInputException)
        throw (AdminInputException)_xe;

      throw new StorageServerException("AdminReqHandler:2430", _xe, p_context);
    }

    try
    {
      // The share change is committed before the SMB server restarts, so the restarted server sees
      // the new share.
      p_context.commitContext();
    }
    catch (com.bridelin.common.api.BridelinException _xe)
    {
      throw new StorageServerException("AdminReqHandler:2438", _xe, p_context);
    }

    // The restart happens only after a successful commit, and any earlier failure leaves the SMB
    // server running untouched.
    SMBBridelinServer.getInstance().restart();

    m_returnMsg = InternalAdminUtil.translateAdminString(p_req,"SMB_NEW_SHARE_SUCCESS_FORMAT", l_shareName);  // Share successfully added

    if (XSSLog.m_bAdminTrace)
      XSSLog.log(35, "AdminReqHandler:2412", m_returnMsg, "By " + p_req.getRemoteAddr());
  }

  /**
   * deleteSMBShare
   *
   * @param p_req the request object containing the share information (name, description, etc) 
   * @param p_context the current context
   * @throws com.bridelin.storageServer.api.StorageServerException if something goes wrong in the file system
   * @throws com.bridelin.storageServer.admin.api.AdminInputException if something is wrong with the information received from the user
   */
  public void deleteSMBShare(HttpServletRequest p_req, Context p_context)
   throws com.bridelin.storageServer.api.StorageServerException, com.bridelin.storageServer.admin.api.AdminInputException
  {
    String l_shareName = ServletUtil.getStringParameter(p_req, "sharename", "");
    String l_vsName = ServletUtil.getStringParameter(p_req, "name", "");

    // Only the first missing field is reported, the share name before the virtual server.
    if (l_shareName.length() == 0 || l_vsName.length() == 0)
    {
      throw new AdminInputException("AdminReqHandler:2553", (l_shareName.length() == 0? "SMB_NEED_SHARENAME" : "SMB_NEED_VS"), p_context);
    }

    VirtualServer _vs = VirtualServer.find(l_vsName);
    if (_vs == null || !_vs.getName().equals(l_vsName))
    {
      throw new AdminInputException("AdminReqHandler:2559", "SMB_NO_VS", p_context);
    }

    try
    {
      // A share that does not exist is reported to the user, not ignored.
      SMBShare _share = SMBShare.findShare(p_context, l_shareName, _vs);
      if (_share == null)
      {
	throw new AdminInputException("AdminReqHandler:2566", "SMB_NOT_EXISTS_FORMAT",
				      new String[]{l_shareName.toUpperCase(), _vs.getName()}, p_context);
      }

      _share.delete(p_context);
    }
    catch(com.bridelin.common.api.BridelinException _xe)
    {
      // The AdminInputException for a missing share is thrown inside this try, so it is passed
      // through unchanged here.
      if (_xe instanceof AdminInputException)
        throw (AdminInputException)_xe;

      throw new StorageServerException("AdminReqHandler:2467", _xe, p_context);
    }

    try
    {
      // The deletion must be committed before the restart so that the SMB server drops the share.
      p_context.commitContext();
    }
    catch (com.bridelin.common.api.BridelinException _xe)
    {
      throw new StorageServerException("AdminReqHandler:2438", _xe, p_context);
    }

    SMBBridelinServer.getInstance().restart();

    m_returnMsg = InternalAdminUtil.translateAdminString(p_req,"SMB_DELETE_SHARE_SUCCESS_FORMAT", l_shareName);  // Share successfully deleted

    if (XSSLog.m_bAdminTrace)
      XSSLog.log(35, "AdminReqHandler:2412", m_returnMsg, "By " + p_req.getRemoteAddr());
  }

  /** modifySMBShare
   *
   * @param p_req the request object containing the share information (name, description, etc)
   * @param p_context the current context
   * @throws com.bridelin.storageServer.api.StorageServerException if something goes wrong in the file system 
   * @throws com.bridelin.storageServer.admin.api.AdminInputException if something is wrong with the information received from the user
   */
  public void modifySMBShare(HttpServletRequest p_req, Context p_context)
   throws com.bridelin.storageServer.api.StorageServerException, com.bridelin.storageServer.admin.api.AdminInputException
  {
    // Here the share name comes from "name" and the virtual server from "vserver", which differs
    // from addSMBShare.
    String l_shareName = ServletUtil.getStringParameter(p_req, "name", "");
    String l_vsName = ServletUtil.getStringParameter(p_req, "vserver", "");
    String l_dirName = ServletUtil.getStringParameter(p_req, "dirname", "");
    String l_comment = ServletUtil.getStringParameter(p_req, "comment", "");

    if (l_shareName.length() == 0 || l_vsName.length() == 0 || l_dirName.length() == 0)
    {
      throw new AdminInputException("AdminReqHandler:2639", (l_shareName.length() == 0? "SMB_NEED_SHARENAME" : (l_dirName.length() == 0? "SMB_NEED_DIR" : "SMB_NEED_VS")), p_context);
    }

    VirtualServer _vs = VirtualServer.find(l_vsName);
    if (_vs == null || !_vs.getName().equals(l_vsName))
    {
      throw new AdminInputException("AdminReqHandler:2644", "SMB_NO_VS", p_context);
    }

    // The directory is made absolute, and any trailing slash is stripped.
    if (!l_dirName.startsWith("/"))
    {
      l_dirName = "/" + l_dirName;
    }

    if (l_dirName.endsWith("/"))
    {
      l_dirName = l_dirName.substring(0, l_dirName.length() - 1);
    }

    FileSystemEntry _fs = null;
    try
    {
      _fs = FileSystem.findEntry(_vs, l_dirName, false, p_context);
    }
    catch(com.bridelin.common.api.BridelinException _xe)
    {
      throw new StorageServerException("AdminReqHandler:2502", _xe, p_context);
    }

    if (_fs == null)
    {
      // then this directory does not exist.
      throw new AdminInputException("AdminReqHandler:2616", "SMB_NO_DIR", p_context);
    }

    try
    {
      // The change is made by deleting any existing share and adding it again, so a share name
      // that is not yet present is simply created.
      SMBShare _share = SMBShare.findShare(p_context, l_shareName, _vs);
      if (_share != null)
      {
        _share.delete(p_context);
      }
      SMBShare.addShare(p_context, l_shareName, _vs, l_dirName, l_comment);
    }
    catch(com.bridelin.common.api.BridelinException _xe)
    {
      throw new StorageServerException("AdminReqHandler:2504", _xe, p_context);
    }

    try
    {
      p_context.commitContext();
    }
    catch (com.bridelin.common.api.BridelinException _xe)
    {
      throw new StorageServerException("AdminReqHandler:2438", _xe, p_context);
    }

    // The restart follows the commit so that the new share definition is picked up.
    SMBBridelinServer.getInstance().restart();

    m_returnMsg = InternalAdminUtil.translateAdminString(p_req,"SMB_MODIFY_SHARE_SUCCESS_FORMAT", l_shareName);  // Share successfully modified

    if (XSSLog.m_bAdminTrace)
      XSSLog.log(35, "AdminReqHandler:2412", m_returnMsg, "By " + p_req.getRemoteAddr());
  }

  /**
   * Modifies the SMB Paramters associated with the particular Server Group with the given data.
   * @param p_req the request object containing the parameters to change
   * @param p_servlet the servlet that called us
   * @param p_context the current context
   * @throws StorageServerException if something goes wrong
   * @throws AdminInputException if something is wrong with the data the user entered
   */
  public void modifySMBParams(HttpServletRequest p_req,
                              HttpJspPage p_servlet,
                              Context p_context)
   throws StorageServerException, AdminInputException
  {
    // All posted server group parameters are saved first, and the bind address override below is
    // applied on top of them.
    modifySGParameters(p_req, p_servlet, p_context);

    final String l_serverGroupName = ServletUtil.getStringParameter(p_req,
                                                                    "name",
                                                                    "default");
    ServerGroup _sg = null;

    try
    {
      _sg = ServerGroup.find(l_serverGroupName, p_context);
    }
    catch(com.bridelin.common.api.BridelinException _xe)
    {
      if (_xe instanceof StorageServerException)
        throw (StorageServerException)_xe;

      throw new StorageServerException("AdminReqHandler:1405", _xe, p_context);
    }

    String l_usedefault = ServletUtil.getStringParameter(p_req, "usedefault", "");
    // Only the exact value "true" clears the bind address, and any other value leaves it as saved
    // above.
    if (l_usedefault.equals("true"))
    {
      try
      {
        // A user decided not to use the special bind address, so change it to nothing
        Parameter l_bindAddressParm = _sg.getServerGroupParameter(Parameters.SMB_BIND_ADDRESS);
        l_bindAddressParm.setParameterValue("", p_context);
      }
      catch (BridelinException _xe)
      {
        throw new StorageServerException("AdminReqHandler:3071", _xe, p_context);
      }
    }
  }

  /**
   * Modifies the web application module information for the given module -- the principal
   * manager and the session manager can be changed.
   *
   * @param p_req the request to get the parameters from
   * @param p_context the current context
   * @throws BridelinException if something goes wrong
   */
  public void modifyAppModule(HttpServletRequest p_req, Context p_context) throws com.bridelin.common.api.BridelinException
  {
    String l_name = ServletUtil.getStringParameter(p_req, "name","");
    WebApplicationModule l_module = WebApplicationManager.findWebApplicationModuleByName(l_name);

    // An unknown module name stops the method before either manager is changed.
    if (l_module == null)
      throw new StorageServerException("AdminReqHandler:3726 - Unable to find module: " + l_name, p_context);

    String l_principalManager = ServletUtil.getStringParameter(p_req, "principalManager","");
    String l_sessionManager = ServletUtil.getStringParameter(p_req, "sessionManager","");

    // Missing form fields set both managers to the empty string.
    l_module.setPrincipalManager(l_principalManager, p_context);
    l_module.setSessionManager(l_sessionManager, p_context);
  }

  /** ldapUserCleanup
   *
   * @param p_req the request object containing the parameters to use for cleanup
   * @param p_res the response
   * @param p_context the current context
   * @throws StorageServerException if something goes wrong in the file system
   * @throws AdminInputException if something is wrong with the information received from the user
   */
  public void ldapUserCleanup(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context)
   throws StorageServerException, AdminInputException, com.bridelin.common.api.BridelinException
  {
    // The parameter may be absent, in which case nothing is cleaned up. Each value listed is
    // cleaned up one after another, so an exception stops the remaining ones.
    String[] l_principals = p_req.getParameterValues("##deletePrincipal##");

    if (l_principals != null)
    {
      for (String l_principal : l_principals)
      {
        PrincipalManager.cleanupUser(l_principal, true);
      }
    }
  }

  /**
   * This sets the superuser group for the application.
   *
   * @param p_req - The request object.
   * @throws InternalException - In the case of an unexpected internal exception.
   * @throws AdminInputException - If no group was selected.
   */
  public static void setSuperuserGroup(HttpServletRequest p_req)
      throws InternalException, AdminInputException
  {
    // The context is created here and owned by this method, which commits it or rolls it back
    // itself.
    Context l_context = null;
    try
    {
      try
      {
        l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

        String l_superUserGroupPID = ServletUtil.getStringParameter(p_req, "superuserGroup", "");
        // An empty selection is rejected before any parameter is touched.
        if (l_superUserGroupPID.equals(""))
        {
          throw new AdminInputException("AdminReqHandler:3405", "No group selected, try again.", l_context);
        }
        StringParameter l_sqParam = (StringParameter)Parameters.getGlobalParameter(Parameters.SUPERUSER_GROUP_PRINCIPAL_ID);
        l_sqParam.setParameterValue(l_superUserGroupPID, l_context);
        l_context.commitContext();
        // Clearing the reference after a successful commit keeps the finally block from rolling
        // back. Any exception before this point leaves the reference set, so the work is rolled
        // back.
        l_context = null;
      }
      finally
      {
        if (l_context != null)
        {
          l_context.rollbackContext();
        }
      }
    }
    catch (InternalException l_ie)
    {
      // The two declared exception types pass through unchanged, and anything else is wrapped in
      // an InternalException.
      throw l_ie;
    }
    catch (AdminInputException l_aie)
    {
      throw l_aie;
    }
    catch (Exception l_ex)
    {
      throw new InternalException("AdminReqHandler.setSuperuserGroup():3407", l_ex);
    }
  }

  /**
   * Reads the first uploaded stream and imports it as a workflow process definition. A workflow
   * failure is only logged and reported in m_returnMsg, not thrown.
   */
  public void importWorkflowDefinition(AdminRequest p_adminReq, HttpServletResponse p_res, Context p_context)
   throws com.bridelin.storageServer.api.StorageServerException, com.bridelin.storageServer.admin.api.AdminInputException, BridelinException
  {
    // Only multipart uploads carry the definition stream.
    if (!p_adminReq.isMultipartRequest())
      throw new StorageServerException("AdminReqHandler:3545 -- must be an upload request", p_context);

    InputStream l_in = null;

    try
    {
      l_in = p_adminReq.getMultipartContentHandler().getNextInputStream();
    }
    catch (Exception l_ioe)
    {
      throw new StorageServerException("AdminReqHandler:importWorkflowDefinition", l_ioe, p_context);
    }

    try
    {
      ProcessManager.importProcessDefinition(new InputSource(l_in),p_context);
      m_returnMsg = InternalAdminUtil.translateAdminString(p_adminReq.getRequest(), "IMPORT_SUCCESSFUL");
    }
    catch (WorkflowException l_wfe)
    {
      // Workflow errors become a user message plus a log entry. Other BridelinExceptions still
      // propagate to the caller.
      m_returnMsg = InternalAdminUtil.translateAdminString(p_adminReq.getRequest(), "IMPORT_FAILED");
      XSSLog.logException(37, "AdminReqHandler:3558", l_wfe);
    }
  }

    /**
     * Changes the values of the File Retention Period ( Days ) and
     * Default Due In Days ( Days ) workflow parameters
     *
     * @param p_req Request from the calling jsp
     * @param p_context Context of Invoker
     *
     * @throws AdminInputException
     * @throws StorageServerException
     * @throws BridelinException
     */
    public void modifyWorkflowParameters( HttpServletRequest p_req, Context p_context ) throws StorageServerException, AdminInputException, BridelinException
    {
        // Only the literal "NEVER" selects never-delete; a missing toggle defaults to "FALSE", so
        // the day count field is read instead.
        boolean l_deleteDaysNever = ( ServletUtil.getStringParameter(p_req, "WORKFLOW_FILE_RETENTION_DAYS_TOGGLE", "FALSE").equalsIgnoreCase("NEVER") ); // User has selected the "NEVER" radio button
        int l_deleteDays = -1;
        if ( l_deleteDaysNever )
        {
            // -1 is the stored sentinel for never deleting workflow files; a valid count is
            // therefore zero or more.
            l_deleteDays = -1; // NEVER selected; -1 denotes NEVER delete the submitted file for a workflow
        }
        else
        {
            // A missing or unparsable field falls back to -1, which is rejected along with any
            // other negative number, so never-delete can only be chosen through the toggle.
            l_deleteDays = ServletUtil.getIntParameter( p_req, "WORKFLOW_FILE_RETENTION_DAYS", -1 );
            if ( l_deleteDays == -1 || l_deleteDays < 0 )
            {
                throw new AdminInputException("AdminReqHandler:4000", "XM_WORKFLOW_FILE_RETENTION_INVALID", p_context);
            }
        }
        // The due-in value is not range checked, so a missing field stores -1.
        int l_dueInDays = ServletUtil.getIntParameter( p_req, "WORKFLOW_DEFAULT_DUE_IN_DAYS", -1 );

        // Retention is written before due-in days; if the second write fails, the first has
        // already been applied.
        Parameter l_paramFileRetention = Parameters.getGlobalParameter( Parameters.WORKFLOW_FILE_RETENTION );
        l_paramFileRetention.setParameterValue( Integer.toString(l_deleteDays), p_context );
        
        Parameter l_paramDueInDays = Parameters.getGlobalParameter( Parameters.WORKFLOW_DEFAULT_DUE_IN_DAYS );
        l_paramDueInDays.setParameterValue( Integer.toString(l_dueInDays), p_context );
        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_WORKFLOW_SETTING_MODIFIED_SUCCESSFULLY");
        if ( XSSLog.m_bAdminTrace )
        {
            XSSLog.log( 35, "AdminReqHandler:4009 modifyWorkflowParameters", m_returnMsg, "By " + p_req.getRemoteAddr() );
        }
    }


   /**
    * Modifies the existing thread count configuration of the storage server
    * with the values entered by the admin.
    * 
    * @param p_req servlet request.
    * @param p_context invokers context.
    * 
    * @throws BridelinException if the configuration cannot be changed.
    * @throws AdminInputException if an entered value is not a number.
    * @throws InternalException if the entered values will violate the
    *         thread definition constraints.
    */
    private void modifyThreadCount( HttpServletRequest p_req, Context p_context ) throws BridelinException
    {
        // The parameter defaults to "", so the null check below is only a guard. An empty id means
        // no batch is built and only a "none modified" message is set.
        String l_threadId = ServletUtil.getStringParameter( p_req, "threadId", "");
        ThreadConfigurationImpl l_config = ThreadConfigurationImpl.getInstance();
        
        if( l_threadId != null && !"".equals(l_threadId) )
        {
            ThreadConfigurationBatchImpl l_batch = l_config.createNewConfigurationBatch( l_threadId );
            
            ServerGroup[] l_serverGroups = ServerGroup.getAllServerGroups( p_context );
            for( int i = 0; i < l_serverGroups.length; i ++)
            {
                // Each group's count is read from a field named threadId + "_" + group name, e.g.
                // thread "T" and group "G" give "T_G".
                String l_paramName = l_threadId + "_" + l_serverGroups[i].getName();
                try
                {                   
                    // A missing field makes getParameter return null, and parseInt(null) throws
                    // NumberFormatException, so an absent count is reported the same way as a
                    // non-numeric one. Nothing is applied until every group parses.
                    l_batch.addCountForServerGroup( l_serverGroups[i].getName(), Integer.parseInt( p_req.getParameter(l_paramName) ) );
                }
                catch( NumberFormatException l_nfe )
                {
                    throw new AdminInputException("AdminReqHandler:1811", "USER_MODIFY_ENTERED_CHARS_NUM_FIELD", p_context );
                }
            }

            try
            {
                // The whole batch is applied in one call, and a constraint violation is turned
                // into a localized message that lists the violating threads and groups.
                l_config.setThreadCountForAllServerGroups( l_batch, p_context );
            }
            catch( ThreadConfigConstraintViolatedException l_tve )
            {
                String l_message = translateViolationParameters( l_tve.getViolatingThreads(), l_tve.getViolatingServerGroups(), l_tve.getViolationCodes(), p_req );
                throw new InternalException( l_message, l_tve );
            }
        }
        else
        {
            m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PARAMETERS_NONEMODIFIED");
        }
    }

    
    /**
     * Translates the paramaters passed back by the ThreadConfigConstraintViolatedException
     * into a human readable message.
     * 
     * @param p_violatingThreads the threads which violate constraints if the new configuration is applied.
     * @param p_violatingServerGroups the server group violated by the constraint.
     * @param p_violations the constraint violation code.
     * @param p_req the servlet request.
     * @return translated and localized message.
     */
    private String translateViolationParameters( String [] p_violatingThreads, String [] p_violatingServerGroups, Integer [] p_violations, HttpServletRequest p_req )
    {
        StringBuffer l_detailedMessage = new StringBuffer();
        l_detailedMessage.append('\n');
        StringBuffer l_violatingThreads = new StringBuffer();
        // Thread names are translated for the request's language and joined with commas and no
        // spaces.
        for( int i = 0; i < p_violatingThreads.length; i++ )
        {
            l_violatingThreads.append( InternalAdminUtil.getThreadDefinition().getTranslatedThreadName(p_violatingThreads[i], p_req.getLocale().getLanguage() ) );
            if( i < p_violatingThreads.length - 1 ) l_violatingThreads.append(',');
        }
        l_detailedMessage.append(InternalAdminUtil.translateAdminString(p_req, "XM_LABEL_THREAD_VIOLATION_MESSAGE", new String[] { l_violatingThreads.toString() }));
        
        // The violation codes and server groups are parallel arrays indexed alike. Codes 1 and 2
        // name a server group, while 3 and 4 take no arguments.
        for( int i = 0; i < p_violations.length; i++ )
        {
            int l_violation = p_violations[i].intValue();
            String l_serverGroup = p_violatingServerGroups[i];
            l_detailedMessage.append('[');
            // An unrecognised code still adds "[" and a newline but no text and no closing "]".
            if( l_violation == 2 )
            {
                l_detailedMessage.append(InternalAdminUtil.translateAdminString(p_req, "XM_LABEL_THRVIOLATION_SG_FEW", new String[] { l_serverGroup }));
                l_detailedMessage.append(']');
            }
            else if( l_violation == 1 )
            {
                l_detailedMessage.append(InternalAdminUtil.translateAdminString(p_req, "XM_LABEL_THRVIOLATION_SG_MANY", new String[] { l_serverGroup }));
                l_detailedMessage.append(']');
            }
            else if( l_violation == 4 )
            {
                l_detailedMessage.append(InternalAdminUtil.translateAdminString(p_req, "XM_LABEL_THRVIOLATION_INST_FEW", new String[] {}));
                l_detailedMessage.append(']');
            }
            else if( l_violation == 3 )
            {
                l_detailedMessage.append(InternalAdminUtil.translateAdminString(p_req, "XM_LABEL_THRVIOLATION_INST_MANY", new String[] {}));
                l_detailedMessage.append(']');
            }
            l_detailedMessage.append('\n');
        }
        
        return l_detailedMessage.toString();
    }

    
    /**
     * Iterates through the children of the parent directory and resets
     * default versioning and access logging if required.
     *
     * @param p_req servlet request.
     * @param p_dir the directory to override.
     *
     * @throws AdminInputException if a concurrent modification occurs.
     * @throws AdminDirectoryChangeException if an error occurs while changing the directory
     */
    private void overrideInitialDefaultSettings( HttpServletRequest p_req, FileSystemDirectory p_dir, Context p_context ) throws BridelinException
    {
        // Both compute methods only queue actions on the traversal, and nothing is applied to the
        // directory tree until runOperation. A failure while queuing propagates as is, and only a
        // failure during the run is wrapped as AdminDirectoryChangeException.
        DirectorySearchThread l_traversal = new DirectorySearchThread();
        l_traversal.directorySearchThreadSet( p_dir, 0, p_context );
        computeDefaultVersioning( l_traversal, p_req, (DirectoryEntry) p_dir, p_context );
        computeDefaultAccessLogging( l_traversal, p_req, (DirectoryEntry) p_dir, p_context );

        try
        {
            l_traversal.runOperation();
        }
        catch( BridelinException l_e )
        {
            throw new AdminDirectoryChangeException( "XM_MESSAGE_ERROR_OVERRIDE_DEF_LOGGING_VERSIONING", l_e, p_context );
        }
    }

   /**
    * This method computes the default versioning and versioning writeable system properties
    * of the specified DirectoryEntry.
    *
    * @param p_propsTraversal the DirectorySearchThread to add the created traversal actions.
    * @param p_req servlet request.
    * @param p_dir directory to override default versioning settings of
    *
    * @throws AdminInputException if a concurrent modification occurs.
    */
    private static void computeDefaultVersioning( DirectorySearchThread p_propsTraversal, HttpServletRequest p_req, DirectoryEntry p_dir, Context p_context ) throws BridelinException
    {
        Hashtable l_defaultVersioningParamToPropValueMap = new Hashtable();
        BooleanPropertyInfo versioningInfoOn = PropertyInfos.DEFAULT_VERSIONING;
        l_defaultVersioningParamToPropValueMap.put( "ON", "true");
        BooleanPropertyInfo versioningInfoOff = PropertyInfos.DEFAULT_VERSIONING;
        l_defaultVersioningParamToPropValueMap.put( "OFF", "false");        
        String l_defaultVersioningParamValue = null;
        boolean l_defaultVersioningChange = false;
        
        Hashtable l_defaultVersioningWriteableParamToPropValueMap = new Hashtable();
        BooleanPropertyInfo writeableInfoY = PropertyInfos.DEFAULT_VERSIONING_WRITEABLE;
        l_defaultVersioningWriteableParamToPropValueMap.put( "Y", "true");
        BooleanPropertyInfo writeableInfoN = PropertyInfos.DEFAULT_VERSIONING_WRITEABLE;
        l_defaultVersioningWriteableParamToPropValueMap.put( "N", "false");
        String l_defaultVersioningWriteableParamValue = null;
        boolean l_defaultVersioningWriteableChange = false;
        boolean l_force = true;

        try
        {
            try
            {
                BooleanPropertyInfo versioningInfo = PropertyInfos.DEFAULT_VERSIONING;
                // The form default is derived from the property default, e.g. a default of "true"
                // makes "ON" the fallback. A ParameterValueUnchangedException means nothing
                // changed for this property, and a ModificationCollisionException from either
                // lookup aborts the whole computation.
                l_defaultVersioningParamValue = ServletUtil.computeParameterValue( p_req, p_dir, "forcedversioning", "true".equals(PropertyInfos.DEFAULT_VERSIONING.getDefaultValue())?"ON":"OFF", l_defaultVersioningParamToPropValueMap, PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName(), PropertyInfos.DEFAULT_VERSIONING.getPropertyName(), l_force );
                l_defaultVersioningChange = true;
            }
            catch( ParameterValueUnchangedException l_ignore )
            {
                l_defaultVersioningChange = false;
            }
            try
            {
                BooleanPropertyInfo writeableInfo = PropertyInfos.DEFAULT_VERSIONING_WRITEABLE;
                l_defaultVersioningWriteableParamValue = ServletUtil.computeParameterValue( p_req, p_dir, "forcedversioningwriteable", "true".equals(
                    PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getDefaultValue())?"Y":"N", l_defaultVersioningWriteableParamToPropValueMap, PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(),
                    PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName(), l_force );
                l_defaultVersioningWriteableChange = true;
            }
            catch( ParameterValueUnchangedException l_ignore )
            {
                l_defaultVersioningWriteableChange = false;
            }
        }
        catch( ModificationCollisionException l_mce )
        {
            throw new AdminInputException( "AdminReqHandler:3430", "FAILURE_DUE_TO_CONCURRENT_MODIFICATION", p_context );
        }

        // The two versioning properties are always written as a pair: if either form value differs
        // from the directory's current setting, both get a traversal action, and the unchanged one
        // is rewritten with its computed value.
        if( l_defaultVersioningChange || l_defaultVersioningWriteableChange )
        {
            l_defaultVersioningChange = true;
            l_defaultVersioningWriteableChange = true;
        }

        if( l_defaultVersioningChange )
        {
 
            // The lookup relies on computeParameterValue returning "ON" or "OFF"; any other value
            // yields null and the equals call below throws a NullPointerException.
            String l_defaultVersioningPropValue = (String)l_defaultVersioningParamToPropValueMap.get( l_defaultVersioningParamValue );
            // When the chosen value equals the property's default, the action is added with the
            // last argument true; otherwise it is added with false, so the two cases differ only
            // in that flag.
            if( l_defaultVersioningPropValue.equals( PropertyInfos.DEFAULT_VERSIONING.getDefaultValue() ) )
            {

                p_propsTraversal.addAction( PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName(), PropertyInfos.DEFAULT_VERSIONING.getPropertyName(), l_defaultVersioningPropValue, true );
            }
            else
            {
 
                p_propsTraversal.addAction( PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName(), PropertyInfos.DEFAULT_VERSIONING.getPropertyName(), l_defaultVersioningPropValue, false );
            }
        }
        if( l_defaultVersioningWriteableChange )
        {

            // The lookup relies on computeParameterValue returning "Y" or "N"; any other value
            // yields null and the equals call below throws a NullPointerException.
            String l_defaultVersioningWriteablePropValue = (String)l_defaultVersioningWriteableParamToPropValueMap.get( l_defaultVersioningWriteableParamValue );
            if( l_defaultVersioningWriteablePropValue.equals( PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getDefaultValue() ) )
            {

                p_propsTraversal.addAction( PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(), PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName(), l_defaultVersioningWriteablePropValue, true );
            }
            else
            {
                p_propsTraversal.addAction( PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(), PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName(), l_defaultVersioningWriteablePropValue, false );
            }
        }
    }

   /**
    * This method computes the default access logging and access logging writeable system properties
    * of the specified DirectoryEntry.
    *
    * @param p_propsTraversal the DirectorySearchThread to add the created traversal actions.
    * @param p_req servlet request.
    * @param p_dir directory to override default access logging settings of
    *
    * @throws AdminInputException if a concurrent modification occurs.
    */
    private static void computeDefaultAccessLogging( DirectorySearchThread p_propsTraversal, HttpServletRequest p_req, DirectoryEntry p_dir, Context p_context ) throws BridelinException
    {
        Hashtable l_defaultAccessLoggingParamToPropValueMap = new Hashtable();
        BooleanPropertyInfo loggingInfoOn = PropertyInfos.DEFAULT_ACCESS_LOGGING;
        l_defaultAccessLoggingParamToPropValueMap.put( "ON", "true");
        BooleanPropertyInfo loggingInfoOff = PropertyInfos.DEFAULT_ACCESS_LOGGING;
        l_defaultAccessLoggingParamToPropValueMap.put( "OFF", "false");
        String l_defaultAccessLoggingParamValue = null;
        boolean l_defaultAccessLoggingChange = false;

        Hashtable l_defaultAccessLoggingWriteableParamToPropValueMap = new Hashtable();
        BooleanPropertyInfo writeableInfoY = PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE;
        l_defaultAccessLoggingWriteableParamToPropValueMap.put( "Y", "true");
        BooleanPropertyInfo writeableInfoN = PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE;
        l_defaultAccessLoggingWriteableParamToPropValueMap.put( "N", "false");
        String l_defaultAccessLoggingWriteableParamValue = null;
        boolean l_defaultAccessLoggingWriteableChange = false;
        boolean l_force = true;
    
        try
        {
            try
            {
                BooleanPropertyInfo loggingInfo = PropertyInfos.DEFAULT_ACCESS_LOGGING;
                // The form default comes from the property default, mapped to "ON" or "OFF". An
                // unchanged value leaves this property untouched unless its writeable partner
                // changed.
                l_defaultAccessLoggingParamValue = ServletUtil.computeParameterValue( p_req, p_dir, "forcedaccesslogging", "true".equals(PropertyInfos.DEFAULT_ACCESS_LOGGING.getDefaultValue())?"ON":"OFF", l_defaultAccessLoggingParamToPropValueMap, PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyNamespaceName(), PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName(), l_force );
                l_defaultAccessLoggingChange = true;
            }
            catch( ParameterValueUnchangedException l_ignore )
            {
                l_defaultAccessLoggingChange = false;
            }
            try
            {
                BooleanPropertyInfo writeableInfo = PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE;
                l_defaultAccessLoggingWriteableParamValue = ServletUtil.computeParameterValue( p_req, p_dir, "forcedaccessloggingwriteable", "true".equals(
                    PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getDefaultValue())?"Y":"N", l_defaultAccessLoggingWriteableParamToPropValueMap, PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName(),
                    PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName(), l_force );
                l_defaultAccessLoggingWriteableChange = true;
            }
            catch( ParameterValueUnchangedException l_ignore )
            {
                l_defaultAccessLoggingWriteableChange = false;
            }
        }
        catch( ModificationCollisionException l_mce )
        {
            throw new AdminInputException( "AdminReqHandler:3534", "FAILURE_DUE_TO_CONCURRENT_MODIFICATION", p_context );
        }

        // The two access logging properties are always written as a pair, the same way as the
        // versioning properties: a change to either one adds actions for both.
        if( l_defaultAccessLoggingChange || l_defaultAccessLoggingWriteableChange )
        {
            l_defaultAccessLoggingChange = true;
            l_defaultAccessLoggingWriteableChange = true;
        }

        if( l_defaultAccessLoggingChange )
        {

            // The lookup relies on computeParameterValue returning "ON" or "OFF"; any other value
            // yields null and the equals call below throws.
            String l_defaultAccessLoggingPropValue = (String)l_defaultAccessLoggingParamToPropValueMap.get( l_defaultAccessLoggingParamValue );
            if( l_defaultAccessLoggingPropValue.equals( PropertyInfos.DEFAULT_ACCESS_LOGGING.getDefaultValue() ) )
            {
                p_propsTraversal.addAction( PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyNamespaceName(), PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName(), l_defaultAccessLoggingPropValue, true );
            }
            else
            {
                p_propsTraversal.addAction( PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyNamespaceName(), PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName(), l_defaultAccessLoggingPropValue, false );
            }
        }
        if( l_defaultAccessLoggingWriteableChange )
        {

            // The lookup relies on computeParameterValue returning "Y" or "N"; any other value
            // yields null and the equals call below throws.
            String l_defaultAccessLoggingWriteablePropValue = (String)l_defaultAccessLoggingWriteableParamToPropValueMap.get( l_defaultAccessLoggingWriteableParamValue );
            if( l_defaultAccessLoggingWriteablePropValue.equals( PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getDefaultValue() ) )
            {
                p_propsTraversal.addAction( PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName(), PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName(), l_defaultAccessLoggingWriteablePropValue, true );
            }
            else
            {
 
                p_propsTraversal.addAction( PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName(), PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName(), l_defaultAccessLoggingWriteablePropValue, false );
            }
        }
    }

   /**
    * Set the storage filter for this DocumentStore.
    *
    * @param p_docstore the DocumentStore to modify.
    * @param p_newStorageFilterClassName The classname of the new storage filter, or an empty string if no storage filter is wanted.
    * @param p_context invokers context.
    *
    * @throws BridelinException
    */
    private void setDocStoreStorageFilter( DocumentStore p_docstore, String p_newStorageFilterClassName, Context p_context ) throws BridelinException
    {
        // An absent filter is compared as "", so passing "" for a store without a filter makes no
        // change.
        StorageFilter l_docstoreFilter = p_docstore.getStorageFilter();
        String l_filterName = "";
        if( l_docstoreFilter != null )
        {
            l_filterName = l_docstoreFilter.getClass().getName();
        }

        if( !p_newStorageFilterClassName.equals( l_filterName ) )
        {
            // The filter may only be changed when canSetStorageFilter allows it; otherwise the
            // request is rejected before any class is loaded.
            if( !p_docstore.canSetStorageFilter( p_context ) )
            {
                throw new AdminInputException( "AdminReqHandler:1620", "DOCUMENTSTORE_CANT_SET_STORAGEFILTER_NOT_EMPTY", p_context );
            }

            Class l_filterClass = null;
            StorageFilter l_newFilter = null;
            if( !p_newStorageFilterClassName.equals( "" ) )
            {
                try
                {
                    // The class must be on the classpath, have an accessible no-argument
                    // constructor and implement StorageFilter. Any failure, including a
                    // ClassCastException, is reported as an invalid filter name.
                    l_filterClass = Class.forName( p_newStorageFilterClassName );
                    l_newFilter = (StorageFilter)l_filterClass.newInstance();
                }
                catch( Exception l_e )
                {
                    throw new AdminInputException( "AdminReqHandler:1615", "DOCUMENTSTORE_CANT_SET_STORAGEFILTER_NOT_VALID", new String[] {p_newStorageFilterClassName}, l_e, p_context );
                }
            }
            // A null filter here clears the store's filter when the requested name is "".
            p_docstore.setStorageFilter( l_newFilter, p_context );
        }
    }

   /**
    * This method sets the ServerGroup(s) that are managing the specified DocumentStore.
    *
    * @param p_req servlet request.
    * @param p_context invokers context.
    */
    private void setDocStoreManagement( DocumentStore p_docStore, HttpServletRequest p_req, Context p_context ) throws BridelinException
    {
        ServerGroup[] l_serverGroups = ServerGroup.getAllServerGroups( p_context );
        boolean l_isAtLeastOneChecked = false;
        for( int i=0; i<l_serverGroups.length; i++ )
        {
            // The checkbox name is "SG_" plus the HTTP-safe form of the group name, so the form
            // must encode names the same way or every group reads as unchecked ("off").
            String l_paramName =  "SG_" + ServletUtil.string2HttpSafe( l_serverGroups[i].getName() );
            String l_managesDocStore = ServletUtil.getStringParameter( p_req, l_paramName, "off" );
            boolean l_bIsManager = l_managesDocStore.equals( "on" );
            if( l_bIsManager )
            {
                l_isAtLeastOneChecked = true;
            }
            // Each group's managed store list is rebuilt as a set, so adding a store it already
            // manages or removing one it never managed leaves the list unchanged.
            DocumentStore[] l_docstores = ((ServerGroupImpl)l_serverGroups[i]).getManagedDocumentStores( p_context );
            HashSet l_docStoreSet = new HashSet( Arrays.asList( l_docstores ) );
            if( l_bIsManager )
            {
                l_docStoreSet.add( p_docStore );
            }
            else
            {
                l_docStoreSet.remove( p_docStore );
            }

            // The stored value is a comma-joined list of store names; its order follows HashSet
            // iteration and may differ from the previous value even when membership is the same.
            String l_docStoreNameString = "";
            for( Iterator l_iter = l_docStoreSet.iterator(); l_iter.hasNext(); )
            {
                String l_docStoreName = ((DocumentStore)l_iter.next()).getName();
                if( !l_docStoreNameString.equals( "" ) )
                {
                    l_docStoreNameString = l_docStoreNameString + ",";
                }
                l_docStoreNameString = l_docStoreNameString + l_docStoreName;
            }

            Parameter l_param = l_serverGroups[i].getServerGroupParameter( Parameters.STORAGE_MANAGED_DOCUMENT_STORES );
            l_param.setParameterValue( l_docStoreNameString, p_context );
            if( XSSLog.m_bAdminTrace )
            {
                XSSLog.log( 35, "AdminReqHandler:2415 setDocStoreManagement to " + l_docStoreNameString, "By " + p_req.getRemoteAddr() );
            }
        }
        // This check runs only after every group's parameter has been written, so when no box is
        // checked the store has already been removed from all groups before the exception is
        // thrown.
        if( !l_isAtLeastOneChecked )
        {
            throw new AdminInputException( "AdminReqHandler:2726", "DOCUMENTSTORE_AT_LEAST_ONE_SERVER_GROUP", p_context );
        }
    }


	//---------------------------------------------------------------------------
	//	V A R I A B L E S
	//---------------------------------------------------------------------------

	////
	//// CONSTANTS
	////
	private static String DIRSVC_PRINCIPALMANAGER  = "com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager";

	private static String DIRSVC_SESSIONMANAGER    = "com.bridelin.storageServer.api.directoryService.DirectoryServiceSessionManager";

	private static String STANDARD_PRINCIPALMANAGER = "com.bridelin.security.DefaultPrincipalManager";

	private static String STANDARD_SESSIONMANAGER   = "com.bridelin.security.api.SessionManagerBase";

	//---------------------------------------------------------------------------
	//	U S E R   M O D E L   S E T T I N G S
	//---------------------------------------------------------------------------

	/****************************************************************************
	** setLdapUserImpl modifies appropriate global parameters.  It only sets
	** the parameters if it needs to, so it can safely be called multiple times.
	****************************************************************************/
	public static void setLdapUserImpl(Context p_context)
	throws BridelinException
	{
		ContextConfigData l_config = p_context.getContextConfigData();
		WebApplicationModule l_module = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);

		//--- user lifecycle
		PrincipalManagerBase l_instance = PrincipalManager.getPreferredPrincipalManagerImpl(l_config);
		// This guard is what lets the method be called repeatedly: the parameters and module are
		// only rewritten when the preferred manager is not yet the directory service one.
		if(!(l_instance instanceof DirectoryServicePrincipalManager))
		{
			Parameter l_userClass = Parameters.getGlobalParameter(Parameters.USER_LIFECYCLE_CLASS);
			l_userClass.setParameterValue(DIRSVC_PRINCIPALMANAGER, p_context);
			// A protected module keeps its own principal and session manager; only the global
			// parameters change for it.
			if(!l_module.getProtected())
				l_module.setPrincipalManager(DIRSVC_PRINCIPALMANAGER, p_context);

			//--- http session lifecycle
			Parameter l_sessionClass = Parameters.getGlobalParameter(Parameters.HTTP_SESSION_LIFECYCLE_CLASS);
			l_sessionClass.setParameterValue(DIRSVC_SESSIONMANAGER, p_context);
			if(!l_module.getProtected())
				l_module.setSessionManager(DIRSVC_SESSIONMANAGER, p_context);
			
		}

		// Runs even when the directory service managers were already set, so every call clears the
		// session table and logs out all HTTP sessions.
		clearSessionTable(p_context);
	}

	/****************************************************************************
	** clearSessionTable is an internal utility function that will attempt to clear
	** session based userdata when the user model has been changed.
	****************************************************************************/
	private static void clearSessionTable(Context p_context) throws StorageServerException
	{
		JDBCConnection l_dbcon = null;
		try
		{
			// Throws ClassCastException unless the context is a ContextImpl; only
			// InternalException is caught and rewrapped below.
			l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
			// The lookup key is the name STANDARD_SESSIONMANAGER holds, so the session rows are
			// cleared through the SQL session factory whatever session manager the user model now
			// names.
			SessionManagerBaseSql l_sessionFactorySql = (SessionManagerBaseSql)l_dbcon.sqlClassLookup("com.bridelin.security.api.SessionManagerBase");
			l_sessionFactorySql.deleteAllSessionRows(l_dbcon);
		} catch (InternalException l_ie) {
			throw new StorageServerException(l_ie.getMessage(), l_ie, p_context);
		}
	}


	/*************************************************************************
	** setStandardUserImpl sets Bridelin software to use the standard user
	** implentation.  Must be called in an existing context.
	****************************************************************************/
	private void setStandardUserImpl(Context p_context)
	throws BridelinException
	{
		ContextConfigData l_config = p_context.getContextConfigData();
		WebApplicationModule l_module = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);

		Parameter l_userClass = Parameters.getGlobalParameter(Parameters.USER_LIFECYCLE_CLASS);
		IntegerParameter l_ldapType = (IntegerParameter)Parameters.getGlobalParameter(Parameters.LDAP_TYPE);
		// LDAP type 0 marks the built-in user model; isLifecycleClassValid treats 0 as always
		// valid and skips instantiating the class.
		l_ldapType.setIntValue(0, p_context);
		l_userClass.setParameterValue(STANDARD_PRINCIPALMANAGER, p_context);

		if(!l_module.getProtected())
			l_module.setPrincipalManager(STANDARD_PRINCIPALMANAGER, p_context);

		Parameter l_sessionClass = Parameters.getGlobalParameter(Parameters.HTTP_SESSION_LIFECYCLE_CLASS);
		l_sessionClass.setParameterValue(STANDARD_SESSIONMANAGER, p_context);
		if(!l_module.getProtected())
			l_module.setSessionManager(STANDARD_SESSIONMANAGER, p_context);

		//--- delete the stored domain data
		LdapAdminHandler.deleteAllDomains(p_context);

		// Sessions are cleared last, after the domains are deleted, so no session survives that
		// was made under the previous user model.
		clearSessionTable(p_context);
	}


	/*************************************************************************
	** dispatchUserModelWizard handles the target chosen on the user model
	** start page.  If the built-in user model was chosen, the standard user
	** implementation is set.  The LDAP settings given by the user are then
	** kept in the parameter map.
	****************************************************************************/
	private void dispatchUserModelWizard(HttpServletRequest p_req, Context p_context)
	throws AdminInputException, BridelinException
	{
		String l_target = ServletUtil.getStringParameter(p_req, "target", null);
		if (l_target == null)
			throw new StorageServerException("AdminReqHandler:2480 - No target given from user model start page.", p_context);

		// Only this target switches to the built-in model; for any other target the LDAP form
		// values are still read and kept in m_parameters for the next wizard page.
		if (l_target.equals("usermodel_wizard_showbuiltinusermodel.jsp"))
			setStandardUserImpl(p_context);

		String l_serverURL = ServletUtil.getStringParameter(p_req, "ServerURL", "");
		String l_serverPort = ServletUtil.getStringParameter(p_req, "ServerPort", "389");
		boolean l_useSSL = InternalAdminUtil.getBooleanParameter(p_req, "SSLFlag", Boolean.FALSE);
		String l_appUserDN = ServletUtil.getStringParameter(p_req, "AppUserDN", "");
		String l_appPassword = ServletUtil.getStringParameter(p_req, "AppPassword", ""); //assume no whitespace
		String l_domainDN = ServletUtil.getStringParameter(p_req, "domainDN", "");

		// if the string parameter map does not exist create it.
		if(m_parameters == null) {
			m_parameters = new HashMap();
		}
        m_parameters.put("ServerURL", l_serverURL);
        m_parameters.put("ServerPort", l_serverPort);
        m_parameters.put("SSLFlag", l_useSSL ? "true" : "false");
        m_parameters.put("AppUserDN", l_appUserDN);
        // The bind password is kept in plain text in this instance's map, alongside the other form
        // values.
        m_parameters.put("AppPassword", l_appPassword);
        m_parameters.put("domainDN", l_domainDN);
	}

	/*************************************************************************
	** PRIVATE METHOD:  setCustomUserModel is responsible for validating the
	** custom user data and then setting the appropriate parameters so that the
	** system will reasonably start.  Note, since each implmentation will fail
	** in a different matter.  It is the responsibility of the implementation
	** to give us pretty error messages if  it can/should.  If something bad
	** happens during instantiation/startup, it is the responsibility of the
	** custom classes to throw proper BridelinExceptions (it should be pretty).
	****************************************************************************/
	private void setCustomUserModel(HttpServletRequest p_req, Context p_context) throws AdminInputException, BridelinException
	{
		String l_principalManagerClass = ServletUtil.getStringParameter(p_req, "PrincipalManagerClass", null);
		String l_sessionManagerClass = ServletUtil.getStringParameter(p_req,  "SessionManagerClass", null);
		String l_useLdapFlag = ServletUtil.getStringParameter(p_req, "UseLdap", null);

		// Verify the classes are not null
		if (l_principalManagerClass == null || l_sessionManagerClass == null || l_useLdapFlag == null)
			throw new AdminInputException("AdminReqHandler:2507", "USERMODEL_CUSTOM_EMPTY_CLASS", p_context);

		// Verify we don't set directory service or standard
		if ((l_principalManagerClass.equals(DIRSVC_PRINCIPALMANAGER) || l_principalManagerClass.equals(STANDARD_PRINCIPALMANAGER)) &&
		(l_sessionManagerClass.equals(DIRSVC_SESSIONMANAGER) || l_sessionManagerClass.equals(STANDARD_SESSIONMANAGER)))
			throw new AdminInputException("AdminReqHandler:2516", "USERMODEL_CUSTOM_STANDARD_CLASSES", p_context);

		// Set user lifecycle
		ContextConfigData l_config = p_context.getContextConfigData();
		WebApplicationModule l_module = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
		Parameter l_userClass = Parameters.getGlobalParameter(Parameters.USER_LIFECYCLE_CLASS);
		l_userClass.setParameterValue(l_principalManagerClass, p_context);
		if(!l_module.getProtected())
			l_module.setPrincipalManager(l_principalManagerClass, p_context);

		// Set HTTP Session lifecycle
		Parameter l_sessionClass = Parameters.getGlobalParameter(Parameters.HTTP_SESSION_LIFECYCLE_CLASS);
		l_sessionClass.setParameterValue(l_sessionManagerClass, p_context);
		if(!l_module.getProtected())
			l_module.setSessionManager(l_sessionManagerClass, p_context);

		// Save Use Ldap LDAPType Parameter
		IntegerParameter l_useLdap = (IntegerParameter) Parameters.getGlobalParameter(Parameters.LDAP_TYPE);
		// Any value other than "true", compared ignoring case, records LDAP type 0; "true" records
		// 2, the same value chooseOtherLDAPDefaults uses.
		if (l_useLdapFlag.equalsIgnoreCase("true"))
			l_useLdap.setIntValue(2, p_context);
		else
			l_useLdap.setIntValue(0, p_context);

		// Clearing sessions comes after the class parameters are saved, so new sessions are
		// created by the newly configured managers.
		clearSessionTable(p_context);
	}

	/*************************************************************************
	** PRIVATE METHOD : chooseActiveDirectoryDefaults is responsible for validating
	** the Active Directory data.  Note, the code below does not connect to the
	** server, the helper class ActiveDirectoryDefaultsGenerator is responsible
	** for that connection.
	** If chooseActiveDirectory succeeded in connecting to the ldap server, we
	** will populate the parameter information from the server information and
	** proceed to the next page.
	**
	** Note, the chooseActiveDirectory flow through for the ldap setup as follows:
	**   Use Active Directory Defaults
	**      - attempt to contact the LDAP server with the parameters, returning
	**        a confirm screen if the information was found lacking.
	**      - If info was valid, generate domain names and ou for the server and
	**        go to confirm screen.
	**      - any other BridelinException is a bit messy since it means that the
	**        server information worked, but something at the application layer
	**        failed.
	*****************************************************************************/
	private boolean chooseActiveDirectoryDefaults(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context)
	throws BridelinException
	{
		//--- 1. grab the prior parameter values from the form
		String l_serverURL     = ServletUtil.getStringParameter(p_req, "ServerURL","");
		String l_serverPort    = ServletUtil.getStringParameter(p_req, "ServerPort","389");
		boolean l_useSSL       = InternalAdminUtil.getBooleanParameter(p_req, "SSLFlag", Boolean.FALSE);
		String l_appUserDN     = ServletUtil.getStringParameter(p_req, "AppUserDN", ""); //assume no whitespace
		String l_appPassword   = ServletUtil.getStringParameter(p_req, "AppPassword", ""); //assume no whitespace
		String l_forestRootDomain = ServletUtil.getStringParameter(p_req, "domainDN", "");

		//--- 2. try to connect to the server and get default parameter information.
		ActiveDirectoryDefaultsGenerator l_generator = null;
		boolean l_hasError = false;
		String l_errorString = "";

		// Each failure below only records an error key; a later step runs only while l_hasError is
		// false, so the first failure found is the one shown.
		try
		{
			if(XSSLog.isEnabled(35))
				XSSLog.log(35, "AdminReqHandler:3980", "Attempting to instantiate new ActiveDirectoryDefaultsGenerator. serverURL = "+l_serverURL+"; serverPort = "+l_serverPort+"; useSSL = "+l_useSSL+"; appUserDN = "+l_appUserDN);
			// A non-numeric port surfaces here as NumberFormatException, which is mapped to its
			// own error key instead of a server error.
			l_generator = new ActiveDirectoryDefaultsGenerator(l_serverURL, l_serverPort, l_useSSL, l_appUserDN, l_appPassword);
		}
		catch(AuthenticationException p_ate)
		{
			l_hasError = true;
			l_errorString = "USERMODEL_WIZARD_BAD_LOGIN_CREDENTIALS";
		}
		catch (com.bridelin.security.api.AuthenticationException p_ae)
		{
			l_hasError = true;
			l_errorString = "USERMODEL_WIZARD_BAD_LOGIN_CREDENTIALS";
		} catch (NamingException p_ne)
		{
			l_hasError = true;
			l_errorString = "USERMODEL_WIZARD_BAD_LDAP_SERVER";
		}
		catch (WFSSecurityException p_wse)
		{
			l_hasError = true;
			l_errorString = "USERMODEL_WIZARD_BAD_LDAP_SERVER";
		}
		catch (NumberFormatException p_nfe)
		{
			l_hasError = true;
			l_errorString = "USERMODEL_WIZARD_PORT_MUST_BE_NUMBER";
		}

		if(!l_hasError)
		{
			// make sure admin put in a forest rootdomain
			if(l_forestRootDomain.equals(""))
			{
				l_hasError = true;
				l_errorString = "USERMODEL_WIZARD_NO_FOREST_ROOT_DOMAIN";
			}
			else	// validate that it actually exists
			{
				try {
					DirectoryServiceUtil.validateDomainDN(l_forestRootDomain, l_serverURL, l_serverPort, l_useSSL, l_appUserDN, l_appPassword);
				}
				catch(WFSSecurityException l_exSecure) {
					l_hasError = true;
					l_errorString = "USERMODEL_WIZARD_INVALID_FOREST_ROOT_DOMAIN";
				}
			}

		}

		//set parameter values
		if(!l_hasError)
		{
			try {
				// l_generator is non-null here because any failure in its constructor set
				// l_hasError.
				l_generator.setDefaultParameterValues(p_context);
			} catch (WFSSecurityException p_wse) {
				l_hasError = true;
				l_errorString = "USERMODEL_WIZARD_BAD_LDAP_SERVER";
			}
		}

		//report any errors
		if(l_hasError) {
			HashMap l_passThroughParams = new HashMap();
	        l_passThroughParams.put("ServerURL", l_serverURL);
	        l_passThroughParams.put("ServerPort", l_serverPort);
	        l_passThroughParams.put("SSLFlag", l_useSSL ? "true" : "false");
	        l_passThroughParams.put("AppUserDN", l_appUserDN);
	        l_passThroughParams.put("AppPassword", l_appPassword);
	        l_passThroughParams.put("domainDN", l_forestRootDomain);

	        // The entered values, password included, are sent back so the wizard page can be
	        // refilled; false tells the caller the confirm page has already been written to the
	        // response.
	        InternalAdminUtil.showConfirmPage(p_req, p_res, l_errorString, "USERMODEL_WIZARD_INCORRECT_SETTINGS_CONFIRM", null, "USERMODEL_WIZARD_CONFIRM_BACK_TO_WIZARD", "USERMODEL_WIZARD_CONFIRM_EXIT_WIZARD", "usermodel_wizard_activedirectory.jsp", "xyc_dirsvcparams.jsp", l_passThroughParams, "CATEGORY_SITE_MANAGEMENT", "SUBCATEGORY_USERMODEL", null, "UserModelWizardStartPage");
			return false;
		}

		// if we get here, information is correct and setup the active directory user model
		IntegerParameter l_ldapType = (IntegerParameter) Parameters.getGlobalParameter(Parameters.LDAP_TYPE);
		// Type 1 marks Active Directory; it is written only after all validation has passed, so a
		// failed attempt leaves the previous type in place.
		l_ldapType.setIntValue(1, p_context);

		// delete old root domain before making this one
		LdapAdminHandler.deleteAllDomains(p_context);

		// create/store the new Active Directory Root Domain in our database
		Domain.createDomain(l_forestRootDomain, l_forestRootDomain, l_forestRootDomain, "ACTIVE_DIR_ROOT_DOMAIN", p_context);

		return true;
	}

	/*************************************************************************
	** PRIVATE METHOD : chooseOtherLDAPDefaults is responsible for validating
	** the other LDAP (open directory) data.  Note, the code below does not connect to the
	** server, the helper class GenericLdapDefaultsGenerator is responsible for
	** that connection.
	** If chooseOtherLDAPDefaults succeeded in connecting to the ldap server, we
	** will populate the parameter information from the server information and
	** proceed to the next page.
	**
	** Note, the chooseOtherLDAP flow through for the ldap setup as follows:
	**   Use Other LDAP Defaults
	**      - attempt to contact the LDAP server with the parameters, returning
	**        a confirm screen if the information was found lacking.
	**      - If info was valid, generate domain names and ou for the server and
	**        go to confirm screen.
	**      - any other BridelinException is a bit messy since it means that the
	**        server information worked, but something at the application layer
	**        failed.
	*****************************************************************************/
	private boolean chooseOtherLDAPDefaults(HttpServletRequest p_req,HttpServletResponse p_res, Context p_context)
	throws BridelinException
	{
		//--- 1. grab the prior parameter values from the form
		String l_serverURL     = ServletUtil.getStringParameter(p_req, "ServerURL","");
		String l_serverPort    = ServletUtil.getStringParameter(p_req, "ServerPort","389");
		boolean l_useSSL       = InternalAdminUtil.getBooleanParameter(p_req, "SSLFlag", Boolean.FALSE);
		String l_appUserDN      = ServletUtil.getStringParameter(p_req, "AppUserDN", ""); //assume no whitespace
		String l_appPassword    = ServletUtil.getStringParameter(p_req, "AppPassword", ""); //assume no whitespace
		String l_defaultUserDomain = ServletUtil.getStringParameter(p_req, "domainDN", "");

		//--- 2. try to connect to the server and get default parameter information.
		GenericLdapDefaultsGenerator l_generator = null;
		boolean l_hasError = false;
		String l_errorString = "";

		try {
			if(XSSLog.isEnabled(35))
				XSSLog.log(35, "AdminReqHandler:4072", "Attempting to instantiate new GenericLdapDefaultsGenerator. serverURL = "+l_serverURL+"; serverPort = "+l_serverPort+"; useSSL = "+l_useSSL+"; appUserDN = "+l_appUserDN);
			l_generator = new GenericLdapDefaultsGenerator(l_serverURL, l_serverPort, l_useSSL, l_appUserDN, l_appPassword);
		}
		catch(AuthenticationException p_ate)
		{
			l_hasError = true;
			l_errorString = "USERMODEL_WIZARD_BAD_LOGIN_CREDENTIALS";
		}
		catch (com.bridelin.security.api.AuthenticationException p_ae)
		{
			l_hasError = true;
			l_errorString = "USERMODEL_WIZARD_BAD_LOGIN_CREDENTIALS";
		} catch (NamingException p_ne)
		{
			l_hasError = true;
			l_errorString = "USERMODEL_WIZARD_BAD_LDAP_SERVER";
		}
		catch (WFSSecurityException p_wse)
		{
			l_hasError = true;
			l_errorString = "USERMODEL_WIZARD_BAD_LDAP_SERVER";
		}
		catch (NumberFormatException p_nfe)
		{
			l_hasError = true;
			l_errorString = "USERMODEL_WIZARD_PORT_MUST_BE_NUMBER";
		}

		if(!l_hasError)
		{
			// make sure admin put in a default user domain
			if(l_defaultUserDomain.equals(""))
			{
				l_hasError = true;
				l_errorString = "USERMODEL_WIZARD_NO_DEFAULT_USER_DOMAIN";
			}
			else	// validate that it actually exists
			{
				try {
					DirectoryServiceUtil.validateDomainDN(l_defaultUserDomain, l_serverURL, l_serverPort, l_useSSL, l_appUserDN, l_appPassword);
				}
				catch(WFSSecurityException l_exSecure) {
					l_hasError = true;
					l_errorString = "USERMODEL_WIZARD_INVALID_DEFAULT_USER_DOMAIN";
				}
			}

		}

		//set parameter values
		if(!l_hasError)
		{
			try {
				l_generator.setDefaultParameterValues(p_context);
			} catch (WFSSecurityException p_wse) {
				l_hasError = true;
				l_errorString = "USERMODEL_WIZARD_BAD_LDAP_SERVER";
			}
		}

		//report any errors
		if(l_hasError) {
			HashMap l_passThroughParams = new HashMap();
	        l_passThroughParams.put("ServerURL", l_serverURL);
	        l_passThroughParams.put("ServerPort", l_serverPort);
	        l_passThroughParams.put("SSLFlag", l_useSSL ? "true" : "false");
	        l_passThroughParams.put("AppUserDN", l_appUserDN);
	        l_passThroughParams.put("AppPassword", l_appPassword);
	        l_passThroughParams.put("domainDN", l_defaultUserDomain);

			InternalAdminUtil.showConfirmPage(p_req, p_res, l_errorString, "USERMODEL_WIZARD_INCORRECT_SETTINGS_CONFIRM", null, "USERMODEL_WIZARD_CONFIRM_BACK_TO_WIZARD", "USERMODEL_WIZARD_CONFIRM_EXIT_WIZARD", "usermodel_wizard_otherldap.jsp", "xyc_dirsvcparams.jsp", l_passThroughParams, "CATEGORY_SITE_MANAGEMENT", "SUBCATEGORY_USERMODEL", null, "UserModelWizardStartPage");
			return false;
		}

		// if we get here, information is correct and setup the other ldap user model
		IntegerParameter l_ldapType = (IntegerParameter) Parameters.getGlobalParameter(Parameters.LDAP_TYPE);
		// Type 2 marks generic LDAP, the same value setCustomUserModel writes when UseLdap is
		// true.
		l_ldapType.setIntValue(2, p_context);

		// delete old root domain before making this one
		LdapAdminHandler.deleteAllDomains(p_context);

		// create/store the new Domain in our database
		Domain.createDomain
			(
				l_defaultUserDomain,
				l_defaultUserDomain,
				l_defaultUserDomain,
				"DEFAULT_USER_DOMAIN",
				p_context
			);


		return true;
	}

	/*
	** makes sure the selected user lifecycle or session lifecycle class
	** can be instantiated
	*/
	private boolean isLifecycleClassValid(String p_paramName, String p_newValue, Context p_context)
	{
		// if we're using the default user model, then we know it's at least valid
		if(Parameters.getLdapType() == 0)
			return true;

		boolean l_valid = false;
		try
		{
			if(p_paramName.equals("Bridelin.Security.UserLifecycleClass"))
			{
				// Validity means a public no-argument constructor succeeded; the instance is
				// thrown away. Exceptions other than the three caught here propagate.
				Class.forName(p_newValue).newInstance();
				l_valid = true;
			}
			else if(p_paramName.equals("Bridelin.Security.HttpSessionLifecycleClass"))
			{
				Class.forName(p_newValue).newInstance();
				l_valid = true;
			}
		}
		catch(ClassNotFoundException l_e) {}
		catch(IllegalAccessException l_e) {}
		catch(InstantiationException l_e) {}
		// A parameter name other than the two lifecycle names always yields false.
		return l_valid;
	}

	/**
	 * given the new param value of the global sub expiration param and the
	 * sub group local param value, determines the value to set for the local
	 * sub group param expiration
	 */
	private String determineSubscriptionsDefaultExpiration(HttpServletRequest p_req, String p_newParamValue)
	{
		// a new value of '-1' is kept; otherwise take the 'expirationinput' value
		if(p_newParamValue != null && !p_newParamValue.equals(""))
		{
			// A non-numeric, non-empty value throws NumberFormatException out of this method.
			int l_newParamIntValue = Integer.parseInt(p_newParamValue);
			// For example, "-1" is returned unchanged, while "30" is replaced by the
			// expirationinput field, or "" if that field is absent.
			if(l_newParamIntValue == -1)
				return p_newParamValue;
		}

		return ServletUtil.getStringParameter(p_req, "expirationinput", "");
	}

	/**
	 * verifies that the given local subscription group parameter contains a valid value
	 * based on that parameter's value and the given new parameter value
	 * @return String - the value to set for that particular local subgroup parameter
	 */
	private String validateGroupSelection(HttpServletRequest p_req, String p_oldValue, String p_newValue, String p_paramName, Context p_context) throws BridelinException
	{
		String l_groupSelectParamValue = ServletUtil.getStringParameter(p_req, p_paramName, "");
		String l_return = "";
		// Both "XY_OPTION_NONE" and a missing selection give "", so the new value is applied only
		// when a real group is chosen; p_oldValue has no effect on the result.
		if(!l_groupSelectParamValue.equals("XY_OPTION_NONE") && !l_groupSelectParamValue.equals(""))
			l_return = p_newValue;

		return l_return;
	}

	/**
	 * returns a vector containing the ServerGroup parameter names and the
	 * parameter names of the custom log classes
	 */
	private static Vector getServerGroupParameterNames()
	{
		// The names are appended straight into the returned vector, so whether callers of
		// ParameterData see them depends on whether that vector is shared.
		Vector l_SGParams = ParameterData.getServerGroupParameters();

		String[] customLogClasses = CustomLog.getCustomLogClasses();

		// add the CustomLogName.classname for those classes that are registered
		for(int i=0; i < customLogClasses.length; i++)
			l_SGParams.add("CustomLogName." + customLogClasses[i]);

		return l_SGParams;
	}


	/**
	 * handles decoding/saving of customLog trace on url parameters.
	 *
	 * @param p_req		the http request
	 * @param p_context	the context
	 * @param p_sg 		the servergroup to associate the trace on params to
	 * @param p_paramName  the parameter name; assumed to begin with 'CustomLogName.' and
	 * to not be whitespace
	 * @return changeFlag if something actually changed
	 * @throws StorageServerException wraps any exception here in a storageserver exception
	 */
	private boolean handleCustomLogClassParameter(Context p_context, HttpServletRequest p_req, ServerGroup p_sg, String p_paramName) throws StorageServerException
	{
		// obtain the classname by taking off the CustomLogName. part from the param name
		String l_className = p_paramName.substring("CustomLogName.".length());

		boolean l_changeFlag = false;

		try
		{
			String l_paramValue = ServletUtil.getStringParameter(p_req, p_paramName, "");

			boolean l_newBoolean;

			// if the param value is not empty, assign l_newBoolean to true or false depending
			// on if the param value equals 'true' string
			if(!l_paramValue.equals(""))
				l_newBoolean = l_paramValue.equals("true") ? true : false;
			// otherwise use the servergroup trace setting for this url
			else
				l_newBoolean = CustomLog.getCustomLogTraceOnValue(p_sg, l_className, p_context);

			// The "default" server group writes the default value and has no inheritance flag;
			// other groups also record whether they follow the default.
			if(p_sg.getName().equals("default"))
			{
				if(CustomLog.setDefaultCustomLogTraceOnValue(p_context, l_className, l_newBoolean))
					l_changeFlag = true;
			}
			else
			{
				String l_inheritanceStr = ServletUtil.getStringParameter(p_req, "isDefault_" + p_paramName, "false");
				boolean l_inheritanceBool = l_inheritanceStr.equals("true");

				if(CustomLog.setCustomLogTraceOnValue(p_sg, l_className, l_newBoolean, l_inheritanceBool, p_context))
					l_changeFlag = true;
			}
		}
		catch(BridelinException l_xe)
		{
			// StorageServerException passes through unchanged, so its message and context are not
			// wrapped twice.
			if(l_xe instanceof StorageServerException)
				throw (StorageServerException)l_xe;
			else
				throw new StorageServerException("AdminReqHandler:2673", l_xe, p_context);
		}
		return l_changeFlag;
	}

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


/**
 * Moves every immediate entry of the home directory into p_newHomeDirName under its own base name.
 * With p_overwrite "F", an entry whose name already exists at the destination is left in place;
 * any other value moves every entry.
 */
private void moveDirContents(FileSystemDirectory p_userHomeDir, String p_newHomeDirName, String p_overwrite, Context p_context) throws BridelinException
	{
        boolean l_move = true;
		FileSystemEntry[] l_userHomeDirContents = p_userHomeDir.getDirectoryContents(false, true);
           for(int i=0; i<l_userHomeDirContents.length; i++)
            {
	     		// The flag is reset to true for each entry under "F", so one existing name does
	     		// not block the later entries. Under any other value the flag stays true from the
	     		// start and every entry is moved.
	     		if(p_overwrite.equals("F")){
	      			l_move = true;
	       			String l_moveEntryName = p_newHomeDirName+"/"+FileSystemUtil.getBaseName(l_userHomeDirContents[i].getName());
	       			FileSystemEntry l_entryExist = FileSystem.findEntry( p_userHomeDir.getVirtualServer(), l_moveEntryName, false, p_context );
	       			if(l_entryExist != null){
	       				l_move=false;
	       			}
	     		}
	        	if(l_move){
		        	// The overwrite argument is true only for "T", so a value other than "T" or
		        	// "F" moves every entry without overwriting.
		        	l_userHomeDirContents[i].moveWithNorm(p_newHomeDirName, FileSystemUtil.getBaseName(l_userHomeDirContents[i].getName()), p_overwrite.equals("T"), FileSystem.UnicodeNorm.IGNORE);
	        	}
        	}

	}

private boolean isValidEmail(String p_email)
	{
   		// Every special character is escaped so that the set can be placed inside a regex
   		// character class without starting a range or closing the class.
   		String sp = "\\!\\#\\$\\%\\&\\'\\*\\+\\-\\/\\=\\?\\^\\_\\`\\{\\|\\}\\~";
   		String atext = "[a-zA-Z0-9" + sp + "]";
   		String atom = atext + "+";
   		String dotAtom = "\\." + atom;
   		String localPart = atom +"(" + dotAtom + ")*";
   		String letter = "[a-zA-Z]";
   		String letDig = "[a-zA-Z0-9]";
   		String letDigHyp = "[a-zA-Z0-9-]";
   		// A label is one letter or digit, or 2 to 63 characters that start and end with a letter
   		// or digit and may hold hyphens between them.
   		String rfcLabel = letDig + "(" + letDigHyp + "{0,61}" + letDig + ")?";
   		String domain = rfcLabel + "(\\." + rfcLabel + ")*\\." + letter + "{2,6}";
   		String addrSpec = "^" + localPart + "@" + domain + "$";
   		// The pattern is compiled again on every call. A null address causes a
   		// NullPointerException in matcher().
   		Pattern VALID_PATTERN = Pattern.compile(addrSpec);
   		return (VALID_PATTERN.matcher(p_email).matches());
   	}

 	/**
 	 * Rejects the first invalid setting found, in the order expiry, max, min, min against max,
 	 * dead seconds. Expiry, max and dead must be positive, min may be zero, and min equal to max
 	 * is accepted.
 	 */
 	private void checkConnectionPoolSettings(int p_expire, int p_max, int p_min, int p_dead, Context p_context) throws AdminInputException
	{

		if (p_expire <= 0)

		{
			throw new AdminInputException("AdminReqHandler:3423","CONNECTIONPOOL_SETTINGS_INVALID_EXPIRATION", p_context);
		}

		if (p_max <= 0)

		{
			throw new AdminInputException("AdminReqHandler:3426","CONNECTIONPOOL_SETTINGS_INVALID_MAX_CONNECTIONS", p_context);
		}

		if (p_min < 0)

		{
			throw new AdminInputException("AdminReqHandler:3429","CONNECTIONPOOL_SETTINGS_INVALID_MIN_CONNECTIONS", p_context);
		}

		if (p_max < p_min)

		{
			throw new AdminInputException("AdminReqHandler:3432","CONNECTIONPOOL_SETTINGS_MIN_CONNECTIONS_GREATER_THAN_MAX", p_context);
		}

		if (p_dead <= 0)

		{
			throw new AdminInputException("AdminReqHandler:3435","CONNECTIONPOOL_SETTINGS_INVALID_DEAD_SECONDS", p_context);
		}

	}

/**
 * An empty or null path counts as valid. Otherwise the base name must be creatable under its
 * parent, and each parsed segment must be a valid entry name.
 */
private static boolean isTrashcanPathValid(String p_trashCanPath) throws BridelinException
	{
		if (StringUtils.isNotEmpty(p_trashCanPath))
		{
			String l_baseName = FileSystemUtil.getBaseName(p_trashCanPath);
			if (!InternalFileSystemUtil.isValidEntryNameForCreate(FileSystemUtil.getParentFullName(p_trashCanPath), l_baseName))
				return false;

			String [] l_dirEntries = FileSystemUtil.parseName(p_trashCanPath);
			// The segment check is skipped when parsing gives no segments or an empty first one.
			if (l_dirEntries != null && l_dirEntries.length > 0 && StringUtils.isNotEmpty(l_dirEntries[0]))
			{
				for (int i=0; i < l_dirEntries.length; i++) {
					if (!FileSystemUtil.isValidEntryName(l_dirEntries[i])) {
						return false;
					}
				}
			} // if
		}

		return true;
	}

private void createLogTag(HttpServletRequest p_req, Context p_context) throws BridelinException
    {
        String l_logTagId = ServletUtil.getStringParameter(p_req, "logTagId", "");
        // ensure tag is not greater than 15 chars
        if(StringUtils.isNotEmpty(l_logTagId))
        {
        	// The tag is cut to its first 15 characters before validation, so a longer
        	// alphanumeric tag is accepted in shortened form and is not rejected.
        	if (l_logTagId.length() > 15) {
        		l_logTagId = l_logTagId.substring(0, 15);
        	}
        }
        // An empty tag is rejected, including a missing parameter that falls back to "".
        if(StringUtils.isEmpty(l_logTagId) || !StringUtils.isAlphanumeric(l_logTagId) || !StringUtils.isAsciiPrintable(l_logTagId))
        {
            throw new AdminInputException("AdminReqHandler:clt1", "XM_LOG_TAG_INVALID_ID", p_context);
        }
        String l_comment = ServletUtil.getStringParameter(p_req, "comment", "");
        // The comment is cut to 200 characters before the printable check, so only those first 200
        // characters are checked.
        if(StringUtils.isNotEmpty(l_comment) && l_comment.length() > 200) {
        	l_comment = l_comment.substring(0, 200);
        }
        if(StringUtils.isNotEmpty(l_comment) && !StringUtils.isAsciiPrintable(l_comment))
        {
            throw new AdminInputException("AdminReqHandler:clt2", "XM_LOG_TAG_INVALID_COMMENT", p_context);
        }

        // The default of -1 makes a missing or unparsed hour fail the 0 to 23 range check. The
        // minute below is handled the same way.
        int l_timeHour = ServletUtil.getIntParameter(p_req, "timeHour", -1);
        if(l_timeHour < 0 || l_timeHour > 23)
        {
            throw new AdminInputException("AdminReqHandler:clt3", "XM_LOG_TAG_HOUR_INVALID", p_context);
        }

        int l_timeMinute = ServletUtil.getIntParameter(p_req, "timeMinute", -1);
        if(l_timeMinute < 0 || l_timeMinute > 59)
        {
            throw new AdminInputException("AdminReqHandler:clt4", "XM_LOG_TAG_MINUTE_INVALID", p_context);
        }

        AdminUtil.LogTagInfo l_logTagInfo = AdminUtil.insertLoggingTag(l_logTagId, l_comment, l_timeHour, l_timeMinute);

        if(m_parameters == null)
        {
            m_parameters = new HashMap();
        }

        // finalTagId is set only when at least one server accepted the tag, because the tag id it
        // holds comes back from the insert.
        if(l_logTagInfo.getNumberOfSuccessfulServerRequests() > 0)
        {
            m_parameters.put("finalTagId", l_logTagInfo.getAddedLogTagId());
        }

        String l_logTagResultMsg = "";
        // With no successes the result is a failure. Some successes with some failures give the
        // partial message with both counts. Otherwise the result is full success.
        if(l_logTagInfo.getNumberOfSuccessfulServerRequests() == 0)
        {
            l_logTagResultMsg = InternalAdminUtil.translateAdminString(p_req, "XM_LOG_TAG_RESULT_FAIL");
        }
        else
        {
            if(l_logTagInfo.getNumberOfFailedServerRequests() > 0)
            {
                l_logTagResultMsg = InternalAdminUtil.translateAdminString(p_req, "XM_LOG_TAG_RESULT_PARTIAL_SUCC", new String[] {l_logTagInfo.getNumberOfSuccessfulServerRequests() + "", l_logTagInfo.getNumberOfFailedServerRequests() + ""});
            }
            else
            {
                l_logTagResultMsg = InternalAdminUtil.translateAdminString(p_req, "XM_LOG_TAG_RESULT_SUCC");
            }
        }
        m_parameters.put("logTagResultMsg", l_logTagResultMsg);

    }

private void flushLdapAndMembershipCaches(HttpServletRequest p_req, Context p_context) throws BridelinException
    {
        // The reload flag is set before the reload properties are read, so the properties sent to
        // every live server include it.
        CacheMaster.setReloadLdapCaches(p_context);
        Properties l_reloadProperties = CacheMaster.getReloadProperties(p_context);
        Server[] l_liveServers = Server.getAllLiveServers(p_context);
        ServerRequest l_request = new ServerRequest("reload");
        l_request.setNameValues(l_reloadProperties);
        ServerResponseGroup l_responseGroup = l_request.sendRequest(l_liveServers);
        // check for errored responses
        List<String> l_failingServers = new ArrayList<String>();
        for(int i = 0; i < l_liveServers.length; i++)
        {
            ServerResponse l_response = l_responseGroup.getResponse(l_liveServers[i]);
            // Each live server is looked up in the response group, so a server missing from the
            // group would give a null response here.
            if(l_response.isErrored())
            {
                l_failingServers.add(l_liveServers[i].getIpAddress());
            }
        }
        if(l_failingServers.size() == 0)
        {
            m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_EMPTY_LDAP_CACHES_SUCCESS", new String[] { String.valueOf(l_liveServers.length) });
        }
        else
        {
            m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_EMPTY_LDAP_CACHES_FAILURE", new String[] { String.valueOf(l_failingServers.size()), Arrays.toString(l_failingServers.toArray()), String.valueOf(l_liveServers.length) });
        }
    }

private String recoverSelected(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context, String [] p_extStorages) throws BridelinException, AdminInputException
    {
        int count = 0;
        boolean l_externalStorageSelected = false;
        String l_message = "";
        for (int i = 0; i < p_extStorages.length; i++)
        {
            // Checkbox i corresponds to p_extStorages[i], so the form must list the checkboxes in
            // the same order as the array.
            if(ServletUtil.getStringParameter(p_req, "chbExtStorage" + i, "").equals("on") )
            {
                l_externalStorageSelected = true;
                // this is the name associated with the storage
                ExternalStorageLocation l_loc = (ExternalStorageLocation) ExternalStorageLocation.find(p_extStorages[i], p_context);
                // Start recovery for current selected external storage.
                count += RecoveryManager.startRecovery(p_context, l_loc);
            }
        } // for

        // "No selection" is reported ahead of the count. A selection that starts no recovery gives
        // "not needed" and does not count as an error.
        if(!l_externalStorageSelected)
        {
            l_message = InternalAdminUtil.translateAdminString(p_req, "XM_MESSAGE_EXTERNALSTORAGERECOVERY_NO_SELECTION");
        }
        else if(count > 0)
        {
            l_message = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_EXTERNALSTORAGERECOVERY_INITIATED");
        }
        else
        {
            l_message = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_EXTERNALSTORAGERECOVERY_NOTNEEDED");
        }
        return l_message;
    }

private String recoverAll(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context) throws BridelinException, AdminInputException
    {
        int l_count = 0;
        String l_message = "";
        l_count = RecoveryManager.recoverAll(p_context);
        if(l_count > 0)
        {
            l_message = InternalAdminUtil.translateAdminString(p_req, "XM_RECOVERY_INITIATED_FOR_ALL_EXT_STORAGES");
        }
        else
        {
            l_message = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_EXTERNALSTORAGERECOVERY_NOTNEEDED");
        }
        return l_message;
    }

private String stopRecovery(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context) throws BridelinException, AdminInputException
    {
        String l_message = "";
        int l_count = RecoveryManager.stopRecovery(p_context);
        if(l_count > 0)
        {
            l_message = InternalAdminUtil.translateAdminString(p_req, "XM_MESSAGE_RECOVERY_CANCELLED");
        }
        else
        {
            l_message = InternalAdminUtil.translateAdminString(p_req, "XM_MESSAGE_RECOVERY_CANCEL_NOT_NEEDED");
        }
        return l_message;
    }

/**
 * An unknown or null unit gives 0 seconds. Months are a fixed 30 days and years are a fixed 365
 * days, for example MONTH_TU is 2592000 seconds.
 */
private static long getTicketTimeUnitInSeconds(Parameters.TimeUnit p_timeUnit)
  {
      // map value against TimeUnit
    long l_timeUnitInSeconds = 0;

    if (p_timeUnit != null)
    {
      switch(p_timeUnit)
      {
        case MINUTE_TU:
          l_timeUnitInSeconds=MINUTE_IN_SECONDS;
          break;
        case HOUR_TU:
          l_timeUnitInSeconds=HOUR_IN_SECONDS;
          break;
        case DAY_TU:
          l_timeUnitInSeconds=DAY_IN_SECONDS;
          break;
        case WEEK_TU:
          l_timeUnitInSeconds=WEEK_IN_SECONDS;
          break;
        case MONTH_TU:
          l_timeUnitInSeconds=MONTH_IN_SECONDS;
          break;
        case YEAR_TU:
          l_timeUnitInSeconds=YEAR_IN_SECONDS;
          break;
      }
    }

    return l_timeUnitInSeconds;
  }

/**
 * The match is exact and case-sensitive against the lowercase constants, so "Hour" or null is
 * rejected.
 */
private static Parameters.TimeUnit getTickeTimeUnitfromString(String p_timeUnit, Context p_context) throws AdminInputException
  {
    // map string with Time Units
		Parameters.TimeUnit l_timeUnit = null;

    if( MINUTE_STRING_VALUE.equals(p_timeUnit) )
    {
      l_timeUnit = Parameters.TimeUnit.MINUTE_TU;
    }
    else if( HOUR_STRING_VALUE.equals(p_timeUnit) )
    {
      l_timeUnit = Parameters.TimeUnit.HOUR_TU;
    }
    else if( DAY_STRING_VALUE.equals(p_timeUnit) )
    {
      l_timeUnit = Parameters.TimeUnit.DAY_TU;
    }
    else if( WEEK_STRING_VALUE.equals(p_timeUnit) )
    {
      l_timeUnit = Parameters.TimeUnit.WEEK_TU;
    }
    else if( MONTH_STRING_VALUE.equals(p_timeUnit) )
    {
      l_timeUnit = Parameters.TimeUnit.MONTH_TU;
    }
    else if( YEAR_STRING_VALUE.equals(p_timeUnit) )
    {
      l_timeUnit = Parameters.TimeUnit.YEAR_TU;
    }
    else
		{
			throw new AdminInputException("AdminReqHandler:3337","XM_MESSAGE_TIME_UNIT_ERROR",p_context);
		}

		return l_timeUnit;
  }

private void modifyRootDirectory(HttpServletRequest p_req,
			HttpServletResponse p_res, Context p_context) throws BridelinException {
		String l_name = ServletUtil.getStringParameter(p_req, "name", "");
		// Target and vserver default to null and name defaults to "". The isBlank check treats all
		// three cases alike.
		String l_target = ServletUtil.getStringParameter(p_req, "target", null);
		String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver",
				null);

		// Ensure required parameters in place

		if (StringUtils.isBlank(l_name) || StringUtils.isBlank(l_target)
				|| StringUtils.isBlank(l_vServerName)) {
			throw new AdminInputException("AdminReqHandler:5562",
					"XM_MESSAGE_MISSING_PARAMETERS", p_context);
		}

		// Error checking all set. Start the move dir to root processing.

		try {

			VirtualServer l_vServer = InternalAdminUtil.getVirtualServer(
					l_vServerName, p_context);
			if (l_vServer == null) {
				throw new StorageServerException(
						"AdminReqHandler:5570 - Cannot find Virtual Server: "
								+ l_vServerName, p_context);
			}
			FileSystemDirectory l_dir = (FileSystemDirectory) FileSystem
					.findEntry(l_vServer, l_name, true, p_context);
			if (l_dir == null) {
				throw new StorageServerException(
						"AdminReqHandler:5574 - Cannot find top level directory: "
								+ l_name, p_context);
			}
			changeDirRootTooParameters(l_dir, p_req, p_context);
			m_returnMsg = InternalAdminUtil.translateAdminString(p_req,
					"ADMINREQHANDLER_ENTRY_MODIFIED_FORMAT", l_vServerName
							+ l_name);

		} catch (BridelinException p_xe) {
			// Every BridelinException, including the not-found cases thrown above, is reported again
			// as an input error that keeps the cause.
			throw new AdminInputException("AdminReqHandler:5581",
					"ADMINREQHANDLER_MODIFY_DIRECTORY_ERROR", p_xe, p_context);
		}
	}

private static boolean isVersionedPathSupported( ServletContext p_context ) {
        // A null servlet context is reported as not supported.
        return p_context != null
                ? !serverRunningOnWebsphere( p_context )
                : false;
    }

private static boolean serverRunningOnWebsphere( ServletContext p_context ) {
        return p_context.getServerInfo().startsWith( "IBM WebSphere Application Server" );
    }

// utility method that adds a string to the message

private void addToReturnMsg(String p_message)
	{
		// check if we need to add a space to the existing message

		if (StringUtils.isNotBlank(m_returnMsg) &&
				(!StringUtils.isWhitespace(StringUtils.right(m_returnMsg, 1))) &&
					(!StringUtils.isWhitespace(StringUtils.left(p_message, 1))) )
			{
				m_returnMsg += " ";
			}

		m_returnMsg += p_message;

	}

/*
	 * Sends a shutdown request to the selected server.
	 */
	private void shutdownServer(HttpServletRequest p_req, Context p_context)
			throws BridelinException {

		String l_selectedServerString = ServletUtil.getStringParameter(p_req,
				"SelectedServer", "");
		// get server object from string

		Server l_selectedServer = InternalAdminUtil.getServerFromString(
				l_selectedServerString, p_context);
		ServerRequest l_request = new ServerRequest("shutdownServer");

		ServerResponse l_response = l_request.sendRequest(l_selectedServer);

		// A null response counts as a failure. Any error state other than ERROR is reported as
		// shut down.
		if (l_response != null && l_response.isErrored() != ServerResponse.ERROR) {
			m_returnMsg = InternalAdminUtil
					.translateAdminString(p_req,
							"XM_SERVER_WAS_SHUT_DOWN",
							new String[] { l_selectedServerString });
		} else {
			m_returnMsg = InternalAdminUtil
					.translateAdminString(p_req,
							"XM_SERVER_SHUT_DOWN_FAILED",
							new String[] { l_selectedServerString });
		}
	}

private static final String MINUTE_STRING_VALUE = "minute";

private static final String HOUR_STRING_VALUE = "hour";

private static final String DAY_STRING_VALUE = "day";

private static final String WEEK_STRING_VALUE = "week";

private static final String MONTH_STRING_VALUE = "month";

private static final String YEAR_STRING_VALUE = "year";

private static final long MINUTE_IN_SECONDS = 60;

private static final long HOUR_IN_SECONDS = 3600;

private static final long DAY_IN_SECONDS = 86400;

private static final long WEEK_IN_SECONDS = 604800;

private static final long MONTH_IN_SECONDS = 2592000;

private static final long YEAR_IN_SECONDS = 31536000;

	private static final String SESSIONLIFECYCLE = "Bridelin.Security.HttpSessionLifecycleClass";

	private static final String USERLIFECYCLE = "Bridelin.Security.UserLifecycleClass";

	private static final String SESSIONMANAGER = "com.bridelin.security.api.SessionManagerBase";

	private static final String SOURCE_DIR_NOT_FOUND ="Source Directory not Found";

	private static final String DESTINATION_DIR_NOT_FOUND ="Destination Directory not Found";

	private static final int SUBSCRIPTION_DOES_NOT_EXPIRE = -1;

    /**
     * Version ID of source file.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/AdminReqHandler.java#377 $");
    }
}
