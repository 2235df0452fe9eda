/*
 * Turns a storage-server entry into an SMB file information record. newFileInfo allocates a fresh
 * SMBSrvFileInfo and hands it to populate, which can also refill a record the caller already has.
 * populate works out the attributes, the size, the allocation size, the two timestamps and the
 * path relative to the device's base directory.
 */
package com.bridelin.storageServer.smb;

import com.starla.smb.SMBDate;
import com.starla.smb.info.FileInfo;
import com.starla.smb.server.SMBSrvFileInfo;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.File;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.util.XSSLog;

public final class SMBFileInfoUtil
{
	/**
	 ** Allocates a new information entry and populates it based
	 ** on the contents of the entry.
	 */
	public static FileInfo newFileInfo(SMBBridelinDeviceContext p_devctx,
									   FileSystemEntry p_entry)
	{
		FileInfo l_info = new SMBSrvFileInfo();
		populate(p_devctx, p_entry, l_info);
		return l_info;
	}

	/**
	 ** Populates the information buffer based on the contents of the
	 ** entry.
	 */
	public static void populate(SMBBridelinDeviceContext p_ctx,
								FileSystemEntry p_entry,
								FileInfo p_fileInfo)
	{
		((SMBSrvFileInfo) p_fileInfo).clearInfo();
		// Null arguments are logged and then rejected with IllegalStateException.
		if (p_ctx == null || p_entry == null || p_fileInfo == null)
		{
			XSSLog.log(37, "SMBFileInfoUtil:49", "Illegal" +
					   " null pointer:  [" + p_ctx +
					   "], [" + p_entry +
					   "], [" + p_fileInfo + "]");
			throw new IllegalStateException("SMBFileInfoUtil:50");
		}

		int l_fattr = 0;
		// Every entry starts with attribute value 1, the read-only flag, so a file ends with 1.
		l_fattr++;	// mark as READ_ONLY...

		String l_fullname = p_entry.getName();
		// The base directory prefix is cut off when it is present, so base "/root" with name
		// "/root/a/b" gives the path "/a/b".
		String l_path = l_fullname.startsWith(p_ctx.getBaseDirectoryName()) ?
			l_fullname.substring(p_ctx.getBaseDirectoryName().length()) :
			l_fullname;

		// An entry that is neither a File nor a Directory keeps size 0, allocation 0 and only the
		// read-only flag.
		long l_len = 0L;
		long l_allocation = 0L;
		if (p_entry instanceof File)
		{
			l_len = p_entry.getEntrySize();
			l_allocation = SMBDiskDriver.computeAllocationSize(l_len);
		}
		else if (p_entry instanceof Directory)
		{
			// Adding 16 gives a directory the value 17, read-only plus directory.
			l_fattr += 16;	// directory attribute
			l_len = 0L;
			l_allocation = 0L;
		}

		SMBDate l_fmdate = new SMBDate(p_entry.getLastUpdateTimestamp().getTime());
		SMBDate l_fcdate = new SMBDate(p_entry.getCreationTimestamp().getTime());

		p_fileInfo.setAllocationSize(l_allocation);
		p_fileInfo.setCreationDateTime(l_fcdate);
		p_fileInfo.setFileAttributes(l_fattr);
		// The id is the hash of the full name, so two entries with equal names get equal ids.
		p_fileInfo.setFileId(p_entry.getName().hashCode());
		p_fileInfo.setFileName(FileSystemUtil.getBaseName(l_fullname));
		p_fileInfo.setPath(l_path);
		p_fileInfo.setFileSize(l_len);
		p_fileInfo.setModifyDateTime(l_fmdate);

		return;
	}

	private SMBFileInfoUtil()
	{
		super();
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/smb/SMBFileInfoUtil.java#18 $");
	}
}
