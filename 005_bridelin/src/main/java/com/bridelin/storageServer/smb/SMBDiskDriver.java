package com.bridelin.storageServer.smb;

import com.starla.smb.info.FileInfo;
import com.starla.smb.info.VolumeInfo;
import com.starla.smb.server.AccessDeniedException;
import com.starla.smb.server.DeviceContext;
import com.starla.smb.server.DeviceContextException;
import com.starla.smb.server.DiskInterface;
import com.starla.smb.server.FileName;
import com.starla.smb.server.FileOpenParams;
import com.starla.smb.server.NetworkFile;
import com.starla.smb.server.SMBSrvSession;
import com.starla.smb.server.SearchContext;
import com.starla.smb.server.SrvDiskInfo;
import com.starla.smb.server.TreeConnection;
import com.starla.util.WildCard;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.UserBase;
import com.bridelin.util.XSSLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

/**
 *
 * Provides a Bridelin-specific implementation of the disk driver for the DiskSharedDevice.
 *
 *
 */
public class SMBDiskDriver implements DiskInterface
{
	/**
	 * Singleton accessor.
	 *
	 * @return the singleton object
	 */
	public static SMBDiskDriver getInstance()
	{
		// A null here means getInstance ran during class initialisation, before the static field
		// was assigned.
		if (m_singleton == null)
			throw new NullPointerException("probable circular dependency");

		return m_singleton;
	}

	/**
	 * Checks if the specified path points to a directory. The path is specified relative to a \ delimited directory path.
	 *
	 * @param sess the SMB session making the request
	 * @param tree the tree connection to the share the file is located on
	 * @param dir the directory path
     *
	 * @exception IOException
	 */
	public boolean checkDirectory(SMBSrvSession sess, TreeConnection tree, String dir)
		throws IOException {

        /*
         * Get the device context from the tree connection. This will give us
         * the local base directory path and user context
         */
        SMBBridelinDeviceContext ctx = (SMBBridelinDeviceContext) tree.getContext();

        /*
         * Get the user information for the session
         */
    	SMBBridelinClientInfo ci = (SMBBridelinClientInfo) sess.getClientInformation();

        /*
         * Build the local folder name
         */
        String dirname =
            FileName.buildPath(ctx.getBaseDirectoryName(), dir, null, BRIDELIN_SEPARATOR);
        // Directory existence means the path maps to a directory for this user, not that it exists
        // on local disk.
        if (XSSLog.m_bAdminTrace)
	        XSSLog.log( 35, "SMBDiskDriver:138",
	                    "checkDirectory dirname=[" + dirname + "]");

        /*
         * Use our path mapper to see if this is a legitimate map target
         */
        PathMapper l_pm = new PathMapper();
        // The path is mapped as the session's user, so the answer can differ per user.
        l_pm.map(ctx.getVirtualServer(), dirname, ci.getUser());
        return l_pm.isMappedDirectory();
	}

	/**
	 * Close the file.
	 *
	 * @param sess the SMB session making the request
	 * @param tree the tree connection to the share the file is located on
	 * @param file the SMBNetworkFile to close
	 *
	 * @exception IOException
	 */
	public void closeFile(SMBSrvSession sess, TreeConnection tree, NetworkFile file)
		throws IOException {

		/*
		 * All files are closed at the same level.
		 */
		file.close();
	}

	/**
	 * Create a new directory on the shared device.
	 *
	 * @param sess the SMB session making the request
	 * @param tree the tree connection to the share the file is located on
	 * @param dir the directory path to create
	 *
	 * @exception IOException
	 */
	public void createDirectory(SMBSrvSession sess, TreeConnection tree, String dir)
		throws IOException {

		/*
		 * The share is read only, so creating directories is denied.
		 */
		if (XSSLog.m_bAdminTrace)
			XSSLog.log( 35, "SMBDiskDriver:170",
			              "createDirectory dir=[" + dir + "]");

		// All mutating operations throw AccessDeniedException, consistent with isReadOnly always
		// returning true.
		throw new AccessDeniedException();
	}

