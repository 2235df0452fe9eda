package com.bridelin.util;

import com.bridelin.common.PrintUTF8Writer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.File;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.StorageServerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles writing the output of a response, optionally chunked, and decides
 * whether a file should be GZIP-ed.
 * <p><b>Usage:</b>
 * <ul>
 * <li><b>Constructor</b> - Pass the response and whether chunking should be used into the
 * <code>EncodingUtil</code> constructor. <code>EncodingUtil</code> will do things related to
 * chunking (i.e., adding the header) so you don't have to.
 * <li><b>Flush</b> - <code>flush()</code> writes out the buffered bytes (as a chunk if chunking
 * is on) and resets the buffer.
 * <li><b>Finish</b> - At the end, <code>finish()</code> must be called. It writes out any remaining
 * data and the final chunking "tags". There's no need to flush the I/O after this.
 * </ul><br>
 */
public class EncodingUtil {

	/**
	 * Stores the response and its output stream.
	 * @param p_res Response - this is so that it can set headers such as whether there is
	 * chunking going on.
	 * @param p_bChunked If <code>true</code>, then the output is chunked.
	 * @throws IOException If an I/O error occurs.
	 */
	public EncodingUtil( HttpServletResponse p_res, boolean p_bChunked ) throws IOException {
    	m_res = p_res;
    	m_outIO = p_res.getOutputStream();
		m_bChunked = p_bChunked;
	}

	/**
	 * This method does the following...
	 * <ul>
	 * <li>On the first flush, if chunking is on, it sets the chunking header.
	 * <li>If <code>m_bChunked==true</code> then it will write out the chunking stuff around the data.
	 * <li>It writes out the data, flushes the I/O and resets <code>p_bytes</code>.
	 * </ul><br>
	 * @param p_bytes The data to write out.
	 * @throws IOException If an I/O error occurs.
	 */
	public void flush( ByteArrayOutputStream p_bytes ) throws IOException {

	//----------------------------------------------------------------------------------------
	// Only do this part of the routine iff it has not been previously flushed. Write
	// the header if chunked.
		if( !m_bFlushed ) {
			if( m_bChunked ) {
				// The writer is created only on the first flush, so finish() without an earlier
				// flush never touches it; chunk size lines and trailers go through it while the
				// data bytes go straight to m_outIO.
				m_outPW = new PrintUTF8Writer( m_outIO, true );
				// The header must be set before the first bytes are written, since the response is
				// committed once data reaches the client.
				m_res.setHeader( "Transfer-Encoding", "chunked" );
			}
			// Set even when not chunked, so that finish() knows data has already gone out and
			// cannot set a content length.
			m_bFlushed = true;
		}

	//----------------------------------------------------------------------------------------
	// Do the extra stuff if this is being chunked.
		if( m_bChunked ) {
		// Dump the size of the data in this chunk.
			m_outPW.println( intToHexString( p_bytes.size() ) );
		}

	//----------------------------------------------------------------------------------------
	// Write out the data and then flush the I/O.
		p_bytes.writeTo( m_outIO );
		// A chunk is its hex size line, the data and an empty line; dropping this line breaks the
		// framing of every later chunk.
		if( m_bChunked )
			m_outPW.println();
		m_outIO.flush();
		// Resetting lets the caller keep filling the same buffer for the next chunk.
		p_bytes.reset();
	}

