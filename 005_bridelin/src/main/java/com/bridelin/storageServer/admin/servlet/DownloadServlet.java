/*
 * Serves admin downloads of workflow definitions. doGet reads the action parameter and sends the
 * request to one of two exporters, and doPost simply calls doGet. Each exporter reads a definition
 * id, opens an admin Context, writes the definition to the response, then commits the Context. If
 * anything fails first, the Context is rolled back. Errors are logged rather than propagated, and
 * any request that leaves the response uncommitted ends with HTTP 500.
 */
package com.bridelin.storageServer.admin.servlet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.BridelinHttpServlet;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webui.docflow.TemplateList;
import com.bridelin.workflow.api.ProcessManager;
import com.bridelin.workflow.api.design.ProcessDefinition;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * used by caller to download existing template definition for further processing.
 */
public class DownloadServlet extends BridelinHttpServlet
{
  public static final String EXPORT_PROCESS_DEFINITON = "ExportProcessDefinition";
  public static final String EXPORT_OLD_PROCESS_DEFINITON = "ExportOldProcessDefinition";
  public static final String URL_ATTR_WITH_ACLS = "withacls";
  public static final String URL_ATTR_WITH_ACLS_TRUE_VALUE = "1";
  public static final String URL_ATTR_WITH_ACLS_FALSE_VALUE = "0";
  
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/servlet/DownloadServlet.java#22 $");
  }

	////////////////////////////////////////////////////////////////
	//doGet(), doPost()
	////////////////////////////////////////////////////////////////

	public void doGet(HttpServletRequest p_req, HttpServletResponse p_res) throws ServletException,IOException
	{
		try
		{
      // A missing action parameter becomes the empty string, so the length check below covers both
      // the absent and the empty case.
      String l_action = ServletUtil.getStringParameter(p_req, "action", "");
      
      if (l_action.length() == 0)
      {
        XSSLog.log(37, "DownloadServlet:68", "Download request with no action parameter");
      }
      else if (l_action.equals(EXPORT_PROCESS_DEFINITON))
      {
        exportProcessDefinition(p_req, p_res);
      }
      else if (l_action.equals(EXPORT_OLD_PROCESS_DEFINITON))
      {
        exportOldProcessDefinition(p_req, p_res);
      }
      else
      {
        XSSLog.log(37, "DownloadServlet:77", "Download request with unknown action parameter ["+l_action+"]");
      }
		}
		catch (Exception l_exception)
		{
      // Exceptions from either exporter are logged and swallowed; the finally block alone decides
      // the final status.
      XSSLog.logException(37, "DownloadServlet:82", l_exception);
		}
		finally
		{
			// Runs on every path. A missing or unknown action, a missing definition id, or an
			// exception before output was committed all end with a 500. After a successful export
			// the closed output stream has committed the response, so no error is sent.
			if (!p_res.isCommitted())
			{
				p_res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException,IOException
	{
		doGet(req,res);
	}

  /*
   * Returns URL of this servlet for exporting a process definition.
   */
  public static String getDownloadServletUrl()
  {
    // Yields the servlet output prefix followed by /download?action=ExportProcessDefinition; the
    // export also needs a selectedEntry parameter, which the caller appends.
    return Parameters.getServletOutPrefix() + "/download?action=" + EXPORT_PROCESS_DEFINITON;
  }

  ////////////////////////////////////////////////////////////////
	//exportProcessDefinition
  ////////////////////////////////////////////////////////////////
	
	private static void exportProcessDefinition(HttpServletRequest p_req, HttpServletResponse p_res) throws IOException,BridelinException
	{
		String l_definitionId = ServletUtil.getStringParameter(p_req, "selectedEntry", "");
    
		if (l_definitionId.length() == 0)
		{
			XSSLog.log(37, "DownloadServlet:109", "Attempt to download workflow template definition but definition id was not specified");
			return;
		}

		Context l_context = null;
		try
		{
			l_context = AdminUtil.getContextForAdmin("Workflow xml template definition export.");
      
      // Only the exact value 1 turns ACL export on; 0, any other value or a missing parameter
      // gives false.
      boolean l_withAcls = ServletUtil.getStringParameter(p_req, URL_ATTR_WITH_ACLS, "").equals(URL_ATTR_WITH_ACLS_TRUE_VALUE);
      
      String l_template = TemplateList.exportTemplate(l_definitionId, l_withAcls, l_context);

      p_res.setContentType("application/octet-stream");
      // The definition id becomes the suggested file name, e.g. id abc gives
      // attachment;filename="abc.xml".
      p_res.setHeader( "Content-Disposition", "attachment;filename="+quoteFilename(l_definitionId+".xml") );       
      
			OutputStream l_os = p_res.getOutputStream();
      l_os.write(l_template.getBytes(StandardCharsets.UTF_8));
			l_os.close();

			// Clearing the reference after commit keeps the finally block from rolling back a
			// committed Context; a throw before this point leaves it set and triggers the
			// rollback.
			l_context.commitContext();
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

  /*
   * Returns the given file name as a quoted string for a Content-Disposition header.
   */
  private static String quoteFilename(String p_name)
  {
    // Wraps the name in double quotes, escapes quotes and backslashes with a backslash, and turns
    // control characters (below 0x20, and 0x7f) into underscores. Example: a"b.xml becomes
    // "a\"b.xml", and a tab becomes _. The initial capacity fits the unescaped case; the builder
    // grows when escapes are added.
    StringBuilder l_sb = new StringBuilder(p_name.length() + 2);
    l_sb.append('"');
    for (int i = 0; i < p_name.length(); i++)
    {
      char l_c = p_name.charAt(i);
      if (l_c == '"' || l_c == '\\')
      {
        l_sb.append('\\').append(l_c);
      }
      else if (l_c < 0x20 || l_c == 0x7f)
      {
        l_sb.append('_');
      }
      else
      {
        l_sb.append(l_c);
      }
    }
    l_sb.append('"');
    return l_sb.toString();
  }

  /*
   * Exports a definition with given ID as XML file.
   */
  private static void exportOldProcessDefinition(HttpServletRequest p_req, HttpServletResponse p_res) throws IOException,BridelinException
  {
    // Reads the definition parameter rather than selectedEntry, and sets no Content-Disposition
    // header, so no file name is suggested.
    String l_definitionId = ServletUtil.getStringParameter(p_req, "definition", "");
    
    if (l_definitionId.length() == 0)
    {
      XSSLog.log(37, "DownloadServlet:109", "Attempt to download process definition but definition id was not specified");
      return;
    }

    Context l_context = null;
    try
    {
      l_context = AdminUtil.getContextForAdmin("Workflow");
      // The content type is set before the lookup, but nothing is committed yet, so a failed
      // lookup still ends in doGet's 500.
      p_res.setContentType("application/octet-stream");
      ProcessDefinition l_def = ProcessManager.getProcessDefinition(l_definitionId, l_context);
      OutputStream l_os = p_res.getOutputStream();
      l_def.getXML(l_os);
      l_os.close();
      l_context.commitContext();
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
}