	/**
	 * Create a new file on the shared device.
	 *
	 * @param sess the SMB session making the request
	 * @param tree the tree connection to the share the file is located on
	 * @param fop the file open parameters
	 *
	 * @return the newly created network file
	 *
	 * @exception IOException
	 */
	public NetworkFile createFile(SMBSrvSession sess, TreeConnection tree, FileOpenParams fop)
		throws IOException {

		/*
		 * The share is read only, so creating files is denied.
		 */
		if (XSSLog.m_bAdminTrace)
			XSSLog.log( 35, "SMBDiskDriver:190",
			              "createFile path=[" + fop.getPath() + "]");

		throw new AccessDeniedException();
	}

	/**
	 * Delete the specified directory.
	 *
	 * @param sess the SMB session making the request
	 * @param tree the tree connection to the share the file is located on
	 * @param dir the directory path to delete
	 *
	 * @exception IOException
	 */
	public void deleteDirectory(SMBSrvSession sess, TreeConnection tree, String dir)
		throws IOException {

		/*
		 * The share is read only, so deleting directories is denied.
		 */
		if (XSSLog.m_bAdminTrace)
			XSSLog.log( 35, "SMBDiskDriver:207",
			              "deleteDirectory dir=[" + dir + "]");

		throw new AccessDeniedException();
	}

	/**
	 * Delete the specified file.
	 *
	 * @param sess the SMB session making the request
	 * @param tree the tree connection to the share the file is located on
	 * @param name the file to delete
	 *
	 * @exception IOException
	 */
	public void deleteFile(SMBSrvSession sess, TreeConnection tree, String name)
		throws IOException {

		/*
		 * The share is read only, so deleting files is denied.
		 */
		if (XSSLog.m_bAdminTrace)
			XSSLog.log( 35, "SMBDiskDriver:223",
			              "deleteFile name=[" + name + "]");

		throw new AccessDeniedException();
	}

    /**
     * Determine if a file or directory exists with the specified path.
     * The definition of existence in this case refers to whether or not
     * a resource can be mapped to an XO.
     *
     * @param sess the SMB session making the request
     * @param tree the shared to which the client is connected
     * @param name the path to the file or directory
     *
     * @return an integer indicating whether or not the resource exists:
     * <code>0</code>, if the file does not represent a mapped object;
     * <code>1</code>, if the mapped name refers to a file;
     * or <code>2</code>, if the mapped name refers to a folder
     */
	public int fileExists(SMBSrvSession sess, TreeConnection tree, String name)
	{
        /*
         * Get the tree connection context to get the base directory path
         */
    	SMBBridelinDeviceContext ctx = (SMBBridelinDeviceContext) tree.getContext();

    	/*
    	 * Get the user information supplied with the request
    	 */
    	SMBBridelinClientInfo ci = (SMBBridelinClientInfo) sess.getClientInformation();

    	/*
    	 * Convert the relative path to the local filesystem path used by
    	 * the filesystem
    	 */
    	String filename =
            FileName.buildPath(ctx.getBaseDirectoryName(), name, null, BRIDELIN_SEPARATOR);

    	// The integer codes returned below are 0 for unmapped, 1 for a file and 2 for a folder.
    	if (XSSLog.m_bAdminTrace)
	        XSSLog.log( 35, "SMBDiskDriver:246",
	                    "fileExists name=[" + name + "], filename=[" + filename + "]");

        /*
         * Use our path mapper to determine whether or not a mapping exists
         * from the XO to a dos path
         */
        PathMapper l_pm = new PathMapper();
        l_pm.map(ctx.getVirtualServer(), filename, ci.getUser());
        // The file check runs first, so an entry that is a mapped file returns 1 before the
        // directory test is reached.
        if (l_pm.isMappedFile())
        {
            return 1;
        }
        else if (l_pm.isMappedDirectory())
        {
            return 2;
        }
        else
        {
             return 0;
        }
	}

	/**
	 * Flush data for the specified file, if the file is cached.
	 *
	 * @param sess the SMB session making the request
	 * @param tree the tree connection to the share the file is located on
	 * @param file the SMBNetworkFile to flush
	 *
	 * @exception IOException
	 */
	public void flushFile(SMBSrvSession sess, TreeConnection tree, NetworkFile file)
		throws IOException {

		// Flush the file data if this is one of our network files

	    if (file instanceof SMBNetworkFile)
	        ((SMBNetworkFile)file).flushFile();
	}

