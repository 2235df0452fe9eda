/*
 * Copies a local disk directory tree into a folder of a Bridelin virtual server, creating a
 * Bridelin file or directory for each local entry. The constructor checks the inputs first: the
 * source must be a local directory, and the destination must exist and must not be the root
 * directory. Otherwise it logs an error and throws. migrateTree walks the tree depth-first.
 * migrateLevel creates the entries of one level, committing or rolling back each one on the shared
 * Context. getDirectories then picks the subdirectories to recurse into. convertPath maps local
 * paths to destination paths. Messages go to an optional log stream, and error messages are kept
 * in m_errors for the closing summary.
 */
package com.bridelin.storageServer.admin.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.InternalFileSystemUtil;
import com.bridelin.fileSystem.RootDirectory;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryMissingException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.output.CharsetPrintWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;

public class ContentMigration
{

    /**
    * ContentMigration constructor
     * @param p_source Directory to migrate from. Including full path from disk root 
     * @param p_dest Directory to migrate to. A äFolderÄ path. Does NOT include Virtual Server name. <p>
     * @param p_logMessageOut OutputStream in which to log migration messages. If null, no messages will be logged.
     * @param p_virtualServer VirtualServer object on which the migration target.
     * @param p_context Context under which the migrate tasks will run
     * @param p_servletContext Servlet context used to look up the mime types of new File objects. May be null.
    * @param p_lastModifiedFlag flag indicating what timestamp will be set for the LastModified timestamp on the migrated files
    * @param p_lastModifiedTime value of LastModified timestamp of files that have this value for timestamp if flag is
     *                         set to SETLASTMODIFIEDTOCONSTANT
    */
    
    public ContentMigration(String p_source,
                            String p_dest,
                            OutputStream p_logMessageOut,
                            VirtualServer p_virtualServer,
                            Context p_context,
                            ServletContext p_servletContext,
                            int p_lastModifiedFlag,
                            long p_lastModifiedTime,
                            boolean p_overWrite)
        throws BridelinException
    {
        // The source path is kept as given. convertPath strips its length from each local path, so
        // callers must pass child paths that start with exactly this string.
        m_source = p_source;
        m_dest = p_dest;
        m_sourceDirectory = new File(m_source);
        m_context = p_context;
        m_virtualServer = p_virtualServer;
        m_servletContext = p_servletContext;
        m_lastModifiedTime = p_lastModifiedTime;
        m_lastModifiedFlag = p_lastModifiedFlag;
        m_overWrite = p_overWrite;

        // With no output stream, m_logOut stays null and every logEvent call does nothing, which
        // also leaves m_errors empty.
        m_logOut = (p_logMessageOut==null) ? null : new CharsetPrintWriter(p_logMessageOut);
        // Because this is false, logCleanup only flushes the writer and leaves the caller's stream
        // open.
        m_closeLogOut = false;
        
        m_messageBundle = MessageBundleImpl.getDefaultAdminMessageBundle();

        if(!m_sourceDirectory.isDirectory())
        {
            // Each failing check logs first and then flushes through logCleanup before throwing,
            // so the message reaches the stream even though migrateTree is never called.
            logEvent(ContentMigration.ERROR, m_messageBundle.getString("CONTENTMIGRATION_SOURCE_NOT_DIR"));
            logCleanup();
            throw new NoSuchParentDirectoryException(SOURCE_DIR_NOT_FOUND, p_context);
        }
        // The destination is looked up once and kept. Its owner principal is reused for every
        // entry created, and it is also passed to Directory.create.
        m_destDirectory = (Directory)DirectoryEntry.find( p_virtualServer, p_dest, true, (ContextImpl)p_context);
        
        if(m_destDirectory==null)
        {
            logEvent(ContentMigration.ERROR, m_messageBundle.getString("CONTENTMIGRATION_NO_DEST"));
            logCleanup();
            throw new NoSuchParentDirectoryException(DESTINATION_DIR_NOT_FOUND, p_context);
        }
        
        // A RootDirectory destination is rejected with an EntryWriteException that carries the
        // root's name.
        if(m_destDirectory instanceof RootDirectory)
        {
            logEvent(ContentMigration.ERROR, m_messageBundle.getString("CONTENTMIGRATION_CANT_MIGRATE_TO_ROOT"));
            logCleanup();
            throw new EntryWriteException(p_virtualServer, m_destDirectory.getName(), p_context);
        }
    
    }

