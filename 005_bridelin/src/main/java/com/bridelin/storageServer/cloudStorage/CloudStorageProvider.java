package com.bridelin.storageServer.cloudStorage;

import com.bridelin.common.BaseCloudStorageConfigImpl;
import com.bridelin.common.InternalException;

import java.io.InputStream;

/**
 * All logic of interactions with specific cloud storage should
 * be concentrated in this abstraction layer
 */
public interface CloudStorageProvider {

    /**
     * All required initialization of service type specific code for Storage Provider should go here:
     *
     * @param p_connectionObject connection object containing parameters required to create connection
     * @throws InternalException
     */
    void initializeProvider(BaseCloudStorageConfigImpl p_connectionObject) throws InternalException;

    /**
     * Prepares cloud storage service provider implementation to perform a multipart upload.
     *
     * throws InternalException if not called first before {@link #uploadPart(byte[], int)} method.
     *
     * @param p_fileID the file id to upload the parts to
     * @throws InternalException
     */
    void initMultipartUpload(String p_fileID) throws InternalException;

    /**
     * Uploads one part of data of a multipart upload
     *
     * throws InternalException if initMultipartUpload was not called successfully before this method.
     *
     * @param p_partData cloud part body to be uploaded
     * @param p_partNumber order of parts to be assembled
     * @throws InternalException
     */
    void uploadPart(byte[] p_partData, int p_partNumber) throws InternalException, CloudUploadFailedException;

    /**
     * Completes upload of parts. The file is created at its final destination with calling this method.
     *
     * throws InternalException if initMultipartUpload was not called successfully before this method.
     *
     * @throws InternalException
     */
    void completeMultipartUpload() throws InternalException;

    /**
     * Uploads a file to cloud storage destination.
     *
     * @param p_fileID relative path and name of the file to be uploaded.
     * @param p_fileData the file bytes to be uploaded.
     * @throws InternalException
     */
    void uploadFile(String p_fileID, byte[] p_fileData) throws InternalException, CloudUploadFailedException;

    /**
     * Starts reading a file from its cloud storage origin.
     *
     * @param p_fileID identifier of file to be reached for reading.
     * @return input stream object pointing to beginning of the file
     * @throws InternalException
     */
    InputStream startReadingFromFile(String p_fileID) throws InternalException;

    /**
     * Signals to storage provider that he may clear any data of the read file.
     * @throws InternalException
     */
    void finishReadingFile() throws InternalException;

    /**
     * Checks if a file exists in cloud storage implementation.
     *
     * @param p_fileId the file name and path to check
     * @return true if it exists
     * @throws InternalException
     */
    boolean fileExists(String p_fileId) throws InternalException;

    /**
     * Checks if a directory exists that can contain files identified by the provided name and path.
     *
     * @param p_directoryPath path to the directory file would be created
     * @return true if directory exists, false if files cannot be stored there
     * @throws InternalException
     */
    boolean directoryExistsAndHasValidName(String p_directoryPath) throws InternalException;

    /**
     * Gets the size of the specified file in bytes.
     *
     * @param p_fileId the path and name of the file
     * @return the size in bytes
     */
    long getFileSize(String p_fileId) throws InternalException;

    /**
     * Removes a file from cloud storage destination.
     *
     * @param p_FileID identifier of file to be deleted.
     * @throws InternalException
     */
    void deleteFile(String p_FileID) throws InternalException;
}