	/**
	 * Get the disk free space details in 512 byte blocks.
	 *
	 * @param sess the SMB session making the request
	 * @param tree the shared device to obtain disk information from
	 * @param diskDev disk device that we wish to obtain information for
	 *
	 * @exception IOException
	 */
	public void getDiskInformation(SMBSrvSession sess, TreeConnection tree, SrvDiskInfo diskDev)
		throws IOException
	{
		/*
		 * We do not differentiate filesystem quotas in disk sizes.
		 * Therefore, we must only be concerned with the quota for this users
		 * directory.  The quota would come from the top level directory.
		 */
        if (XSSLog.m_bAdminTrace)
            XSSLog.log( 35, "SMBDiskDriver:288", "getDiskInfo");
        SMBBridelinClientInfo l_clientInfo = (SMBBridelinClientInfo) sess.getClientInformation();
        SMBBridelinDeviceContext ctx = (SMBBridelinDeviceContext) tree.getContext();
        UserBase l_user = l_clientInfo.getUser();
        VirtualServer l_vs = ctx.getVirtualServer();
        // An empty relative name yields the share's base directory, whose quota stands for the
        // whole share.
        String l_name =
            FileName.buildPath(ctx.getBaseDirectoryName(), "" , null, BRIDELIN_SEPARATOR);

        /*
         * Attempt to get the top level directory from the filesystem using
         * our path mapper
         */
        PathMapper l_pm = new PathMapper();
        l_pm.map(l_vs, l_name, l_user);
        // An unmapped base directory is reported as FileNotFoundException.
        if (!l_pm.isMapped())
        	throw new FileNotFoundException();

        // The cast assumes the base of a share always maps to a Directory.
        Directory l_dir = (Directory) l_pm.getMappedEntry();

        /*
         * Get the total space from the directory quota and the free space
         * from the available directory quota.
         */
        long l_total = l_dir.getDirectoryQuota();
        // If the available quota cannot be read, free space is reported as 0 while the total is
        // still reported.
        long l_free = 0L;
        try
        {
        	l_free = l_dir.getAvailableDirectoryQuota();
        }
        catch (BridelinException l_xe)
        {
            XSSLog.logException(37, "SMBDiskDriver:279",
                                "Failed to get available quota: " + l_name, l_xe);
        }

        /*
         * Set the output
         */
        diskDev.setBlockSize(BLOCK_SIZE);
        // With 512-byte blocks and 1 block per unit, the quota values are passed directly as unit
        // counts. For example, a quota of 2048 is reported as 2048 units.
        diskDev.setBlocksPerAllocationUnit(BLOCKS_PER_ALLOCATION);
        diskDev.setFreeUnits(l_free);
        diskDev.setTotalUnits(l_total);

        if (XSSLog.m_bAdminTrace)
            XSSLog.log( 35, "SMBDiskDriver:290",
                        "getDiskInfo: free=" + l_free + ", total=" + l_total);
	}