	/**
	 * This method should finish off the data and flush. If nothing was flushed before, the
	 * content length is set and the data is written out in one piece.
	 * @param p_bytes The remaining data to write out.
	 * @throws IOException If there is an I/O error.
	 */
	public void finish( ByteArrayOutputStream p_bytes ) throws IOException {

	//----------------------------------------------------------------------------------------
	// If this was chunked, then write out the bytes which designate the end of chunking.
		if( m_bFlushed ) {
			// This flush writes whatever is left; it is skipped when nothing is left, so that no
			// "0" size line of its own comes before the terminating "0" below.
			if( p_bytes.size() > 0 )
				flush( p_bytes );
			if( m_bChunked ) {
				// A zero-size chunk followed by an empty line marks the end of a chunked body.
				m_outPW.println( 0 );   // tell the client that there is no more data
				m_outPW.println();   // end the line
			}

	//----------------------------------------------------------------------------------------
	// Otherwise, we have to write out the raw bytes. Do so here.
		} else {
			// Reached only when nothing was flushed, so the whole body is known and its length can
			// be sent instead of chunking.
			m_res.setContentLength( p_bytes.size() );
			p_bytes.writeTo( m_outIO );
		}

	//----------------------------------------------------------------------------------------
	// Flush out the data. Close if it was flushed without chunking and set the memory to null.
		m_outIO.flush();
    	// Unchunked output that was flushed has no content length, so closing the stream marks the
    	// end of the body.
    	if( !m_bChunked && m_bFlushed )
			m_outIO.close();
		// The instance cannot be reused after finish(); a later flush or finish would hit a null
		// stream.
		m_outIO = null;
		m_outPW = null;
	}

	/**
	 * Reloads the cached list of file types we GZIP from the current server group, if it
	 * has changed. This information is cached for speed.
	 */
	public static void reload() {
		String l_str = ServerGroup.getCurrentServerGroup().getFileTypesWeGzip();

		// First call: nothing is cached yet, so build the tables from this list.
		if( m_strList == null )
			m_strList = l_str;
		else {
			// An unchanged list keeps the existing tables and skips the rebuild.
			if( l_str.equals( m_strList ) )
				return;
			m_strList = l_str;
			if( m_hash != null )
				m_hash.clear();
			m_ext = null;
		}

		// Fields are static and rebuilt without locking, so a lookup running during a reload may
		// see partly built tables.
		init();
	}

	/**
	 * This method goes through all the different configuration options with GZIP and determines
	 * if we are going to GZIP a particular file, based on its size, the request and its MIME type
	 * or extension.  This way you can call this routine and can send a different set
	 * of headers before actually sending the data.
	 * @param p_req We require the user's request as it may contain extra information which
	 * will say we can't handle GZIP.
	 * @param p_file Using this to determine MIME type and name
	 * @param p_totalSize Size of the file.
	 * @return <code>true</code> if you should GZIP the file, <code>false</code> otherwise.
	 * @throws StorageServerException IF there is a problem accessing the file.
	 */
	public static boolean doWeGzipThisFile( HttpServletRequest p_req, File p_file, long p_totalSize ) throws StorageServerException {
		boolean l_bUseGzip = false;

	//--------------------------------------------------------------------------------------
	// First determine if all of the requirements for GZIP have been met.
	// Size must be within the limits and the browser must accept gzip.
		if( p_totalSize > ServerGroup.getCurrentServerGroup().getMinFileSizeToGzip() &&
			p_totalSize < ServerGroup.getCurrentServerGroup().getMaxFileSizeToGzip() ) {
			l_bUseGzip = isGzipRequested( p_req );
			
			if( l_bUseGzip ) {
			// Determine if the specific file should be gzipped. If it's not on the server group list
			// then don't gzip it.
				String l_mime = p_file.getFileMimeType();
				// Depends on reload() having run first; before that m_hash is null.
				if( !doesThisMatch( l_mime ) ) {
					l_bUseGzip = false;	
	
				// Here we handle the special case of files with the MIME type application/octet-stream.
				// They are gzipped only if their extension is listed (as ".ext") in the server group's
				// list of file types to GZIP, or if they have no extension and "." is listed.
					if( l_mime.equals( m_strSpecial ) ) {
						// Only the last dot counts, so "a.tar.gz" is checked as "gz"; the
						// extension comparison is case sensitive.
						int l_index = p_file.getName().lastIndexOf( '.' );
						
						if( l_index == -1 ) {
							if( m_bMatchNoExt )
								l_bUseGzip = true;
						} else {
							// A trailing dot, as in "file.", yields an empty extension, which
							// never matches because insert() stores only extensions of one or more
							// characters.
							String l_ext = p_file.getName().substring( l_index + 1 );
							
							if( m_ext.contains( l_ext ) )
								l_bUseGzip = true;
						}
					}
				}
			}
		}
		
		return l_bUseGzip;
	}

