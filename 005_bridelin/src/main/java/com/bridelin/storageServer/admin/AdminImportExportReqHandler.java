/*
 * Handles the admin page's import and export requests. actionDispatch opens an admin Context, runs
 * either an XML import into a storage directory or an export of a storage directory to XML,
 * commits the Context on success and rolls it back on any failure, then renders the requested
 * target page. importXML and exportXML both read form fields from the request and check them in a
 * fixed order, throwing AdminInputException with a message key at the first problem. Each then
 * builds an options object from checkbox fields and hands the work to a background importer or
 * exporter thread. Each stores a translated status message in the instance field m_returnMsg,
 * which actionDispatch passes to doTarget only after a successful commit.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.importer.AdminExporterThread;
import com.bridelin.storageServer.admin.importer.AdminImporterThread;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.migration.ExportOptions;
import com.bridelin.storageServer.api.migration.ImportOptions;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.io.File;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/** 
 * AdminImportExportReqHandler
 * This is the request handler class for the admin import/export page.
 * Most actions are keyed by the "action" HTTP parameter.
 */
public class AdminImportExportReqHandler
{
    /**
     * Method actionDispatch
     * This is the main processing entry point for any requests that
     * are channeled through the admin servlet.  Based on a "action"
     * parameter on the HTTP request, a specific internal function 
     * will be called to execute that action.
     * @param p_adminReq An HttpRequest object with the arguments for the action
     * @param p_resp An HttpResponse object for HTTP redirecting
     * @param p_servlet A pointer to the running servlet
     *
     * @throws Exception An exception may be thrown back to the calling jsp
     *                   that specifies what error has occurred.  This
     *                   will then be sent back to the user.
     */
    public void actionDispatch(
            AdminRequest          p_adminReq,
            HttpServletResponse   p_resp,
            HttpJspPage           p_servlet)
        throws Exception
    {
        // The helper methods read their form fields from the raw servlet request; AdminRequest is
        // used only for the action and, later, the target-page parameters.
        HttpServletRequest l_req = p_adminReq.getRequest();
    	           
        // Starts as null so the finally block can tell whether a Context was obtained and still
        // needs rolling back.
        Context l_context = null;
        try{
        	try
            {
        		// The Context is built from the caller's remote address; if this call throws,
        		// l_context stays null and nothing is rolled back.
        		l_context = AdminUtil.getContextForAdmin( l_req.getRemoteAddr() );
        
        		String l_action = p_adminReq.getAction();
        		if (XSSLog.m_bAdminTrace)
        			XSSLog.log(35, "AdminImportExportReqHandler:77", "Action="+l_action);
        
        		// An empty action is rejected before dispatch, so the user gets a specific error
        		// rather than the unrecognized-action one.
        		if( "".equals(l_action) )
        		{
        			throw new StorageServerException("AdminImportExportReqHandler:89 - No action specified in request", l_context);
        		}

        		// Matching is exact and case-sensitive: only "Export" and "Import" are accepted,
        		// so for example "export" falls to the else branch and raises
        		// WFSSecurityException.
        		if( l_action.equals("Export") )
        		{
        			exportXML( l_req, p_resp, l_context );
        		}
        		else if( l_action.equals("Import") )
        		{
        			importXML( l_req, p_resp, l_context );
        		}
        		else
        		{
        			throw new WFSSecurityException("AdminImportExportReqHandler:99 - Action not recognized: "+l_action); 
        		}        		

                // Committing and then clearing the reference is what marks success: the finally
                // block rolls back only while l_context is still set, which is the case whenever
                // any step above threw.
                l_context.commitContext();
                l_context = null;
            }
            finally
            {
                // Runs on every exit from the try, so a failed check inside importXML or exportXML
                // undoes any work done through the Context.
                if( l_context!=null )
                    l_context.rollbackContext();
            } 
        }catch(AdminInputException l_aie)
        {
        	// Input errors are rethrown without a log entry; this catch must stay before the
        	// generic Exception catch, or it would never match.
        	throw l_aie;
        }
        catch (DuplicateEntryException l_dee){
        	// Duplicate-entry errors are likewise passed straight back to the caller without being
        	// logged.
        	throw l_dee;
        }catch(Exception l_e){
        	// Every other failure is logged before being rethrown to the calling JSP.
        	XSSLog.logException(37, "AdminImportExportReqHandler:105", l_e);
        	throw l_e; 
        }
        // Reached only when the action completed and committed; m_returnMsg holds the message set
        // by importXML or exportXML.
        doTarget( p_adminReq, p_resp, m_returnMsg, null);
    }
    /**
     * Shows the target page named by the "target" request parameter.
     * 
     * @param p_adminReq The admin request
     * @param p_res For forward or redirect page
     * @param p_msg an extra message that can be displayed somewhere on the page
     *              to notify the user of any extra information (e.g. error/success)
     * @param p_parameters Any other parameters that may need to be accessed by
     *                     the target specified.
     */
    static protected void doTarget( AdminRequest 		 p_adminReq,
                                     HttpServletResponse p_res,
                                     String              p_msg,
                                     HashMap             p_parameters)
    {
        // With no "target" parameter, the user is sent to index.html.
        String l_target = p_adminReq.getStringParameter("target","index.html");
        String l_principalID  = p_adminReq.getStringParameter("principalid","");
        // The request attribute is consulted only when the principalid parameter is missing or
        // empty; if the attribute is absent too, null goes into the map.
        if ("".equals(l_principalID))
        	l_principalID  = (String) p_adminReq.getRequest().getAttribute("principalid");
        
        String l_vServerName  = p_adminReq.getStringParameter("vserver","");
        String l_name  = p_adminReq.getStringParameter("name","");
        String l_entry  = p_adminReq.getStringParameter("entry","");


        // A fresh map is filled so the puts below do not change the caller's map.
        HashMap l_fullParameters = new HashMap();
        if( p_parameters != null )
        {
        	l_fullParameters.putAll(p_parameters);
        }
        // These puts come after putAll, so they override caller entries with the same key; for
        // example, a caller map holding "msg"="old" ends with "msg" set to p_msg.
        l_fullParameters.put("name",l_name);
        l_fullParameters.put("entry",l_entry);
        l_fullParameters.put("principalid",l_principalID);
        l_fullParameters.put("vserver",l_vServerName);
        l_fullParameters.put("msg", p_msg);

        // showPage receives the merged map and the target name, and uses the response to display
        // the page.
        InternalAdminUtil.showPage( p_res, l_fullParameters,  l_target);

    }

