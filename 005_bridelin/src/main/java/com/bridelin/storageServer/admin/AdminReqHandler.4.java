package com.bridelin.storageServer.admin;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.TransactionLimitExceededException;
import com.bridelin.security.api.UnspecificLdapProblemException;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.ContentMigration;
import com.bridelin.storageServer.api.EntryMissingException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.InvalidContentTypeException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.HttpJspPage;

import org.apache.commons.lang.StringUtils;

public class AdminReqHandler
	{
	private String m_returnMsg=""; //return message
	private boolean m_returnStatus=true; //be positive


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

	}