	/**
	 * Returns information for the specified file or directory.
	 *
	 * @param sess the SMB session making the request
	 * @param tree the tree connection to the share the file is located on
	 * @param name the local string path of the file to get information for
	 *
	 * @return FileInfo or null if the file does not exist or the user does
	 * 	not have access to it
	 *
	 * @exception IOException
	 */
	public FileInfo getFileInformation(SMBSrvSession sess, TreeConnection tree, String name)
		throws IOException {

        // A null result tells the caller the file is missing or not accessible. This is also what
        // is returned on a BridelinException.
        FileInfo info = null;

        /*
         * Get the tree connection context to get the base directory path
         */
        SMBBridelinDeviceContext ctx = (SMBBridelinDeviceContext) tree.getContext();
        String path =
            FileName.buildPath(ctx.getBaseDirectoryName(), name, null, BRIDELIN_SEPARATOR);

        if (XSSLog.m_bAdminTrace) {
            XSSLog.log( 35, "SMBDiskDriver:317",
                        "getFileInfo name=[" + name + "]" + ", path=[" + path + "]");
        }

        /*
         * Create a user context for use in getting the XO for file information.
         */
        ContextImpl l_context = newContext(sess, ctx);

        // The outer try catches BridelinException, including any thrown by the rollback in the
        // finally block.
        try
        {
            try
            {
                /*
                 * Use our path mapper to obtain the folder or file in the dos
                 * mapping specified.
                 */
                PathMapper l_pm = new PathMapper();
                // This mapping uses a per-call context rather than the bare user, so that the
                // context can be rolled back afterwards.
                l_pm.map(ctx.getVirtualServer(), path, l_context);

                if (l_pm.isMapped())
                    info = SMBFileInfoUtil.newFileInfo(ctx, l_pm.getMappedEntry());

                // The trace only runs when something was mapped.
                if ((info != null) && XSSLog.m_bAdminTrace)
                    XSSLog.log( 35, "SMBDiskDriver:317",
                                "info=[" + info.toString() + "]");
            }
            finally
            {
                // explicitly roll back the context
                if (l_context != null)
                    l_context.rollbackContext();
            }
        }
        catch (BridelinException l_xe)
        {
            // The failure is logged and swallowed, so the client sees "not found" rather than an
            // error.
            XSSLog.logException(37, "SMBDiskDriver:332",
                                "Failed to get file information for " + name, l_xe);
        }

        // The context is always rolled back before this return, whether or not the lookup
        // succeeded.
        return info;
	}

	/**
	 * Returns information for the shared device volume.
	 *
	 * @param sess the SMB session making the request
	 * @param tree the tree connection to the share the file is located on
	 *
	 * @return the newly created VolumeInfo
	 */
	public VolumeInfo getVolumeInformation(SMBSrvSession sess, TreeConnection tree)
	{
        /*
        * The CIFS protocol demands that we indicate a volume name and a
        * volume serial number.
        */
        if (XSSLog.m_bAdminTrace)
            XSSLog.log( 35, "SMBDiskDriver:350", "getVolumeInfo");

        SMBBridelinClientInfo l_clientInfo = (SMBBridelinClientInfo) sess.getClientInformation();
        SMBBridelinDeviceContext ctx = (SMBBridelinDeviceContext) tree.getContext();

        VirtualServer l_vs = ctx.getVirtualServer();

        /*
         * The label is the path of the share's base directory
         */
        String l_label =
            FileName.buildPath(ctx.getBaseDirectoryName(), "" , null, BRIDELIN_SEPARATOR);

        /*
         * Get the user associated with this session and map the path
         * on its behalf.
         */
        UserBase l_user = l_clientInfo.getUser();

        PathMapper l_pm = new PathMapper();
        l_pm.map(l_vs, l_label, l_user);
        // The interface method throws no checked exception, so an unmapped base is reported with
        // an unchecked exception.
        if (!l_pm.isMapped()) {
            XSSLog.log( 37, "SMBDiskDriver:360",
                          "Unable to map name: " + l_label);
            throw new IllegalStateException();
        }

        Directory l_dir = (Directory) l_pm.getMappedEntry();

        // The volume label is the share's base path, and the creation time comes from the mapped
        // base directory.
        VolumeInfo l_info = new VolumeInfo(l_label);
        l_info.setCreationDateTime(l_dir.getCreationTimestamp());

        return l_info;
	}

	/**
	 * Check if the specified path is a directory. The path is specified relative to a \ delimited directory path.
	 *
	 * @param sess the SMB session making the request
	 * @param tree the tree connection to the share the file is located on
	 *
	 * @exception IOException
	 */
	public boolean isDirectory(SMBSrvSession sess, TreeConnection tree, String dir)
		throws IOException
	{
		if (XSSLog.m_bAdminTrace)
			XSSLog.log( 35, "SMBDiskDriver:365",
						      "isDir dir=[" + dir + "]");

        // This has the same answer as checkDirectory, with an extra trace line.
        return checkDirectory(sess, tree, dir);
	}

	/**
	 * Check if the connection to the shared device is for read-only access to the filesystem
	 *
	 * @param sess the SMB session making the request
	 * @param ctx the context associated with the shared device
	 *
	 * @return boolean
	 * @exception IOException
	 */
	public boolean isReadOnly(SMBSrvSession sess, DeviceContext ctx)
		throws IOException
	{
		/*
		 * This implementation only allows for read only operations.
		 */
		return true;
	}