	/**
     * Method importXML
     * This method starts an import thread for an XML source file.
     *
     * @param p_req The HTTPServletRequest object that specifies what to import (this is sent from a browser)
     * @param p_res The HTTPServletResponse object used to send the appropriate response
     * @param p_context The context object used to perform the import
     *
     * @throws StorageServerException, AdminInputException, BridelinException to specify what kind of error has occurred
     */
	private void importXML( HttpServletRequest p_req,
	                        HttpServletResponse p_res,
	                        Context p_context )
		throws StorageServerException, AdminInputException, BridelinException
	{
		/* get source file location and name */     
         String l_sourceLocalXML = ServletUtil.getStringParameter( p_req, "localsourcepath", "" );
         // Any fileLocation value other than exactly "local", including an empty one, selects a
         // source file held in the file system; "local" selects a path on the server's own disk.
         boolean l_isSourceLocal = ServletUtil.getStringParameter( p_req, "fileLocation", "" ).equals("local");
     	String l_sourceWFSVserver = ServletUtil.getStringParameter( p_req, "sourcevserver", "" );
     	String l_destinationWFSVserver = ServletUtil.getStringParameter( p_req, "destinationvserver", "" );
     	String  l_destinationWFSDir = ServletUtil.getStringParameter( p_req, "destinationpath", "" );
     	String l_sourceWFSXML = ServletUtil.getStringParameter( p_req, "sourcepath", "" );
     	/* get boolean options, which are check boxes */
     	boolean l_includeRole = ServletUtil.getStringParameter( p_req, "includeRoles", "" ).equals("on");
     	// A checkbox flag is true only when its value is exactly "on"; an unchecked box is absent
     	// from the request, falls back to "" and gives false.
     	boolean l_includeAbility = ServletUtil.getStringParameter( p_req, "includeAbility", "" ).equals("on");
     	boolean l_includeUserGroup = ServletUtil.getStringParameter( p_req, "includeUserGroup", "" ).equals("on");
     	boolean l_includeDisposition = ServletUtil.getStringParameter( p_req, "includeDisposition", "" ).equals("on");
     	boolean l_includeDocclass = ServletUtil.getStringParameter( p_req, "includeDocclass", "" ).equals("on");
     	boolean l_includeMetadata = ServletUtil.getStringParameter( p_req, "includeMetadata", "" ).equals("on");
     	boolean l_includeDirectory = ServletUtil.getStringParameter( p_req, "includeDirectory", "" ).equals("on");
     	boolean l_includeFiles = ServletUtil.getStringParameter( p_req, "includeFiles", "" ).equals("on");
     	boolean l_includeActionLog = ServletUtil.getStringParameter( p_req, "includeActionLog", "" ).equals("on");
     	// Unlike the checkboxes, the overwrite field counts as set only for the value "true".
     	boolean l_overwrite = ServletUtil.getStringParameter( p_req, "overwriteobjects", "" ).equals("true");
     	boolean l_resolveUniqueConflict = ServletUtil.getStringParameter( p_req, "resolveUniqueConflict", "" ).equals("on");
     	
     	/* get log dir*/
     	String l_logDirStr = ServletUtil.getStringParameter( p_req, "logDir", "" );
     	// The log location comes in three parts: a directory path, a file name within it, and the
     	// virtual server that holds the directory.
     	String l_logFileName = ServletUtil.getStringParameter( p_req, "logpath", "" );
     	String l_logVs= ServletUtil.getStringParameter( p_req, "logvserver", "" );

         /* Set import options */
        ImportOptions l_importOption = new ImportOptions();
        // Each form flag maps one-to-one onto an ImportOptions setter; the object is built before
        // the checks, but it is used only once an importer is created.
        l_importOption.setOverwriteDuplicatesFlag(l_overwrite);
		l_importOption.setImportRolesFlag(l_includeRole);
		l_importOption.setImportAbilitiesFlag(l_includeAbility);
		l_importOption.setImportPrincipalsFlag(l_includeUserGroup);
		l_importOption.setImportDispositionSchedulesFlag(l_includeDisposition);
		l_importOption.setImportDocumentClassesFlag(l_includeDocclass);
		l_importOption.setImportPropertiesFlag(l_includeMetadata);
		l_importOption.setImportDirectoriesFlag(l_includeDirectory);
		l_importOption.setImportFilesFlag(l_includeFiles);
		l_importOption.setImportActionLogFlag(l_includeActionLog);
		l_importOption.setResolveUniqueIdConflictFlag(l_resolveUniqueConflict);	
		

		// Either assigned in the else branch or the method exits by exception, so below this block
		// it is always a resolved directory.
		FileSystemEntry l_logDir;

		// Order matters to the user, since the first failing check decides which message key is
		// shown: log settings come first, then the destination, then the source.
		if ("".equals(l_logDirStr)) {
				throw new AdminInputException("AdminImportExportReqHandler:192", "IMPORT_FORM_NOT_LOG_FILLED", p_context);
		}
		else {
		// A result that is not a FileSystemDirectory, whether it is a file or no entry at all,
		// fails with the same key as an empty field.
		l_logDir  = FileSystem.findEntry(VirtualServer.find(l_logVs), l_logDirStr, false, p_context);
			if (!(l_logDir instanceof FileSystemDirectory)) {
				throw new AdminInputException("AdminImportExportReqHandler:200", "IMPORT_FORM_NOT_LOG_FILLED", p_context);	
			}
		
		}

		// Only emptiness is checked for the log file name; it is later joined to the log
		// directory's name with a slash.
		if ("".equals(l_logFileName))
		{
			throw new AdminInputException("AdminImportExportReqHandler:205", "LOGFILE_NOT_COMPLETELY_FILLED", p_context);			
		}

		FileSystemEntry l_destDir;
		// The destination must name an existing directory on the destination virtual server.
		if ("".equals(l_destinationWFSDir)) {
				throw new AdminInputException("AdminImportExportReqHandler:212", "IMPORT_DESTINATION_DIR_NOT_EXIST", p_context);
		}
		else {
			l_destDir = FileSystem.findEntry(VirtualServer.find(l_destinationWFSVserver), l_destinationWFSDir, false, p_context);
			if (!(l_destDir instanceof FileSystemDirectory)) {
				throw new AdminInputException("AdminImportExportReqHandler:219", "IMPORT_DESTINATION_DIR_NOT_EXIST", p_context);	
			}
			else if (((FileSystemDirectory)l_destDir).equals(l_logDir))
			{
				// Import output and the log may not share one directory; equals compares the two
				// resolved entries.
				throw new AdminInputException("AdminImportExportReqHandler:225", "IMPORT_LOG_OUTPUT_DIRECTORY_SAME", p_context);			
			}
		}

	
     	// Both branches check the source and then start an importer with the same destination,
     	// options and log arguments; only the source type differs.
     	if (!l_isSourceLocal) {
     		/* the source file cannot be empty, if so will throw exception */
            if (l_sourceWFSXML.equals("")) 
            {
     			throw new AdminInputException("AdminImportExportReqHandler:227", "IMPORT_SOURCE_FILE_NOT_EXIST", p_context);            	
            }
            // Only a FileSystemFile is accepted as the source; a directory or a missing entry
            // gives IMPORT_SOURCE_FILE_NOT_EXIST.
            FileSystemEntry l_sourceFile = FileSystem.findEntry(VirtualServer.find(l_sourceWFSVserver), l_sourceWFSXML, false, p_context);
      		if (!(l_sourceFile instanceof FileSystemFile)){
     			throw new AdminInputException("AdminImportExportReqHandler:235", "IMPORT_SOURCE_FILE_NOT_EXIST", p_context);	
      		}

             /* create import thread */   
           AdminImporterThread l_importer = AdminImporterThread.getInstance((FileSystemFile)l_sourceFile , 
         		   VirtualServer.find(l_destinationWFSVserver), l_destinationWFSDir, l_importOption,
				 l_logDir.getName() + "/" + l_logFileName, VirtualServer.find(l_logVs), p_context);           
             // A null from getInstance is reported with the IMPORT_ADMIN_THREAD_ALREADY_RUNNING
             // key, and no thread is started.
             if (l_importer == null)
             {
         		throw new AdminInputException("AdminImportExportReqHandler:248", "IMPORT_ADMIN_THREAD_ALREADY_RUNNING", p_context);
             }
             else 
             {
             	// The importer is started only after every check above has passed.
             	l_importer.startRunning();
             }  
    }

    else {
		// The local source path must be non-empty, and java.io.File must report that it exists on
		// the server's disk.
		if (l_sourceLocalXML.equals("")) {
			throw new AdminInputException("AdminImportExportReqHandler:259", "IMPORT_SOURCE_FILE_NOT_EXIST", p_context);

		}
		File l_sourceFile = new File(l_sourceLocalXML);
		if (!l_sourceFile.exists())
		{
			throw new AdminInputException("AdminImportExportReqHandler:265", "IMPORT_SOURCE_FILE_NOT_EXIST", p_context);
		}
		else {
        // Same call as in the file-system branch, but with a java.io.File source instead of a
        // FileSystemFile.
        AdminImporterThread l_importer =AdminImporterThread.getInstance(l_sourceFile, 
     		   VirtualServer.find(l_destinationWFSVserver), l_destinationWFSDir, l_importOption,
				 l_logDir.getName() + "/" + l_logFileName, VirtualServer.find(l_logVs), p_context);            	
        if (l_importer == null) {
        	throw new AdminInputException("AdminImportExportReqHandler:278", "IMPORT_ADMIN_THREAD_ALREADY_RUNNING", p_context);
        }
        else  {
        	l_importer.startRunning();
        	}
		}
		
    }

		// Message arguments are the log path and the destination path; for example, a log
		// directory named "logs", file "imp.log" and destination "/data" give {"logs/imp.log",
		// "/data"}.
		String[] l_args = new String[] { l_logDir.getName()+"/"+l_logFileName, l_destinationWFSDir };

		// Stored in the instance field rather than returned; actionDispatch reads it after
		// committing the Context.
		m_returnMsg = InternalAdminUtil.translateAdminString( p_req, "IMPORT_THREAD_MESSAGE", l_args );


    	 // Written only when admin tracing is on, recording the destination virtual server and the
    	 // caller's address.
    	 if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "AdminImportExportReqHandler:292 import XML to ", 
           		 l_destinationWFSVserver+ " by "+p_req.getRemoteAddr());  
	}
	
    /**
     * Method exportXML
     * This method starts an export thread that writes a directory to an XML file.
     *
     * @param p_req The HTTPServletRequest object that specifies what to export (this is sent from a browser)
     * @param p_res The HTTPServletResponse object used to send the appropriate response
     * @param p_context The context object used to perform the export
     *
     * @throws StorageServerException, AdminInputException, BridelinException to specify what kind of error has occurred
     */
    private void exportXML( HttpServletRequest p_req,
    			            	HttpServletResponse p_res,
    			            	Context p_context )
    			throws StorageServerException, AdminInputException, BridelinException
   	{
    	
    	// The source is always a file-system directory; only the destination can be either local
    	// or in the file system.
    	String l_sourceVserver = ServletUtil.getStringParameter( p_req, "sourcevserver", "" );
       	String l_sourceDir = ServletUtil.getStringParameter( p_req, "sourcepath", "" );

        // As in importXML, only the exact value "local" selects a destination on the server's
        // disk.
        boolean l_isdestinationLocal = ServletUtil.getStringParameter( p_req, "fileLocation", "" ).equals("local");
    	String l_destinationLocal = ServletUtil.getStringParameter( p_req, "localdestpath", "" );
    	String  l_destWFSVserver = ServletUtil.getStringParameter( p_req, "destinationvserver", "" );
     	String l_destinationWFS = ServletUtil.getStringParameter( p_req, "destinationpath", "" );
     	// targetpath is the name of the XML file to write; it is required in both destination
     	// branches.
     	String l_destinationXML = ServletUtil.getStringParameter( p_req, "targetpath", "" );

        /* get options*/
    	boolean l_includeRole = ServletUtil.getStringParameter( p_req, "includeRoles", "" ).equals("on");
    	// Export has two flags that import lacks, overwriting file content and including user
    	// passwords; all follow the "on" checkbox rule.
    	boolean l_overwriteFileContent = ServletUtil.getStringParameter( p_req, "overwriteFileContent", "" ).equals("on");
    	boolean l_includeAbility = ServletUtil.getStringParameter( p_req, "includeAbility", "" ).equals("on");
    	boolean l_includeUserGroup = ServletUtil.getStringParameter( p_req, "includeUserGroup", "" ).equals("on");
    	boolean l_includeUserPassword = ServletUtil.getStringParameter( p_req, "includeUserPassword", "" ).equals("on");
    	boolean l_includeDisposition = ServletUtil.getStringParameter( p_req, "includeDisposition", "" ).equals("on");
    	boolean l_includeDocclass = ServletUtil.getStringParameter( p_req, "includeDocclass", "" ).equals("on");
    	boolean l_includeMetadata = ServletUtil.getStringParameter( p_req, "includeMetadata", "" ).equals("on");
    	boolean l_includeDirectory = ServletUtil.getStringParameter( p_req, "includeDirectory", "" ).equals("on");
    	boolean l_includeFiles = ServletUtil.getStringParameter( p_req, "includeFiles", "" ).equals("on");
    	boolean l_includeActionLog = ServletUtil.getStringParameter( p_req, "includeActionLog", "" ).equals("on");

    	FileSystemEntry l_sourceDirectory;
    	
    	// The source virtual server is looked up once and used for the source directory lookup
    	// below.
    	VirtualServer l_vServer = VirtualServer.find(l_sourceVserver);
    	
    	/* get log dir*/
     	String l_logDirStr = ServletUtil.getStringParameter( p_req, "logDir", "" );
     	String l_logFileName = ServletUtil.getStringParameter( p_req, "logpath", "" );
     	String l_logVs= ServletUtil.getStringParameter( p_req, "logvserver", "" );
     	
     	// Export checks in this order: the source directory, then the log settings, then the
     	// target file name, then the destination.
     	if ("".equals(l_sourceDir))
     	{
     		throw new AdminInputException("AdminImportExportReqHandler:322", "EXPORT_SOURCE_DIR_NOT_EXIST", p_context);
     	}   	    

     	else {
     	   // The source must resolve to a directory; this check is what makes the later casts to
     	   // FileSystemDirectory valid.
     	   l_sourceDirectory  = FileSystem.findEntry(l_vServer, l_sourceDir, false, p_context);
     		if (!(l_sourceDirectory instanceof FileSystemDirectory)) 			
     			throw new AdminInputException("AdminImportExportReqHandler:329", "EXPORT_SOURCE_DIR_NOT_EXIST", p_context);
     	}
		
		// Resolved and checked the same way as in importXML, but with EXPORT_ message keys.
		FileSystemEntry l_logDir;
			
		if ("".equals(l_logDirStr)) {
				throw new AdminInputException("AdminImportExportReqHandler:341", "EXPORT_FORM_NOT_LOG_FILLED", p_context);
		}
		else {
			
		
			l_logDir  = FileSystem.findEntry(VirtualServer.find(l_logVs), l_logDirStr, false, p_context);
			if (!(l_logDir instanceof FileSystemDirectory)) {
				throw new AdminInputException("AdminImportExportReqHandler:347", "EXPORT_FORM_NOT_LOG_FILLED", p_context);	
			}
		}
		
		if ("".equals(l_logFileName)) {
			throw new AdminInputException("AdminImportExportReqHandler:353", "LOGFILE_NOT_COMPLETELY_FILLED", p_context);
			
		}
		
		
		/* destination file name should be just a string */
		
		if ("".equals(l_destinationXML))
		{
			throw new AdminInputException("AdminImportExportReqHandler:360", "EXPORT_FORM_DESTFILE_COMPLETELY_FILLED", p_context);	
		}
		
		
    	
  	     // Options are built only after the shared checks pass; each flag maps to one
  	     // ExportOptions setter.
  	     ExportOptions l_exportOption = new ExportOptions ();
  	     l_exportOption.setExportRolesFlag(l_includeRole);
  	     l_exportOption.setExportOverwriteFileFlag(l_overwriteFileContent);
  	     l_exportOption.setExportAbilitiesFlag(l_includeAbility);
  	     l_exportOption.setExportPrincipalsFlag(l_includeUserGroup);
  	     l_exportOption.setExportPasswordsFlag(l_includeUserPassword);
  	     l_exportOption.setExportDispositionSchedulesFlag(l_includeDisposition);
  	     l_exportOption.setExportDocumentClassesFlag(l_includeDocclass);
  	     l_exportOption.setExportPropertiesFlag(l_includeMetadata);
  	     l_exportOption.setExportDirectoriesFlag(l_includeDirectory);
  	     l_exportOption.setExportFilesFlag(l_includeFiles);
  	     l_exportOption.setExportActionLogFlag(l_includeActionLog);
  	     
  	     FileSystemEntry l_destDir;
  	     // The file-system branch resolves and checks a directory entry, while the local branch
  	     // only checks a path on the server's disk.
  	     if (!l_isdestinationLocal) {
      	 		   		   
         		if ("".equals(l_destinationWFS)) {
         			throw new AdminInputException("AdminImportExportReqHandler:377", "EXPORT_DESTINATION_DIR_NOT_EXIST", p_context);
         		}
         		else {
         			// Looked up on the destination virtual server; it must be a directory and must
         			// differ from the log directory.
         			l_destDir =  FileSystem.findEntry(VirtualServer.find(l_destWFSVserver), l_destinationWFS, false, p_context);
         		if (!(l_destDir instanceof FileSystemDirectory)) 			
         			throw new AdminInputException("AdminImportExportReqHandler:384", "EXPORT_DESTINATION_DIR_NOT_EXIST", p_context);
         			else if (((FileSystemDirectory)l_destDir).equals(l_logDir))
         			{
         				throw new AdminInputException("AdminImportExportReqHandler:395", "EXPORT_LOG_OUTPUT_DIRECTORY_SAME", p_context);
         			}
         		}
         		
            		 
	 		   // Receives the resolved destination directory's name and the integer 1, where the
	 		   // local branch passes 0; a null result is reported as an exporter already running.
	 		   AdminExporterThread l_exporter = AdminExporterThread.getInstance((FileSystemDirectory)l_sourceDirectory, l_destDir.getName(), l_destinationXML, 
            		    VirtualServer.find(l_destWFSVserver), 1, l_exportOption, l_logDir.getName() + "/" + l_logFileName, VirtualServer.find(l_logVs), p_context);
	 		 	 if (l_exporter == null)
         		{
                	throw new AdminInputException("AdminImportExportReqHandler:397", "EXPORT_ADMIN_THREAD_ALREADY_RUNNING", p_context);
	 		 	 }
	 		 	 else  {
	  			 l_exporter.startRunning();
	  	 		 }
	 		 	 
	 		 	
         		 
      }
     else {
  		   if (l_destinationLocal.equals("")) {
          		throw new AdminInputException("AdminImportExportReqHandler:405", "EXPORT_DESTINATION_DIR_NOT_EXIST", p_context);
  	     }	
         	else {
			File l_file = new File(l_destinationLocal);
			// The local destination must be an existing directory on the server's disk; unlike the
			// file-system branch, it is not compared with the log directory.
			if (!l_file.isDirectory())
			{
      			throw new AdminInputException("AdminImportExportReqHandler:411", "EXPORT_DESTINATION_DIR_NOT_EXIST", p_context);
	    		
			}
			else {
     			 // Passes the local path string as entered and 0 for the integer argument, and
     			 // still passes the virtual server named by destinationvserver.
     			 AdminExporterThread l_exporter = AdminExporterThread.getInstance((FileSystemDirectory)l_sourceDirectory, l_destinationLocal, l_destinationXML, 
            		    VirtualServer.find(l_destWFSVserver), 0, l_exportOption, l_logDir.getName() + "/" + l_logFileName, VirtualServer.find(l_logVs), p_context);
     	
  	 		 	 if (l_exporter == null)
         		{
                	throw new AdminInputException("AdminImportExportReqHandler:423", "EXPORT_ADMIN_THREAD_ALREADY_RUNNING", p_context);
	 		 	 }
	 		 	 else  {
	  			 l_exporter.startRunning();
	  	 		 }
            	 }
         		 
         	}
     
     }
     
		// The second argument follows the branch taken: for example, with fileLocation "local" and
		// localdestpath "/tmp/out" it is "/tmp/out"; otherwise it is the destinationpath field.
		String[] l_args = new String[] { l_logDir.getName()+"/"+l_logFileName, l_isdestinationLocal?l_destinationLocal:l_destinationWFS };

		// Stored for actionDispatch, as in importXML.
		m_returnMsg = InternalAdminUtil.translateAdminString( p_req, "EXPORT_THREAD_MESSAGE", l_args );

    	 // Written only when admin tracing is on, recording the source directory and the caller's
    	 // address.
    	 if (XSSLog.m_bAdminTrace)
             XSSLog.log(35, "AdminImportExportReqHandler:435 export content ", 
            		 "from "+l_sourceDir +"along with plan by "+p_req.getRemoteAddr());  
    }
    
    /**
     * Set by importXML and exportXML and read by actionDispatch as the message for doTarget; it
     * starts empty.
     */
    private String m_returnMsg = "";
    /**
     * Runs once when the class loads and registers this class's identification string with
     * ClassVersionCache.
     */
    static 
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/AdminImportExportReqHandler.java#19 $");
	}

}
