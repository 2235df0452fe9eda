package com.bridelin.webdav.server;

import com.bridelin.common.OutputStreamUTF8Writer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.InternalFileSystemUtil;
import com.bridelin.fileSystem.Revision;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.EncodingUtil;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
* This class is responsible for displaying a file to the WebDAV client.
* It deals with Ranges and multipart responses if ranges are specified.
*/

public class FileHtml {

    private static final String DROPBOX_ACTION_PATH = "viewDropBox";
    
    /**
     * Outputs the raw byte data for a file to the servlet response.
     * Part of this processing of byte ranges is handled by this code.
     * 
     * @param p_file The file whose content is printed.
     * @param p_revision Revision to print
     * @param p_req HTTPServletRequest from which we will get the byte range info
     * @param p_res HTTPServletResponse which is used to set data
     * @param p_commit If true, then we will commit the context.
     * @param p_ignoreRangeHeader If true, will never process byte range header.
     * @param p_bridelinDownload if true forces the download to return header suitable for download, not view in browser
     * 
     * @returns an int indicating the HTTP result code (200 or 206).
     */
    public static int print(File p_file, Revision p_revision, HttpServletRequest p_req, HttpServletResponse p_res, boolean p_commit, boolean p_bandwidthUsed, boolean p_ignoreRangeHeader, boolean p_bridelinDownload)
        throws StorageServerException, IOException {

        //initiliaze our inputs
        String l_range = p_req.getHeader("Range");
        long l_totalSize = p_revision.getSize();
        long l_contentLength = 0;

        //start offsets, end offsets and boundary preambles of each range
        Vector<Long> l_startRanges = new Vector<Long>(5);
        Vector<Long> l_endRanges = new Vector<Long>(5);
        Vector<ByteArrayOutputStream> l_preambles = new Vector<ByteArrayOutputStream>(5);

        //log if client sent range without "bytes" keyword
        if(l_range != null && !l_range.startsWith("bytes=")) {
        	if(XSSLog.m_bInfo)
        		XSSLog.log(30, "FileHtml:75", "Range header in request does not include 'bytes' keyword; could be client error.  Range header was ignored.");
        }
        
        //try to break down requested ranges
        if(p_ignoreRangeHeader || l_range == null || !l_range.startsWith("bytes=")) {
            //normal behavior
            l_contentLength = l_totalSize;

        } else {

            //we are doing a partial request.
            //parse the header, if anything not to our standards, we will default to a full content display.

            //check for bad parameters and set things up
            l_range = l_range.substring(6).trim();

            //break the ranges into sub-ranges
            StringTokenizer l_stringTokenizer = new StringTokenizer(l_range, ",");

            breakOutside:
                for ( ; ; ) {

                //each range is expected to be X-Y, X- or -Y
                
                if (!l_stringTokenizer.hasMoreTokens()) {
                    break breakOutside; //end of all ranges
                    }

                String l_thisRange = l_stringTokenizer.nextToken();                

                int l_dash = l_thisRange.indexOf("-");
                if (l_dash == -1) {
                    // Any range without a dash discards every range parsed so far. The request
                    // then falls back to a full 200 response instead of a partial one.
                    l_startRanges.setSize(0);
                    l_endRanges.setSize(0);
                    l_preambles.setSize(0);
                    break breakOutside;
                }

                    Long l_beforeDash = null;
                    String l_bd = l_thisRange.substring(0, l_dash).trim();
                    if (!l_bd.equals("")) {
                        try {
                            l_beforeDash = new Long(l_bd);
                        } catch (NumberFormatException l_nfe) {
                            // A non-numeric start offset throws away the whole Range header, the
                            // same as a missing dash.
                            l_startRanges.setSize(0);
                            l_endRanges.setSize(0);
                            l_preambles.setSize(0);
                            break breakOutside;
                        }
                    }

                Long l_afterDash = null;
                l_bd = l_thisRange.substring(l_dash + 1).trim();
                    if (!l_bd.equals("")) {
                        try {
                            l_afterDash = new Long(l_bd);
                        } catch (NumberFormatException l_nfe) {
                            // A non-numeric end offset also throws away all ranges and sends the
                            // full content.
                            l_startRanges.setSize(0);
                            l_endRanges.setSize(0);
                            l_preambles.setSize(0);
                            break breakOutside;
                        }
                    }

                if (l_beforeDash == null) {
                    if (l_afterDash == null) {
                        // "-" with neither number is malformed, so every range is dropped.
                        l_startRanges.setSize(0);
                        l_endRanges.setSize(0);
                        l_preambles.setSize(0);
                        break breakOutside;
                        //everything is unset
                    } else {
                        // A suffix range longer than the file starts at byte 0. With a 1000-byte
                        // file, "-5000" becomes 0-999, and "-200" becomes 800-999.
                        if (l_afterDash > l_totalSize) {
                            l_beforeDash = Long.valueOf(0);
                        } else {
                            l_beforeDash = Long.valueOf(l_totalSize - l_afterDash);
                            //reset start-end based on the axiom that 
                            //the last l_afterDash bytes are to be returned
                        }
                        // A suffix range always runs to the last byte of the file.
                        l_afterDash = Long.valueOf(l_totalSize -1);
                        
                    }
                } else {
                    if (l_afterDash == null) {
                        // An open range starting past the end of the file cannot be served, so the
                        // whole header is ignored. For example, "2000-" on a 1000-byte file.
                        if (l_beforeDash > l_totalSize) {
                            l_startRanges.setSize(0);
                            l_endRanges.setSize(0);
                            l_preambles.setSize(0);
                            break breakOutside;
                        }
                        // "X-" means from X to the last byte. With 1000 bytes, "500-" becomes
                        // 500-999.
                        l_afterDash = Long.valueOf(l_totalSize -1);
                        } else {
                            // A reversed range, or one starting past the end, invalidates the
                            // whole header.
                            if ( l_afterDash < l_beforeDash || l_beforeDash > l_totalSize) {
                                l_startRanges.setSize(0);
                                l_endRanges.setSize(0);
                                l_preambles.setSize(0);
                                break breakOutside;
                                }
                        }
                }
                
                //do not allow more than the max number of bytes
                if (l_afterDash >= l_totalSize) {
                    l_afterDash = Long.valueOf(l_totalSize -1);
                }

                //check existing ranges for overlap
                //
                //General rule:If two ranges overlap, they are consolidated
                //
                //If the current is within an existing range, map it to that range.
                // [-------]--[---]-------]
                // [--------------------  ] 
                //
                // [-------] [(---]--------]
                // [---------------------] 
                //
                // (--][---]-------]
                // [-----------------]
                //
                //consolidate line
                //[-------]-------]
                //[--------------]
                
                boolean l_setInLoop = false;
                // Only the first existing range that overlaps is merged. The loop must break after
                // removeRange, because the removal shifts later indices down.
                for (int i=0; i<l_startRanges.size(); i++) {
                    if (l_startRanges.get(i) <= l_beforeDash
                        && l_endRanges.get(i) >= l_beforeDash) {
                            l_setInLoop = true;
                            if (l_endRanges.get(i) >= l_afterDash) {
                                //new range ends inside the existing one; the existing range is kept
                                l_contentLength = addRange(l_startRanges, l_endRanges, l_preambles, l_contentLength,
                                                    l_startRanges.get(i), l_afterDash, p_file, l_totalSize);
                            } else { //put range that just sits inside, just in case something was hanging off the end
                                // addRange appends at the end of the lists. Index i still refers
                                // to the old entry, since i is below the old size, so the old
                                // entry can be removed right after the merged range is added.
                                l_contentLength = addRange(l_startRanges, l_endRanges, l_preambles, l_contentLength,
                                                    l_startRanges.get(i), l_afterDash, p_file, l_totalSize);
                                l_contentLength = removeRange(l_startRanges, l_endRanges, l_preambles, l_contentLength,
                                                              i);
                            } 
                            break; //break out of the for
                            
                    } else if (l_startRanges.get(i) <= l_afterDash
                             && l_endRanges.get(i) >= l_afterDash) {
                            //make range from before to end
                            l_setInLoop = true;
                            // The new range starts before the existing one and ends inside it. The
                            // merged range runs from the new start to the existing end.
                            l_contentLength = addRange(l_startRanges, l_endRanges, l_preambles, l_contentLength,
                                                l_beforeDash, l_endRanges.get(i), p_file, l_totalSize);
                            l_contentLength = removeRange(l_startRanges, l_endRanges, l_preambles, l_contentLength, //unless we break out of the for, remove won't keep the for from continuing!
                                                          i);
                            break; //break out of for
                    } else if (l_startRanges.get(i) >= l_beforeDash
                                && l_endRanges.get(i) <= l_afterDash) {
                            l_setInLoop = true;
                            // The existing range lies wholly inside the new one, so it is replaced
                            // by the new range.
                            l_contentLength = addRange(l_startRanges, l_endRanges, l_preambles, l_contentLength,
                                                l_beforeDash, l_afterDash, p_file, l_totalSize);
                            l_contentLength = removeRange(l_startRanges, l_endRanges, l_preambles, l_contentLength,
                                                          i);
                            break; //both of these break for the for loop
                    } 
                    
                } //end for loop
                
                // Without any overlap the range is kept as its own part, even if it repeats bytes
                // of another range.
                if (!l_setInLoop) {  //don't add if one was added, or if the first was removed
                    //no problems, just add it
                    l_contentLength = addRange(l_startRanges, l_endRanges, l_preambles, l_contentLength,
                                        l_beforeDash, l_afterDash, p_file, l_totalSize);
                }
                
                    
            } //breakOutside for loop
                    
                //multiple ranges get a closing boundary; a single range needs no preamble
                    if (l_startRanges.size() > 1) {
                        // The closing delimiter ends the multipart body and counts toward
                        // Content-Length. It is written after the last range.
                        StringBuffer l_boundary = new StringBuffer();
                        l_boundary.append(CRLF); //terminate the previous line
                        l_boundary.append("--");
                        l_boundary.append(m_boundary);  //does not end with CRLF like the rest
                        l_boundary.append("--");
                        l_boundary.append(CRLF); //terminate end of sub-file
                        ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
                        l_bytes.write(l_boundary.toString().getBytes(StandardCharsets.UTF_8));
                        // The content length must include every boundary byte, or clients would
                        // stop reading early.
                        l_contentLength += l_bytes.size();
                        l_preambles.add(l_bytes);
                    } else if (l_preambles.size() > 0){ //only 1 item
                        // With a single range the response is not multipart, so the preamble built
                        // by addRange is taken back out of the length. What remains is exactly the
                        // range bytes, end - start + 1.
                        l_contentLength -= l_preambles.get(0).size(); 
                    }

        } //end else

        // If we're doing a HEAD method, only the headers are sent;
        // no content is written and the context is not committed.
        //
        if (p_req.getMethod().equals("HEAD")) {
            // A HEAD request answers 200 even when ranges were parsed, but the length sent is the
            // computed one. That length is the range length when a Range header was used.
            p_res.setStatus(HttpServletResponse.SC_OK);
            p_res.setContentType(p_file.getFileContentType());
            setCommonHeaders(p_req, p_res, p_file, p_revision, p_bridelinDownload);
            setContentLength(p_res, l_contentLength);

            // Flushing with nothing written commits the headers only.
            OutputStream l_out = p_res.getOutputStream();
            l_out.flush();

            return HttpServletResponse.SC_OK;
        }
        
        //at this point we have the list of ranges to print
        if (l_startRanges.size() > 0 ) {
        
        // 206 is used only when at least one valid range survived parsing.
        p_res.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);

        if (l_startRanges.size() == 1) {
            //only 1 range to write, skip the multipart-boundary stuff
            p_res.setContentType(p_file.getFileContentType());

        StringBuffer l_rangeString = new StringBuffer("bytes ");
            l_rangeString.append(l_startRanges.get(0));
                l_rangeString.append("-");
                l_rangeString.append(l_endRanges.get(0));
                l_rangeString.append("/");
                l_rangeString.append(l_totalSize);

                p_res.setHeader("Content-Range", l_rangeString.toString());
                setCommonHeaders(p_req, p_res, p_file, p_revision, p_bridelinDownload);
                setContentLength(p_res, l_contentLength);

                OutputStream l_out = p_res.getOutputStream();
                try {
                    // l_contentLength is the byte count of the one range here, because the single
                    // preamble was subtracted above. For example, "bytes=100-199" gives a length
                    // of 100.
                    p_revision.getBytesWithoutClosing(l_out, l_startRanges.get(0), l_contentLength, p_commit, p_bandwidthUsed, true, true);
                } finally {
                    // Repeated reads leave the revision open, so it is closed here even when
                    // writing fails.
                    if (p_revision != null) {
                        p_revision.closeAfterRepeatedReads();
                    }
                }
                l_out.flush();
            
        } else { 
            //multiple ranges to write as a multipart response
            p_res.setContentType("multipart/byteranges; boundary=" + m_boundary);
            setCommonHeaders(p_req, p_res, p_file, p_revision, p_bridelinDownload);
            setContentLength(p_res, l_contentLength);            
            
            //each range is preceded by its preamble; the last preamble closes the multipart body
            OutputStream l_out = p_res.getOutputStream();
            int i;
            // Each range's preamble goes out before its bytes, in the order the ranges are stored.
            for (i = 0; i < l_startRanges.size(); i++) {
                try {
                    l_preambles.get(i).writeTo(l_out);
                } catch (IOException l_ioe) { 
                    throw new StorageServerIOException("FileHtml:20 Cannot write to outputStream", l_ioe, p_file.getContext());
                }

                try {
                    // Offsets are inclusive, hence the +1. For example, 0-99 is 100 bytes.
                    p_revision.getBytesWithoutClosing(l_out, l_startRanges.get(i),
                                                                l_endRanges.get(i) - l_startRanges.get(i) + 1, 
                                                                p_commit, p_bandwidthUsed, true, i == 0);
                } finally {
                    if (p_revision != null) {
                        p_revision.closeAfterRepeatedReads();
                    }
                }

                //add length of 1 to include last byte

            } //end for loop
            
            try {
                // After the loop, i equals the number of ranges, so this index is the
                // closing-boundary preamble that was appended after parsing. It is the only
                // preamble with no range after it.
                l_preambles.get(i).writeTo(l_out);
            } catch (IOException l_ioe) { 
                throw new StorageServerIOException("FileHtml:21 Cannot write to outputStream", l_ioe, p_file.getContext());
            }
            
        } //end nested

            // The context is committed only after all range bytes have been written.
            if (p_commit) {
                InternalFileSystemUtil.assertContextNotDirty(p_file.getContext());

                try {
                    p_file.getContext().commitContext();
                } catch (com.bridelin.common.api.BridelinException l_xe) {
                    // A StorageServerException is rethrown as is. Other BridelinExceptions are
                    // wrapped so the method's declared exception type holds.
                    if ( l_xe instanceof StorageServerException ) {
                        throw (StorageServerException)l_xe;
                    } else {
                        throw new StorageServerException("FileHtml:309", l_xe, p_file.getContext());
                    }
                }

            }

            return HttpServletResponse.SC_PARTIAL_CONTENT;

        } //end >

