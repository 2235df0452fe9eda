package com.bridelin.webview.actions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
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
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webview.WebviewUtil;
import com.bridelin.webview.BridelinAction;

import java.io.InputStream;
import java.util.ArrayList;

public class MultipleUploadAction extends BridelinAction 
{
	////////////////////////////////////////////////////////////////////////////
    //
    //	Constructor-related and "static stub" methods
    //
    ////////////////////////////////////////////////////////////////////////////


	/**
	This method may be used to retrieve an upload URL that is custom to a given folder.
	@param p_targetDirName the fully qualified pathname to the directory that will hold
		the new uploads.
	@return an action path for the multipleUpload action.
	**/
	public static String getMultipleUploadURL( String p_targetDirName )
	{
		return BridelinAction.getActionPath( p_targetDirName, ACTION_PATH,
			BridelinAction.getCurrentAction().getSecurityToken() );
	}
	
	//	Public action name, statically declared so other classes can easily use it without instantiating
	public static final String ACTION_PATH = "multipleUpload";
	

	
	////////////////////////////////////////////////////////////////////////////
    //
    //	Public action methods
    //
    ////////////////////////////////////////////////////////////////////////////
	
	
	/**
	Default action; performs no upload.
	**/
	public String execute()
	{
		return SUCCESS;
	}
	
	
	/**
	Stores every file of the multipart request in the target directory.
	**/
	public String doUpload() throws Exception
	{
		WebviewUtil.log( "MultipleUploadAction:37", "Attempting upload" );
		m_files = new ArrayList<UploadFileData>();
		m_fileSystemEntries = new ArrayList<FileSystemEntry>();
		// Only assigned inside the read loop; a stream that is skipped or fails is always read to
		// its end before the next is requested.
		InputStream l_in = null;
		boolean l_hasError = false;
		
		// The target must exist and be writeable before any part of the request body is read;
		// either failure returns ERROR with no file entries recorded.
		FileSystemDirectory l_targetDir = getTargetDirectory();
		if ( l_targetDir == null )
		{
			setErrorMessageInternal( getText( "PARENT_FOLDER_DOES_NOT_EXIST" ) );
			return ERROR;
		}
		
		if ( !getContext().isEntryWriteable( l_targetDir ) )
		{
			setErrorMessageInternal( getText( "UPLOAD_PERMISSIONS" ) );
			return ERROR;
		}
		
		m_handler = new MultipartContentHandler( getHttpServletRequest() );
		// Parts are consumed strictly in order, so every stream must be drained or stored before
		// asking for the next; a null stream ends the request.
		while ( ( l_in = m_handler.getNextInputStream() ) != null )
		{
			// Does action need to verify bandwidth?
			if ( Parameters.getBandwidthLimitsEnabled() == 2
				|| Parameters.getBandwidthLimitsEnabled() == 3 )
			{
				// A bandwidth failure returns at once, so files already stored stay created and
				// later parts of the request are never read.
				if ( !getContext().verifyBandwidth( getVServer(), l_targetDir.getName(), getContext() ) )
				{
					setErrorMessageInternal( getText( "BANDWIDTH_EXCEEDED" ) );
					return ERROR;
				}
			}
			
			// The suggested name is trimmed before computeFileName sees it; a blank result means
			// the part carried no file and is skipped without an error.
			String l_filename = computeFileName( m_handler.getSuggestedFileName().trim() );
			String l_contentType = m_handler.getContentType();

			WebviewUtil.log( "MultipleUploadAction:73", "At this point, filename is " + l_filename );
			// A skipped part adds nothing to m_files, so a request whose parts are all empty ends
			// with NO_FILE_SELECTED.
			if ( l_filename.equals( "" ) )
			{
				// clear the stream before skipping to next upload
				byte[] l_buff = new byte[ 200 ];
				while ( l_in.read( l_buff, 0, 200 ) != -1 );
				continue;
			}
			if ( l_contentType == null ) // guarantee we have some value
				l_contentType = "application/octet-stream";
			
			// Now attempt the upload, but don't allow overwrites
			try 
			{
				CreateFileData l_createData = new CreateFileData
					( getVServer(), l_targetDir.getName(), l_filename, l_contentType, getUserBase().getPrincipalID(), l_in );
				// With overwrite off, an existing name fails with an exception that
				// handleUploadException reports against this file alone, leaving the other uploads
				// untouched.
				l_createData.setOverwriteFlag( false );
				l_createData.setBandwidthUsedFlag( true );
				FileSystemFile l_file = FileSystem.createFile( l_createData, getContext() );
				
				m_files.add( new UploadFileData( l_file.getName(), null,
					ServletUtil.getPrintableNumberBytes( l_file.getEntrySize(), getMessageBundle() ) ) );				
				m_fileSystemEntries.add( l_file );				
				WebviewUtil.log( "MultipleUploadAction:73", "Successful upload of file: " + l_file.getName() );				
			}	
			catch ( Exception l_e ) 
			{
				// One failed file makes the whole action return ERROR, even though the remaining
				// parts are still uploaded and listed.
				l_hasError = true;
				// Clear the stream so the server does not complain if there are no more streams
				try 
				{
					byte[] l_bytes = new byte[ 8192 ];
					int l_testVal = 0;
					while ( l_testVal != -1 )
					{
						l_testVal = l_in.read( l_bytes );
					}	
				}
				catch ( Exception l_exc ) { }
				
				// Exceptions not mapped there are rethrown, which ends the loop and leaves later
				// parts unread.
				handleUploadException( l_e, l_filename, l_targetDir );
			}
		}
		
		// Failed files are also added to m_files, so this error only fires when no part produced
		// either a success or a mapped failure.
		if ( m_files.isEmpty() )
		{
			setErrorMessageInternal( getText( "NO_FILE_SELECTED" ) );
			return ERROR;
		}
		else if ( l_hasError )
		{
			return ERROR;
		}
		
		return SUCCESS;
	}

	
	/**
	Reports the successful and failed filenames.
	**/
	public UploadFileData[] getFiles() { return m_files.toArray( new UploadFileData[ m_files.size() ] ); }
	
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	//	Protected methods
	//
	////////////////////////////////////////////////////////////////////////////
	
