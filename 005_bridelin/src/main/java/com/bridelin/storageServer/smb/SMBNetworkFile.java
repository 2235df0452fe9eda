/*
 * Presents one stored file as a read-only SMB network file. The constructor maps the local name
 * through PathMapper under a security context made for the user. It copies the attributes from an
 * SMBFileInfoUtil record and keeps both the entry and the context. The revision is opened lazily:
 * currentPosition, isEndOfFile, readFile and seekFile call openFile whenever m_revision is null.
 * closeFile drops the revision and rolls back the context. Create, write, truncate and write-open
 * requests all throw IOException, and m_position records where the last read ended or where the
 * last seek landed.
 */
package com.bridelin.storageServer.smb;

import com.starla.smb.info.FileInfo;
import com.starla.smb.server.NetworkFile;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.Revision;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.util.XSSLog;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class SMBNetworkFile
    extends NetworkFile
{
    /**
     * The granted access mode is always 0.
     */
    public SMBNetworkFile(SMBBridelinDeviceContext p_ctx,
                          VirtualServer p_vs,
                          String p_localFileName,
                          String p_remoteName,
                          UserBase p_user)
        throws BridelinException, IOException
    {
        super(p_remoteName);
        init(p_ctx, p_vs, p_localFileName, p_remoteName, p_user, 0);
    }

    public final void closeFile()
        throws IOException
    {
        // Clearing the revision means the next read or seek opens it again through openFile. A
        // rollback failure is rethrown as an IOException that carries the stack trace text.
        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "SMBNetworkFile:84", "closeFile [" + m_file.getName() + "]");
        try
        {
            m_revision = null;
            m_context.rollbackContext();
            return;
        }
        catch (com.bridelin.common.api.BridelinException l_xe)
        {
            throw new IOException(l_xe.getStackTraceAsString());
        }
    }

    /**
     * Opens the revision if none is held, although the returned value comes only from m_position.
     */
    public final long currentPosition()
        throws IOException
    {
        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "SMBNetworkFile:103", "currentPosition [" + m_file.getName() + "] = " + m_position);
        if (m_revision == null)
            openFile(false);
        return m_position;
    }

    /**
     * Writes always fail, so there is nothing to flush.
     */
    public final void flushFile()
    {
        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "SMBNetworkFile:116", "flushFile [" + m_file.getName() + "]");
        return;
    }

    public final boolean isEndOfFile()
        throws IOException
    {
        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "SMBNetworkFile:127", "isEndOfFile [" + m_file.getName() + "]");
        if (m_revision == null)
            openFile(false);
        // End of file means the position equals the size of the open revision.
        return m_position == getSize();
    }

    public void openFile(boolean p_create)
        throws IOException
    {
        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "SMBNetworkFile:151", "openFile [" + m_file.getName() + "]");
        // A second open while a revision is held is rejected, so the lazy callers test m_revision
        // before they call this method.
        if (p_create)
            throw new IOException("Unable to create file");
        if (m_revision != null)
            throw new IOException("File already open");
        try
        {
            // Only File entries get a revision, and -1 is passed to getRevision. Any other entry
            // leaves m_revision null, and getSize then uses the entry's own size.
            if (m_file instanceof File)
                if (m_revision == null)
                    m_revision = ((File) m_file).getRevision(-1);
            return;
        }
        catch (com.bridelin.common.api.BridelinException l_xe)
        {
            throw new IOException(l_xe.getStackTraceAsString());
        }
    }

    protected void openFileForWrite()
        throws IOException
    {
        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "SMBNetworkFile:175", "openFileForWrite [" + m_file.getName() + "]");
        throw new IOException("Unable to open file for write");
    }

    /**
     * Returns the number of bytes copied into buf at arrayPos. Reads past the end are clipped to
     * the size. If filePos is beyond the size, the length is zero and nothing is copied.
     */
    public final int readFile(byte buf[], int len, int arrayPos, long filePos)
        throws IOException
    {
        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "SMBNetworkFile:194", "readFile len=" + len +
                       " arraypos=" + arrayPos + " filepos=" + filePos);
        if (m_revision == null)
            openFile(false);
        // The length is clipped to the size. With size 100, filePos 90 and len 20 it gives 10
        // bytes. With filePos 120 it gives max(0, -20) = 0. When there is no revision the length
        // stays 0.
        long l_readLength = 0L;
        if (m_revision != null)
        {
            l_readLength = (long) len;
            long l_size = getSize();
            if (filePos + (long) len > l_size)
                l_readLength = Math.max(0L, l_size - filePos);
            // The cast is in range because the length never exceeds len.
            ByteArrayOutputStream l_stream = new ByteArrayOutputStream((int) l_readLength);
            try
            {
                try
                {
                    m_revision.getBytesWithoutClosing(l_stream,
                                                      filePos, l_readLength,
                                                      false, false, true, false);
                }
                finally
                {
                    // closeAfterRepeatedReads runs even when the read throws.
                    if (m_revision != null)
                        m_revision.closeAfterRepeatedReads();
                }
            }
            catch (com.bridelin.common.api.BridelinException l_xe)
            {
                throw new IOException(l_xe.getStackTraceAsString());
            }
            // The copy takes exactly l_readLength bytes, so the revision must have written at
            // least that many into the stream.
            System.arraycopy(l_stream.toByteArray(), 0, buf, arrayPos, (int) l_readLength);
        }
        // The position moves to the end of what was read. With no revision it moves to filePos.
        m_position = filePos + l_readLength;
        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "SMBNetworkFile:222",
                       "readFile [" + m_file.getName() + "]" +
                       " read length " + l_readLength + ", newPos=" + m_position);
        return (int) l_readLength;
    }

    @Override
    public final long seekFile(long pos, int typ)
        throws IOException
    {
        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "SMBNetworkFile:237",
                       "seekFile [" + m_file.getName() + "] pos=" + pos +
                       ", type=" + typ);
        if (m_revision == null)
            openFile(false);
        // Type 0 seeks from the start, type 1 from the current position and type 2 from the end. A
        // target outside 0 to size is ignored and the position stays. With size 100 and position
        // 40, type 1 with pos 70 targets 110 and is ignored. Type 2 with pos -10 gives 90, while
        // any positive pos is rejected. An unknown type leaves the position unchanged.
        long l_currentLength = getSize();
        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "SMBNetworkFile:238",
                       "seekFile" + " curlen=[" + l_currentLength +
                       "] curpos=[" + m_position + "]" + ", pos=[" + pos + "]");
        switch (typ)
        {
        case 0:	// from start of file
            if (pos <= l_currentLength && pos >= 0L)
                m_position = pos;
            break;

        case 1:	// from current position
            if (currentPosition() + pos >= 0L &&
                currentPosition() + pos <= l_currentLength)
                m_position += pos;
            break;

        case 2:	// from end of file
            if (l_currentLength + pos >= 0L &&
                l_currentLength + pos <= l_currentLength)
                m_position = l_currentLength + pos;
            break;
        }
        return currentPosition();
    }

    public final void truncateFile(long siz)
        throws IOException
    {
        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "SMBNetworkFile:285", "truncateFile [" + m_file.getName() + "]");
        // Truncation is never supported.
        throw new IOException("Unable to truncate file");
    }

    public final void writeFile(byte buf[], int len, int pos, long offset)
        throws IOException
    {
        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "SMBNetworkFile:302", "writeFile [" + m_file.getName() + "]");
        // Every write fails, which keeps the file read-only.
        throw new IOException("Unable to write to file");
    }

    /**
     * An unmapped name throws FileNotFoundException. The finally block then rolls back the context
     * that was just created.
     */
    private void init(SMBBridelinDeviceContext p_ctx,
                      VirtualServer p_vs,
                      String p_localFileName,
                      String p_remoteName,
                      UserBase p_user,
                      int p_mode)
        throws BridelinException, FileNotFoundException
    {
        ContextImpl l_context = null;
        try
        {
            l_context = (ContextImpl) ContextFactory.create(p_user, new Properties());
            PathMapper l_pm = new PathMapper();
            l_pm.map(p_vs, p_localFileName, l_context);
            if (l_pm.isMapped() == false) throw new FileNotFoundException();
            FileSystemEntry l_file = l_pm.getMappedEntry();
            FileInfo l_info = SMBFileInfoUtil.newFileInfo(p_ctx, l_file);
            setAttributes(l_info.getFileAttributes());
            if (l_info.hasCreationDateTime())
                setCreationDate(l_info.getCreationDateTime());
            setFileId(l_info.getFileId());
            setFileSize(l_info.getSize());
            setFullName(l_info.getPath());
            setName(l_info.getFileName());
            setGrantedAccess(p_mode);
            if (l_info.hasModifyDateTime())
                setModifyDate(l_info.getModifyDateTime());
            // The context is handed to the field and the local is nulled, so the finally block
            // rolls back only on a failure path.
            m_context = l_context;
            m_file = l_file;
            l_context = null;
            if (XSSLog.m_bAdminTrace)
                XSSLog.log(35, "SMBNetworkFile:349",
                           "" + "constructor: " +
                           "fullname=[" + getFullName() + "], " +
                           "name=[" + getName() + "], " +
                           "localname=[" + l_file.getName() + "]");
        }
        finally
        {
            if (l_context != null)
                l_context.rollbackContext();
        }
        return;
    }

    /**
     * Uses the revision's size while one is open and otherwise the entry's size. A storage error
     * is rethrown as IOException.
     */
    private long getSize()
        throws IOException
    {
        long l_size = 0L;
        try
        {
            l_size = m_revision != null ? m_revision.getSize() : m_file.getEntrySize();
            return l_size;
        }
        catch (com.bridelin.common.api.BridelinException l_xe)
        {
            throw new IOException(l_xe.getStackTraceAsString());
        }
    }

    /**
     * Byte offset after the last read or seek.
     */
    private long m_position = 0L;
    private FileSystemEntry m_file;
    /**
     * Held from construction until closeFile rolls it back.
     */
    private ContextImpl m_context;
    /**
     * Null until openFile runs, and null again after closeFile.
     */
    private Revision m_revision;
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/smb/SMBNetworkFile.java#39 $");
    }
}
