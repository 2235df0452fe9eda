/*
 * Builds a report limited to record category entries. getColumns lists six fixed file columns
 * followed by each property of the record category document class on the virtual server.
 * getWhereClauseDasl supplies a DASL where fragment that keeps only entries whose document class
 * ID equals XY_RECORD_CATEGORY. Cell values come from the parent report.
 */
package com.bridelin.storageServer.recordsManagement.reports;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;
import com.bridelin.storageServer.api.recordsManagement.reports.RecordCategoryReport;

import java.util.ArrayList;

public class RecordCategoryReportImpl
    extends DaslReportImpl
    implements RecordCategoryReport
{

    
/**
 * Registers this class's identifier string with ClassVersionCache once, when the class is loaded.
 */
static
    {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/reports/RecordCategoryReportImpl.java#15 $");
    }    
    
    public RecordCategoryReportImpl(String p_name, VirtualServer p_vServer)
        throws BridelinException
    {
        super(p_name, p_vServer);
    }

    /**
     * Fixed columns come first in this order, then category properties in the order the document
     * class returns them, with no duplicate check.
     */
    public String[] getColumns(Context p_context)
    throws BridelinException
    {
        // store as a arrayList and convert to array for return
        ArrayList l_cols = new ArrayList();
        
        l_cols.add("FILE");
        l_cols.add("FILE_SIZE");
        l_cols.add("CREATION_DATE");
        l_cols.add("LAST_MODIFIED");

        l_cols.add("CREATED_BY");
        l_cols.add("LAST_MODIFIED_BY");
        
        VirtualServer l_vServer = getVirtualServer();
        // get the record category properties from the Document class on this VS
        DocumentClass l_docClass = RecordsManager5015.getRecordCategoryDocumentClass(l_vServer,p_context);
        
        DocumentClassProperty[] l_props = l_docClass.getDocumentClassProperties();
        for (int i = 0; i < l_props.length; i++ )
            {
            l_cols.add(l_props[i].getDefinition(p_context).getPropertyName());
            }
        
        // Passing a zero-length typed array makes toArray return a String[] sized to the list, so
        // the cast succeeds.
        String[] l_str = new String[0];
        return (String[]) l_cols.toArray(l_str);
    }

    
    // restricts the DASL search to entries of the record category document class
    protected String getWhereClauseDasl()
    {
        /*********************************************************
         * 
         * the following is what this looks like when it's done
         *         
         *         <D:where>
         *           <D:and>
         *             <D:eq>
         *               <D:prop><B:<PROP NAME OF THE ID VALUE>/></D:prop>
         *               <D:literal><![CDATA[XY_RECORD_CATEGORY]]></D:literal>
         *             </D:eq>
         *           </D:and>
         *         </D:where>
         *   
         *********************************************************/
        StringBuffer l_strBuf = new StringBuffer();
        l_strBuf.append("  <D:where>\n");
        l_strBuf.append("  <D:and>\n");
        l_strBuf.append("<D:eq>\n");
        l_strBuf.append("  <D:prop>\n");
        // The D: and B: prefixes are not declared in this fragment, so the query it is inserted
        // into must bind both.
        l_strBuf.append("    <B:");
        // The property name comes from the WebDAV document class ID property, so the comparison is
        // made against each entry's document class.
        l_strBuf.append(com.bridelin.webdav.properties.DocumentClassProperty.DOCUMENTCLASS_PROPERTY_ID.getPropertyName()).append("/>\n");
        l_strBuf.append("  </D:prop>\n");
        // The CDATA wrapper keeps the literal value from being parsed as markup.
        l_strBuf.append("  <D:literal><![CDATA[");
        l_strBuf.append("XY_RECORD_CATEGORY");
        l_strBuf.append("]]></D:literal>\n");
        l_strBuf.append("</D:eq>\n");
        l_strBuf.append("</D:and>");
        l_strBuf.append("</D:where>\n");
        
        return l_strBuf.toString();
    }
    
}