	/**
	 * Open a file for access to the file data.
	 *
	 * @param sess the SMB session making the request
	 * @param tree the tree connection to the share the file is located on
	 * @param fop the file open parameters
	 *
	 * @return the opened network file
	 *
	 * @exception IOException
	 */
	public NetworkFile openFile(SMBSrvSession sess, TreeConnection tree, FileOpenParams fop)
		throws IOException
	{
	    /*
	     * Get the user information for the session
	     */
		SMBBridelinClientInfo l_clientInfo = (SMBBridelinClientInfo) sess.getClientInformation();
		NetworkFile l_file = null;

		try
		{
	        /*
	         * Get the device context from the tree connection. This will give us
	         * the base directory path
	         */
			SMBBridelinDeviceContext l_ctx = (SMBBridelinDeviceContext) tree.getContext();

			/*
			 * Build the local name of the file we want to open.
			 */
			String l_localFileName =
                FileName.buildPath(l_ctx.getBaseDirectoryName(), fop.getPath(), null, BRIDELIN_SEPARATOR);

			// A BridelinException from the constructor becomes an IOException, keeping only the
			// message text.
			l_file = new SMBNetworkFile(l_ctx, l_ctx.getVirtualServer(), l_localFileName, fop.getPath(),
									l_clientInfo.getUser());
		}
		catch (BridelinException l_xe)
		{
			throw new IOException(l_xe.toString());
		}

		return l_file;
	}

	/**
	 * Open a directory for searching.
	 *
	 * @param sess the SMB session making the request
	 * @param tree the tree connection to the share the file is located on
	 * @param name the local path string of the directory to open
	 * @param rootDir the local path string of the root directory
	 * @return always null; directories cannot be opened
	 *
	 * @exception IOException
	 */
	public NetworkFile openDirectory(SMBSrvSession sess, TreeConnection tree,
			String name, NetworkFile rootDir, int mode)
		throws IOException
	{
		/*
		 * Folders cannot be "opened".
		 */
		if (XSSLog.m_bAdminTrace)
			XSSLog.log( 35, "SMBDiskDriver:429",
						"openDirectory name=[" + name + "]");

		// Returning null is this driver's answer for every directory open.
		return null;
	}

	/**
	 * Read from the specified file.
	 *
	 * @param sess the SMB session making the request
	 * @param tree the tree connection to the share the file is located on
	 * @param file the SMBNetworkFile to read from
	 * @param buf the target byte array to transfer the contents to
	 * @param bufPos the position in the buffer to start copying data to
	 * @param siz the maximum number of bytes to copy
	 * @param filePos the file position to start reading from
	 *
	 * @exception IOException
	 */
	public int readFile(SMBSrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf,
				int bufPos, int siz, long filePos)
		throws IOException {

		/*
		 * Assure that the file should be readable (it is a file not a folder)
		 * then perform the read operation.  Only the amount requested is read.
		 */
		if (XSSLog.m_bAdminTrace)
			XSSLog.log( 35, "SMBDiskDriver:451",
						"readFile name=[" + file.getName() + "]");

		// Directories are refused before any read is attempted.
		if (file.isDirectory())
			throw new AccessDeniedException();

		// Read the requested block of data
		int rdlen = 0;
		// Any other NetworkFile type reads 0 bytes.
		if ( file instanceof SMBNetworkFile)
		{
		    SMBNetworkFile jfile = (SMBNetworkFile) file;
			rdlen = jfile.readFile(buf, siz, bufPos, filePos);
			// End of file, signalled as -1, is reported as a zero-length read.
			if ( rdlen == -1)
				rdlen = 0;
		}

		// Return the actual read length
		return rdlen;
	}

	/**
	 * Rename the specified file.
	 *
	 * @param sess the SMB session making the request
	 * @param tree the tree connection to the share the file is located on
	 * @param oldName the local string path of the file to rename
	 * @param newName the new filename for the file
	 *
	 * @exception IOException
	 */
	public void renameFile(SMBSrvSession sess, TreeConnection tree, String oldName, String newName)
		throws IOException
	{
		/*
		 * The share is read only, so renaming files is denied.
		 */
		throw new AccessDeniedException();
	}