	/**
	 * This function determines whether GZIP is enabled and the user's browser accepts GZIP.
	 * Netscape user agents are excluded.
	 * @param p_req Assume <code>HttpServletRequest</code> is not null.  If we need to work
	 * with <code>ServletRequest</code>, then it shouldn't be too difficult to replicate the
	 * header stuff needed to do this.
	 * @return <code>true</code> if GZIP is enabled and the user requested GZIP.
	 * NOTE: the mime type must still be checked.
	 */
	public static boolean isGzipRequested( HttpServletRequest p_req ) {
	// Check the config first, and if it's false then just return.
		if( !ServerGroup.getCurrentServerGroup().isGzipEnabled() )
			return false;

	// Determine if the user has a browser that supports GZIP.
		boolean l_bUseGzip = false;
		String l_userGzip = p_req.getHeader( "Accept-Encoding" );
		if( l_userGzip != null ) {
			// The match is by substring, so any header mentioning gzip counts, including one with
			// a zero quality value.
			if( l_userGzip.toUpperCase().indexOf( "GZIP" ) > -1 ) {
			// We think we support this. Check to see that this is not Netscape.
				l_bUseGzip = true;
				String l_userAgent = p_req.getHeader( "User-Agent" );
				if( l_userAgent != null ) {
					// Any user agent containing "NETSCAPE", in any case, is refused gzip even when
					// it asks for it.
					if( l_userAgent.toUpperCase().indexOf( "NETSCAPE" ) > -1 )
						l_bUseGzip = false;
				}
			}
		}

		return l_bUseGzip;
	}

	/**
	 * Used for determining whether we should use chunked content when communicating with 
	 * the client.  Chunking must be enabled and the user agent must contain "BRIDELIN".  
	 * @param p_req Assume <code>HttpServletRequest</code> is not null.  If we need to work
	 * with <code>ServletRequest</code>, then it shouldn't be too difficult to replicate the
	 * header stuff needed to do this.
	 * @return <code>true</code> if we should chunk the data.
	 */
	public static boolean isChunkedAllowed( HttpServletRequest p_req ) {
	// Check the config first, and if it's false then just return.
		if( !ServerGroup.getCurrentServerGroup().isChunkedEnabled() )
			return false;

		boolean l_bUseChunk = false;
		String l_userAgent = p_req.getHeader( "User-Agent" );
		if( l_userAgent != null ) {
			// Chunking is offered only to clients whose user agent names BRIDELIN, in any case.
			if( l_userAgent.toUpperCase().indexOf( "BRIDELIN" ) > -1 )
				l_bUseChunk = true;
		}

		return l_bUseChunk;
	}

// Private methods
	/**
	 * This method converts from an int into it's lower case hex value.
	 * @param p_int Length of an I/O
	 * @return Converted value
	 */
	private String intToHexString( int p_int ) {
		StringBuffer l_out = new StringBuffer("");

		// A do-while so that a size of 0 still gives "0"; for example 300 gives "12c" (1*256 +
		// 2*16 + 12). Negative input is not expected since sizes are never negative.
		do {
			int l_digit = p_int % 16;
			l_out.insert( 0, m_chHex[ l_digit ] );
			p_int = p_int / 16;
		} while( p_int > 0 );

		return l_out.toString();
	}

	/**
	 * Creates hash for performance enhancement.
	 */
	private static void init() {
		m_bMatchNoExt = false;
		StringTokenizer l_strTok = new StringTokenizer( m_strList, "," );
		// Initial capacity is four times the token count to keep both tables sparse.
		m_hash = new Hashtable<String, Set<String>>( l_strTok.countTokens() * 4 );
		m_ext = new HashSet<String>( l_strTok.countTokens() * 4 );

		while( l_strTok.hasMoreTokens() ) {
			String l_tmp = l_strTok.nextToken();
			insert( l_tmp );
		}
	}

