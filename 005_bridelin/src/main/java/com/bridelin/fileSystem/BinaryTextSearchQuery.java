/*
 * Collects the file entries found below a path, down to a given depth. It first resolves the
 * starting entry to learn which docstore holds it. It then runs the directory-entry query on that
 * docstore with an extra condition that keeps only file rows. The matches are added to a new
 * vector, which is returned to the caller.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.storageServer.api.FileSystem;

import java.util.Vector;

public class BinaryTextSearchQuery
{
    /**
     * The returned vector starts empty and is filled only by the directory query, so an empty
     * result means no file rows matched.
     */
    public static Vector executeSearchFilesQuery(VirtualServer p_virtualServer, String p_entryName, int p_depth, ContextImpl p_context, String p_docStore) throws BridelinException
    {
        Vector l_return = new Vector();
        // Get the docstore we need to run on...
        DirectoryEntry l_de = (DirectoryEntry)FileSystem.findEntry(p_virtualServer, p_entryName, false, p_context);
        String l_docStore = l_de.getDocstoreName();

        // And do the search.
        DirectoryEntry.getDirectoryEntriesFromDepthAndFullPath(l_docStore, 
                                                                p_virtualServer, 
                                                                p_entryName, 
                                                                p_depth, 
                                                                "", 
                                                                " AND XF.FILE_TYPE_CODE = 'F'", 
                                                                "", 
                                                                null, 
                                                                null,
                                                                null, 
                                                                QueryRange.NO_RANGE,
                                                                0, 
                                                                true, 
                                                                p_context, 
                                                                l_return);
        return l_return;
    }
    
    /**
     * Runs once when the class loads and registers this class's header string with
     * ClassVersionCache.
     */
    static
    {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/fileSystem/BinaryTextSearchQuery.java,v 51.1 2005/11/15 01:02:38 devuser Exp $");
    }
}