        //Standard response for a full request

        boolean l_bUseGzip = EncodingUtil.doWeGzipThisFile(p_req, p_file, l_totalSize);

        p_res.setStatus(HttpServletResponse.SC_OK);
        p_res.setContentType(p_file.getFileContentType());
        setCommonHeaders(p_req, p_res, p_file, p_revision, p_bridelinDownload);
        if (!l_bUseGzip) { // Old method if the file is not gzipped
            // The uncompressed path sends the exact file size because the body is not transformed.
            setContentLength(p_res, l_totalSize);

            OutputStream l_output = p_res.getOutputStream();
            //write the data to the stream
            p_revision.getBytes(l_output, p_commit, p_bandwidthUsed, true);
            l_output.flush();

            return HttpServletResponse.SC_OK;
        }

        // Gzip into a ByteArrayOutputStream and send its content to the client chunk by chunk

        long l_iOffset = 0;
        long l_iChunk = 100000; // 100k chunk size

        // to attach both our stream and the gzip one
        ByteArrayOutputStream l_bytes = new ByteArrayOutputStream((int) (l_totalSize > l_iChunk ? l_iChunk : l_totalSize));

        // sends the buffered bytes to the response, chunked if the client allows it
        EncodingUtil l_chunk = new EncodingUtil(p_res, EncodingUtil.isChunkedAllowed(p_req));

