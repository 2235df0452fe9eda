package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.fileSystem.ByteWritingException;
import com.bridelin.util.TextFile;
import com.bridelin.util.XSSLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * An implementation of BinaryObjectStorage that stores BLOBs on the local
 * file system.
 */

public class FileSystemBinaryObjectStorage extends BinaryObjectStorage {
	private ExternalStorageLocation m_storageLocation;
	private String m_storageName;
	
	private String m_fullFileName; 
	
	File m_file;
	RandomAccessFile m_storedRandomAccessFile;
	FileOutputStream m_fileOut;


	/**
	 * Static and synchronized because it shares m_gmtCal, the last-directory cache,
	 * m_directoryHash and the file counter behind getVersionDir across all callers. The result is
	 * relative, /YYYY/YYYY-MM/YYYY-MM-DD/<versionDir>/<blobID>.<fileSystem>, and is appended
	 * directly to the storage location's path.
	 */
	public static synchronized String createFilename(ExternalStorageLocation p_storageLocation, int p_blobID, String p_fileSystem, Timestamp p_time) throws InternalException {
		StringBuffer l_return = new StringBuffer();
		
		m_gmtCal.setTime(p_time);
		
		int l_yearInt = m_gmtCal.get(Calendar.YEAR);
		int l_monthInt = m_gmtCal.get(Calendar.MONTH)+1;
		int l_dayInt = m_gmtCal.get(Calendar.DAY_OF_MONTH);
		
		// Every call counts as one file toward EXTERN_STORE_LIMIT, even when the caller never
		// writes the file.
		int l_versionDir = getVersionDir();
		
		// The cached name is reused only when the GMT day and the version directory both match.
		// Any change rebuilds the name and empties m_directoryHash, so each location's new
		// directory is checked and created once.
		if(l_yearInt == m_lastYear && l_monthInt == m_lastMonth && l_dayInt == m_lastDay && l_versionDir == m_lastVersionDir){
			
			l_return.append(m_lastDirectoryName);
			
		}else{
			m_directoryHash.clear();
			
			String l_year = Integer.toString(l_yearInt);
			String l_month;
			// Zero-pads the month so a month of 3 becomes "03" and names sort correctly. The day
			// is padded the same way below.
			if(l_monthInt < 10){
				l_month = '0' + Integer.toString(l_monthInt);
			}else{
				l_month = Integer.toString(l_monthInt);
			}
			
			String l_day;
			
			if(l_dayInt < 10){
				l_day = '0' + Integer.toString(l_dayInt);
			}else{
				l_day = Integer.toString(l_dayInt);
			}
			
			//append dir layout
			l_return.append('/');
			l_return.append(l_year);
			l_return.append('/');
			l_return.append(l_year);
			l_return.append('-');
			l_return.append(l_month);
			l_return.append('/');
			l_return.append(l_year);
			l_return.append('-');
			l_return.append(l_month);
			l_return.append('-');
			l_return.append(l_day);
			l_return.append('/');
			l_return.append(l_versionDir);
			
			m_lastDirectoryName = l_return.toString();
			m_lastYear = l_yearInt;
			m_lastMonth = l_monthInt;
			m_lastDay = l_dayInt;
			m_lastVersionDir = l_versionDir;			
			
			
		}
		
		// A hit means this location's directory for m_lastDirectoryName was already checked or
		// created, so no file system call is made.
		String l_found = m_directoryHash.get(p_storageLocation);
		
		if(l_found == null){
			String l_fullPath = getFullStoragePath(p_storageLocation, m_lastDirectoryName );
			TextFile l_dateDir = new TextFile(l_fullPath);
			
			if(!l_dateDir.exists()){
				// Checks the storage root before mkdirs, so an unmounted root fails here instead
				// of getting a fresh empty tree created under the mount point.
				ensureStorageLocationExists(p_storageLocation);
				
				boolean l_didit = l_dateDir.mkdirs();
			
				if(!l_didit){
					throw new InternalException("FileSystemBinaryObjectStorage:10 Failed to create directory: " + l_dateDir.getAbsolutePath());
				}//else
				try {
					// The new date directories are made owner-only.
					l_dateDir.chmod("700");
				} catch (IOException l_ex) {
					throw new InternalException("FileSystemBinaryObject:129", l_ex);
				}//catch
					
			}//if
			
			m_directoryHash.put(p_storageLocation, l_fullPath);
			
			
		}//if
			
		l_return.append('/');
		l_return.append(p_blobID);
		l_return.append(".");
		l_return.append(p_fileSystem);
		
		return l_return.toString();
		
		
	}//createFileName