	/**
	 * Seek to a new file position.
	 *
	 * @param sess the SMB session making the request
	 * @param tree the tree connection to the share the file is located on
	 * @param file the SMBNetworkFile target for the operation
	 * @param pos offset for the specified seek type
	 * @param typ seek type, relative to start, end or current position
	 *
	 * @returns the new file position relative to the start of the file
	 *
	 * @exception IOException
	 */
	public long seekFile(SMBSrvSession sess, TreeConnection tree, NetworkFile file, long pos, int typ)
		throws IOException
	{
		/*
		 * Delegate the seek to the network file.
		 */
		return file.seekFile(pos, typ);
	}

	/**
	 * Set the file information for the specified file.
	 *
	 * @param sess the SMB session making the request
	 * @param tree the tree connection to the share the file is located on
	 * @param name the local string path of the file to target
	 * @param info the information that defines the new state of the file or directory
	 *
	 * @exception IOException
	 */
	public void setFileInformation(SMBSrvSession sess, TreeConnection tree, String name, FileInfo info)
		throws IOException
	{
		/*
		 * The share is read only, so changing file information is denied.
		 */
		throw new AccessDeniedException();
	}

	/**
	 * Start a new search on the shared device
	 *
	 * @param sess the SMB session making the request
	 * @param tree the tree connection to the share the file is located on
	 * @param searchPath the volume-local string path of the directory to search
	 * @param attrib indicate the attributes of files to be returned in the search.
	 * @return the newly created SearchContext
	 *
	 * @exception FileNotFoundException if the search cannot be started
	 */
	public SearchContext startSearch(SMBSrvSession sess, TreeConnection tree,
			String searchPath, int attrib)
				throws FileNotFoundException
    {
		/*
		 * Start a search on this shared device from the search path.
		 */
		SMBSearchContext srch = null;

        /*
         * Get the tree connection context to get the base directory path
         */
        SMBBridelinDeviceContext ctx = (SMBBridelinDeviceContext) tree.getContext();

        /*
         * Get the user information for the session
         */
        SMBBridelinClientInfo l_clientInfo = (SMBBridelinClientInfo) sess.getClientInformation();

        /*
         * Get the user the search is performed for.
         */
        UserBase l_user = l_clientInfo.getUser();

        /*
         * Create the search context for this user.
         */
        srch = new SMBSearchContext(l_user, ctx);

        /*
         * Convert any Unicode wildcard characters in the search path to
         * their DOS equivalents.
         */
        if (WildCard.containsUnicodeWildcard(searchPath))
            searchPath = WildCard.convertUnicodeWildcardToDOS(searchPath);

        /*
         * Build the path used by the filesystem in searching.
         */
        String path =
            FileName.buildPath(ctx.getBaseDirectoryName(), null, searchPath, BRIDELIN_SEPARATOR);

        // At this point searchPath has already been converted to DOS wildcards.
        if (XSSLog.m_bAdminTrace)
            XSSLog.log( 35, "SMBDiskDriver:552",
                        "startSearch searchPath=[" + searchPath + "]" +
                        ", path=[" + path + "]");

        try
        {
            // The search context is created before this call, but it is only returned if
            // initialisation succeeds.
            srch.initSearch(ctx.getVirtualServer(), path, attrib);
        }
        catch (BridelinException l_xe)
        {
        	/*
        	 * We have to have something to return for exceptions in this part
        	 * of the interface.
        	 */
        	throw new FileNotFoundException(l_xe.toString());
        }

		// The search runs as the session's user, so results are limited to what that user can map.
		return srch;
	}

	/**
	 * Truncate the file.
	 *
	 * @param sess the SMB session making the request
	 * @param tree the tree connection to the share the file is located on
	 * @param file the SMBNetworkFile to truncate
	 * @param size the new size for the file
	 *
	 * @exception IOException
	 */
	public void truncateFile(SMBSrvSession sess, TreeConnection tree, NetworkFile file, long size)
		throws IOException
	{
		/*
		 * The share is read only, so truncating files is denied.
		 */
		throw new AccessDeniedException();
	}