	/**
	 * Inserts text into the HashTable, or into the extension set if it starts with '.'
	 * @param p_str MIME type or extension.
	 */
	private static void insert( String p_str ) {
		// Splitting on spaces and slashes makes " text / html " the same as "text/html".
		StringTokenizer l_strTok = new StringTokenizer( p_str, " /" );

		if( l_strTok.countTokens() > 2 ) // too many slashes
			return;
		else if( l_strTok.countTokens() < 1 ) // blank
			return;

		String l_major = null;
		String l_minor = null;

		if( l_strTok.hasMoreTokens() ) {
			l_major = l_strTok.nextToken();
			// Entries starting with '.' are extensions and go to m_ext instead of the MIME table;
			// "." alone enables the no-extension match.
			if( l_major.charAt(0) == '.' ) {
				if( l_major.length() == 1 )
					m_bMatchNoExt = true;
				else
					m_ext.add( l_major.substring(1) );
				return;
			}
		}

		if( l_strTok.hasMoreTokens() )
			l_minor = l_strTok.nextToken();

		insert( l_major, l_minor );
	}

	/**
	 * Inserts information into <code>m_hash</code>.
	 * @param p_major Major mime type
	 * @param p_minor Minor mime type
	 */
	private static void insert( String p_major, String p_minor ) {
		Set<String> l_minor ;

		// A MIME entry with no minor part, such as "text", is stored with the empty minor and
		// matches only types given without a minor.
		if( p_minor == null )
			p_minor = m_strDfltBlank;

		l_minor = m_hash.get( p_major );
		if( l_minor == null ) {
			l_minor = new HashSet<String>( 4 );
			l_minor.add( p_minor );
			m_hash.put( p_major, l_minor );
		} else {
			l_minor.add( p_minor );
		}
	}

	/**
	 * Determines if a mime type matches something in the list.
	 * @param p_str MIME type
	 * @return <code>true</code> if <code>p_str</code> matches a pattern in <code>m_hash</code>.
	 */
	private static boolean doesThisMatch( String p_str ) {
		StringTokenizer l_strTok = new StringTokenizer( p_str, " /" );

		if( l_strTok.countTokens() > 2 ) // too many slashes
			return false;
		else if( l_strTok.countTokens() < 1 ) // blank
			return false;

		String l_major = null;
		String l_minor = null;

		if( l_strTok.hasMoreTokens() ) {
			l_major = l_strTok.nextToken();
			// A major type of "*" in the tested MIME type matches regardless of the list, even an
			// empty one.
			if( l_major.equals( m_strWildCard ) )
				return true;
		}

		if( l_strTok.hasMoreTokens() )
			l_minor = l_strTok.nextToken();

		boolean l_bRet = doesThisMatch( l_major, l_minor );
		
		return l_bRet;
	}

	/**
	 * Determines if a mime type matches something in the list.  Better to call is that variation
	 * which only has a single <code>String</code> representation.
	 * @param p_major Major mime type
	 * @param p_minor Minor mime type
	 * @return <code>true</code> if the mime type matches a pattern in <code>m_hash</code>.
	 */
	private static boolean doesThisMatch( String p_major, String p_minor ) {
		if( p_major == null )
			return false;
		// A type with no minor part is looked up under the empty minor, mirroring insert().
		if( p_minor == null )
			p_minor = m_strDfltBlank;
		HashSet l_minor = (HashSet)m_hash.get( p_major );

		if( l_minor == null )
			return false;
		else if( p_minor.equals( m_strWildCard ) )
			return true;
		else if( l_minor.contains( p_minor ) || l_minor.contains( m_strWildCard ) )
			return true;

		return false;
	}

// Private members
	private static String m_strList = null; // what we got from the server group
	private static Map<String, Set<String>> m_hash = null;       // for speed at doing the search
	private static Set<String> m_ext = null;

	private static final String m_strWildCard = "*"; // wildcard
	private static final String m_strDfltBlank = ""; // blank minor type
	private static final String m_strSpecial = "application/octet-stream";
	private static boolean m_bMatchNoExt = false;
	private static final char[] m_chHex = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

	// Raw output stream of the response.
		private OutputStream m_outIO = null;
		private PrintWriter m_outPW = null;
		private HttpServletResponse m_res = null;
		private boolean m_bFlushed = false;
		private boolean m_bChunked = false;

	static {
		ClassVersionCache.addClass(
				"$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/util/EncodingUtil.java#1 $");
	}
}
