package com.bridelin.storageServer.search.content;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.File;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;

import java.io.ByteArrayOutputStream;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

/**
 * utility class to detect the char set encoding of the file
 */
public class FileCharsetDetector {

    /**
     * Set once by the constructor; only read afterwards, including the null check before closing
     * the file.
     */
    private FileSystemFile m_file;

    // size of each chunk read from the file and passed to the detector
    private static int BYTE_ARRAY_SIZE = 1024;

    private charsetObserver m_observer;
    private nsDetector m_detector;
    /**
     * Starts true and can only turn false: one non-ASCII chunk makes the whole file non-ASCII, and
     * later chunks are not rechecked.
     */
    private boolean m_isAscii = true;
    private boolean m_detected = false;

    static
    {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/FileCharsetDetector.java#13 $" );
    }

    /**
     * Create a new detector for a file
     * 
     * @param p_file
     */
    public FileCharsetDetector( FileSystemFile p_file )
    {
        m_file = p_file;
        // register the mozilla compliant detector
        m_observer = new charsetObserver();
        // The constructor argument selects the detector's language hint; the observer must be
        // registered through Init before any DoIt call or no result is reported.
        m_detector = new nsDetector( 0 );
        m_detector.Init(m_observer);
    }

    /**
     * @return the charset detected in the file, the most probable one if none was certain, or null if not found
     * @throws InternalException
     * @throws StorageServerException
     */
    public String getCharset() throws InternalException, StorageServerException
    {
        // Detection runs at most once per instance; later calls reuse the stored flags and
        // observer state.
        if( !m_detected )
            detect();
        // ASCII wins over any observer result, so a file whose every chunk passed the ASCII check
        // reports "ASCII" even if the detector was never fed.
        if( m_isAscii )
            return "ASCII";
        if( m_observer.isDone() )
            return m_observer.getCharset();

        // no definite answer, fall back to the detector's probable charsets
        String[] l_probableCharsets = m_detector.getProbableCharsets();
        if( l_probableCharsets != null && l_probableCharsets.length > 0 )
        {
            // The last entry of the probable list is chosen; with three candidates, index 2 is
            // returned.
            int l_indexToUse = l_probableCharsets.length - 1;
            if( XSSLog.m_bSearchTrace )
            {
                XSSLog.log( 48, "FileCharsetDetector:64", "Probable charsets determined for file " + m_file.getName() + ":" );
                for( int i = 0; i < l_probableCharsets.length; i++ )
                    XSSLog.log( 48, "FileCharsetDetector:68", "  [" + i + "] " + l_probableCharsets[i] );
                XSSLog.log( 48, "FileCharsetDetector:70", "Using [" + l_indexToUse + "] " + l_probableCharsets[l_indexToUse] );
            }
            return l_probableCharsets[l_indexToUse];
        }
        return null;
    }

    /**
     * run the detector on the file
     * 
     * @throws InternalException
     * @throws StorageServerException
     */
    private void detect() throws InternalException, StorageServerException
    {
        // Skips reading when an earlier pass already finished or the observer already holds a
        // definite charset.
        if( !m_detected && !m_observer.isDone() )
        {
            try
            {
                try
                {
                    ByteArrayOutputStream l_out = new ByteArrayOutputStream( BYTE_ARRAY_SIZE );

                    // run the detection
                    long l_startPosition = 0;
                    long l_fileSize = m_file.getSizeOfFileVersion();
                    // Files of 1024 bytes or more start with full chunks; a 300-byte file is read
                    // in one 300-byte chunk.
                    int l_size = l_fileSize > BYTE_ARRAY_SIZE ? BYTE_ARRAY_SIZE : (int) l_fileSize;
                    boolean l_end = false;
                    // Stops as soon as the observer reports a charset, so large files are usually
                    // only partly read.
                    while( !m_observer.isDone() && !l_end )
                    {
                        // read from the file, dropping the previous chunk
                        l_out.reset();
                        ( (File) m_file ).getFileContentWithoutClosing( l_out, l_startPosition, l_size, false, false, false, false );
                        detect( l_out.toByteArray(), l_size );
                        l_startPosition += l_size;
                        // A full chunk means more data may follow; a short chunk is always the
                        // last one.
                        if( l_size == BYTE_ARRAY_SIZE )
                        {

                            // For a 2500-byte file: chunks 0-1023 and 1024-2047 are full, then
                            // 2048 + 1024 > 2500 so the last read is 452 bytes.
                            if( l_startPosition + l_size > l_fileSize )
                            {
                                // the next array can't have the full buffer size, make it so
                                long l_diff = ( l_fileSize - l_startPosition );
                                // When the file size is an exact multiple of 1024, this becomes 0,
                                // and the loop then does a zero-length read before ending.
                                l_size = (int) l_diff;
                            }
                        }
                        // array was not full, that's the end of the stream
                        else
                        {
                            l_end = true;
                        }
                    }
                    // Only set when the loop completes; if a read throws, a later getCharset call
                    // runs detection again.
                    m_detected = true;
                }
                finally
                {
                    // Runs whether or not reading failed, because every read uses the non-closing
                    // content call.
                    if( m_file != null )
                        m_file.closeAfterReadContent();
                }
            }
            catch( BridelinException l_xe )
            {
                // Storage and internal exceptions are rethrown as they are so callers keep the
                // original type; any other BridelinException is wrapped.
                if( l_xe instanceof StorageServerException )
                    throw ( (StorageServerException) l_xe );
                else if( l_xe instanceof InternalException )
                    throw ( (InternalException) l_xe );
                else
                    throw new InternalException( "FileCharsetDetector:91", l_xe );
            }
        }
    }

    /**
     * run the detection on a buffer
     * 
     * @param p_bytes the bytes to check
     * @param l_length how much of the byte array is supposed to be used
     */
    private void detect( byte[] p_bytes, int l_length )
    {
        // do the ascii check first as it's faster
        if( m_isAscii )
        {
            // Once a chunk fails the ASCII check, later chunks skip it and go straight to the full
            // detector.
            m_isAscii = m_detector.isAscii( p_bytes, l_length );
        }
        if( !m_isAscii && !m_observer.isDone() )
        {
            // observes the input. no need to check the done or return value, its the same
            // as the one from observer.isDone()
            m_detector.DoIt( p_bytes, l_length, false );
        }
    }

    /**
     * subclass to catch the detected character set
     */
    private static class charsetObserver implements nsICharsetDetectionObserver
    {

        private String m_charset;
        private boolean m_done = false;
        
        /**
         * Keeps only the first charset reported; later notifications are ignored so the result
         * stays stable.
         */
        public void Notify( String p_charset )
        {
            if( !m_done )
            {
                m_charset = p_charset;
                m_done = true;
            }
        }

        public String getCharset()
        {
            return m_charset;
        }

        public boolean isDone()
        {
            return m_done;
        }

    }

}
