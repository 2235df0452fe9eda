/*
 * Servlet filter that sets UTF-8 as the character encoding on every request and response passing
 * through it, then hands both to the rest of the chain.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class CharacterEncodingFilter implements Filter
{
    static
    {
        ClassVersionCache
                .addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/CharacterEncodingFilter.java#7 $" );
    }
    
    public void init( FilterConfig p_config ) throws ServletException
    {
    }

    public void destroy()
    {
    }

    public void doFilter( ServletRequest p_request,
                          ServletResponse p_response,
                          FilterChain p_filterChain ) throws IOException,
            ServletException
    {
        // A request encoding takes effect only if no parameter has been read yet, so this filter
        // must run before any filter or servlet that reads parameters.
        p_request.setCharacterEncoding( StandardCharsets.UTF_8.name());
        p_response.setCharacterEncoding( StandardCharsets.UTF_8.name());
        p_filterChain.doFilter( p_request, p_response );
    }
}