	///// END createFilename
	
	public FileSystemBinaryObjectStorage(ExternalStorageLocation p_storageLocation, String p_storageName){
		m_storageLocation = p_storageLocation;
		m_storageName     = p_storageName;
		// Plain string concatenation, so the storage name must begin with a separator, as names
		// built by createFilename do.
		m_fullFileName = getFullStoragePath(m_storageLocation, p_storageName);
	}
	
	/**
	 * Test whether the specified BLOB exists in storage.
	 *
	 * @return <code>true</code> if the blob ID corresponds to an existing
	 * file; <code>false</code> if not.
	 * @exception InternalException if an internal error occurs.
	 */
	public boolean exists() throws InternalException {
		File l_file = new File(m_fullFileName);
		return l_file.exists();
	}

	/**
	 * Get the first byte of the file
	 */
	public int getFirstByte() throws InternalException {
		int read;
		File l_file = new File(m_fullFileName);
		FileInputStream l_fileInputStream = null;
		try
		{
			try
			{
				l_fileInputStream = new FileInputStream(l_file);
				read = l_fileInputStream.read();
			}
			catch (IOException p_ioe)
			{
				throw new InternalException("FileSystemBinaryObjectStorage:173 File name: "+ m_fullFileName,p_ioe);
			}
		}
		finally
		{
			try
			{
				if(l_fileInputStream != null)
				{
					l_fileInputStream.close();
				}
			}
			catch (IOException p_ioe)
			{
				throw new InternalException("FileSystemBinaryObjectStorage:180 File name: "+ m_fullFileName,p_ioe);
			}
		}
		
		return read;
		
	} // getFirstByte
	
	/**
	 * A missing file reports 0 instead of failing.
	 */
	public long getSize() {
    	File l_file = new File(m_fullFileName);
    	if (!l_file.exists()) {
    		return 0;
    	} else {
    		return l_file.length();
    	}
    }
	
