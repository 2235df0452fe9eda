/*
 * Parses a multipart/form-data request body into named text parameters and a sequence of file-part
 * streams. The constructor checks the Content-Type, builds the "--"-prefixed boundary and reads
 * ahead to the first file part, storing every plain parameter met on the way. Each later call to
 * getNextInputStream advances past the next run of parameters to the following file part, so
 * parameter lookups only see parts already passed. The file name and content type getters describe
 * whichever file part is current, and the shared MultipartInputStream becomes null once the body
 * is exhausted.
 */
package com.bridelin.util.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.util.MultipartInputStream;
import com.bridelin.util.QuirkyUserAgent;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.api.BadRequestException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * This class abstracts the work of processing HTTP requests with Content-Type multipart/form-data into 
 * attribute=value strings and InputStreams.
 */
public class MultipartContentHandler
{
    /** 
     * Returns true if the request's Content-Type is multipart/form-data.
     */
    public static boolean isMultipartRequest(HttpServletRequest p_req)
    {
        String l_type = p_req.getContentType();
        return (l_type != null && l_type.toLowerCase().startsWith(MULTIPART_FORM_DATA));
    }
        
    public MultipartContentHandler(HttpServletRequest p_req) throws BridelinException, IOException 
    {
        // The request is stored first so that getRequestDiagnostics can list its headers in the
        // rejection messages below.
        m_req = p_req;
        String l_type = p_req.getContentType();
        if (l_type == null)     { throw new BadRequestException("Missing Content-Type header in request"+getRequestDiagnostics()); }
        if (!l_type.toLowerCase().startsWith(MULTIPART_FORM_DATA)) {
            throw new BadRequestException("Request body must be " + MULTIPART_FORM_DATA + ", not '" + l_type + "'"+getRequestDiagnostics()); 
        }

        m_boundary = getMultipartBoundary(p_req);
        if (m_boundary == null) throw new BadRequestException("No Boundary Sent in Content-Type");

        // The constructor reads up to the first file part and then clears m_streamNeedsReading, so
        // the first getNextInputStream call returns that part instead of skipping it.
        m_in = new MultipartInputStream(p_req.getInputStream(), m_boundary);
        readUntilNextInputStream();
        m_streamNeedsReading = false;
    }

    /* If readUntilNextInputStream was called after calling this function, 
     * return the correct stream, otherwise do a readUntilNextInputStream*/
    public InputStream getNextInputStream() throws BridelinException, IOException
    {
        // Advances only from the second call on. The finally block marks the stream as consumed
        // after it is returned, so each later call moves to the next file part. Once the body is
        // exhausted, m_in is null and null is returned.
        if (m_in != null && m_streamNeedsReading)   {readUntilNextInputStream();}
        try {return m_in;}
        finally { m_streamNeedsReading = true; }
    }

    /** Returns filename of a file transferred.  Returns empty string if no filename was specified.
     * Returns null if the current param/file is a standard param, and not a file
     */
    public String getSuggestedFileName() { return m_suggestedFileName; }

    /** Returns the content type of the current file.
     */
    public String getContentType() { return m_contentType; }

    /* Get Parameters */
    public String[] getParameterNames() 
    { 
        return m_parameters.keySet().toArray(new String[0]);
    }
    public String getParameterValue(String p_parameter)
    {
        String l_val = m_parameters.get(p_parameter);
        // Stored values pass through ServletUtil.httpURISafe2String here; getRawParameterValue
        // returns the stored form.
        return (l_val == null) ? null : ServletUtil.httpURISafe2String(l_val);
    }
    public String getParameterValue(String p_parameter, String p_defaultValue)
    {
        String l_val = getParameterValue(p_parameter);
        return (l_val==null) ? p_defaultValue : l_val;       
    }
    
