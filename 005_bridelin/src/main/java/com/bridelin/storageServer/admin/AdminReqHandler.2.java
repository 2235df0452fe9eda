package com.bridelin.storageServer.admin;
import com.bridelin.common.api.Language;
import com.bridelin.common.api.Timezone;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.BandwidthAdministrator;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import javax.servlet.http.HttpServletRequest;

/**
 * Handles admin form requests. Each action reads its fields from the request and either throws or
 * leaves a translated success text in m_returnMsg.
 */
public class AdminReqHandler
{
	/**
	 * Success text for a new directory is added only while this is still true.
	 */
	private boolean m_returnStatus = true; 
	private String m_returnMsg = ""; 

	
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
	
}
