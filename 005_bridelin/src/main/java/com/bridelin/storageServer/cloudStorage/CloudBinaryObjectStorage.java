/*
 * Stores one blob, named by a string id, through a CloudStorageProvider, and allows only
 * sequential reads and writes on top of the open/close protocol of BinaryObjectStorage. For
 * reading, openBinaryObjectForRead gets a stream from the provider while the read index is zero.
 * Both getBytes methods then take bytes only at the current read index and advance it, and
 * closeBinaryObjectAfterRead closes the stream, tells the provider and resets the index. For
 * writing, putBytes buffers bytes and, once the buffer would pass the write cache size, turns the
 * upload into a multipart upload and sends full parts. closeBinaryObjectAfterWrite then sends the
 * rest as a last part or as one single-file upload, and any upload failure deletes the blob and is
 * rethrown as InternalException.
 */
package com.bridelin.storageServer.cloudStorage;

import com.bridelin.common.BinaryObjectStorage;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.ByteWritingException;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class CloudBinaryObjectStorage extends BinaryObjectStorage {

    /**
     * The write cache size is also the part size for multipart uploads and must be positive. The
     * blob id is not checked, but a null id makes every open call fail its id comparison.
     */
    public CloudBinaryObjectStorage(CloudStorageProvider p_provider, String p_blobId, long p_writeCacheSize) throws InternalException {
        if (p_provider == null) {
            throw new InternalException("Received null p_provider.");
        }
        if (p_writeCacheSize <= 0L) {
            throw new InternalException("Invalid memory consumption value specified: " + p_writeCacheSize);
        }
        m_writeCacheSize = p_writeCacheSize;
        m_provider = p_provider;
        m_blobId = p_blobId;
    }

    public boolean exists() throws InternalException { return getProvider().fileExists(m_blobId); }

    public long getSize() throws InternalException { return getProvider().getFileSize(m_blobId); }

    public void delete() throws InternalException {
        getProvider().deleteFile(m_blobId);
        logTrace("Deleted blob ID " + m_blobId);
    }

    /**
     * The numeric id must match the stored string id, so blob "42" accepts only 42. A stream is
     * fetched only when nothing has been read yet, so a second open after a partial read keeps the
     * current stream and position.
     */
    public void openBinaryObjectForRead(int p_blobID) throws InternalException {
        if (!StringUtils.equals(m_blobId, Integer.toString(p_blobID))) {
            throw new InternalException("Blob ID from param " + p_blobID + " differs from currently processed blob ID " + m_blobId);
        }
        super.openBinaryObjectForRead(p_blobID);

        if (m_indexOfRead < 0L) {
            throw new InternalException("Ivalid value of read index detected: " + m_indexOfRead + " File ID " + p_blobID);
        } else if (m_indexOfRead == 0L) {
            if (getProvider().fileExists(m_blobId)) {
                m_inputStreamForGetBytes = getProvider().startReadingFromFile(m_blobId);
                logTrace("Starting reading blob ID " + p_blobID);
            } else {
                throw new InternalException("Blob " + m_blobId + " not found in cloud storage " + getProvider().getClass().getSimpleName());
            }
        }
        // Catches a provider that returns null from startReadingFromFile.
        if (m_inputStreamForGetBytes == null)
            throw new InternalException("Received null input stream from cloud provider implementation for " + getProvider().getClass().getSimpleName() + " when trying to read from file with ID " + p_blobID);
    }

    /**
     * The stream is closed before the provider is told the read is finished. The trace message
     * reports the total before the read index is reset to zero, so the next open fetches a fresh
     * stream.
     */
    public void closeBinaryObjectAfterRead() throws InternalException {
        if (m_inputStreamForGetBytes != null) {
            try {
                m_inputStreamForGetBytes.close();
            } catch (IOException l_e) {
                throw new InternalException("Closing input stream of blob " + m_blobId + " failed.", l_e);
            }
        }
        m_inputStreamForGetBytes = null;
        getProvider().finishReadingFile();
        super.closeBinaryObjectAfterRead();
        logTrace("Finished reading blob ID " + m_blobId + ". Total bytes read: " + m_indexOfRead);
        m_indexOfRead = 0L;
    }

    /**
     * Copies up to p_length bytes into p_out in chunks of at most BUF_SIZE and stops early at end
     * of stream. It returns the count and advances the read index by it. For example, a p_length
     * of 70000 reads 32768, then 32768, then 4464.
     */
    public long getBytes(long p_fileStartPosition, OutputStream p_out, long p_length) throws ByteWritingException {
        // Only the current read index is accepted, because the cloud stream cannot seek.
        if (p_fileStartPosition != m_indexOfRead) {
            throw new ByteWritingException(m_indexOfRead, "Random access reading not enabled for cloud BLOBs. Attempted read at " + p_fileStartPosition + ", expected " + m_indexOfRead, null);
        }
        long l_totalRead = 0L;
        // Uses the inherited open flag, which is set by openBinaryObjectForRead.
        if (!m_blobOpen) {
            throw new ByteWritingException(0L, "Open for read was not called for blob " + m_blobId, null);
        } else {
            try {
                byte[] l_buf = new byte[BUF_SIZE];
                int l_readNumber = BUF_SIZE;
                // A zero or negative p_length leaves l_readNumber at or below zero, so the loop is
                // skipped and 0 is returned.
                if (p_length < l_readNumber) {
                    l_readNumber = (int) p_length;
                }
                while (l_totalRead < p_length && l_readNumber > 0) {
                    int l_readBytes = m_inputStreamForGetBytes.read(l_buf, 0, l_readNumber);
                    // End of stream (-1), and also a zero-byte read, ends copying with the bytes
                    // gathered so far.
                    if (l_readBytes <= 0) {
                        break;
                    }
                    // A short read writes only the filled prefix of the buffer.
                    if (l_readBytes < l_readNumber) {
                        l_totalRead += l_readBytes;
                        byte[] l_bufShort = new byte[l_readBytes];
                        for (int i = 0; i < l_bufShort.length; i++) {
                            l_bufShort[i] = l_buf[i];
                        }
                        p_out.write(l_bufShort, 0, l_bufShort.length);
                    } else {
                        p_out.write(l_buf, 0, l_readBytes);
                        l_totalRead += l_readBytes;
                    }
                    // Asks for the smaller of BUF_SIZE and what is still owed, and reaches zero
                    // once p_length bytes are copied.
                    long l_left = Math.max(p_length - l_totalRead, 0L);
                    if (l_left > BUF_SIZE) {
                        l_readNumber = BUF_SIZE;
                    }
                    else {
                        l_readNumber = (int) l_left;
                    }
                }
            } catch (SocketException l_se) {
                throw new ByteWritingException(l_totalRead, getReadingErrorDetails(), l_se);
            } catch (IOException e) {
                throw new ByteWritingException(l_totalRead, getReadingErrorDetails(), e);
            }
        }
        m_indexOfRead += l_totalRead;
        return l_totalRead;
    }

    /**
     * Fills p_bytes from p_arrayPosition with up to p_bufferLength bytes, stopping at end of stream
     * or when p_bufferLength bytes have been read.
     */
    public int getBytes(long p_fileStartPosition, byte[] p_bytes, int p_arrayPosition, int p_bufferLength) throws ByteWritingException {
        int l_totalRead = 0;
        // Same sequential-only rule as the stream variant.
        if (p_fileStartPosition != m_indexOfRead) {
            throw new ByteWritingException(l_totalRead, "Random access reading not enabled for cloud BLOBs. Attempted read at " + p_fileStartPosition + ", expected " + m_indexOfRead, null);
        }
        boolean l_continueReading = true;
        int l_arrayPositionToWrite = p_arrayPosition;
        int l_bytesToRead = p_bufferLength;
        while (l_continueReading) {
            try {
                // Each pass allocates a buffer for the bytes still requested. A p_bufferLength of
                // 0 requests nothing, read returns 0, and the method returns 0.
                byte[] l_bytesForOneRead = new byte[l_bytesToRead];
                int l_read = m_inputStreamForGetBytes.read(l_bytesForOneRead, 0, l_bytesToRead);
                // A zero or -1 result ends the loop and keeps whatever was already copied.
                if (l_read == 0) {
                    l_continueReading = false;
                    continue;
                }
                if (l_read == -1) {
                    l_continueReading = false;
                    continue;
                }
                if (l_read > 0) {
                    // Refuses to write past the end of p_bytes. Nothing from this read is copied,
                    // and the read index is not advanced.
                    if (l_arrayPositionToWrite + l_read > p_bytes.length) {
                        throw new ByteWritingException(l_totalRead, "Read too much from stream: " + l_read + " array pos: " + p_arrayPosition + ", array size: " + p_bytes.length, null);
                    }
                    // For example, with p_bufferLength 100 a first read of 60 leads to a request
                    // for 40, and a read of 40 then ends the loop with 100 bytes.
                    if (l_totalRead + l_read == p_bufferLength) {
                        l_continueReading = false;
                    }
                    else {
                        l_continueReading = true;
                        // The next request asks for the rest of p_bufferLength.
                        l_bytesToRead = p_bufferLength - (l_totalRead + l_read);
                    }
                    for (int i = 0; i < l_read; i++) {
                        p_bytes[l_arrayPositionToWrite + i] = l_bytesForOneRead[i];
                    }
                    l_arrayPositionToWrite += l_read;
                    l_totalRead += l_read;
                }
                else {
                    // Rejects any negative count other than -1.
                    throw new ByteWritingException(l_totalRead, "Received invalid read bytes number from stream: " + l_read, null);
                }
            } catch (IOException l_ex) {
                throw new ByteWritingException(l_totalRead, getReadingErrorDetails(), l_ex);
            }
        }
        // Advances the read index by the bytes copied, so the next call must start where this one
        // ended.
        m_indexOfRead += Math.max(l_totalRead, 0);
        return Math.max(l_totalRead, 0);
    }

    /**
     * The existence check runs after the superclass open and refuses to overwrite a blob. The
     * write index, part counter, multipart flag and buffer are reset, so each write session starts
     * from nothing.
     */
    public void openBinaryObjectForWrite(int p_blobID) throws InternalException {
        if (!StringUtils.equals(m_blobId, Integer.toString(p_blobID))) {
            throw new InternalException("Blob ID from param " + p_blobID + " differs from currently processed blob ID " + m_blobId);
        }
        super.openBinaryObjectForWrite(p_blobID);
        if (exists()) {
            throw new InternalException("CloudBinaryObjectStorage:215 - Trying to overwrite blob " + p_blobID);
        }
        m_indexWritten = 0L;
        m_partNumber = 0;
        m_multipartUploadInProgress = false;
        m_dataPartToUpload = new ByteArrayOutputStream();
        logTrace("Starting upload of blob ID " + p_blobID);
    }

    /**
     * If putBytes never passed the part size, the whole buffer, possibly empty, is sent with one
     * uploadFile call. Otherwise any bytes left over are sent as the last numbered part before the
     * multipart upload is completed.
     */
    public void closeBinaryObjectAfterWrite() throws InternalException {
        if (m_multipartUploadInProgress) {
            // An empty leftover buffer sends no extra part, for example when the data was an exact
            // multiple of the part size.
            if (m_dataPartToUpload.size() > 0) {
                m_partNumber++;
                byte[] l_dataToUpload = m_dataPartToUpload.toByteArray();
                try {
                    getProvider().uploadPart(l_dataToUpload, m_partNumber);
                    logTrace("Persisted " + m_indexWritten + " bytes to blob ID " + m_blobId);
                } catch (CloudUploadFailedException l_e) {
                    cleanupUploadAndRethrowException(l_e);
                }
            }
            getProvider().completeMultipartUpload();
        } else {
            byte[] l_dataToUpload = m_dataPartToUpload.toByteArray();
            try {
                getProvider().uploadFile(m_blobId, l_dataToUpload);
            } catch (CloudUploadFailedException l_e) {
                cleanupUploadAndRethrowException(l_e);
            }
        }
        logTrace("Uploaded blob ID " + m_blobId + ". Written total " + m_indexWritten + " bytes");
        // Resets the write state so a later session cannot continue the old part numbering.
        m_indexWritten = 0L;
        m_multipartUploadInProgress = false;
        super.closeBinaryObjectAfterWrite();
    }

    /**
     * Appends at the write index. While the buffer plus the new bytes exceed the part size, it
     * fills the buffer to exactly the part size, uploads it as the next part and goes on with the
     * remainder. For example, with a part size of 100 and 30 bytes buffered, putting 250 bytes
     * sends 30+70, then 100, and leaves 80 buffered.
     */
    public void putBytes(long p_position, byte[] p_bytes) throws InternalException {
        if (p_position != m_indexWritten) {
            throw new InternalException("Writing index specified by parameter as " + p_position + " should be " + m_indexWritten);
        }
        byte[] l_bytes = p_bytes;
        while (m_dataPartToUpload.size() + l_bytes.length > getPartSizeForMultipartUpload()) {
            m_multipartUploadInProgress = true;
            long l_maxSizeToAddLong = getPartSizeForMultipartUpload() - m_dataPartToUpload.size();
            // Clamps the room left to int range, because the part size is a long.
            int l_maxSizeToAdd = l_maxSizeToAddLong > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) l_maxSizeToAddLong;
            try {
                m_dataPartToUpload.write(ArrayUtils.subarray(l_bytes, 0, l_maxSizeToAdd));
            } catch (IOException l_e) {
                throw new InternalException(l_e);
            }
            // The part counter is still zero only for the first part cut from the stream.
            if (m_partNumber == 0) {
                getProvider().initMultipartUpload(m_blobId);
            }
            m_partNumber++;
            try {
                getProvider().uploadPart(m_dataPartToUpload.toByteArray(), m_partNumber);
                logTrace("Persisted " + m_indexWritten + " bytes to blob ID " + m_blobId);
            } catch (CloudUploadFailedException l_e) {
                cleanupUploadAndRethrowException(l_e);
            }
            // Starts an empty buffer for the next part.
            m_dataPartToUpload = new ByteArrayOutputStream();

            // Keeps only the bytes that did not fit into the part just sent.
            l_bytes = ArrayUtils.subarray(l_bytes, l_maxSizeToAdd, l_bytes.length);
        }
        try {
            m_dataPartToUpload.write(l_bytes);
        } catch (IOException l_e) {
            throw new InternalException(l_e);
        }
        // Advances by the full input length, whatever number of parts were sent on the way.
        m_indexWritten += p_bytes.length;
    }

    public String getFileForVirusScan() throws InternalException {
        return null;
    }

    /**
     * The part size is the write cache size given to the constructor.
     */
    private long getPartSizeForMultipartUpload() throws InternalException {
        return m_writeCacheSize;
    }

    /**
     * Deletes the blob where it can. A failure to delete is only logged, so the upload error is
     * always the one thrown, together with the number of bytes written.
     */
    private void cleanupUploadAndRethrowException(CloudUploadFailedException l_cufe) throws InternalException {
        try {
            getProvider().deleteFile(m_blobId);
        } catch (Exception l_ex) {
            XSSLog.logException(0, "CloudBinaryObjectStorage:237", l_ex);
        }
        throw new InternalException("Upload of blob " + m_blobId + " failed after uploaded " + m_indexWritten + " bytes.", l_cufe);
    }

    private CloudStorageProvider getProvider() { return m_provider; }

    private String getReadingErrorDetails() {
        return "Reading of blob " + m_blobId + " failed after reading " + m_indexOfRead + " bytes.";
    }

    /**
     * Tracing is on when the global file-system trace flag is set or the runtime property is true.
     * The property defaults to false and is read on each call.
     */
    private void logTrace(String p_msg) {
        if (XSSLog.m_bFileSysEntryTrace || RuntimeProperties.getInstance().getBooleanValue("CloudBinaryObjectStorage.tracingEnabled", false))
            XSSLog.log(17, "CloudBinaryObjectStorage:307", p_msg);
    }

    /**
     * Part size in bytes, always positive.
     */
    private long m_writeCacheSize;
    /**
     * Number of the last part sent. Zero means no multipart upload has started.
     */
    private int m_partNumber = 0;
    private InputStream m_inputStreamForGetBytes = null;
    /**
     * Bytes accepted by putBytes so far, and the position the next putBytes must name.
     */
    private long m_indexWritten = 0L;
    /**
     * Bytes consumed from the read stream, and the position the next getBytes must name.
     */
    private long m_indexOfRead = 0L;
    /**
     * Largest chunk the stream variant of getBytes reads at once.
     */
    private static final int BUF_SIZE = 32768;
    private CloudStorageProvider m_provider;
    /**
     * Bytes not yet uploaded, never more than one part.
     */
    private ByteArrayOutputStream m_dataPartToUpload = new ByteArrayOutputStream();
    private String m_blobId;
    /**
     * Set once any part has been cut from the stream, and chooses how closeBinaryObjectAfterWrite
     * finishes.
     */
    private boolean m_multipartUploadInProgress = false;

    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/cloudStorage/CloudBinaryObjectStorage.java#7 $"); }
}
