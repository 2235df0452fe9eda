package com.bridelin.storageServer.admin;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.SMBShare;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.storageServer.smb.SMBBridelinServer;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletParameterFormatException;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.workflow.api.ProcessManager;
import com.bridelin.workflow.api.WorkflowException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;
import org.xml.sax.InputSource;

/**
 * This class executes requests submitted from the admin pages.
 */
public class AdminReqHandler
{
  private boolean m_returnStatus = true;
  private String m_returnMsg = "";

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

}