	/**
	 * Write a block of data to the specified file.
	 *
	 * @param sess the SMB session making the request
	 * @param tree the tree connection to the share the file is located on
	 * @param file the SMBNetworkFile to write to
	 * @param buf the source byte array to transfer the contents from
	 * @param bufoff the position in the buffer to start copying data from
	 * @param siz the maximum number of bytes to write
	 * @param fileoff the file position to start writing at
	 *
	 * @exception IOException
	 */
	public int writeFile(SMBSrvSession sess, TreeConnection tree, NetworkFile file,
			byte[] buf, int bufoff, int siz, long fileoff)
		throws IOException
	{
		/*
		 * The share is read only, so writing files is denied.
		 */
		throw new AccessDeniedException();
	}

    /**
     * Create a device context for a share. Contexts must not be created
     * through this driver.
     *
     * @param args hashtable of string name/value pairs that are used to
     *             configure the new device context
     *
     * @return never returns normally
     *
     * @exception DeviceContextException always
     */
    public DeviceContext createContext(Hashtable args)
        throws DeviceContextException
    {
        // Contexts are built elsewhere. Every share's context is expected to be an
        // SMBBridelinDeviceContext, as the casts in this class assume.
        throw new DeviceContextException("SMBDiskDriver:855:  Should not create a context via SMBDiskDriver.createContext()");
    }

    /**
     * Tree connect open notification. This notification occurs when the
     * connection to the share is established.
     *
     * @param sess the SMB session making the request
     * @param tree the tree connection that is being opened
     */
    public void treeOpened(SMBSrvSession sess, TreeConnection tree)
    {
    }

    /**
     * Tree connect close notification. This notification occurs when the
     * connection to the share is closed.
     *
     * @param sess the SMB session making the request
     * @param tree the tree connection that is being closed
     */
    public void treeClosed(SMBSrvSession sess, TreeConnection tree)
    {
    }

    /**
     * Computes the allocation size given the file size, rounded up to a
     * whole number of blocks.
     *
     * @return the allocation size
     */
    protected static long computeAllocationSize(long p_fileSize)
    {
        // The file size is rounded up to a whole number of 512-byte blocks. For example, 1000
        // gives 1024, 1024 stays 1024, and 0 gives 0.
        long l_allocationUnit = BLOCK_SIZE;
        long l_remainder = p_fileSize % l_allocationUnit;
        long l_numAllocations = p_fileSize/l_allocationUnit + (l_remainder == 0 ? 0 :1);

        return l_numAllocations * l_allocationUnit;
    }

    /**
     * Creates a new, authenticated context from the provided SMBSrvSession and
     * DeviceContext.
     *
     * @param sess the SMB session making the request
     * @param ctx the context associated with the shared device
     *
     * @return newly created context, or null if it could not be created
     */
    private ContextImpl newContext(SMBSrvSession sess, DeviceContext ctx)
    {
        SMBBridelinClientInfo l_clientInfo =
            (SMBBridelinClientInfo) sess.getClientInformation();
        UserBase l_user = l_clientInfo.getUser();
        Context l_context = null;

        try
        {
            // The Properties object is empty, so the context is created with defaults.
            l_context =
                ContextFactory.create(l_user, new Properties());
        }
        catch (BridelinException l_xe)
        {
            XSSLog.logException(37, "SMBDiskDriver:680",
                              "Failed to create context", l_xe);
        }

        // The result is null when creation fails. getFileInformation checks for null before
        // rolling back.
        return (ContextImpl)l_context;
    }

    /**
     * Constructor - made private to keep the compiler from emitting
     * one by default
     */
    private SMBDiskDriver()
    {
    }

	// Singleton object
	private static final SMBDiskDriver 	m_singleton 		= new SMBDiskDriver();

    /**
     * The block size reported to clients.
     */
    private static final int BLOCK_SIZE = 512;

    /**
     * The blocks per allocation unit reported to clients.
     */
    private static final int BLOCKS_PER_ALLOCATION = 1;

    /**
     * Character constants
     */
    private static final char BRIDELIN_SEPARATOR = '/';

    /**
     * This static block runs after m_singleton is assigned, because static initialisers run in
     * textual order.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/smb/SMBDiskDriver.java#48 $");
    }

} // SMBDiskDriver