        try {

            // l_bUseGzip is always true at this point, because the uncompressed case has already
            // returned.
            OutputStream l_out = l_bUseGzip ? new GZIPOutputStream(l_bytes, 10000) : l_bytes;

            // try with resource will close the stream properly
            try (l_out) {

                // if we use Gzip, we are sure to set encoding
                if(l_bUseGzip) {
                    // The header is set before any data is flushed, since headers cannot change
                    // once the response is committed.
                    p_res.setHeader("Content-Encoding", "gzip");
                }

                boolean l_log = true;
                try {
                    // Full chunks are read while more than one chunk remains. With 250000 bytes,
                    // reads start at 0 and 100000, and the last read takes 50000 from 200000. With
                    // 100000 bytes, only the final read runs.
                    while (l_iOffset + l_iChunk < l_totalSize) { // 100k chunk
                        p_revision.getBytesWithoutClosing(l_out, l_iOffset, l_iChunk, p_commit, p_bandwidthUsed, true, l_log);
                        // Only the first read of the file passes true for the last flag.
                        l_log = false; // only log the first read
                        l_iOffset += l_iChunk;
                        // Compressed output accumulates in the buffer. It is sent once at least a
                        // chunk's worth has built up, which keeps memory bounded.
                        if (l_bytes.size() >= l_iChunk) {
                            l_chunk.flush(l_bytes);
                        }
                    }

                    p_revision.getBytesWithoutClosing(l_out, l_iOffset, l_totalSize - l_iOffset,
                            p_commit, p_bandwidthUsed, true, l_log); //last chunk
                } finally {
                    // The revision is closed even if a read fails partway through.
                    p_revision.closeAfterRepeatedReads();
                }
            }

        } finally {
            if(l_chunk != null) {
                // finish runs even after a failure, so the buffered remainder and the end of any
                // chunked encoding are sent.
                l_chunk.finish(l_bytes);
            }
        }

