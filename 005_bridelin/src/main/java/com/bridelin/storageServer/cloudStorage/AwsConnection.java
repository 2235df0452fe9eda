/*
 * Holds one jclouds S3 client and BlobStoreContext built from an AWS storage configuration and
 * shares them among users by a reference count. Each user calls startUsing before its work and
 * release afterwards. The release that brings the count to zero or below closes both resources and
 * clears the fields, after which startUsing refuses the object. finalize closes the resources if
 * they were never released.
 */
package com.bridelin.storageServer.cloudStorage;

import com.bridelin.common.AwsCloudStorageConfigImpl;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.jclouds.ContextBuilder;
import org.jclouds.aws.s3.AWSS3Client;
import org.jclouds.blobstore.BlobStoreContext;

public class AwsConnection
{
    
    /**
     * Closes the resources only when release has not already done so, since release nulls both
     * fields.
     */
    @Override
    protected void finalize() throws InternalException
    {
        if( ( m_awsS3Client != null ) && ( m_blobStoreContext != null ) )
        {
            try
            {
                m_awsS3Client.close();
            }
            catch( IOException l_ioe )
            {
                throw new InternalException( "AwsConnection:60", l_ioe );
            }
            m_blobStoreContext.close();
        }
    }
    
    public synchronized void startUsing() throws InternalException
    {
        // Once release has cleared the fields the connection cannot be used again; a new instance
        // is needed.
        if( ( m_awsS3Client != null ) && ( m_blobStoreContext != null ) )
        {
            // The count starts at 0 and the constructor does not add to it, so the first user
            // brings it to 1.
            ++m_referenceCount;
        }
        else
        {
            throw new InternalException( "Attempt to use already flushed connection." );
        }
    }
    
    public void release() throws InternalException
    {
        boolean l_closeAllResources = false;
        AWSS3Client l_awsS3Client = null;
        BlobStoreContext l_blobStoreContext = null;
        
        // The fields are taken and cleared inside the lock so exactly one releasing thread gets to
        // close them, while the closing itself runs outside the lock. For example, after two
        // startUsing calls the first release leaves 1 and closes nothing; the second reaches 0 and
        // closes both.
        synchronized( this )
        {
            --m_referenceCount;
            l_closeAllResources = ( m_referenceCount <= 0 ) && ( m_awsS3Client != null ) && ( m_blobStoreContext != null );
            if( l_closeAllResources )
            {
                l_awsS3Client = m_awsS3Client;
                l_blobStoreContext = m_blobStoreContext;
                m_awsS3Client = null;
                m_blobStoreContext = null;
                m_connectionParameters = null;
            }
        }
        
        if( l_closeAllResources )
        {
            if( ( l_awsS3Client == null ) || ( l_blobStoreContext == null ) )
            {
                throw new InternalException( "Received empty resources for closing." );
            }
            else
            {
                try
                {
                    l_awsS3Client.close();
                }
                catch( IOException l_e )
                {
                    throw new InternalException( l_e );
                }
                l_blobStoreContext.close();
            }
        }
    }
    
    AwsConnection( AwsCloudStorageConfigImpl p_connectionParameters ) throws InternalException
    {
        ContextBuilder l_contextBuilder = ContextBuilder
                                                        .newBuilder( "aws-s3" )
                                                        .credentials( p_connectionParameters.getAccessId(), p_connectionParameters.getSecretKey() );


        // Without a non-blank endpoint, jclouds uses its default aws-s3 endpoint.
        if( StringUtils.isNotBlank( p_connectionParameters.getEndpoint() ) )
        {
            l_contextBuilder.endpoint( p_connectionParameters.getEndpoint() );
        }

        // The view and the API are built from the same builder, so they share credentials and
        // endpoint.
        m_blobStoreContext = l_contextBuilder.buildView( BlobStoreContext.class );
        m_awsS3Client = l_contextBuilder.buildApi( AWSS3Client.class );

        if( ( m_awsS3Client != null ) && ( m_blobStoreContext != null ) )
        {
            m_connectionParameters = p_connectionParameters;
        }
        else
        {
            throw new InternalException( "Received empty aws-s3 resources from jclouds builder." );
        }
    }
    
    BlobStoreContext getBlobStoreContext()
    {
        return m_blobStoreContext;
    }

    AWSS3Client getClient()
    {
        return m_awsS3Client;
    }

    AwsCloudStorageConfigImpl getConnectionParameters()
    {
        return m_connectionParameters;
    }
    
    String getBucketName()
    {
        return m_connectionParameters.getBucketName();
    }
    
    /**
     * Cleared by the closing release, so getBucketName can only be called before that.
     */
    private AwsCloudStorageConfigImpl m_connectionParameters;

    private AWSS3Client m_awsS3Client;

    private BlobStoreContext m_blobStoreContext;
    private int m_referenceCount = 0; 

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/cloudStorage/AwsConnection.java#1 $");
    }
}
