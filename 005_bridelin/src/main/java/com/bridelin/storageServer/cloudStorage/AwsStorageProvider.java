/*
 * Stores cloud content in an S3 bucket through jclouds, adding connection handling and S3
 * multipart upload to JcloudBasedStorageProvider. initializeProvider must be called once with an
 * AwsCloudStorageConfigImpl. Each operation then borrows a shared AwsConnection from
 * CloudConnectionCache in startOperation and hands it back in finishOperation. A multipart upload
 * holds that connection from initMultipartUpload through each uploadPart call until
 * completeMultipartUpload, which always releases it. The upload ID, target blob path and collected
 * ETags live in fields between those calls, so one instance carries one upload at a time.
 */
package com.bridelin.storageServer.cloudStorage;

import com.google.common.io.ByteSource;
import com.bridelin.common.AwsCloudStorageConfigImpl;
import com.bridelin.common.BaseCloudStorageConfigImpl;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.io.Payload;
import org.jclouds.io.Payloads;
import org.jclouds.s3.domain.ObjectMetadata;
import org.jclouds.s3.domain.ObjectMetadataBuilder;
import org.jclouds.s3.options.PutObjectOptions;

public class AwsStorageProvider extends JcloudBasedStorageProvider implements CloudStorageProvider
{

    // ============================== Overriden Abstract Methods ==================================================== //
    @Override
    public void initializeProvider( BaseCloudStorageConfigImpl p_connectionParameters) throws InternalException
    {
        if( p_connectionParameters instanceof AwsCloudStorageConfigImpl == false )
        {
            throw new InternalException("Expected instance of TransientCloudStorageConfigImpl. Received "+p_connectionParameters.getClass().getName());
        }
        // A second call fails whatever configuration it carries, so the bucket and relative path
        // passed to the base class stay fixed for the life of the instance.
        if( m_connectionParameters != null )
        {
            throw new InternalException("This provider was already initialized by the core code.");
        }
        /* 
         * Initialize parameters used by plugin.
         * Endpoint is not required. 
         * It is required when you are using other than default datacenter.
         */
        m_connectionParameters = (AwsCloudStorageConfigImpl)p_connectionParameters;
        super.initializeProvider( m_connectionParameters.getBucketName(), m_connectionParameters.getRelativePath() );
    }

    @Override
    protected void startOperation() throws InternalException
    {
        // Only one operation may be open per instance; m_awsConnection is non-null exactly while
        // one is.
        if( m_awsConnection != null )
        {
            throw new InternalException("Trying to start operation when operation is in progress already.");
        }
        
        m_awsConnection = CloudConnectionCache.getInstance().getOrCreateAwsConnection( m_connectionParameters );
        // Adds this provider as a user of the possibly shared connection; startUsing throws if the
        // cached connection has already been closed.
        m_awsConnection.startUsing();
    }
    
    @Override
    protected void finishOperation() throws InternalException
    {
        // Does nothing when no operation is open, so completeMultipartUpload can call it even
        // after its own check has thrown.
        if( m_awsConnection != null )
        {
            m_awsConnection.release();
            m_awsConnection = null;
        }
    }
    
    // ============================== JClouds Multipart Upload Methods ============================================== //

    
    @Override
    public void initMultipartUpload(String p_fileID) throws InternalException
    {
        startOperation();
        // On success the operation stays open for the following uploadPart and
        // completeMultipartUpload calls; only if initiation throws does the finally block release
        // the connection.
        boolean l_initiated = false;
        try
        {
            final ObjectMetadata l_metadata = ObjectMetadataBuilder.create().key( getFullPath( p_fileID ) )
                    .build();

            m_uploadId = getAwsConnection().getClient().initiateMultipartUpload( getAwsConnection().getBucketName(), l_metadata, new PutObjectOptions[] {});
            m_currentlyProcessedBlobID = getFullPath( p_fileID );
            // A new list is made for each upload, so ETags from an earlier upload are not carried
            // over.
            m_eTags = new ArrayList<String>();
            l_initiated = true;
        }
        finally
        {
            if( !l_initiated )
            {
                finishOperation();
            }
        }
    }
    
