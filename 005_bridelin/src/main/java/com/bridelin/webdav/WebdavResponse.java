package com.bridelin.webdav;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.EncodingUtil;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.api.ServletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Wraps the servlet response for a WebDAV reply. Output is buffered in memory and sent through an
 * encoder, optionally gzip compressed. Only one PrintWriter may be handed out per instance.
 */
public class WebdavResponse
    {
    public WebdavResponse( WebdavStatusImpl p_status, WebdavRequestImpl p_webdavReq, BridelinServletContext p_context )
        {
        m_res 			= p_context.getHttpServletResponse();
        m_status 		= p_status;
        m_webdavReq		= p_webdavReq;
        m_context		= p_context;

		// Every response starts as XML with a Date header; callers can still override the content
		// type later.
		m_res.setContentType(Xml.XML_CONTENT_TYPE);
        m_res.setHeader( "Date", WebdavUtil.formatHTTPDate( ServletUtil.getGMT() ) );
        }

    /* You shouldn't use this constructor unless you absolutely have to, or you know
    ** something I don't about controlling the PrintWriter.
    */
    public WebdavResponse( WebdavRequestImpl p_webdavReq )
        {
        m_webdavReq = p_webdavReq;
        }


	/**
	 * Sets both the servlet status and the tracked status, using the no-error path so the code is
	 * recorded without marking a failure.
	 */
	public void setSuccess( int p_statusCode )
		{
		m_res.setStatus( p_statusCode );

		//setStatusCodeNoError, as this is used for successful requests, but we
		//	want to set the actual code
		m_status.setStatusCodeNoError( p_statusCode );
		}

    //this is the only way we should write any output out to the client,
    //  regardless of whether we're handling a gzip request or not (the
    //  getGzipPrintWriter and getNormalPrintWriter methods are for internal use only)
    public PrintWriter selectPrintWriter()
    	throws StorageServerException
    	{
        // A second call fails instead of creating another writer over the same buffer.
        if( m_printWriter != null )
            throw new StorageServerException( "WebdavResponse:92", m_context );

        try
            {
            if( m_webdavReq.wasGzipRequested() )
                {
                m_printWriter = getGzipPrintWriter();
                return m_printWriter;
                }
            else
            	{
		        // The plain branch stores the writer itself inside getNormalPrintWriter, so it
		        // isn't assigned here.
		        return getNormalPrintWriter();
            	}
            }
        catch( InternalException l_ie )
            {
            throw new StorageServerException( "WebdavResponse:82", l_ie, m_context );
            }
    	}


    public PrintWriter getNormalPrintWriter()
    	throws StorageServerException
        {
        try
	        {
	        if( m_printWriter != null )
	            throw new StorageServerException( "WebdavResponse:92", m_context );

			// Output is collected in memory first, starting at 1024 bytes, so it can be flushed in
			// chunks or sent whole by finish().
			m_bytes = new ByteArrayOutputStream( 1024 );

			m_printWriter = WebdavUtil.getBufferedPrintWriter(m_bytes);

			// The encoder is built only after the writer exists, and chunked output depends on
			// whether the request allows it.
			m_encoder = new EncodingUtil( m_res, m_webdavReq.isChunkedAllowed() );
			return m_printWriter;
	        }
	    catch( InternalException l_ie )
	        {
            throw new StorageServerException( "WebdavResponse:93", l_ie, m_context );
	        }
	    catch( IOException l_ie )
	        {
            throw new StorageServerIOException( "WebdavResponse:104", l_ie, m_context );
	        }
        }


    /**
     * Pushes buffered bytes to the client only once they exceed MAX_SIZE_BUFFER. Smaller amounts
     * wait for finish(). m_encoder is set on both the plain and the gzip path.
     */
    public void flush()
    	throws StorageServerIOException
    	{
        try
        	{
	    	if( m_bytes.size() > MAX_SIZE_BUFFER )
	    		{
	    		m_encoder.flush( m_bytes );
	    		}
        	}
        catch( IOException l_ioe )
        	{
            throw new StorageServerIOException( "WebdavResponse:111", l_ioe, m_context );
        	}
    	}

    /**
     * Must be called once after all writing. For gzip it finishes the compressed stream into
     * m_bytes before the encoder sends those bytes.
     */
    public void finish()
    	throws StorageServerIOException
    	{
    	try
    		{
    		//If we are doing a gzip compression, we _must_ call finish() on the stream.  This writes out
    		//	all the bytes for the GZIP stream. However, _NOT_ doing so will NOT throw an
    		//	exception.  It will just cause the client to retrieve a zero length content body.
	    	if( m_gzip != null )
				{
	    		m_gzip.finish();
				}

			//Encoder is (and should only be created AFTER all usages of the PrintWriter.  Otherwise we'll
			//	get screwed output.
	    	m_encoder.finish( m_bytes );
    		}
    	catch( IOException l_ioe )
    		{
            throw new StorageServerIOException( "WebdavResponse:125", l_ioe, m_context );
    		}
    	}

    /**
     * Compresses into the same in-memory buffer. The Content-Encoding header is set only after the
     * gzip stream is created without error.
     */
    private PrintWriter getGzipPrintWriter()
    	throws InternalException, StorageServerIOException
    	{
		m_bytes = new ByteArrayOutputStream(1024);
		try
			{
			m_gzip = new GZIPOutputStream( m_bytes, 1024 );
			m_res.setHeader( "Content-Encoding", "gzip" );
			m_encoder = new EncodingUtil( m_res, m_webdavReq.isChunkedAllowed() );
			}
    	catch( IOException l_ioe )
    		{
            throw new StorageServerIOException( "WebdavResponse:137", l_ioe, m_context );
    		}

		return WebdavUtil.getBufferedPrintWriter(m_gzip);
    	}


    private WebdavRequestImpl m_webdavReq;
	private HttpServletResponse m_res;
	private WebdavStatusImpl m_status;
	private BridelinServletContext m_context;

	private PrintWriter m_printWriter;

	private EncodingUtil m_encoder;
	private ByteArrayOutputStream m_bytes;
	private GZIPOutputStream m_gzip;
	/**
	 * Buffer size in bytes above which flush() actually writes out.
	 */
	private static final int MAX_SIZE_BUFFER = 200000;


    static
        {
           ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/WebdavResponse.java#12 $" );
        }
    }