    /**
     * Write all or a portion of the contents of a BLOB to a specified output
     * stream.  This method is typically used to support file downloads and
     * keeps tracks of the exact number of bytes written.
     *
     * @param p_fileStartPosition position within the file to start writing.
     * @param p_out the stream to write to.
     * @param p_length the number of bytes to write.
     */
    public long getBytes(long p_fileStartPosition, OutputStream p_out, long p_length)
        throws ByteWritingException
    {
    	long l_totalRead = 0;
		
		// Needs openBinaryObjectForRead first, which sets m_storedRandomAccessFile.
		if (!m_blobOpen)
		{
			throw new ByteWritingException(0, null);
		}
		
    	try
		{
			m_storedRandomAccessFile.seek(p_fileStartPosition);
			
			byte[] l_buf = new byte[BUF_SIZE];
			int l_readNumber = BUF_SIZE; 
			
			long l_readLength = p_length;
			long l_size = m_storedRandomAccessFile.length();
			
			// Clamps the request to the end of the file. For example, start 100 with length 1000
			// on a 600-byte file sends 500 bytes.
			if (p_length + p_fileStartPosition > l_size)
			{
				l_readLength = l_size - p_fileStartPosition;
    		}//if
			
			// Reads in chunks of at most BUF_SIZE. For example, 70000 bytes go as 32768, 32768 and
			// 4464.
			if (l_readLength < l_readNumber)
			{
				l_readNumber = (int)l_readLength;
			}
			
			// A zero or negative remaining length writes nothing and returns 0.
			while (l_totalRead < l_readLength && l_readNumber>0)
			{
				m_storedRandomAccessFile.readFully(l_buf, 0, l_readNumber);
				
				p_out.write(l_buf, 0, l_readNumber);
				l_totalRead+= (long)l_readNumber;
				
				long l_left = l_readLength - l_totalRead;
				if (l_left > (long)BUF_SIZE)
				{
					l_readNumber = BUF_SIZE;
				}
				else
				{
					l_readNumber = (int)l_left;
				}
			}
       	}
    	catch (SocketException l_se)
    	{
			// The exception carries the bytes already written, so a download can report how far it
			// got.
			throw new ByteWritingException(l_totalRead, l_se);
		}
    	catch (IOException e)
		{
    		throw new ByteWritingException(l_totalRead, e);
		}
		
		return l_totalRead;
    } //getBytes (long p_fileStartPosition, OutputStream p_out, long p_length)

    
    public void openBinaryObjectForRead(int p_blobID) throws InternalException
    {
    	super.openBinaryObjectForRead(p_blobID);
    	
    	// An already open handle is reused rather than reopened.
    	if (m_storedRandomAccessFile==null)
		{
    		try
    		{
    			// Open file for reading
    			m_storedRandomAccessFile = new RandomAccessFile(m_fullFileName, "r");
    		}
    		catch (FileNotFoundException l_fnfe)
    		{
    			throw new InternalException("FileSystemBinaryObjectStorage:455", l_fnfe);
    		}
        }
    }

    public void closeBinaryObjectAfterRead() throws InternalException
    {
    	super.closeBinaryObjectAfterRead();
    	
    	if(m_storedRandomAccessFile!=null)
    	{
    		try
    		{
    			m_storedRandomAccessFile.close();
    			// Cleared so a later openBinaryObjectForRead opens a fresh handle.
    			m_storedRandomAccessFile=null;
    		}
    		catch (IOException l_ioe)
    		{
				throw new InternalException("FileSystemBinaryObjectStorage:34", l_ioe);
			}
    	}
    }
    
    /**
     * Read all or a portion of the contents of a BLOB into a specified array.
     *
     * @param p_fileStartPosition position within the file to start reading.
     * @param p_bytes the array to read into.
     * @param p_arrayPosition position within the array to start filling.
     * @param p_length the number of bytes to read.
     * @return the number of bytes read.
     */
    public int getBytes(long p_fileStartPosition, byte[] p_bytes, int p_arrayPosition, int p_length)
        throws InternalException
    {
		int l_totalRead = 0;
		
		if (!m_blobOpen)
		{
			throw new ByteWritingException(0, null);
		}
		
    	try
		{
    		l_totalRead = p_length;
    		
			m_storedRandomAccessFile.seek(p_fileStartPosition);
			
			long l_size = m_storedRandomAccessFile.length();
			
			// Clamps the read to the bytes left in the file. The caller must check the returned
			// count against p_length.
			if (p_length + p_fileStartPosition > l_size)
			{
				l_totalRead = (int) (l_size - p_fileStartPosition);
    		}//if
			
			m_storedRandomAccessFile.readFully(p_bytes, p_arrayPosition, l_totalRead);
       	}
    	catch (SocketException l_se)
    	{
			throw new ByteWritingException(l_totalRead, l_se);
		}
    	catch (IOException e)
		{
    		throw new ByteWritingException(l_totalRead, e);
		}
		
		return l_totalRead;
    } //getBytes (long p_fileStartPosition, byte[] p_bytes, int p_arrayPosition, int p_length)
        
