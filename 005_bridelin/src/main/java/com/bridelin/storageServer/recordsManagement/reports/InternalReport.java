package com.bridelin.storageServer.recordsManagement.reports;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.reports.Report;

import java.io.Writer;

/**
 * PURPOSE: Report methods used internally by the Records Management modules.
 */
public interface InternalReport
    extends Report
{

    /**
     * Returns the report definition as XML for the given context.
     */
    public String getReportXML(Context pContext) throws BridelinException ;

    // writes the report output to the given writer
    public void run(Writer p_writerToStoreReportTo, ReportLogger p_reportLogger, Context p_context)
    throws BridelinException;
    

    /**
     * Get the column names used in the report. These are returned in the order in which
     * they should be displayed onscreen/written to output
     * @throws BridelinException
     */
    public String[] getColumns(Context pContext)
    throws BridelinException;

}