    /**
     * Retrieves a parameter value. The parameter was not subjected to
     * XSS encoding as its form variant. You must deal
     * with retrieving canonical form data yourself.
     */
    public String getRawParameterValue(String p_parameter)
    {
        return m_parameters.get(p_parameter);
    }

    
    /** Go to next Param Name or filename (stop on "\r\n\r\n") */
    private void readUntilNextInputStream() throws BadRequestException, IOException
    {
        // These are cleared up front so that stale values from the previous file part never leak
        // into the next one.
        m_suggestedFileName = null;
        m_contentType = null;

        String l_line = m_in.readLine();
        String l_lastLine = null;

        // A missing or blank first line means there are no more parts, so m_in is nulled and
        // callers see end of input.
        if (l_line == null || l_line.equals("")) 
        {
            m_in = null;
            return;
        }

        // Loops over part header blocks, consuming plain parameters whole, until a part carries a
        // filename attribute. A filename of "" still counts as a file part.
        while (m_suggestedFileName == null)
        {
            String l_paramName = null;

            //Keep reading until end of INPUTSTREAM or until end of header
            while (l_line != null && !l_line.equals(""))
            {
                if (XSSLog.isEnabled(38)) XSSLog.log(38,"MultipartContentHandler:243","The next line is "+l_line);
                String l_lowerLine = l_line.toLowerCase();

                // continuation of the previous header line
                if (l_line.startsWith(" ") || l_line.startsWith("\r") || l_line.startsWith("\t"))
                {
                    if (l_lastLine.startsWith("content-disposition: form-data;"))
                    {
                        if (l_paramName == null  || l_paramName.equals(""))                     l_paramName = getAttribute("name",l_line.trim());
                        if (m_suggestedFileName == null || m_suggestedFileName.equals(""))      
                        {
                            m_suggestedFileName = getAttribute("filename",l_line.trim());
                            if (m_suggestedFileName != null)
                            {
                                QuirkyUserAgent l_qua = new QuirkyUserAgent(m_req);
                                m_suggestedFileName = l_qua.fixReceivedFilename(m_suggestedFileName);
                            }
                        }
                    }
                    else if (l_lastLine.startsWith("content-type")) m_contentType += l_line.trim(); 
                }
                else
                {
                    //do some line parsing
                    if (l_lowerLine.startsWith("content-disposition: form-data;"))
                    {
                        l_paramName = getAttribute("name",l_line);
                        m_suggestedFileName = getAttribute("filename",l_line);
                        if (m_suggestedFileName != null)
                        {
                            QuirkyUserAgent l_qua = new QuirkyUserAgent(m_req);
                            m_suggestedFileName = l_qua.fixReceivedFilename(m_suggestedFileName);
                        }
                    }

                    // The value after the first colon is kept in lower case. For example,
                    // "Content-Type: Text/Plain" gives "text/plain".
                    if (l_lowerLine.startsWith("content-type") || l_lowerLine.startsWith("content type"))    {m_contentType = l_lowerLine.substring(l_lowerLine.indexOf(":")+1).trim();}
                    l_lastLine = l_lowerLine;
                }

                l_line = m_in.readLine();
            }

            // No real header line was seen in this block, for instance after the closing boundary,
            // so parsing ends and m_in is nulled.
            if (l_lastLine == null) { m_in = null; return; }
            if (m_suggestedFileName == null)               // PARAMETER, not file
            {
                // The limit comes from the runtime property
                // MultipartContentHandler.maxParameterCount, which defaults to 5000. The part is
                // rejected once m_paramCount exceeds that limit.
                if (l_paramName == null || l_paramName.equals("") || m_paramCount > MAX_MULTIPART_PARAM_COUNT)
                {
                    throw new BadRequestException("MultipartContentHandler:416 - No Parameter Name Found");
                }

                // readParameter consumes the value and the following boundary line, so the next
                // readLine returns the first header of the next part.
                m_parameters.put(WebdavUtil.decodeRfc2047EncodedString(l_paramName),readParameter());
                ++m_paramCount;
                // l_lastLine is reset so that a header block with no lines after this parameter
                // ends the parse at the check above.
                l_lastLine = null;
                l_line = m_in.readLine();
            }
            else break;
        }

        if (m_contentType == null)
        {
            m_contentType = "application/octet-stream";
            if (XSSLog.m_bMiscTrace) XSSLog.log(38,"MultipartContentHandler:readUntilNextInputStream()", "Could not detect file type, defaulting to application/octet-stream");
        }

        // From here, reads on m_in return the file body up to the next boundary instead of header
        // lines.
        m_in.setStreamToFileMode();     //just read until "--boundary"
    }

