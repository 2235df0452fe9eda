package com.bridelin.webdav.html.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.security.api.BridelinServletContext;

/**
 * Renders the HTML listing sent for a GET on a directory. The implementation is chosen with the
 * context parameter "directory_html_class" and needs a public no-argument constructor.
 */
public interface DirectoryHtml
{
    /**
     * Writes the listing of the directory to the response of the context.
     *
     * @param p_dir the directory requested
     * @param p_context the servlet context of the request
     * @return the HTTP status code of the response
     */
    public int print(Directory p_dir, BridelinServletContext p_context) throws BridelinException;
}
