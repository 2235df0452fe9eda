/*
 * Runs SMB directory searches against the storage server. initSearch splits the path at '/'. A
 * last part without wildcards maps a single entry; otherwise it maps the parent and, when a
 * pattern is given, loads its readable contents into m_list. The search context is rolled back
 * once initSearch is done. nextFileInfo and nextFileName then advance m_idx over the root or the
 * list, and nextFileInfo fills SMBSrvFileInfo records through SMBFileInfoUtil. The restartAt
 * methods move m_idx for resumed searches, and the constructor must run first to create the
 * context for the user.
 */
package com.bridelin.storageServer.smb;

import com.starla.smb.FileAttribute;
import com.starla.smb.server.FileName;
import com.starla.smb.server.SMBSrvFileInfo;
import com.starla.smb.server.SearchContext;
import com.starla.util.WildCard;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.util.XSSLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Properties;

public class SMBSearchContext
    extends SearchContext
{
    /**
     * The resume id is the index of the next entry to be read.
     */
    public int getResumeId()
    {
        return m_idx;
    }

    /**
     * A single-file search ends after one entry and a list search ends at the end of the list.
     * When there is no list and the search is not single, it still reports more files.
     */
    public boolean hasMoreFiles()
    {
        if (isSingleFileSearch() && m_idx > 0)
            return false;
        if (m_list != null && m_idx >= m_list.length)
            return false;
        return true;
    }

    public final void initSearch(VirtualServer p_vs, String path, int attr)
        throws FileNotFoundException, BridelinException
    {
        m_attr = attr;
        // pathStr[0] serves as the directory part and pathStr[1] as the name or pattern.
        String pathStr[] = FileName.splitPath(path, BRIDELIN_SEPARATOR);
        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "SMBSearchContext:106", "initSearch path=[" + path + "]");

        if (pathStr[1] != null)
            setSearchString(pathStr[1]);
        try
        {
            PathMapper l_pm = new PathMapper();
            // A name without wildcards maps the joined path straight to one entry.
            if (pathStr[1] != null && WildCard.containsWildcards(pathStr[1]) == false)
            {
                setSingleFileSearch(true);
                l_pm.map(p_vs, pathStr[0] + BRIDELIN_SEPARATOR + pathStr[1], m_context);
                if (l_pm.isMapped() == false) throw new FileNotFoundException(path);
                m_root = l_pm.getMappedEntry();
            }
            else
            {
                String l_root = pathStr[0];
                String l_bridelinPath = l_root.replace('\\', '/');
                if (l_root.endsWith(":"))
                    l_root = l_root + File.separator;
                l_pm.map(p_vs, l_bridelinPath, m_context);
                // An unmapped path leaves m_root null without throwing, so isValidSearch returns
                // false.
                m_root = l_pm.isMapped() ? l_pm.getMappedEntry() : null;
                if (l_pm.isMappedDirectory())
                {
                    // A directory with no name part is a single-file search that returns the
                    // directory itself.
                    if (pathStr[1] == null)
                        setSingleFileSearch(true);
                    else
                    {
                        m_list =
                            ((FileSystemDirectory) m_root).getReadableDirectoryContents(false, false);
                        if (m_list == null) throw new FileNotFoundException(path);
                        setSingleFileSearch(false);
                    }
                }
            }
        }
        finally
        {
            // The search keeps only the entries read here, so the context is rolled back to give
            // its database connections back.
            if (m_context != null)
                m_context.rollbackContext();
        }
        // Every init restarts reading at the first entry.
        m_idx = 0;
        return;
    }

    protected final boolean isDirectory(DirectoryEntry p_file)
    {
        if (p_file == null) return false;
        if (p_file instanceof Directory)
            return true;
        return false;
    }

    public final boolean isValidSearch()
    {
        return m_root != null;
    }

    protected final boolean isSingleFileSearch()
    {
        return m_single;
    }

    public boolean nextFileInfo(SMBSrvFileInfo p_info)
    {
        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "SMBSearchContext:221", "nextFileInfo");
        boolean infoValid = false;
        // A single-file search returns m_root once, at index 0.
        if (isSingleFileSearch())
        {
            if (m_idx == 0)
            {
                m_idx++;
                SMBFileInfoUtil.populate(m_devctx, m_root, p_info);
                infoValid = true;
            }
        }
        else if (m_list != null && m_idx < m_list.length)
        {
            // Directories are accepted only when the attribute mask has 16, files are always
            // accepted, and other entries are skipped. With the list [dirA, fileB] and no 16 in
            // the mask, dirA is skipped, fileB is returned and m_idx ends at 2.
            boolean l_foundMatch = false;
            DirectoryEntry l_curFile = (DirectoryEntry) m_list[m_idx++];
            // 16 is the directory attribute
            while (l_foundMatch == false && l_curFile != null)
                if (FileAttribute.hasAttribute(m_attr, 16) &&
                    isDirectory(l_curFile))
                    l_foundMatch = true;
                else if (l_curFile instanceof com.bridelin.fileSystem.File)
                    l_foundMatch = true;
                else if (m_idx < m_list.length)
                    l_curFile = (DirectoryEntry) m_list[m_idx++];
                else
                    l_curFile = null;

            // A null entry means the list ran out without a match, so false is returned.
            if (l_curFile != null)
            {
                SMBFileInfoUtil.populate(m_devctx, l_curFile, p_info);
                infoValid = true;
            }
        }
        if (infoValid && p_info != null)
            if (XSSLog.m_bAdminTrace)
                XSSLog.log(35, "SMBSearchContext:324", "info=[" + p_info.toString() + "]");
        return infoValid;
    }

    public String nextFileName()
    {
        // The mode is chosen by whether m_root is a directory, not by m_single. A non-directory
        // root yields its base name once, and a directory walks m_list with no attribute filter.
        boolean l_root = m_root != null && (m_root instanceof FileSystemDirectory) ? true : false;
        if (l_root == false)
        {
            if (m_idx == 0)
            {
                m_idx++;
                return FileSystemUtil.getBaseName(m_root.getName());
            }
            else
            {
                return null;
            }
        }
        else if (m_list != null && m_idx < m_list.length)
            return FileSystemUtil.getBaseName(m_list[m_idx++].getName());
        else
            return null;
    }

    public boolean restartAt(int resumeId)
    {
        // Fails when no list is loaded or the id is past the end.
        if (m_list != null && resumeId < m_list.length)
        {
            m_idx = resumeId;
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean restartAt(SMBSrvFileInfo info)
    {
        boolean restartOK = false;
        // Walks back from the entry before the current index to find the given name, down to and
        // including index 0. If no entry matches, m_idx ends up at 0.
        m_idx--;
        // m_idx stops on the matching entry, so the next nextFileInfo returns that entry again.
        // For example, m_idx 5 with a match at index 3 ends at 3.
        if (m_list != null)
            while (m_idx >= 0 && !restartOK) 
                if (FileSystemUtil.getBaseName(m_list[m_idx].getName()).equals(info.getFileName()))
                    restartOK = true;
                else
                    m_idx--;
        if (m_idx < 0)
            m_idx = 0;
        return restartOK;
    }

    /**
     * If creating the context fails, the failure is logged and m_context stays null, so initSearch
     * maps with a null context and skips the rollback.
     */
    protected SMBSearchContext(UserBase m_user, SMBBridelinDeviceContext p_devctx)
    {
        ContextImpl l_context = null;
        try
        {
            l_context = (ContextImpl) ContextFactory.create(m_user, new Properties());
        }
        catch (BridelinException l_xe)
        {
            XSSLog.logException(37, "SMBSearchContext:680", "Failed to create context", l_xe);
        }
        m_context = l_context;
        m_devctx = p_devctx;
    }

    protected final void setSingleFileSearch(boolean single)
    {
        m_single = single;
    }

    private FileSystemEntry m_root;
    /**
     * Directory contents loaded by initSearch, and null for single-file searches.
     */
    private FileSystemEntry m_list[];
    private int m_idx;
    /**
     * Attribute mask from the request, and only its directory flag is checked.
     */
    private int m_attr;
    private boolean m_single;
    private ContextImpl m_context;
    private SMBBridelinDeviceContext m_devctx;
    private static final char BRIDELIN_SEPARATOR = '/';
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/smb/SMBSearchContext.java#28 $");
    }
}
