package com.bridelin.webview;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.dispatcher.multipart.MultiPartRequest;

/**
 * The multipart handling of the webview (struts.multipart.parser "webview"): it leaves the body
 * of a multipart request unread, for the upload actions read it themselves
 * (MultipartContentHandler). Parameters come from the query string.
 */
public class UnparsedMultiPartRequest implements MultiPartRequest
{
    /**
     * Must not read the body. The upload actions read it later, and the request stream can be read
     * only once.
     */
    public void parse(HttpServletRequest p_request, String p_saveDir)
    {
    }

    public Enumeration<String> getFileParameterNames()
    {
        // Reports no files, since no part of the body is parsed.
        return Collections.emptyEnumeration();
    }

    public String[] getContentType(String p_fieldName)
    {
        return null;
    }

    public File[] getFile(String p_fieldName)
    {
        return null;
    }

    public String[] getFileNames(String p_fieldName)
    {
        return null;
    }

    public String[] getFilesystemName(String p_fieldName)
    {
        return null;
    }

    public String getParameter(String p_name)
    {
        // The multipart layer has no parameters of its own, so every name gives null here.
        return null;
    }

    public Enumeration<String> getParameterNames()
    {
        return Collections.emptyEnumeration();
    }

    public String[] getParameterValues(String p_name)
    {
        return null;
    }

    public List<String> getErrors()
    {
        // Empty, so no upload error is reported for the unread body.
        return Collections.emptyList();
    }

    /**
     * Nothing to delete: no file is ever written to p_saveDir.
     */
    public void cleanUp()
    {
    }
}