	public void openBinaryObjectForWrite(int p_blobID) throws InternalException
	{
		m_blobOpen = true;
		
		m_file = new TextFile(m_fullFileName);
		
		// Stored blobs are never overwritten. An existing file at this name is an error.
		if (m_file.exists() )
		{
			throw new InternalException("FileSystemBinaryObjectStorage:15 - Trying to overwrite File " + m_file.getAbsolutePath() + " size "+ m_file.length() + " modified "+ new Timestamp(m_file.lastModified()).toString());
		}

		try  {
			m_fileOut = new FileOutputStream(m_file);
		}
		catch (FileNotFoundException l_fnfe)
		{
			//it is possible that the last storage directory for this external storage has been deleted.
			//so this needs to be recreated
			File l_parent = m_file.getParentFile();
	
			ensureStorageLocationExists(m_storageLocation);
	        if((l_parent == null ) || l_parent.exists() || !l_parent.mkdirs()){
	            throw new InternalException("FileSystemBinaryObjectStorage:20 - Could not find file", l_fnfe);
	          }
	        XSSLog.log(0, "FileSystemBinaryObjectStorage:343","Last Storage Directory in External Storage did not exist and was succesfully recreated.\nIt should be checked what happened on External Storage that last storage directory disappeared. \nFile: "+m_file.getPath()+"\nLast Storage Directory: "+l_parent.getPath());
	        
			try
	    	{
	            m_fileOut = new FileOutputStream(m_file);
	    	}
	    	catch (FileNotFoundException l_fnfe2)
	    	{
	    		throw new InternalException("FileSystemBinaryObjectStorage:353 - Could not find file", l_fnfe2);
	    	}
		}
		
		try {
			((TextFile) m_file).chmod("600");
		} catch (IOException l_ex) {
			throw new InternalException("FileSystemBinaryObject:129", l_ex);
		}
	}

	public void closeBinaryObjectAfterWrite() throws InternalException{
		if(m_fileOut != null){
			try
				{
					// Syncs to disk before closing, so a successful return means the bytes are
					// durable. The existence check afterwards catches storage that lost the file.
					m_fileOut.flush();
					m_fileOut.getFD().sync();
					m_fileOut.close();
					m_fileOut = null;
					
					if(!this.exists()){
						throw new InternalException("FileSystemBinaryObjectStorage:308 - Could not find file "+m_fullFileName);
					}
				}
				catch (SyncFailedException l_sfe)
				{
					throw new InternalException("FileSystemBinaryObjectStorage:30", l_sfe);
				}
				catch (IOException l_ie)
				{
					throw new InternalException("FileSystemBinaryObjectStorage:40", l_ie);
				}
		}
		// Reset even when no stream was open, so the object can be reused.
		m_blobOpen=false;
	}

	public void putBytes(long p_position, byte[] p_bytes) throws InternalException{
		
		// The write is always appended to the stream. p_position is not used for seeking, so
		// callers must pass chunks in order.
		if ( !m_blobOpen ){
			throw new InternalException("Blob Not Open");
		}
		
		try {
			m_fileOut.write(p_bytes, 0, p_bytes.length);
		}catch (IOException l_ie){
			throw new InternalException("FileSystemBinaryObjectStorage:50", l_ie);
		}
	}

	public void delete() throws InternalException {
		// only delete when the path is an existing regular file
		Path l_filePath = Paths.get(m_fullFileName);
		// Only regular files are removed. Directories and missing paths are skipped, with a log
		// entry only when level 36 is enabled.
		if ( Files.isRegularFile(l_filePath) && Files.exists(l_filePath) ){
			try {
				Files.deleteIfExists(l_filePath);
			} catch (IOException l_ex) {
				throw new InternalException("FileSystemBinaryObjectStorage:407 Cannot delete file: "  + m_fullFileName+". An I/O error has occured.", l_ex);				
			}
			catch (SecurityException l_ex) {
				throw new InternalException("FileSystemBinaryObjectStorage:410 Cannot delete file: "  + m_fullFileName+". You don't have sufficient permissions to delete the file.", l_ex);				
			}
		} else if(XSSLog.isEnabled(36)) {
			XSSLog.log(36, "FileSystemBinaryObjectStorage:310", "Cannot delete "+m_fullFileName+ (! Files.exists(l_filePath) ? " file does not exist." : " file exists "+ (! Files.isRegularFile(l_filePath)?"but is not a file." : "and is a file.") ), "Attempted to Delete from "+ m_storageName);
		}
	}
	