        return HttpServletResponse.SC_OK;

    }

    /**
     * Prints an HTML page out which immediately redirects to the Dropbox index page located at viewDropboxAction.
     *
     * @param p_file DropBox object
     * @param p_req HTTPServletRequest, used to check for a HEAD request
     * @param p_res HTTPServletResponse which is used to set data
     * 
     * @returns an int indicating the HTTP result code (200).
     */
    public static int printDropboxIndex(File p_file, HttpServletRequest p_req, HttpServletResponse p_res) throws IOException
    {
        // Set some needed headers
        //
        p_res.setStatus(HttpServletResponse.SC_OK);
        p_res.setContentType("text/html");

        //These values are fake, since this content does not really exist.  They should be sufficient.
        //
        p_res.setHeader("Accept-Ranges", "bytes");
        // Headers mirror a real file so clients treat the generated page like ordinary content.
        p_res.setHeader("Last-Modified", WebdavUtil.formatHTTPDate(p_file.getLastUpdateTimestamp()));
        try{
            p_res.setHeader("ETag", p_file.getLatestRevision().getETag());
        } catch (com.bridelin.common.api.BridelinException l_xe) {
			// If the revision's ETag cannot be read, a fixed ETag is sent instead.
			CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe);
            p_res.setHeader("ETag", "-99");
        }
        p_res.setHeader("Cache-Control", "private");

        String l_content = getDropBoxRedirectContent();

        // The length is the String's character count. It matches the bytes written only while
        // every character takes one byte in UTF-8.
        p_res.setContentLength(l_content.length());

        // Only write the output if we're not doing a HEAD method
        //
        if (!p_req.getMethod().equals("HEAD")) {
            // The body is encoded as UTF-8, matching the charset in the page's meta tag.
            OutputStreamWriter l_writer = new OutputStreamUTF8Writer(p_res.getOutputStream());
            l_writer.write(l_content);
            l_writer.flush();
        }
        
        return HttpServletResponse.SC_OK;
    }


    /**
     * Prevents instantiation.
     */
    private FileHtml() { };


    /**
     * Reusable code to add an individual range into the full chain.
     *
     * @param p_startRanges Contains starting offsets for each subrange
     * @param p_endRanges Contains corresponding ending offsets for each subrange
     * @param p_preambles Stores boundary info for each file section
     * @param p_rangesSize Content length computed so far
     * @param p_beforeDash RANGE header start offset value
     * @param p_afterDash RANGE header ending offset value
     * @param p_file File supplying the content type and context
     * @param p_totalSize Total size of the file, written into the Content-Range line
     * @return the new content length
     */
    private static long addRange(List<Long>p_startRanges, List<Long>p_endRanges,
                                List<ByteArrayOutputStream>p_preambles, long p_rangesSize,
                                Long p_beforeDash, Long p_afterDash,
                                File p_file, long p_totalSize
                                )
        throws StorageServerException {


            // A range always adds its bytes, end - start + 1, plus the size of its preamble to the
            // running length.
            p_startRanges.add(p_beforeDash);
            p_endRanges.add(p_afterDash);
            long l_return = p_rangesSize;
            l_return += p_afterDash - p_beforeDash + 1;

            //Make boundary ending for previous subfile, starting of this subfile
            StringBuffer l_boundary = new StringBuffer();

            // The list has just grown, so this always holds. Every preamble therefore starts with
            // CRLF, which ends the previous part's data line.
            if (p_startRanges.size() > 0) { //should always be >0 coming in here
                l_boundary.append(CRLF); //terminate the previous line
            }

            l_boundary.append("--");
            l_boundary.append(m_boundary);  //we skip the CRLF here, so we must add it afterward
            l_boundary.append(CRLF); //terminate the new boundary line
            l_boundary.append("Content-type: ");
            l_boundary.append(p_file.getFileContentType());
            l_boundary.append(CRLF);

            //Make a Content-Range for the next subfile
            l_boundary.append("Content-Range: bytes ");
            l_boundary.append(p_beforeDash.toString());
            l_boundary.append("-");
            l_boundary.append(p_afterDash.toString());
            l_boundary.append("/");
            l_boundary.append(p_totalSize);
            l_boundary.append(CRLF);
            // A blank line separates the part headers from the part data.
            l_boundary.append(CRLF); //twice, signifies end of boundary info.  Content will follow immediately

            ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);

            try {
                l_bytes.write(l_boundary.toString().getBytes(StandardCharsets.UTF_8));
                } catch (IOException l_ioe) { 
                    throw new StorageServerException("FileHtml:461", l_ioe, p_file.getContext());
                }

            // The preamble is counted in the content length as well as the range bytes.
            l_return += l_bytes.size();
            p_preambles.add(l_bytes);

            return l_return;
        }
    /**
     * Reusable code to remove an individual range from the full chain.
     *
     * @param p_startRanges Contains starting offsets for each subrange
     * @param p_endRanges Contains corresponding ending offsets for each subrange
     * @param p_preambles Stores boundary info for each file section
     * @param p_rangesSize Content length computed so far
     * @param p_number Which segment to remove
     * @return the new content length
     */
    private static long removeRange(List<Long>p_startRanges, List<Long>p_endRanges,
                                List<ByteArrayOutputStream>p_preambles, long p_rangesSize,
                                int p_number) {

            long l_return = p_rangesSize;
            // Removal subtracts both the preamble and the range bytes, which exactly undoes
            // addRange.
            l_return -= p_preambles.get(p_number).size();
            l_return -= p_endRanges.get(p_number) - p_startRanges.get(p_number) + 1;

            p_startRanges.remove(p_number);
            p_endRanges.remove(p_number);
            p_preambles.remove(p_number);

            return l_return;
    }

    /**
     * This includes the common header which must be set in both full and partial responses.
     */
    private static void setCommonHeaders(HttpServletRequest p_req,
                                            HttpServletResponse p_res,
                                            File p_file,
                                            Revision p_revision,
                                            boolean p_bridelinDownload
                                            )
                                        throws StorageServerException {
            p_res.setHeader("Accept-Ranges", "bytes");
            p_res.setHeader("Last-Modified", WebdavUtil.formatHTTPDate(p_file.getLastUpdateTimestamp()));
            p_res.setHeader("ETag", p_revision.getETag());
            p_res.setHeader("Cache-Control", "private");
            // check for Expires
            if (!WebdavUtil.isFileContentCachingAllowed()) {
                    p_res.setHeader("Expires", "-1");
                }
            
            //download behavior forces special headers.
            if (p_bridelinDownload) {
                String filename = FileSystemUtil.getBaseName(p_file.getName());
                String l_fileContentType = p_file.getFileContentType();
                // Create needed content-type and content-disposition headers
                
                double l_ieVersion[] = ServletUtil.getIEWindowsVersion(p_req.getHeader("user-agent"));
                // "*" is appended to the name parameters except when the user agent is detected as
                // Internet Explorer on Windows.
                String l_httpSafeFlag = (l_ieVersion[0] > 0) ? "" : "*";
                
                
                // The download headers replace the content type set earlier with one carrying the
                // file name.
                p_res.setHeader("Content-Type", l_fileContentType + "; name" + l_httpSafeFlag + "=\"" + ServletUtil.string2HttpSafe(filename) + "\"");
                p_res.setHeader("Content-Disposition", "attachment; filename" + l_httpSafeFlag + "=\"" + ServletUtil.string2HttpSafe(filename) + "\"");

            }
    }

    private static void setContentLength(HttpServletResponse p_res, long p_contentLength) {

        // Above Integer.MAX_VALUE the int setter cannot represent the length, so the header is
        // written as text instead.
        if (p_contentLength > Integer.MAX_VALUE) {
            //too large for an int content length
            p_res.addHeader("Content-Length", "" + p_contentLength);

        } else {
            p_res.setContentLength((int)p_contentLength);

        }
    }

    private static String getDropBoxRedirectContent()
    {
        StringBuffer l_html = new StringBuffer("<html>\n");
        l_html.append("<head>\n");
        l_html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n");
        l_html.append("</head>\n");
        l_html.append("<body>\n");
        l_html.append("<!--");
        l_html.append(" CAUTION - note that the content is not really stored on the WFS file system but it has been generated by ");
        l_html.append(" the server on the fly in order to replace index.html file which serves to open Dropboxes. See XS-17827 for reasons.");
        l_html.append("-->");
        l_html.append("<script type=\"text/javascript\"> \n");
	// The path keeps everything before the last '/', which drops the page's own file name.
	l_html.append("var path = location.pathname.substring(0, location.pathname.lastIndexOf('/'));\n");
	l_html.append("var viewURL = ");
	// JSONObject.quote turns the URL into a quoted JavaScript string literal for the script.
	l_html.append(JSONObject.quote(getActionPath("{0}", DROPBOX_ACTION_PATH, null, null)));
	l_html.append(";\n");
	// The {0} placeholder, either literal or percent-encoded, is replaced by the directory of the
	// current page. The redirect therefore targets the folder that holds this page.
	l_html.append("viewURL = viewURL.replace(new RegExp('((\\{)0\\})|(%7B0%7D)', 'gi'), path);\n");
        l_html.append("location.replace(viewURL);\n");
        l_html.append("</script>\n");
        l_html.append("</body>\n");
        l_html.append("</html>\n");
        return l_html.toString();
    }

    private static String getActionPath(String p_entryName, String p_action, String p_method, String p_securityToken){
        StringBuffer l_ret = new StringBuffer(Parameters.getServletOutPrefix());
        l_ret.append("/");
        l_ret.append(Parameters.getWebViewServletName());
        l_ret.append("/");
        l_ret.append(p_action);
        // A method name is added after "!" only when one is given.
        if (p_method != null) {
            l_ret.append("!");
            l_ret.append(p_method);
        }
        l_ret.append(".action");
        // A query string is added only if at least one parameter exists. "&" separates the
        // parameters only when both are present.
        if((p_entryName != null) || (p_securityToken != null)) {
            l_ret.append("?");
            if(p_entryName != null) {
                l_ret.append("entryName=");
                l_ret.append(ServletUtil.string2HttpSafe(p_entryName));
            }
            if(p_securityToken != null) {
                if(p_entryName != null)
                    l_ret.append("&");
                    l_ret.append("stk=");
                    l_ret.append(p_securityToken);
            }
        }

        return l_ret.toString();
    }

//Variables & fields ===============================================

    // The following is one super-long boundary used for byte-range requests.
    private static final String m_boundary = "--------BEST_PRODUCT----IS----" +
                                                    "BRIDELIN-----" +
                                                    "BRIDELIN_IS_COOL";

    private static final String CRLF = "\r\n";

    private static final boolean DO_NOT_CONSOLIDATE_OVERLAPPING_RANGES = true;
    
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/server/FileHtml.java#59 $");
    }
}
