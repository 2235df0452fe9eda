package com.bridelin.storageServer.smb;

import com.starla.smb.server.DiskDeviceContext;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.util.XSSLog;

/**
 * <p>
 * Device context object representing the EDM as implemented on top of the
 * Starla code. The environment involves multiple virtual servers. Hence every
 * device context is associated with a single virtual server.
 * </p>
 * 
 */
public class SMBBridelinDeviceContext extends DiskDeviceContext
{
    /**
     * Construct a disk device context object
     * 
     * @param p_name shared device name
     * @param p_vs virtual server associated with this context
     * @param p_baseDir absolute path on server of directory to be associated
     *            with the share
     */
    public SMBBridelinDeviceContext(final String p_name, final VirtualServer p_vs,
            final String p_baseDir) throws BridelinException
    {
        // The device name given here is what getDeviceName reports later, for example in the close
        // trace.
        super(p_name);

        m_vs = p_vs;
        m_baseDir = p_baseDir;

        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "SMBBridelinDeviceContext:51", "createContext name=["
                    + p_name + "], vs=[" + p_vs.getName() + "], " + "baseDir=[" + p_baseDir + "]");
    }

    /**
     * Close the device context (logs a message and calls super.CloseContext()).
     */
    @Override
    public void CloseContext()
    {
        // m_vs is dereferenced for the trace message, so tracing assumes the context was built
        // with a non-null virtual server.
        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "SMBBridelinDeviceContext:51", "closeContext vs=[" + m_vs.getName()
                    + "], name=[" + this.getDeviceName() + "]");

        // Always chain to the superclass so its own close logic still runs after the trace.
        super.CloseContext();
    }

    /**
     * Return the virtual server associated with this device context.
     * 
     * @return VirtualServer virtual server
     */
    public VirtualServer getVirtualServer()
    {
        return m_vs;
    }

    /**
     * Return the base directory name.
     * 
     * @return String directory name
     */
    public String getBaseDirectoryName()
    {
        return m_baseDir;
    }

    // Store the virtual server and base directory for the context.
    private VirtualServer m_vs;

    private String m_baseDir;

    static
    {
        ClassVersionCache
                .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/smb/SMBBridelinDeviceContext.java#25 $");
    }
}
