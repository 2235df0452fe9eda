package com.bridelin.common.api;

import com.bridelin.common.VirtualServerImpl;
import com.bridelin.security.api.Context;

import javax.servlet.http.HttpServletRequest;

/**
 * This is the base class for all network addresses, and is used to identify
 * the VirtualServers to which a request should be applied.
 * <p>
 * <i>Class Version:</i> $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/NetworkAddress.java#31 $
 */
public abstract class NetworkAddress
{
    /**
     * DO NOT REMOVE!!!!!!
     * 
     * Specify a Class a version is being created for.  It is called in the static
     * section of all Class objects that are loaded as part of a server process.  For more details,
     * check out ClassVersionCache.java.
     */
    static { com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/NetworkAddress.java#31 $"); };

    /**
     * Convenience method that finds the virtual server
     * using URL.getHost() and URL.getPort().
     */
    public static VirtualServer findVirtualServer( URL p_url )
    {
        // URL here is the package's own class; -1 means no port was given in the address.
        int l_port = p_url.getPort();

        if ( l_port == -1 ) //didn't specify the port, use the default
        {
            l_port = URL.ProtocolToPort( p_url.getProtocol() );
        }

        // The same host, port and true flag are passed by all three overloads, so they differ only
        // in where host and port come from.
        return VirtualServerImpl.find( p_url.getHost(), l_port, true );
    }

    /**
     * Convenience method that finds the virtual server
     * using HttpServletRequest.getServerName() and HttpServletRequest.getServerPort().
     */
    public static VirtualServer findVirtualServer( HttpServletRequest p_req )
    {
        // Uses the host and port the request was addressed to, not the socket's local address.
        return VirtualServerImpl.find( p_req.getServerName(), p_req.getServerPort(),true );
    }

    /**
     * Convenience method that finds the virtual server
     * for an explicit host and port number 
     */
    public static VirtualServer findVirtualServer( String p_host, int p_port)
    {
        return VirtualServerImpl.find( p_host, p_port, true );
    }

    /**
     * Constant for use in conjunction with {@link #getProtocol}. Signifies HTTP protocol.
     */
    public static final int HTTP_PROTOCOL = 0;
    
    /**
     * Constant for use in conjunction with {@link #getProtocol}. Signifies HTTPS protocol.
     */
    public static final int HTTPS_PROTOCOL = 1;
    
    /**
     * Constant for use in conjunction with {@link #getProtocol}. Signifies Windows SMB protocol.
     */
    public static final int SMB_PROTOCOL = 2;

    /**
     * Returns the protocol associated with this network address.
     * @return One of {@link #HTTP_PROTOCOL}, {@link #HTTPS_PROTOCOL}, or
     * {@link #SMB_PROTOCOL}.
     */
    public int getProtocol()
    {
        // Holds one of HTTP_PROTOCOL, HTTPS_PROTOCOL or SMB_PROTOCOL only as far as subclasses set
        // it; this class never assigns it.
        return m_protocol;
    }

    /**
     * Returns the host name for this network address.
     */
    public String getHost()
    {
        return m_host;
    }

    /**
     * Returns the port number for this network address.
     */
    public int getPort()
    {
        return m_port;
    }

    /**
     * Returns <b>true</b> if this network address is used to determine the
     * primary virtual server. A primary virtual server is one to which a
     * request is directed if the requested host-port combination is not
     * a match to any virtual server managed by the server.
     *
     * @param p_context Context used to determine permissions.
     */
    public abstract boolean isPrimary( Context p_context )
        throws BridelinException;

    /**
     * Sets the primary virtual server. A primary virtual server is one to
     * which a request is directed if the requested host-port combination is
     * not a match to any virtual server managed by the server.
     *
     * @param p_context Context used to determine permissions.
     * @throws IllegalArgumentException
     */
    public abstract void setIsPrimary( Context p_context )
        throws IllegalArgumentException, BridelinException;

    /**
     * Protected so that only subclasses create addresses; they are expected to fill m_protocol,
     * m_host and m_port.
     */
    protected NetworkAddress()
    {
    }

    //ivars
    protected int m_protocol;
    protected String m_host;
    protected int m_port;

}