    /**
     * Migrate the entire tree structure to the Bridelin, creating directories and files that do not yet exist.
     */
    public void migrateTree()
        throws BridelinException
    {
        try
        {
            // recursiveMigrate runs before reportErrors, so the summary is printed only if the
            // whole walk finishes without an exception escaping. The finally block still flushes
            // the log in every case.
            recursiveMigrate(m_source);
            reportErrors();
        } finally
        {
            logCleanup();
        }
    }

    /**
     * Migrate the current directory and all elements in that directory on the local disk. Does not trigger
     * generation of missing subcontainers
     * @param p_rootDir full local disk path of the directory to consider objects to add to WFS
     */
    public void migrateLevel(String p_rootDir)
        throws BridelinException
    {
        // The root checks compare the string exactly. A path such as "C:\" is not caught here.
        if(p_rootDir.equals("")||p_rootDir.equals("/"))
        {
            throw new IllegalArgumentException( "Directory passed was root directory");
        }
        FileInputStream l_fileInput = null;
        // Local entries are listed before the Bridelin lookup. A source path that is unreadable
        // yields an empty array, so the loop below is skipped.
        File[] l_fileList = listFiles(p_rootDir);
        String l_mimeType = "";
        // Example: with m_source "C:\data" and m_dest "/docs", p_rootDir "C:\data\sub" maps to
        // "/docs/sub".
        String l_rootDirName = convertPath(p_rootDir);
        Directory l_rootDir = null;
        try
        {
            l_rootDir = (Directory) DirectoryEntry.find(m_virtualServer,
                                                    l_rootDirName,
                                                    true,
                                                    (ContextImpl)m_context);
        }
        catch(StorageServerException l_sse)
        {
            // Lookup failures are turned into an unchecked IllegalArgumentException, which callers
            // of migrateTree see instead of a BridelinException.
            throw new IllegalArgumentException( l_sse );
        }
        if (l_rootDir==null)
        {
            // A missing target directory aborts the whole level. Under migrateTree this stops the
            // entire walk, because recursiveMigrate does not catch it.
            throw new EntryMissingException("Entry " + l_rootDirName + 
                                            " does not exist on VS " + m_virtualServer.getName(), 
                                            m_context);
        }
        
        //cache the value of the Last Update Timestamp, so it can be reset
        //at the end of this process
        Timestamp l_rootLastModified = l_rootDir.getLastUpdateTimestamp();
        l_rootDir = null; //delete object as soon as possible;
        
        for(int i=0;i<l_fileList.length;i++)
        {
            // The local name is used unchanged as the Bridelin entry name and in every log message
            // for this entry.
            String l_fileName = l_fileList[i].getName();
            try
            {
                // An invalid name is reported through the outer catch and only that entry is
                // skipped.
                if(!InternalFileSystemUtil.isValidEntryNameForCreate(l_rootDirName, l_fileName))
                {
                    throw new InvalidEntryNameException(l_fileList[i].getAbsolutePath(), m_context);
                }
                // The inner catches handle the expected per-entry failures; any other
                // BridelinException falls through to the outer catch. Each entry is committed or
                // rolled back on its own, so one failure does not undo earlier entries.
                try
                {
                    if(!l_fileList[i].isDirectory())
                    {
                        // l_mimeType is declared outside the loop and only reassigned here, so
                        // without a servlet context it keeps its previous value for each file.
                        if(m_servletContext!=null)
                        {
                            l_mimeType=ServletUtil.getMimeType(m_servletContext, l_fileName);
                        }
                        if(l_mimeType==null)
                        {
                            l_mimeType="application/octet-stream";
                        }
                        // The stream is closed in the finally block below once the entry is
                        // handled.
                        l_fileInput = new FileInputStream(l_fileList[i]);
                        // Every file gets the destination directory's owner principal, whatever
                        // local subfolder it comes from. m_overWrite decides whether an existing
                        // entry may be replaced.
                        com.bridelin.fileSystem.File l_new = com.bridelin.fileSystem.File.create( m_virtualServer,
                                                  l_rootDirName,
                                                  l_fileName,
                                                  (ContextImpl)m_context,
                                                  l_mimeType, //mime type
                                                  null,
                                                  null,
                                                  m_overWrite,//overwrite
                                                  0L,
                                                  m_destDirectory.getOwnerPrincipalID(),
                                                  false,
                                                  l_fileInput,
                                                  null,
                                                  null,
                                                  FileSystem.UnicodeNorm.IGNORE);
                        // The timestamp is adjusted before the commit, so the new entry and its
                        // timestamp are committed together.
                        changeLastModified(l_new, l_fileList[i].lastModified());    
                        m_context.commitContext();
                        logEvent(ContentMigration.SUCCESS, m_messageBundle.getFormattedString("CONTENTMIGRATION_FILE_CREATION", l_rootDirName+"/"+l_fileName));
                    } else
                    {
                        // convertPath(p_rootDir) gives the same value as l_rootDirName, so the
                        // subdirectory is created under the Bridelin folder of the level being
                        // migrated. Only then can the recursive call for it find that folder.
                        Directory l_new = Directory.create( m_virtualServer,
                                                            convertPath(p_rootDir),
                                                            l_fileName,
                                                            (ContextImpl) m_context,
                                                            null,
                                                            false,
                                                            m_overWrite, //overwrite
                                                            m_destDirectory,
                                                            null,
                                                            DirectoryEntry.TRASH_OP.NONE,
                                                            false,
                                                            false,
                                                            m_destDirectory.getOwnerPrincipalID(),
                                                            0L,
                                                            null,
                                                            null,
                                                            false,
                                                            -1,
                                                            null,
                                                            null,
                                                            FileSystem.UnicodeNorm.IGNORE);
                        changeLastModified(l_new, l_fileList[i].lastModified());    
                        m_context.commitContext();
                        logEvent(ContentMigration.SUCCESS,
                                 m_messageBundle.getFormattedString("CONTENTMIGRATION_DIRECTORY_CREATION", l_rootDirName+"/"+l_fileName));
                    }
                }
                catch(FileNotFoundException l_fnfe){logEvent(ContentMigration.ERROR, m_messageBundle.getFormattedString("CONTENTMIGRATION_ERROR_NO_SOURCE", l_rootDirName+"/"+l_fileName));}
                catch(DuplicateEntryException l_dee){
                    logEvent(ContentMigration.ERROR, m_messageBundle.getFormattedString("CONTENTMIGRATION_ERROR_ENTRY_EXISTS", l_rootDirName+"/"+l_fileName));    
                    m_context.rollbackContext();
                }
                catch(NoSuchParentDirectoryException l_nspe)
                {
                    logEvent(ContentMigration.ERROR, m_messageBundle.getFormattedString("CONTENTMIGRATION_ERROR_NO_PARENT", l_rootDirName+"/"+l_fileName));    
                    m_context.rollbackContext();
                }
                catch(QuotaExceededException l_qee){
                    logEvent(ContentMigration.ERROR, m_messageBundle.getFormattedString("CONTENTMIGRATION_ERROR_QUOTA_EXCEEDED", l_rootDirName+"/"+l_fileName));    
                    m_context.rollbackContext();
                }
                finally
                {
                    // For directories l_fileInput is still null here. Setting it back to null
                    // means a later directory iteration never closes an old stream again.
                    IOUtils.closeQuietly(l_fileInput);
                    l_fileInput = null;
                }
            }
            catch(BridelinException l_xe){
                // This is the catch-all for other BridelinExceptions, including the invalid-name
                // case. It logs the entry together with the exception message, rolls back, and
                // lets the loop go on with the next entry.
                try
                {
                    logEvent(ContentMigration.ERROR, m_messageBundle.getFormattedString("CONTENTMIGRATION_ERROR", new String[]{l_rootDirName+"/"+l_fileName, l_xe.getMessage()}));
                    m_context.rollbackContext();
                } catch(BridelinException l_xe2)
                {
                    // If the rollback itself fails, the failure goes to XSSLog instead of the
                    // migration log, and the loop still goes on.
                    XSSLog.logException(0, "somewhere", "Rollback failed", l_xe2);
                }
            }
        }//end for
        //reset the Modified Date of the Root Container to what it was before we started
        try
        {
            // The root directory is looked up again, because the earlier reference was dropped
            // before the loop.
            l_rootDir = (Directory) DirectoryEntry.find(m_virtualServer,
                                                    l_rootDirName,
                                                    true,
                                                    (ContextImpl)m_context);
        }
        catch(StorageServerException l_sse)
        {
            throw new IllegalArgumentException( l_sse );
        }
        try
        {
            if(l_rootDir!=null)
            {
                // Only the root folder's timestamp is restored. Entries created inside it keep
                // whatever changeLastModified gave them.
                l_rootDir.changeLastUpdateTimestamp(l_rootLastModified);
                l_rootDir = null; //delete object as soon as possible
            }
            m_context.commitContext();
        } catch(BridelinException l_xe)
        {
            // If the timestamp cannot be restored, the migration is not aborted. It only adds an
            // error message naming the folder.
            CustomLog.swallowExceptionWithoutLogging(
                    "Historical reasons, should be once checked and corrected", l_xe);
            try
            {
                logEvent(ContentMigration.ERROR, m_messageBundle.getFormattedString("CONTENTMIGRATION_ERROR_LASTMODIFIED", l_rootDirName));
            } catch(BridelinException l_xe2)
            {
                CustomLog.swallowExceptionWithoutLogging(
                        "Historical reasons, should be once checked and corrected", l_xe2);
            }
        }
    }
    
