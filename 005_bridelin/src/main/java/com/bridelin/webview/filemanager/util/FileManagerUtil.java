package com.bridelin.webview.filemanager.util;

import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.trash.TrashUtil;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;

/**
 * Checks the file manager uses to pick the icon and handling of special folders.
 */
public class FileManagerUtil
{
    /**
     * True if the entry is a trash can.
     */
    public static boolean isTrash(FileSystemEntry p_entry) throws BridelinException
    {
        return TrashUtil.isTrash(p_entry);
    }

    /**
     * True if the directory is the overwritten-files directory of a trash can: its parent is a
     * trash can whose stored overwritten-files name is the directory's base name.
     */
    public static boolean isOverwrittenDirectory(FileSystemDirectory p_dir, Context p_context) throws BridelinException
    {
        // Null and the root give false without calling TrashUtil. The root has no parent, so it
        // can't lie in a trash can.
        if (p_dir == null || "/".equals(p_dir.getName()))
            return false;
        // The check goes by virtual server and path, not by the directory object.
        return TrashUtil.isTrashOverwrittenFilesDirectory(p_dir.getVirtualServer(), p_dir.getName(), p_context);
    }

    private FileManagerUtil() { }
}