	/**
	This method is called for each file uploaded. You may modify the
	filename that is actually used to store the file. This implementation will
	return the filename directly. 
	@param p_fileName suggested filename
	@return file name to use during the save operation
	**/
	protected String computeFileName( String p_fileName ) throws BridelinException
	{
		return p_fileName;
	}
	

	/**
	Called whenever an exception is thrown during the creation of a file. This 
	allows you to determine which exception occured, and take the
	appropriate action.
	**/
	protected void handleUploadException( Exception p_e, String p_filename, FileSystemDirectory p_targetDir ) 
		throws Exception
	{
		if ( p_e instanceof EntryDeleteException )
		{
			attachFileToError( "UPLOAD_DELETE", p_filename );
		}
		else if ( p_e instanceof RecursiveDeleteException )
		{
			attachFileToError( "UPLOAD_DELETE", p_filename );
		}
		else if ( p_e instanceof EntryLockedException )
		{
			// A lock on the target folder itself is reported against the folder name, not the
			// file, so the message names what is actually locked.
			EntryLockedException l_ele = ( EntryLockedException ) p_e;
			if ( l_ele.getEntryName().equals( p_targetDir.getName() ) )
				attachFileToError( "UPLOAD_FOLDER_LOCKED", p_targetDir.getName() );
			else
				attachFileToError( "UPLOAD_FILE_LOCKED", p_filename );
		}
		else if ( p_e instanceof InvalidEntryNameException )
		{
			attachFileToError( "INVALID_NAME", p_filename );
		}
		else if ( p_e instanceof InvalidContentTypeException )
		{
			attachFileToError( "XM_MESSAGE_INVALID_CONTENT_TYPE", p_filename );
		}
		else if ( p_e instanceof QuotaExceededException )
		{
			attachFileToError( "NO_ROOM", p_filename );
		}
		else if ( p_e instanceof EntryConditionsException )
		{
			attachFileToError( "UPLOAD_PERMISSIONS", p_filename );
		}
		else if ( p_e instanceof NoSuchParentDirectoryException )
		{
			attachFileToError( "PARENT_FOLDER_DOES_NOT_EXIST", p_filename );
		}
		else if ( p_e instanceof EntryWriteException )
		{
			attachFileToError( "UPLOAD_PERMISSIONS", p_filename );
		}
		else if ( p_e instanceof EntryPermissionDeniedException )
		{
			attachFileToError( "UPLOAD_PERMISSIONS", p_filename );
		}
		else if ( p_e instanceof DuplicateEntryException )
		{
			attachFileToError( "UPLOAD_DIREXISTS", p_filename );
		}
		// See if it's a core event veto exception
		else if ( p_e instanceof VetoEventException )
		{
			WebviewUtil.log( "MultipleUploadAction:183", "Privilege denied: " + p_e.getMessage() );
			attachFileToError( "EVENT_VETOED", p_filename );
		}
		else throw p_e;
	}
	
	
	/**
	Called from "handleUploadException" in order to attach a file with an error
	message to a given upload operation.
	**/
	protected void attachFileToError( String p_errMsg, String p_fileName )
	{
		// Each call replaces the action's single error message, so after several failures only the
		// last one's text is kept there; m_files keeps all of them.
		m_files.add( new UploadFileData( p_fileName, getText( p_errMsg ), null ) );
		setErrorMessageInternal( getText( p_errMsg ) );
	}
	
	
	/**
	Return an array of FileSystemEntry objects associated with all of the
	new uploads. If no file was uploaded, the array will have a length of 0.
	**/
	protected FileSystemEntry[] getFileSystemEntries()
	{
		return m_fileSystemEntries.toArray( new FileSystemEntry[ m_fileSystemEntries.size() ] );
	}
	
	
	/**
	 * A file entry resolves to its parent folder, so uploading from a file's view lands beside
	 * that file; any other entry, or none, gives null.
	 */
	protected FileSystemDirectory getTargetDirectory() throws BridelinException
	{
		FileSystemEntry l_entry = getEntry();
		FileSystemDirectory l_dir = null;
		if ( l_entry != null )
		{
			if ( l_entry instanceof FileSystemDirectory )
				l_dir = ( FileSystemDirectory ) l_entry;
			else if ( l_entry instanceof FileSystemFile )
				l_dir = ( FileSystemDirectory ) FileSystem.findEntry(
					getVServer(), FileSystemUtil.getParentFullName( l_entry.getName() ), false, getContext() );
		}
		return l_dir;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
    //
    //	Member variables
    //
    ////////////////////////////////////////////////////////////////////////////	

	
	
	protected ArrayList<UploadFileData> m_files;
	protected ArrayList<FileSystemEntry> m_fileSystemEntries;
	private MultipartContentHandler m_handler;



	////////////////////////////////////////////////////////////////////////////
	//
	//	File data object
	//
	////////////////////////////////////////////////////////////////////////////
	

	
	/**
	Used internally to track an uploaded file.
	**/
	protected static class UploadFileData
	{
		/**
		 * Exactly one of error and size is set: a null error marks a stored file, a null size
		 * marks a failure.
		 */
		public UploadFileData( String p_entryName, String p_error, String p_size )
		{
			m_entryName = p_entryName;
			m_errorMsg = p_error;
			m_size = p_size;
		}
		
		private String m_entryName;
		private String m_errorMsg;
		private String m_size;
		
		public String getEntryName() { return m_entryName; }
		public String getError() { return m_errorMsg; }
		public String getSize() { return m_size; }
	}


	static
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/webview/actions/MultipleUploadAction.java#2 $" );
	}
}
