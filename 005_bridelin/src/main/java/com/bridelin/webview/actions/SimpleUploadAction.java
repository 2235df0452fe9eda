/*
 * Handles a single-file upload. execute reads only the first part of the multipart request and
 * resolves the target directory from the current entry. It checks write access and, under some
 * bandwidth settings, the available bandwidth, then creates the file with overwrite enabled. Every
 * failure is raised as an exception and mapped in one catch block to a localized error message,
 * and that path returns ERROR. getJson and the getters report the outcome afterwards; they rely on
 * the m_handler and m_fullPathName fields, which are set in execute.
 */
package com.bridelin.webview.actions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.BandwidthExceededException;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidContentTypeException;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.util.api.MultipartContentHandler;
import com.bridelin.webui.WebuiLog;
import com.bridelin.webview.BridelinAction;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleUploadAction extends BridelinAction 
{
	/**
	Uploads the first file of the multipart request into the target directory,
	overwriting any existing file of the same name.
	**/
	public String execute()
	{
		try 
        {
			// m_handler must be assigned before the getters below are used, because
			// getUploadFileName and getUploadContentType read it.
			m_handler = new MultipartContentHandler( this.getHttpServletRequest() );

            // Only the first stream is read, so any further files in the request are never stored.
            InputStream l_in = m_handler.getNextInputStream();

            if ( l_in == null ) 
            {
                setErrorMessageInternal( getText( "NO_FILE_SELECTED" ) );
                return ERROR;
            }
			
			WebuiLog.logTrace( "SimpleUploadAction:41", "Attempting simple upload of file: " + getEntryName() + "/" + getUploadFileName() );
          
            FileSystemDirectory l_targetDir = getTargetDirectory();       
            
			String l_targetDirName = null;
			// Each check throws instead of returning, so the catch block maps it to a message. For
			// example, a missing directory becomes PARENT_FOLDER_DOES_NOT_EXIST, and a directory
			// that is not writeable becomes EntryWriteException, shown as UPLOAD_PERMISSIONS.
			if ( l_targetDir == null )
			{
				throw new NoSuchParentDirectoryException( getContext() );
			}
			else
			{
				l_targetDirName = l_targetDir.getName();
			}
			
			if ( !getContext().isEntryWriteable( l_targetDir ) )
			{
				throw new EntryWriteException( getVServer(), l_targetDirName, getContext() );
			}
            
            // Bandwidth is verified only when the setting equals 2 or 3. A failed check is
            // reported through the catch block as BANDWIDTH_EXCEEDED.
            if ( Parameters.getBandwidthLimitsEnabled() == 2
              || Parameters.getBandwidthLimitsEnabled() == 3 ) 
            {
                // if we don't have sufficient bandwidth, throw an exception
                if ( !getContext().verifyBandwidth( getVServer(), l_targetDirName, getContext() ) )
                {
    				throw new BandwidthExceededException( "BANDWIDTH_EXCEEDED", getContext() );
                }
            }
            
            // The file name and content type are passed on exactly as the multipart part supplies
            // them.
            CreateFileData l_createData = new CreateFileData( getVServer(), l_targetDirName,
                                        getUploadFileName(), getUploadContentType(),
                                        getUserBase().getPrincipalID(), l_in );
            // With overwrite on, an existing file of the same name in the directory is replaced by
            // the upload.
            l_createData.setOverwriteFlag( true ); // simple upload always overwrites
            
            // Yes, take bandwidth!
            l_createData.setBandwidthUsedFlag( true );
            FileSystemFile l_file = FileSystem.createFile( l_createData, getContext() );
			// m_fullPathName is set only here, after createFile returns, so getIsUploadComplete is
			// true only for a completed upload.
			m_fullPathName = l_file.getName();

			return SUCCESS;
        } 
        catch ( Exception l_e ) 
        {
			WebuiLog.logTrace( "SimpleUploadAction:81", "Got an exception of type " + l_e.getClass() +
				" while uploading a file. Message: " + l_e.getMessage() );
			
			// The checks run in order and the first matching type decides the message. A type that
			// matches none of them is logged as an error, and no new message is set.
			if ( l_e instanceof EntryDeleteException )
			{
				setErrorMessageInternal( getText( "UPLOAD_DELETE" ) );
			}
			else if ( l_e instanceof RecursiveDeleteException )
			{
				setErrorMessageInternal( getText( "UPLOAD_DELETE" ) );
			}
			else if ( l_e instanceof EntryLockedException )
			{
				setErrorMessageInternal( getText( "UPLOAD_LOCKED" ) );
			}
			else if ( l_e instanceof InvalidEntryNameException )
			{
				setErrorMessageInternal( getText( "INVALID_NAME" ) );
			}
			else if ( l_e instanceof InvalidContentTypeException )
			{
				setErrorMessageInternal( getText( "XM_MESSAGE_INVALID_CONTENT_TYPE" ) );
			}
			else if ( l_e instanceof QuotaExceededException )
			{
				setErrorMessageInternal( getText( "NO_ROOM" ) );
			}
			else if ( l_e instanceof EntryConditionsException )
			{
				setErrorMessageInternal( getText( "UPLOAD_PERMISSIONS" ) );
			}
			else if ( l_e instanceof NoSuchParentDirectoryException )
			{
				setErrorMessageInternal( getText( "PARENT_FOLDER_DOES_NOT_EXIST" ) );
			}
			else if ( l_e instanceof EntryWriteException )
			{
				setErrorMessageInternal( getText( "UPLOAD_PERMISSIONS" ) );
			}
			else if ( l_e instanceof EntryPermissionDeniedException )
			{
				setErrorMessageInternal( getText( "UPLOAD_PERMISSIONS" ) );
			}
			else if ( l_e instanceof DuplicateEntryException )
			{
				setErrorMessageInternal( getText( "UPLOAD_DIREXISTS" ) );
			}
			else if ( l_e instanceof BandwidthExceededException )
			{
				setErrorMessageInternal( getText( "BANDWIDTH_EXCEEDED" ) );
			}
			// Privilege veto exception
			else if ( l_e instanceof VetoEventException )
			{
				if ( WebuiLog.m_bTraceOn )
					WebuiLog.logTrace( "SimpleUploadAction:109", "Privilege denied: " + l_e.getMessage() );
				
				setErrorMessageInternal( getText( "EVENT_VETOED" ) );
			}
			else if ( l_e instanceof FileNotFoundException )
			{
				setErrorMessageInternal( getText( "NO_FILE_SELECTED" ) );
			}
			else
			{
	            WebuiLog.logError( "SimpleUploadAction:56", "Unhandled exception while uploading file", l_e );
			}
			// Every exception path ends here, so any failure makes execute return ERROR.
			return ERROR;
        }
	}
	public JSONObject getJson(){
		try{
			JSONObject l_ret = new JSONObject();

			// On success the stored path is made HTTP-safe and paired with the success message.
			// Otherwise only the error message that execute set is returned.
			if(getIsUploadComplete()){
				l_ret.put("fileName", string2HttpSafe(this.getFullPathName()));
				l_ret.put("message",getSuccessMessage());
			} else {
				l_ret.put("message",this.getErrorMessage());
			}
			// Building the JSON also sets the response content type to text/html.
			getHttpServletResponse().setContentType("text/html");
			return l_ret;
		} catch (JSONException l_ex){
			WebuiLog.logError("SimpleUploadAction:177", "Exception generating json object.", l_ex);
			// If a put fails, null is returned after logging, and the content type is not set.
			return null;
		}
	}
	/**
	 * These getters read m_handler, so they need execute to have run first.
	 */
	public String getUploadContentType() { return m_handler.getContentType(); }
	public String getUploadFileName() { return m_handler.getSuggestedFileName(); }
	public boolean getIsUploadComplete() { return m_fullPathName != null; }
	public String getFullPathName() { return m_fullPathName; }
	/**
	 * The suggested file name is HTML-escaped before it is put into the UPLOAD_COMPLETE message.
	 */
	public String getSuccessMessage() { return getText( "UPLOAD_COMPLETE", new String[] { makeHtmlSafe( m_handler.getSuggestedFileName() ) } ); }
	
	/**
	 * A directory entry is used as the target itself, and a file entry is resolved to its parent
	 * directory through findEntry. A missing entry or any other entry type yields null, which
	 * execute turns into NoSuchParentDirectoryException.
	 */
	private FileSystemDirectory getTargetDirectory() throws BridelinException
	{
		FileSystemEntry l_entry = getEntry();
		FileSystemDirectory l_dir = null;
		if ( l_entry != null )
		{
			if ( l_entry instanceof FileSystemDirectory )
				l_dir = ( FileSystemDirectory ) l_entry;
			else if ( l_entry instanceof FileSystemFile )
				l_dir = ( FileSystemDirectory ) FileSystem.findEntry( getVServer(), FileSystemUtil.getParentFullName( l_entry.getName() ), false, getContext() );
		}
		return l_dir;
	}
	
	private MultipartContentHandler m_handler = null;
	private String m_fullPathName = null;

	//	Class version caching
	static 
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/webview/actions/SimpleUploadAction.java#2 $" );
	}
}