    /**
     * This count includes only the errors logged while a log stream was supplied. Without one it
     * is always zero.
     */
    public int reportNumErrors()
    {
        return m_errors.size();
    }
    
    //get directory list to recurse
    private String[] getDirectories(String p_rootDir)
    {
        // This returns each subdirectory's local path; only the directories whose names are valid,
        // and so were migrated by migrateLevel, are passed on for recursion.
        File[] l_fileList = listFiles(p_rootDir);
        // l_dirList and j grow together, so the array allocated from j exactly fits the Vector's
        // contents in toArray.
        Vector l_dirList = new Vector();
        int j=0;
        for(int i=0;i<l_fileList.length;i++)
        {
            // The same name check as in migrateLevel keeps the recursion from entering directories
            // that were not created in Bridelin, which would raise EntryMissingException there.
            if(l_fileList[i].isDirectory() && InternalFileSystemUtil.isValidEntryNameForCreate(convertPath(p_rootDir), l_fileList[i].getName()))
            {
                // getPath keeps the local path prefix, which convertPath needs in order to strip
                // m_source on the next level.
                l_dirList.add(l_fileList[i].getPath());
                j++;
            }
        }
        String[] l_return = new String[j];
        l_dirList.toArray(l_return);
        return l_return;    
    }
    
