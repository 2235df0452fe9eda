/*
 * Carries out the file operations of CloudStorageProvider on a jclouds BlobStore within one
 * container, and adds an optional relative path in front of file ids. Subclasses supply the
 * BlobStoreContext, the startOperation/finishOperation pair, the multipart methods and
 * initializeProvider(BaseCloudStorageConfigImpl). Each remote call here is wrapped by that pair.
 * startReadingFromFile is the exception: when it succeeds, the operation stays open until
 * finishReadingFile. initializeProvider(String, String) must run first, or getContainerName
 * throws.
 */
package com.bridelin.storageServer.cloudStorage;

import com.google.common.io.ByteSource;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang.StringUtils;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.http.HttpResponseException;

/**
 * All cloud storage service providers should provide their own implementation of the
 * CloudStorageProvider interface.
 *
 * This class is the common implementation for jclouds based storage.
 */
public abstract class JcloudBasedStorageProvider implements CloudStorageProvider {

    /**
     * A null or empty relative path makes file ids be used as they are.
     */
    public void initializeProvider(String p_containerName, String p_relativePath) throws InternalException {
        m_containerName = p_containerName;
        m_relativePath = p_relativePath;
    }

    public boolean fileExists(String p_fileID) throws InternalException {
        startOperation();
        boolean l_blobExists = false;
        try {
            l_blobExists = getBlobStoreContext().getBlobStore().blobExists(getContainerName(), getFullPath(p_fileID));
        } finally {
            finishOperation();
        }
        return l_blobExists;
    }

    /**
     * Returns 0 for a missing blob. It makes two store calls, an existence check followed by
     * fetching the blob to read its content length.
     */
    public long getFileSize(String p_fileID) throws InternalException {
        startOperation();
        long l_fileSize = 0L;
        try {
            if (getBlobStoreContext().getBlobStore().blobExists(getContainerName(), getFullPath(p_fileID))) {
                Blob l_blob = getBlobFromStore(p_fileID);
                if (l_blob != null) {
                    l_fileSize = l_blob.getMetadata().getContentMetadata().getContentLength();
                }
            }
        } finally {
            finishOperation();
        }
        return l_fileSize;
    }

    /**
     * Accepts only non-blank paths without "//" or a leading or trailing slash, made of printable
     * ASCII letters, digits, underscores and slashes. For example, "reports/q1_2020" is checked
     * against the store, while "/reports" returns false without starting an operation. The path is
     * not given the relative-path prefix.
     */
    public boolean directoryExistsAndHasValidName(String p_directoryPath) throws InternalException {
        if (StringUtils.isBlank(p_directoryPath) || p_directoryPath.contains("//") || p_directoryPath.startsWith(DIRECTORY_SEPARATOR)
            || p_directoryPath.endsWith(DIRECTORY_SEPARATOR)
            || !StringUtils.isAlphanumeric(p_directoryPath.replace("_", "").replace(DIRECTORY_SEPARATOR, ""))
            || !StringUtils.isAsciiPrintable(p_directoryPath.replace("_", "").replace(DIRECTORY_SEPARATOR, ""))) {
            return false;
        } else {
            startOperation();
            try {
                return getBlobStoreContext().getBlobStore().directoryExists(getContainerName(), p_directoryPath);
            } finally {
                finishOperation();
            }
        }
    }

    /**
     * On success the operation stays open while the caller reads the stream, and finishReadingFile
     * ends it. On failure, finishOperation runs here before the exception is rethrown.
     */
    public InputStream startReadingFromFile(String p_fileID) throws InternalException {
        startOperation();
        try {
            Blob l_blob = getBlobFromStore(p_fileID);
            if (l_blob == null) {
                throw new InternalException("Blob " + getFullPath(p_fileID) + " not found in container " + getContainerName());
            }
            if (l_blob.getPayload() == null) {
                throw new InternalException("Blob " + getFullPath(p_fileID) + " has no payload in container " + getContainerName());
            }
            try {
                return l_blob.getPayload().openStream();
            } catch (IOException l_e) {
                throw new InternalException("Opening file " + getFullPath(p_fileID) + " failed with message " + l_e.getMessage(), l_e);
            }
        } catch (InternalException | RuntimeException l_ex) {
            finishOperation();
            throw l_ex;
        }
    }

    /**
     * Sends the whole array as one blob, with its length, a binary content type and the MD5 of the
     * data as the content MD5. Only HttpResponseException from putBlob becomes
     * CloudUploadFailedException; other failures propagate unchanged.
     */
    public final void uploadFile(String p_fileID, byte[] p_fileData) throws InternalException, CloudUploadFailedException {
        startOperation();
        try {
            BlobStore l_blobstore = getBlobStoreContext().getBlobStore();
            MessageDigest l_digest = null;
            try {
                l_digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException l_nsae) {
                throw new InternalException("Could not get MD5 message digest type", l_nsae);
            }

            l_digest.update(p_fileData);
            byte[] l_fileMd5Bytes = l_digest.digest();

            Blob l_blob = l_blobstore.blobBuilder(getFullPath(p_fileID))
                .payload(ByteSource.wrap(p_fileData))
                .contentLength(p_fileData.length)
                .contentType("application/octet-stream")
                .contentMD5(l_fileMd5Bytes).build();
            try {
                getBlobStoreContext().getBlobStore().putBlob(getContainerName(), l_blob);
            } catch (HttpResponseException l_resEx) {
                throw new CloudUploadFailedException("Uploading blob " + getFullPath(p_fileID) + " md5: " + new String(l_fileMd5Bytes, Charset.defaultCharset()) + " failed.", l_resEx);
            }
        } finally {
            finishOperation();
        }
    }

    public void finishReadingFile() throws InternalException {
        finishOperation();
    }

    public void deleteFile(String p_FileID) throws InternalException {
        startOperation();
        try {
            getBlobStoreContext().getBlobStore().removeBlob(getContainerName(), getFullPath(p_FileID));
        } finally {
            finishOperation();
        }
    }

    protected abstract BlobStoreContext getBlobStoreContext() throws InternalException;

    protected abstract void startOperation() throws InternalException;

    protected abstract void finishOperation() throws InternalException;

    /**
     * With relative path "archive" and id "42" the result is "archive/42"; with an empty or null
     * path it is "42".
     */
    protected String getFullPath(String p_fileId) {
        return StringUtils.isEmpty(getRelativePath()) ? p_fileId : getRelativePath() + DIRECTORY_SEPARATOR + p_fileId;
    }

    /**
     * Throws an unchecked exception, so every operation fails before touching the store if
     * initializeProvider did not run.
     */
    private String getContainerName() {
        if (m_containerName != null) {
            return m_containerName;
        } else {
            throw new RuntimeException("JcloudBasedStorageProvider:189 Cloud storage not initialized.");
        }
    }

    private String getRelativePath() {
        return m_relativePath;
    }

    /**
     * Callers treat a null result as a missing blob.
     */
    private Blob getBlobFromStore(String p_fileID) throws InternalException {
        return getBlobStoreContext().getBlobStore().getBlob(getContainerName(), getFullPath(p_fileID));
    }

    private String m_containerName;
    private String m_relativePath;

    private static final String DIRECTORY_SEPARATOR = "/";

    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/cloudStorage/JcloudBasedStorageProvider.java#5 $"); }

}
