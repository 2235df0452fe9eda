package com.bridelin.storageServer.download;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.StorageServerContextFreeException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.BandwidthAdministrator;
import com.bridelin.storageServer.api.BandwidthExceededException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.batchedProcessing.ZipOutput;
import com.bridelin.util.RuntimeProperties;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Represents a ZIP file for archiving, written in chunks to a ZipOutput.
 */

public class Archive
{

    /**
     * The buffer starts at twice the chunk size because it is flushed once it holds BUFFER_SIZE
     * bytes and may overshoot a little before that.
     */
    public Archive(ZipOutput p_zipOutput, String p_encoding, TimeZone p_userTimeZone)
        throws StorageServerContextFreeException
    {
        try
        {
            m_zipOutput = p_zipOutput;
            m_userTimeZone = p_userTimeZone;
            m_byteOut = new ByteArrayOutputStream(BUFFER_SIZE * 2);
            m_zip = new ZipOutputStream(m_byteOut,p_encoding);
        }
        catch (IOException l_ioe)
        {
            throw new StorageServerContextFreeException("Archive: 112 - IOException caught while creating a ChunkedArchive.  Error message is: " + l_ioe.getMessage());
        }
    }

    /**
     * Adds the given file to the Archive, using the given filename as the filename for the file in the zip.
     *
     * Please note that this method closes the content stream of the given file itself.
     *
     * @param p_file the file to add to the ChunkedArchive.
     * @param p_filename the filename to use as the filename in the ChunkedArchive.
     */
    public void addFileToArchive(FileSystemFile p_file, String p_filename)
        throws BridelinException
    {
        if (p_file == null)
        {
            throw new StorageServerContextFreeException("Archive.addFileToArchive(): 75 - Null file passed into addFileToArchive.");
        }

        Timestamp l_ts = p_file.getLastUpdateTimestamp();
        Calendar  l_userCal = Calendar.getInstance(m_userTimeZone);
        Calendar  l_thisCal = Calendar.getInstance();

        //Shift the timestamp by the difference between the user's and the server's raw GMT offsets
        long l_longTs = l_ts.getTime();
        // Only raw offsets are used, so daylight saving is ignored. Example: user at GMT+2 and
        // server at GMT+0 moves the time forward 7,200,000 ms.
        l_longTs = l_longTs + l_userCal.getTimeZone().getRawOffset() - l_thisCal.getTimeZone().getRawOffset();

        ZipEntry l_zipEntry = new ZipEntry(p_filename);

        l_zipEntry.setTime(l_longTs);

        try
        {
            m_zip.putNextEntry(l_zipEntry);
            // A zero-length file skips the loop, so only an empty entry is written.
            long l_bytesLeftToRead = p_file.getEntrySize();
            final long l_fileSize = l_bytesLeftToRead;

            while (l_bytesLeftToRead > 0)
            {
                try
                {
                    // Copies at most BUFFER_SIZE bytes from the current offset. With 150,000 bytes
                    // and a 65,536 buffer the reads start at 0, 65,536 and 131,072, and the last
                    // one copies 18,928 bytes.
                    p_file.getFileContentWithoutClosing(
                    m_zip,
                    l_fileSize - l_bytesLeftToRead,
                    Math.min(BUFFER_SIZE, l_bytesLeftToRead),
                    false, /* Don't close output stream */
                    true /* Do not touch the entry */,
                    false /* Do not set Last-Accessed timestamp */);
                }
                catch (BridelinException p_ex)
                {
                    throw new StorageServerContextFreeException("Getting content of file " + p_filename + " failed.", p_ex);
                }

                // Subtracting the full buffer size can push the value below zero on the final
                // pass, which ends the loop.
                l_bytesLeftToRead -= BUFFER_SIZE;
                if (m_byteOut.size() >= BUFFER_SIZE)
                {
                    // Compressed bytes are passed on in chunks whenever the buffer reaches
                    // BUFFER_SIZE, so memory stays near one chunk per archive.
                    m_zipOutput.flushChunks(m_byteOut);
                    m_byteOut.reset();
                }
            }
            m_zip.closeEntry();
        }
        catch (IOException p_ex)
        {
            throw new StorageServerContextFreeException("Adding file " + p_filename + " to archive failed.", p_ex);
        }
        finally
        {
            //Cleans up after itself.
            if (p_file != null)
            {
                // Runs on both success and failure, so the caller must not use the file content
                // after this call.
                p_file.closeAfterReadContent();
            }
        }

        // Counts only entries that finished writing; finish() uses this to decide whether to write
        // the zip directory.
        m_numberOfFilesInArchive++;
    }
    