    /**
     * This writes either a no-errors line or the error count followed by every recorded message in
     * the order logged. It is silent when there is no log stream.
     */
    private void reportErrors()
        throws StorageServerException
    {
        if (m_logOut != null)
        {
            if(m_errors.isEmpty())
            {
                m_logOut.print("\n" + m_messageBundle.getString("CONTENTMIGRATION_NO_ERRORS"));
            }else
            {
                Enumeration l_errors = m_errors.elements();
                m_logOut.print("\n" + m_messageBundle.getFormattedString("CONTENTMIGRATION_NUM_ERRORS",
                        Integer.toString(m_errors.size())) + "\n");
                m_logOut.print(m_messageBundle.getString("CONTENTMIGRATION_ERROR_SUMMARY") + "\n");
                while(l_errors.hasMoreElements())
                {
                    m_logOut.print((String)l_errors.nextElement()+"\n");
                }
            }
        }
    }
    
    //recursively migrate the disk tree
    private void recursiveMigrate(String p_from)
        throws BridelinException
    {
        // The current level is migrated before its children are listed, so each child's Bridelin
        // folder exists before migrateLevel looks it up on the next call.
        migrateLevel(p_from);
        String[] l_roots = getDirectories(p_from);
        for(int i=0;i<l_roots.length;i++)
        {
            recursiveMigrate(l_roots[i]);
        }
    }
    