    @Override
    public void uploadPart( byte[] p_partToUpload, int p_partNumber) throws InternalException, CloudUploadFailedException
    {

        if( ( m_uploadId != null ) && ( m_currentlyProcessedBlobID != null ) )
        { 
            MessageDigest l_digest = null;
            try
            {
                // A fresh digest is made for each part; the MD5 is sent as the part's Content-MD5
                // so the service can check the bytes it received.
                l_digest = MessageDigest.getInstance( "MD5" );
            }
            catch( NoSuchAlgorithmException l_nsae )
            {
                throw new InternalException( "Could not get MD5 message digest type", l_nsae );
            }
            
            l_digest.update( p_partToUpload );
            byte[] l_partMd5Bytes =  l_digest.digest();
    
            final Payload l_partPayload = Payloads.newByteSourcePayload( ByteSource.wrap( p_partToUpload ) );
            // Length and MD5 are taken from the whole array, so the array must hold exactly the
            // part's bytes.
            l_partPayload.getContentMetadata().setContentLength( (long)p_partToUpload.length );
            l_partPayload.getContentMetadata().setContentMD5( l_partMd5Bytes );
    
            try
            {
                // Upload part.
                final String l_partETag = getAwsConnection().getClient().uploadPart( getAwsConnection().getBucketName(), m_currentlyProcessedBlobID, p_partNumber,
                        m_uploadId, l_partPayload );
    
                // ETags are kept in call order, and completeMultipartUpload numbers them by
                // position, not by p_partNumber, so parts must be sent as 1, 2, 3 and so on, each
                // once.
                m_eTags.add( l_partETag );
            }
            catch( Exception l_ex )
            {
                // Any failure of the call is reported with the blob path and upload ID, and the
                // operation stays open.
                throw new CloudUploadFailedException( "Uploading blob " + m_currentlyProcessedBlobID + " failed. Upload ID: " + m_uploadId + " md5: "
                        + new String(l_partMd5Bytes, Charset.defaultCharset()), l_ex );
            }
        }
        else
        {
            throw new InternalException("First of all the multipart upload must be initalized!");
        }
    }
    
    @Override
    public void completeMultipartUpload() throws InternalException
    {
        try
        {
            if( m_uploadId == null )
            {
                throw new InternalException("First of all the multipart upload must be initalized!");
            }
            
            // For three uploaded parts with ETags e1, e2 and e3, the map becomes {1=e1, 2=e2,
            // 3=e3}; LinkedHashMap keeps that ascending order.
            final Map<Integer, String> l_partETags = new LinkedHashMap<Integer, String>( m_eTags.size() );
            for( int i = 0; i < m_eTags.size(); i++ )
            {
                l_partETags.put( i + 1, m_eTags.get( i ) );
            }
            getAwsConnection().getClient().completeMultipartUpload( getAwsConnection().getBucketName(), m_currentlyProcessedBlobID, m_uploadId, l_partETags );
            
            // Cleared only after the service accepts the completion; if the call throws, both keep
            // their values.
            m_currentlyProcessedBlobID = null;
            m_uploadId = null;
        }
        finally
        {
            // The connection is released whether completion succeeds, fails, or was never
            // initiated.
            finishOperation();
        }
    }
    
    // ============================== Getters an Setters Methods ============================================== //

    @Override 
    protected BlobStoreContext getBlobStoreContext() throws InternalException
    {
        // Usable only while an operation is open, since getAwsConnection throws otherwise.
        return getAwsConnection().getBlobStoreContext();
    }
    // ============================== Private Methods ============================================== //
    
    private AwsConnection getAwsConnection() throws InternalException
    {
        if( m_awsConnection != null )
        {
            return m_awsConnection;
        }
        else
        {
            throw new InternalException( "AWS connection not initialized." );
        }
    }
    
    // ============================== Private Attributes ============================================== //
    private AwsConnection m_awsConnection;
    /**
     * Set by a successful initMultipartUpload and cleared by a successful completeMultipartUpload;
     * uploadPart refuses to run while it is null.
     */
    private String m_uploadId = null;

    private List<String> m_eTags = null;
    private String m_currentlyProcessedBlobID;
    private AwsCloudStorageConfigImpl m_connectionParameters;
    
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/cloudStorage/AwsStorageProvider.java#5 $");
    }
}