    /**
     * Adds files to the Archive.
     * @param p_filesToArchive List of full file names of files to add to the archive
     * @param p_virtualServer virtual server from which to take files to add to archive
     */
    public void addFilesToArchive(final List<String> p_filesToArchive, VirtualServer p_virtualServer, Context p_context) throws BridelinException 
    {
        for (String l_currEntry : p_filesToArchive)
        {
            FileSystemEntry l_entry = FileSystem.findEntry(p_virtualServer, l_currEntry, false, p_context);
            if (l_entry instanceof FileSystemFile) //check for parent directory bandwidth
            {
                // The quota is checked per parent directory, and each file is checked on its own
                // against usage so far in the period.
                FileSystemDirectory l_dirParent = (FileSystemDirectory) FileSystem.findEntry(l_entry.getVirtualServer(), FileSystemUtil.getParentFullName(l_entry.getName()), false, p_context);
                if (isBandwidthQuotaExceeded(l_dirParent, ((FileSystemFile)l_entry).getSizeOfFileVersion(), p_context)) 
                {
                    //if bandwidth is exceeded, cancel the job
                    try
                    {
                        // On a quota failure the streams are closed without calling finish(), so
                        // no usable archive is produced.
                        m_zip.close();
                        m_byteOut.close();
                    }
                    catch (Exception l_exc)
                    {
                        //It is not critical here
                        CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_exc);
                    }
                    throw new BandwidthExceededException(p_context);
                }
                //do the work
                addFileToArchive((FileSystemFile) l_entry, FileSystemUtil.getBaseName(l_entry.getName()));
            }
            else 
            {
                // Anything that is not a file, including a path with no entry, stops the whole
                // batch; files added before it stay in the archive.
                throw new StorageServerException("Attemt to archive non-file or not existing entry " + l_currEntry, p_context);
            }
        }
    }

    /**
     * Flushes the necessary buffers and files, and closes the chunked archive.
     */
    public void finish()
        throws StorageServerContextFreeException
    {
        try
        {
            // finish() is skipped when the archive is empty, so the output then holds no zip
            // directory.
            if (m_numberOfFilesInArchive > 0)
            {
                m_zip.finish();
            }
            // Sends whatever is still buffered below the chunk threshold, including the zip
            // directory written just above.
            m_zipOutput.flushChunks(m_byteOut);
            m_zipOutput.finish();
        }
        catch (IOException l_ioe)
        {
            throw new StorageServerContextFreeException("Archive: 177 - IOException caught while flushing chunks.  Error message is: " + l_ioe.getMessage(), l_ioe);
        }
        catch (BridelinException l_xe)
        {
            throw new StorageServerContextFreeException("Archive: 183 - BridelinException caught while flushing chunks.  Error message is: " + l_xe.getMessage(), l_xe);
        }
        finally
        {
            try
            {
                m_byteOut.close();
            }
            catch (IOException l_ioe)
            {
                throw new StorageServerContextFreeException("Archive: 184 - IOException caught while closing output stream.  Error message is: " + l_ioe.getMessage(), l_ioe);
            }
        }
    }

    private static boolean isBandwidthQuotaExceeded(FileSystemDirectory p_dirParent,
                                               long p_quotaNeeded,
                                               Context p_context)
            throws BridelinException 
    {
        // Limits are enforced only for modes 1 and 3, and a file of size zero is never checked.
        if ((Parameters.getBandwidthLimitsEnabled() == 1
             || Parameters.getBandwidthLimitsEnabled() == 3)
               && p_quotaNeeded != 0)
        {
            long l_bandwidthUsed = BandwidthAdministrator.getPeriodBandwidthUsed(p_dirParent, p_context);
            long l_bandwidthQuota = BandwidthAdministrator.getApplicableBandwidthQuota(p_dirParent, p_context);

            // A quota of zero or less means no limit.
            if (l_bandwidthQuota > 0 && (l_bandwidthUsed + p_quotaNeeded > l_bandwidthQuota))
            {
                return true;
            }
        }
        return false;
    }

    private ZipOutputStream m_zip; // Zip archive
    private ByteArrayOutputStream m_byteOut; //output stream
    private ZipOutput m_zipOutput; // Output device

    private int m_numberOfFilesInArchive = 0; //Stores the number of files added to the archive.  Used for deciding how to close the archive.

    private TimeZone m_userTimeZone;

    /**
     * Read once when the class loads; defaults to 65,536 bytes.
     */
    private static final int BUFFER_SIZE = RuntimeProperties.getInstance()
            .getIntegerValue("Archive.bufferSize", 65536);

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/download/Archive.java#6 $");
    }
} // class Archive