    /**
     * For KEEPLASTMODIFIED, p_time is the local file's modification time in milliseconds. For
     * SETLASTMODIFIEDTOCONSTANT, m_lastModifiedTime is used instead. Any other flag, including
     * CHANGELASTMODIFIEDTOCURRENT, keeps the timestamp set when the entry was created.
     */
    private void changeLastModified(DirectoryEntry p_new, long p_time)
        throws BridelinException
    {
        if (m_lastModifiedFlag == ContentMigration.KEEPLASTMODIFIED)
        {
            Timestamp l_lastModifiedTimeStamp = new Timestamp(p_time);
            p_new.changeLastUpdateTimestamp(l_lastModifiedTimeStamp);
        }
        else if (m_lastModifiedFlag == ContentMigration.SETLASTMODIFIEDTOCONSTANT)
        {
            Timestamp l_lastModifiedTimeStamp = new Timestamp(m_lastModifiedTime); 
            p_new.changeLastUpdateTimestamp(l_lastModifiedTimeStamp);
        }
        
        //CREATION DATE CANNOT BE CHANGED TO DATE LATER THAN MODIFIED DATE
        if ( p_new.getCreationTimestamp().after(p_new.getLastUpdateTimestamp()))
        {
            // Example: if the local file's modification time is earlier than the moment the entry
            // was created, the creation timestamp is moved back to that same modification time.
            p_new.changeCreationTimestamp(p_new.getLastUpdateTimestamp());            
        }        
    }

    private File[] listFiles(String p_root)
    {
        File l_root = new File(p_root);
        // File.listFiles returns null when the path is not a directory or cannot be read.
        // Replacing that with an empty array lets callers loop without a null check.
        File[] l_files = l_root.listFiles();
        if (l_files == null)
        {
            l_files = new File[0];
        }
        return l_files;
    }

    private String convertPath(String p_clientRoot)
    {
        String l_source = m_source;
        // Example: m_source "C:\data\" becomes "C:\data" (length 7). Then "C:\data\sub\x" gives
        // "\sub\x", the backslashes become "/sub/x", and the result is m_dest + "/sub/x".
        if (l_source.endsWith("\\")||l_source.endsWith("/"))
        {
            l_source = l_source.substring(0, l_source.length()-1);
        }
        String l_return = p_clientRoot.substring(l_source.length());
        
        // Without this, a source ending in a separator would map to itself as "/", giving a
        // destination of m_dest + "/" instead of m_dest.
        if(m_source.equals(p_clientRoot))
        {
            l_return = "";
        }
        int l_slashIndex;
        while((l_slashIndex = l_return.indexOf("\\"))!=-1)
        {
            l_return = l_return.substring(0, l_slashIndex) + "/" + l_return.substring(l_slashIndex+1);
        }
        return m_dest + l_return;
    }
    
    private void logEvent(int p_type, String p_event)
        throws StorageServerException
    {
        if  (m_logOut != null)
        {
            m_logOut.print(p_event+"\n");
            // Only error messages are kept, and only while a log stream exists. That list feeds
            // reportErrors and reportNumErrors.
            if(p_type==ContentMigration.ERROR)
            {
                m_errors.add(p_event);
            }
        }
    }
    
    private void logCleanup()
    {
        if (m_logOut != null)
        {
            m_logOut.flush();
            if (m_closeLogOut)
                m_logOut.close();
        }
    }
    
    /**
     * These are the event types passed to logEvent. Only ERROR changes state.
     */
    private static int ERROR = 0;
    private static int SUCCESS = 1;
    private boolean m_overWrite;
    private long m_lastModifiedTime;
    private int m_lastModifiedFlag;
    /**
     * This holds the text of every error message logged during the migration, in order.
     */
    private Vector m_errors = new Vector();
    private PrintWriter m_logOut;
    private boolean m_closeLogOut;
    private String m_source, m_dest;
    private File m_sourceDirectory;
    private Directory m_destDirectory;
    private Context m_context;
    private VirtualServer m_virtualServer;
    private ServletContext m_servletContext;
    private MessageBundle m_messageBundle;
    private static final String SOURCE_DIR_NOT_FOUND = "Source Directory not Found";
    private static final String DESTINATION_DIR_NOT_FOUND = "Destination Directory not Found";

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/api/ContentMigration.java#64 $");
    }
    
    /**
     * KEEPLASTMODIFIED, CHANGELASTMODIFIEDTOCURRENT and SETLASTMODIFIEDTOCONSTANT are the values
     * for p_lastModifiedFlag, which changeLastModified reads for each created entry.
     */
    public static final int KEEPLASTMODIFIED = 0;
    public static final int CHANGELASTMODIFIEDTOCURRENT = 1;
    public static final int SETLASTMODIFIEDTOCONSTANT = 2;  //set the LastModified value to the value of the parameter p_lastModifiedTime
}
