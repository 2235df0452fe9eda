package com.bridelin.storageServer.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.fileSystem.VersionException;
import com.bridelin.security.api.Context;

/**
 * A top level directory of a virtual server. Each one has a unique path, is mapped to a file
 * system directory and keeps its content in one document store.
 */
public interface FileSystemTopLevelDirectory
{
	/**
	 * @return the directory entry this top level directory is mapped to.
	 */
	FileSystemDirectory getFileSystemDirectory(boolean p_lockForUpdate, Context p_context) throws BridelinException;

	/**
	 * @return the full path of this top level directory.
	 */
	String getName();

	/**
	 * @return the name of the document store holding the content of this directory.
	 */
	String getDocumentStoreName();

	/**
	 * Moves this top level directory and its content to a new path.
	 */
	void rename(VirtualServer p_virtualServer, String p_newPath, Context p_context) throws StorageServerException, InternalException, PlugInException, DuplicateEntryException, EntryPermissionDeniedException, QuotaExceededException, RecursiveMoveException, RecursiveDeleteException, NoSuchParentDirectoryException, InvalidEntryNameException, InvalidRequestException, VersionException, InvalidTrashCanException;

	/**
	 * Moves the content of this directory to another document store.
	 */
	void changeDocstore(VirtualServer p_virtualServer, String p_newDocstoreName, Context p_context) throws StorageServerException, InternalException, PlugInException, DuplicateEntryException, EntryPermissionDeniedException, QuotaExceededException, RecursiveMoveException, RecursiveDeleteException, NoSuchParentDirectoryException, InvalidEntryNameException, InvalidRequestException, VersionException, InvalidTrashCanException;
}