    //reads until next boundary
    private String readParameter() throws IOException
    {
        StringBuffer l_sbuf = new StringBuffer();
        // Stops at the boundary line, which is consumed with the value, or at end of stream.
        for (String l_line = null; ((l_line = m_in.readLine()) != null) && (! l_line.startsWith(m_boundary)); ) 
            l_sbuf.append(l_line + "\r\n");
        // If no line was read before the boundary, the value is null. A single empty line instead
        // yields "".
        if (l_sbuf.length() == 0) return null;
        
        // Removes the trailing CRLF added after the last line. For example, the lines "a" and "b"
        // give "a\r\nb".
        l_sbuf.setLength(l_sbuf.length() - 2);
        if (XSSLog.isEnabled(38)) XSSLog.log(38,"MultipartContentHandler:530","readParameter returning "+l_sbuf.toString());
        return l_sbuf.toString();
    }

    private String getMultipartBoundary(HttpServletRequest p_req)
    {
        String l_contentType = p_req.getContentType();
        int l_index = l_contentType.indexOf("boundary=");
        if (l_index == -1) return null;

        // Everything after "boundary=" is taken. If the value is enclosed in double quotes, they
        // are stripped, so boundary="abc" becomes "--abc", the form boundary lines start with.
        String l_sentBoundry = l_contentType.substring(l_index + "boundary=".length());  // this will be the boundry string, but possibly with quotes around it
        if (l_sentBoundry.startsWith("\"") && l_sentBoundry.endsWith("\""))
        {
            l_sentBoundry = l_sentBoundry.substring(1, l_sentBoundry.length() - 1);
        }
        
        return "--" + l_sentBoundry;
    }

    private String getRequestDiagnostics()
    {
        Enumeration l_hdrs = m_req.getHeaderNames();
        String l_headers = "; Headers: ";
        while (l_hdrs.hasMoreElements()) 
        {
            String key = (String)l_hdrs.nextElement();
            String l_value = m_req.getHeader(key);
            // Each header value is cut to at most 500 characters and passed through
            // ServletUtil.string2HttpSafe before being added to the error text.
            String l_truncValue = l_value.substring(0,Math.min(500,l_value.length()));
            l_headers += "["+key+"="+ServletUtil.string2HttpSafe(l_truncValue)+"] ";
        }

        return l_headers;
    }

    private static String getAttribute(String p_attrName, String p_headerLine) throws BadRequestException
    {
        String l_attrValue = null;
      
        // Only quoted values are found. For example, with attribute "filename" on `form-data;
        // name="f"; filename="a.txt"`, the value starts 10 characters after the match (the name
        // plus `="`) and ends at the next quote, giving "a.txt".
        int l_start = p_headerLine.indexOf(p_attrName+"=\"");
        if (l_start > -1)
        {
            int l_end = p_headerLine.indexOf("\"",l_start+p_attrName.length()+2);
            // No closing quote: take the rest of the line as the value
            if (l_end == -1) 
            { 
                // If there is no closing quote, the value runs to the end of the line.
                l_end = p_headerLine.length(); 
                if(l_end <= l_start) throw new BadRequestException("MultipartContentHandler:500"); 
            }  
            l_attrValue = p_headerLine.substring(l_start+p_attrName.length()+2,l_end);
        }

        if (XSSLog.isEnabled(38)) XSSLog.log(38,"MultipartContentHandler:510",l_attrValue+" = getAttribute('"+p_attrName+"' , '"+p_headerLine+"')");
        return l_attrValue;
    }

    private Hashtable<String, String> m_parameters = new Hashtable<String, String>();
    private MultipartInputStream    m_in;
    private String                  m_boundary;
    private String                  m_suggestedFileName = null;
    private String                  m_contentType = null;
    private HttpServletRequest      m_req;
    private boolean                 m_streamNeedsReading = false;

    private static final String     MULTIPART_FORM_DATA = "multipart/form-data";
    
    /**
     * Read once per handler instance from RuntimeProperties, with 5000 as the default.
     */
    private int MAX_MULTIPART_PARAM_COUNT = RuntimeProperties.getInstance().getIntegerValue("MultipartContentHandler.maxParameterCount", 5000);
    private int m_paramCount = 0;
    
    static 
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/api/MultipartContentHandler.java#28 $"); 
    }
}
