package com.bridelin.webdav.xml.report;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavStatusImpl;

/**
 * Interface for all REPORT generators. A generator is created by the
 * <code>ReportDocHandler</code> for the report element found in the request body,
 * and writes the report's response once the body has been parsed.
 */
public interface Report {

    /**
     * @return the name of the report element, e.g. "version-tree".
     */
    public String getName();

    /**
     * Generates the report response.
     *
     * @param p_context The current servlet context.
     * @param p_wdReq The REPORT request.
     * @param p_status The status the response is written to.
     * @param p_depthHeader The Depth header of the request, "0" when it is missing.
     * @exception BridelinException If the report cannot be generated.
     */
    public void doReport(BridelinServletContext p_context, WebdavRequestImpl p_wdReq,
                         WebdavStatusImpl p_status, String p_depthHeader)
        throws BridelinException;
}
