package com.bridelin.common.api;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * <p>
 * This is a subclass of java.io.File.  In VirusScan, objects of this class will be passed to a VirusScan2 class to be scanned.
 * A StorageFilter may be associated with the file to filter its data stream.
 * <p>
 */
public class VirusScanFile extends File {

    /**
     * Construct a new VirusScanFile with data in p_path.
     * 
     * @param p_path is the path to the file containing data to be scanned
     * @param p_storageFilter is the filter to use to access the file's data.
     */
	public VirusScanFile(String p_path, StorageFilter p_storageFilter) {
		// The filter is kept unchanged and may be null, which means the data is read unfiltered.
		super(p_path);
		m_storageFilter = p_storageFilter;
	}
	
    /**
     * Construct a new VirusScanFile with data in p_parent/p_child.
     * 
     * @param p_parent is the parent file of this new VirusScanFile
     * @param p_child is the relative path of this new VirusScanFile
     * @param p_storageFilter is the filter to use to access the file's data.
     */
	public VirusScanFile(File p_parent, String p_child, StorageFilter p_storageFilter) {
		super(p_parent, p_child);
		m_storageFilter = p_storageFilter;
	}
	
	/**
	 * Get the storageFilter associated with this object.  The storageFilter determines if
	 * parts of the data stream should be filtered
	 *
	 * @return the StorageFilter associated with this File, which can be null.
	 */
	public StorageFilter getStorageFilter() {
		return m_storageFilter;
	}
	
	/**
	 * Make an identical file copy of this File (without applying this file's storage filter to the data)
	 * 
	 * @param p_newParentDirectory is the directory to copy to.
	 * @param p_copyName is the name of the copy.
	 *
	 * @return a VirusScanFile that is a copy of this file
	 * @throws PlugInException if there is an IOException
	 */
	public VirusScanFile makeCopy(File p_newParentDirectory, String p_copyName) throws PlugInException {
		try {
			FileInputStream l_in = null;
			VirusScanFile l_copy = null;
			try {
				// The raw bytes are read here, while the filter is only passed on to
				// copyFromInputStream so the copy keeps it.
				l_in = new FileInputStream(this);
				l_copy = this.copyFromInputStream(l_in, p_newParentDirectory, p_copyName, this.getStorageFilter());
			}
			finally {
				if (l_in!=null)
					l_in.close();
			}
			return l_copy;
		} catch (IOException l_ioe) {
			throw new PlugInException("VirusScanFile:68 - " + "Error making a copy of " + this.getName(), l_ioe);
		}
	}
	
	/**
	 * Make a filtered copy of this File (given the storage filter)
	 * 
	 * @param p_destination is the directory to copy to.
	 * @param p_copyName is the name of the copy.
	 *
	 * @return a VirusScanFile that is a filtered copy of this file
	 * @throws PlugInException if there is an IOException
	 */
	public VirusScanFile makeFilteredCopy(File p_destination, String p_copyName) throws PlugInException
	{
		try {
			InputStream l_in = null;
			VirusScanFile l_copy = null;
			
			try {
				// The filtered stream wraps l_originalIn, so closing l_in in the finally block
				// also closes the file.
				FileInputStream l_originalIn = new FileInputStream(this);
				StorageFilter l_storageFilter = this.getStorageFilter();
				// If getFilterInputStream throws, l_in is still null and l_originalIn is left
				// open.
				if (l_storageFilter!=null)
					l_in = l_storageFilter.getFilterInputStream(l_originalIn);
				else
					l_in = l_originalIn;
				l_copy = this.copyFromInputStream(l_in, p_destination, p_copyName, this.getStorageFilter());
			}
			finally {
				if (l_in!=null)
					l_in.close();
			}
			return l_copy;
		} catch (IOException l_IOE) {
			throw new PlugInException("VirusScanFile:91 - " + "Error making a filtered copy of " + this.getName(), l_IOE);
		}
	}

    /**
	 * !!! This method is only to be used in conjuction with InternalVirusScanFile
	 * !!!!! DON'T USE THIS METHOD  (It should only be used when this class is instantiated as an instance of InternalVirusScanFile)
	 * 
	 * This base implementation always throws an IOException.
	 * 
	 * @return a map of associated files => published status
	 * @throws IOException 
	 * @throws BridelinException 
     */
	public Map<FileSystemFile,int[]> getAssociatedFiles(Context p_context) throws IOException, BridelinException {
		// Subclasses must override this, because the base form always fails.
		throw new IOException("VirusScanFile should never be instantiated, use InternalVirusScanFile");
	}

	/** 
	 * 
	 * !!! This method is only to be used in conjuction with InternalVirusScanFile
	 * !!!!! DON'T USE THIS METHOD  (It should only be used when this class is instantiated as an instance of InternalVirusScanFile)
	 * 
     * Create a new file in the specified p_parent with p_name 
     * with data in the p_in stream applying the p_filter on p_in.
     * This base implementation always throws an IOException.
     * 
     * @param p_in is the stream containing the data to be added to the new file
     * @param p_parent is the File in which a file with p_name should be created
     * @param p_name is the name of the new file
     * @param p_filter is the storage filter to apply on data being read from p_in, null is not filter
     *
     * @return a reference to the newly created VirusScanFile
     * @throws IOException if a failure occurs
     */ 
	protected VirusScanFile copyFromInputStream(InputStream p_in, File p_parent, String p_name, StorageFilter p_filter) throws IOException {
		// Both copy methods depend on this call, so in the base class they always end in
		// PlugInException.
		throw new IOException("VirusScanFile should never be instantiated, use InternalVirusScanFile");
	}


	private StorageFilter m_storageFilter;

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/VirusScanFile.java#19 $");
	}

}