	/**
	 * Get a file path suitable for virus scanning
	 * 
	 * @return The full path to the file
	 */
    public String getFileForVirusScan() {
        return m_fullFileName;
    }
	
	/**
	 * Closes any stream still open when the object is collected.
	 */
	protected void finalize() throws IOException {
		// finalizing a file with open streams?
		if ( m_storedRandomAccessFile != null) {
			m_storedRandomAccessFile.close();
		}
		
		if ( m_fileOut != null) {
			m_fileOut.close();
		}
	}

	/**
	 * Each new revision directory takes the next sequence value, so directory numbers are not
	 * reused between runs.
	 */
	private static void formatRevisionDir() throws InternalException {
		
		//Create new Rev Dir
		int l_revisionDir;
		try
		{
			l_revisionDir = SequenceGenerator.getNextval("xyf_external_storage_dirs");
		}
		catch (Exception l_e)
		{
			throw new InternalException("StorageThread:481 Didn't get Sequence", l_e);
		}
		
		m_revisionDir = l_revisionDir;
		
	}
	
	
	private static synchronized int getVersionDir() throws InternalException{
		// The first call after start-up always begins a fresh revision directory rather than
		// reusing m_revisionDir.
		if (m_numFiles == -1){
			//This is the first time, create new Rev Dir
			formatRevisionDir();
			m_numFiles = 0;
		}
		
		m_numFiles++;
		// Rolls over once a directory's count passes 5000. The file that triggers the rollover is
		// counted as the first file in the new directory.
		if (m_numFiles > EXTERN_STORE_LIMIT){
			//Create new Rev Dir
			formatRevisionDir();
			m_numFiles = 1;
		}
		
		return m_revisionDir;
	}	
	

	/**
	 * Combines the external storage location path with the supplied storage path
	 * 
	 * @param p_storageLocation
	 * @param p_storagePath
	 * @return p_currentStorageLocation + p_storagePath
	 */
	private static String getFullStoragePath(ExternalStorageLocation p_storageLocation, String p_storagePath) {
		return p_storageLocation.getCurrentStorageLocation() + p_storagePath;
	}//getFullStoragePath
	
	private static void ensureStorageLocationExists(ExternalStorageLocation p_storageLocation) throws InternalException{
		//if the external storage location does not exist, something happened to it. 
		//like on linux the storage location was /nfs/...., and something dismounts the nfs location
		//so instead of allowing empty directories in /.../nfs/... we should stop the writing process
		
		File l_storageDir=new File(p_storageLocation.getCurrentStorageLocation());
		// A missing or unmounted root stops the write.
		if(!l_storageDir.isDirectory()){
			throw new InternalException("FileSystemBinaryObjectStorage:146 External storage location does not exist. ID: "+p_storageLocation.getId()+" Path: "+p_storageLocation.getCurrentStorageLocation());
		}
	}
	private static int m_lastMonth = -1;
	private static int m_lastYear = -1;
	private static int m_lastDay = -1;
	private static int m_lastVersionDir = -1;
	private static String m_lastDirectoryName;
	private static Map<ExternalStorageLocation, String> m_directoryHash = new HashMap<>(5);
	//making class wide to reduce object creation in method
	
	private static Calendar m_gmtCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
	
	private static final int BUF_SIZE = 32768;
	
	/** The directory that files are placed into */
	private static int m_revisionDir  = 1;
	
	/** The number of files stored so far into the current revision directory */
	private static int m_numFiles = -1;
	
	/** The maximum number of files which can be stored per directory */
	private static final int EXTERN_STORE_LIMIT = 5000;
	
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/FileSystemBinaryObjectStorage.java#48 $");
	}
}
