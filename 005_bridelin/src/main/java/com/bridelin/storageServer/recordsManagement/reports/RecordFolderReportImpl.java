/*
 * Builds, stores and re-reads a DASL search request that selects record folders by status flags,
 * cutoff and disposal date ranges and a vital review window. It also writes a quoted label/value
 * header describing those criteria for the report output. The criteria live in the boolean,
 * Timestamp and interval fields, and every setter clears the cached report XML, so
 * getReportXML(Context) regenerates the request from the fields through getWhereClauseDasl and
 * extraSearchParameters. The XML constructor runs the opposite path: it walks the stored where
 * clause and feeds each recognised comparison to setSearchParameter, which calls the same setters.
 * Because that parse matches prefixed element names literally, the generated and the parsed XML
 * must keep the same D:, X: and C: prefixes and the same nesting.
 */
package com.bridelin.storageServer.recordsManagement.reports;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;
import com.bridelin.storageServer.api.recordsManagement.reports.RecordFolderReport;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.api.ServletUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Name, virtual server, from-path and the cached report XML come from DaslReportImpl through
 * getVirtualServer, getFromPath, getReportXML and setReportXML; this class adds the record-folder
 * criteria and their serialisation.
 */
public class RecordFolderReportImpl extends DaslReportImpl implements RecordFolderReport {
    /**
     * Starts with every flag false, every date null and the review interval at -1, so the where
     * clause restricts only by the record folder document class.
     */
    public RecordFolderReportImpl(String p_name, VirtualServer p_vServer) throws BridelinException {
        super(p_name, p_vServer);
    }

    /**
     * Rebuilds the criteria from report XML in the layout getReportXML produces. Elements are
     * matched by qualified name, so only those written with exactly these prefixes are recognised
     * and anything else is ignored. Any failure, including a missing D:where element or a
     * non-numeric interval, surfaces as an InternalException wrapping the cause.
     */
    public RecordFolderReportImpl(final String p_name, final String p_xml) throws BridelinException {
        super(p_name, p_xml);
        try {
            // The XML string is turned into bytes with the default charset from Parameters, so the
            // parser reads it from a byte stream.
            final ByteArrayInputStream l_stream = new ByteArrayInputStream(p_xml.getBytes(Parameters.getDefaultCharset()));
            final InputSource l_inSource = new InputSource(l_stream);
            final DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness does not change getNodeName, which still returns the prefixed
            // name such as "D:and"; every comparison below depends on that.
            l_dbf.setNamespaceAware(true);
            // stored report XML never carries a DOCTYPE; refuse one to keep external entities out
            l_dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Entity references stay as reference nodes instead of being replaced by their text.
            l_dbf.setExpandEntityReferences(false);
            final DocumentBuilder l_parser = l_dbf.newDocumentBuilder();
            final Document l_document = l_parser.parse (l_inSource);
            final Element l_docElem = l_document.getDocumentElement();
            /**
             * Parse REPORT_VITAL_REVIEW_INTERVAL
             */

            NodeList l_vitaReviewNodeList = l_docElem.getElementsByTagName("X:"+REPORT_VITAL_REVIEW_INTERVAL);
            // The interval in seconds is read from the X:REPORT_VITAL_REVIEW_INTERVAL element that
            // extraSearchParameters writes, not from the where clause, because the where clause
            // only holds an absolute date computed at build time. Only the first such element and
            // the text of its first child are used, and empty text leaves the interval at -1.
            if(l_vitaReviewNodeList.getLength()>0){
                Node l_vitalReviewNode = l_vitaReviewNodeList.item(0);
                if(l_vitalReviewNode.getChildNodes().getLength()>0){
                    String l_valuestr = l_vitalReviewNode.getFirstChild().getNodeValue();
                    if(l_valuestr != null && !l_valuestr.equals("")){
                         // Non-numeric text throws NumberFormatException, which the outer catch
                         // wraps.
                         long l_value = Long.parseLong(l_valuestr);
                         setVitalReviewInterval(l_value);
                    }
                }
            }

            // Only the first D:where is used; if there is none, item(0) returns null and this call
            // throws, ending in the wrapped InternalException. The loop then picks the first
            // direct D:and child, which is the outer conjunction that getWhereClauseDasl writes.
            NodeList l_andNodeList = l_docElem.getElementsByTagName("D:where"). item(0).getChildNodes();
            Node l_andNode = null;
            for(int i=0; i<l_andNodeList.getLength(); i++){
                if(l_andNodeList.item(i).getNodeName().equals("D:and")){
                    l_andNode = l_andNodeList.item(i);
                    break;
                }
            }
            if(l_andNode == null){
                // A where clause without a top-level D:and cannot hold criteria in the layout this
                // class writes, so it is rejected with the report name and the XML in the message.
                throw new InternalException("l_andNode should not be null here: "+p_name+ " XX "+ p_xml);
            }
            NodeList l_andChildren = l_andNode.getChildNodes();


            // Both values carry over from one comparison to the next; a comparison overwrites them
            // only when it holds a D:prop or D:literal with content.
            String l_propName = null;
            String l_propValue = null;
            for(int i=0;i<l_andChildren.getLength();i++){
                Node l_child = l_andChildren.item(i);
                // Only criteria wrapped in a nested D:and or D:or are read. The final D:eq on the
                // document class sits directly under the outer D:and, so it is skipped here; it is
                // appended unchanged for every record folder report.
                if(l_child.getNodeName().equals("D:and") || l_child.getNodeName().equals("D:or")){
                    NodeList l_op_list = l_child.getChildNodes();
                    for(int j=0; j<l_op_list.getLength();j++){
                        Node l_op = l_op_list.item(j);
                        String l_operand = l_op.getNodeName();
                        // The operator name is passed on as well, so that a date on the same
                        // property can be read as a lower or an upper bound.
                        if("D:eq".equals(l_operand) || 
                           "D:lt".equals(l_operand) ||
                           "D:gt".equals(l_operand) ||
                           "X:some-eq".equals(l_operand) ){
                            NodeList l_opChildren = l_op.getChildNodes();
                            for(int k=0; k<l_opChildren.getLength(); k++){
                                Node l_item=l_opChildren.item(k);
                                // The first child of D:prop is the property element itself, e.g.
                                // <X:STATE/>, so its node name "X:STATE" becomes the key. The
                                // first child of D:literal is the CDATA section, whose node value
                                // is the compared string.
                                if(l_item.hasChildNodes()){
                                    if(l_item.getNodeName().equals("D:prop")){
                                        l_propName = l_item.getFirstChild().getNodeName();
                                    }
                                    else if(l_item.getNodeName().equals("D:literal")){
                                        l_propValue = l_item.getFirstChild().getNodeValue();
                                    }
                                }
                            }
                            if(l_propName != null && l_propValue != null){
                                // A D:or holding three D:lt dates calls this three times with the
                                // same date and different properties.
                                setSearchParameter(l_propName, l_propValue, l_operand);
                            }
                        }    
                    }
                }
            }
        }
        catch(Exception l_e){
            // Every exception, including the InternalException thrown above, is wrapped in a new
            // InternalException with the original as its cause.
            throw new InternalException("RecordFolderReportImpl:70", l_e);
        }

    }

    /**
     * Returns six fixed file columns, then one column per property of the record folder document
     * class, named by each property's definition in the caller's context and in the order
     * getDocumentClassProperties returns them. For example, a class with two properties gives
     * eight columns.
     */
    public String[] getColumns(Context p_context) throws BridelinException{
        ArrayList l_cols = new ArrayList();
        l_cols.add("FILE");
        l_cols.add("FILE_SIZE");
        l_cols.add("CREATION_DATE");
        l_cols.add("LAST_MODIFIED");
        l_cols.add("CREATED_BY");
        l_cols.add("LAST_MODIFIED_BY");

        VirtualServer l_vServer = getVirtualServer();
        DocumentClass l_docClass = RecordsManager5015.getRecordFolderDocumentClass(l_vServer,p_context);
        DocumentClassProperty[] l_props = l_docClass.getDocumentClassProperties();
        for (int i=0; i< l_props.length; i++){
            l_cols.add(l_props[i].getDefinition(p_context).getPropertyName());
        }
        // The zero-length array only supplies the runtime type; toArray allocates a String[] of
        // the right size.
        String[] l_str = new String[0];
        return (String[])l_cols.toArray(l_str);
    }
    /**
     * Each setter calls setReportXML(null) so that the next getReportXML(Context) rebuilds the
     * request from the current fields instead of returning criteria from before the change.
     */
    public void setVital(boolean p_flag){
        m_vital = p_flag;
        setReportXML(null);
    }
    public boolean getVital(){
        return m_vital;
    }

    public void setFrozen(boolean p_flag){
        m_frozen = p_flag;
        setReportXML(null);
    }
    public boolean getFrozen(){
        return m_frozen;
    }
    public void setCutoff(boolean p_flag){
        m_cutoff = p_flag;
        setReportXML(null);
    }
    public boolean getCutoff(){
        return m_cutoff;
    }
    public boolean getDestroyed(){
        return m_destroyed;
    }
    public void setDestroyed(boolean p_flag){
        m_destroyed = p_flag;
        setReportXML(null);
    }
    public boolean getTransfered(){
        return m_transfered;
    }
    public void setTransfered(boolean p_flag){
        m_transfered = p_flag;
        setReportXML(null);
    }
    public boolean getAcceded(){
        return m_acceded;
    }
    public void setAcceded(boolean p_flag){
        m_acceded = p_flag;
        setReportXML(null);
    }
    /**
     * Set the vital review interval in *seconds*
     * @param p_secs
     */
    public void setVitalReviewInterval(long p_secs){
        // A value of -1 turns the vital review filter off; any other value, including 0, adds it.
        // An interval of 0 selects folders whose next review date is already before the build
        // time.
        m_vitalReviewInterval = p_secs;
        setReportXML(null);
    }
    public long getVitalReviewInterval(){
        return m_vitalReviewInterval;
    }
    public Timestamp getCutoffDateAfter(){
        return m_cutoffDateAfter;
    }
    /**
     * Cutoff and dispose bounds are exclusive, because getWhereClauseDasl writes them as D:gt and
     * D:lt comparisons.
     */
    public void setCutoffDateAfter(Timestamp p_date){
        m_cutoffDateAfter = p_date;
        setReportXML(null);
    }
    public void setCutoffDateBefore(Timestamp p_date){
        m_cutoffDateBefore = p_date;
        setReportXML(null);
    }
    public Timestamp getCutoffDateBefore(){
        return m_cutoffDateBefore;
    }
    public Timestamp getDisposeDateAfter(){
        return m_disposeDateAfter;
    }
    public void setDisposeDateAfter(Timestamp p_date){
        m_disposeDateAfter = p_date;
        setReportXML(null);
    }
    public void setDisposeDateBefore(Timestamp p_date){
        m_disposeDateBefore = p_date;
        setReportXML(null);
    }
    public Timestamp getDisposeDateBefore(){
        return m_disposeDateBefore;
    }

    /**
     * Returns the cached request when one is set. Otherwise it assembles a new searchrequest
     * declaring the D, B, C and X prefixes, with a depth-infinity scope, the where clause, the
     * escaped virtual server name and local path, and the optional raw review interval. The
     * rebuilt string is returned without being stored through setReportXML, so each call while the
     * cache is empty builds it again and recomputes the review date from the current time.
     */
    public String getReportXML(Context p_context) throws BridelinException {
        if(getReportXML()!=null)
            return getReportXML();


        final VirtualServer l_vServer = getVirtualServer();
        final String l_localPath = getFromPath();
        final String l_searchSpecifications = getWhereClauseDasl();
        final StringBuffer l_query = new StringBuffer();
 
        l_query.append("<?xml version=\"1.0\"?>\n");
        l_query.append ("<D:searchrequest xmlns:D=\"DAV:\" ");
        // B maps to the namespace of the document class property and C to the virtual server's
        // document class property namespace. The where clause relies on these prefixes for its
        // <B:...> and <C:XY_VITAL_RECORD_INDICATOR/> elements.
        l_query.append (" xmlns:B=\"").append(com.bridelin.webdav.properties.DocumentClassProperty.DOCUMENTCLASS_PROPERTY_ID.getNamespaceName()).append("\"\n");
        l_query.append (" xmlns:C=\"").append(ClassificationManager.getDocumentClassPropertyNamespace(l_vServer)).append("\"\n");
        l_query.append (" xmlns:X=\"").append("http://www.storage-vendor.example/namespaces/StorageServer").append("\">\n");
        l_query.append ("<D:basicsearch>\n");
        l_query.append ("  <D:select>\n");
        l_query.append ("    <D:prop><D:getcontentlength/></D:prop>\n");
        l_query.append ("  </D:select>\n");
        l_query.append ("  <D:from>\n");
        l_query.append ("    <D:scope>\n");
        l_query.append ("      <D:href>");
        l_query.append ("");
        l_query.append ("</D:href>\n");
        l_query.append ("      <D:depth>infinity</D:depth>\n");
        l_query.append ("    </D:scope>\n");
        l_query.append ("  </D:from>\n");
        // The where clause goes inside D:basicsearch after D:from, which is where the
        // constructor's getElementsByTagName("D:where") finds it.
        l_query.append (l_searchSpecifications);
        l_query.append ("</D:basicsearch>\n");
        l_query.append ("<X:vserver>");
        // The virtual server name is HTML-escaped and the local path is made HTTP-safe before each
        // goes into element text.
        l_query.append(ServletUtil.makeHtmlSafe(l_vServer.getName()));
        l_query.append ("</X:vserver>\n");
        l_query.append ("<X:localpath>");
        l_query.append(ServletUtil.string2HttpSafe(l_localPath));
        l_query.append ("</X:localpath>\n");
        // Placed after D:basicsearch so that the constructor can read back the interval in seconds
        // alongside the query.
        l_query.append(extraSearchParameters());
        l_query.append ("</D:searchrequest>\n");
        return l_query.toString();

     }



    /**
     * Builds one outer D:and holding a nested D:and or D:or for each active criterion, followed by
     * a D:eq that matches the document class property against XY_RECORD_FOLDER. With no criteria
     * set, the clause contains only that D:eq and the report selects every record folder. The
     * nested wrappers are exactly what the constructor looks for when it reads criteria back.
     */
    protected String getWhereClauseDasl(){
        StringBuffer l_strBuf = new StringBuffer();
        l_strBuf.append("  <D:where>\n");
        l_strBuf.append("  <D:and>\n");
        if(getVital()){
              l_strBuf.append("<D:and>");
              l_strBuf.append("<D:eq>");
              l_strBuf.append("<D:prop>");
              // The vital literal is "true", and setSearchParameter accepts it back in any letter
              // case.
              l_strBuf.append("<C:").append("XY_VITAL_RECORD_INDICATOR").append("/>");
              l_strBuf.append("</D:prop>");
              l_strBuf.append("<D:literal><![CDATA[").append("true").append("]]></D:literal>");
              l_strBuf.append("</D:eq>");
              l_strBuf.append("</D:and>\n");
        }


        if(getFrozen()){
            l_strBuf.append("<D:and>");
            l_strBuf.append("<X:some-eq>"); //Need to be some-equal since it might be "frozen & prev_state"
            l_strBuf.append("<D:prop>");
            l_strBuf.append("<X:STATE/>");
            l_strBuf.append("</D:prop>");
            // The STATE literals written here and in the four status blocks below are the same
            // numbers that setSearchParameter maps back to setFrozen, setCutoff, setDestroyed,
            // setTransfered and setAcceded, so changing one side requires changing the other.
            l_strBuf.append("<D:literal><![CDATA[").append(11).append("]]></D:literal>");
            l_strBuf.append("</X:some-eq>");
            l_strBuf.append("</D:and>\n");

        }

        // Date bounds are formatted by ServletUtil.formatDateToISO8601 and read back with
        // WebdavUtil.convertISO8601ToTimeStamp, so the two formats must stay compatible.
        if(getCutoffDateBefore()!=null){
            Timestamp l_time = getCutoffDateBefore();
            l_strBuf.append("<D:and>");
            l_strBuf.append("<D:lt>");
            l_strBuf.append("<D:prop>");
            l_strBuf.append("<X:CUTOFF_DATE_EXPECTED/>");
            l_strBuf.append("</D:prop>");
            l_strBuf.append("<D:literal><![CDATA["+ServletUtil.formatDateToISO8601(l_time)+"]]></D:literal>");
            l_strBuf.append("</D:lt>");
            l_strBuf.append("</D:and>\n");
        }

        if(getCutoffDateAfter()!=null){
            Timestamp l_time = getCutoffDateAfter();
            l_strBuf.append("<D:and>");
            l_strBuf.append("<D:gt>");
            l_strBuf.append("<D:prop>");
            l_strBuf.append("<X:CUTOFF_DATE_EXPECTED/>");
            l_strBuf.append("</D:prop>");
            l_strBuf.append("<D:literal><![CDATA["+ServletUtil.formatDateToISO8601(l_time)+"]]></D:literal>");
            l_strBuf.append("</D:gt>");
            l_strBuf.append("</D:and>\n");
        }


        // A disposal bound matches when any one of the expected destroy, accede or transfer dates
        // is before it, so one D:or carries all three comparisons with the same literal. On
        // reading back, only the DESTROY_DATE_EXPECTED entry sets the field.
        if(getDisposeDateBefore()!=null){
            Timestamp l_time = getDisposeDateBefore();
            l_strBuf.append("<D:or>");
            l_strBuf.append("<D:lt>");
            l_strBuf.append("<D:prop>");
            l_strBuf.append("<X:DESTROY_DATE_EXPECTED/>");
            l_strBuf.append("</D:prop>");
            l_strBuf.append("<D:literal><![CDATA["+ServletUtil.formatDateToISO8601(l_time)+"]]></D:literal>");
            l_strBuf.append("</D:lt>");

            l_strBuf.append("<D:lt>");
            l_strBuf.append("<D:prop>");
            l_strBuf.append("<X:ACCEDE_DATE_EXPECTED/>");
            l_strBuf.append("</D:prop>");
            l_strBuf.append("<D:literal><![CDATA["+ServletUtil.formatDateToISO8601(l_time)+"]]></D:literal>");
            l_strBuf.append("</D:lt>");

            l_strBuf.append("<D:lt>");
            l_strBuf.append("<D:prop>");
            l_strBuf.append("<X:TRANSFER_DATE_EXPECTED/>");
            l_strBuf.append("</D:prop>");
            l_strBuf.append("<D:literal><![CDATA["+ServletUtil.formatDateToISO8601(l_time)+"]]></D:literal>");
            l_strBuf.append("</D:lt>");


            l_strBuf.append("</D:or>\n");
        }


        // Same three-way D:or as the upper bound, using D:gt for the lower disposal bound.
        if(getDisposeDateAfter()!=null){
            Timestamp l_time = getDisposeDateAfter();
            l_strBuf.append("<D:or>");
            l_strBuf.append("<D:gt>");
            l_strBuf.append("<D:prop>");
            l_strBuf.append("<X:DESTROY_DATE_EXPECTED/>");
            l_strBuf.append("</D:prop>");
            l_strBuf.append("<D:literal><![CDATA["+ServletUtil.formatDateToISO8601(l_time)+"]]></D:literal>");
            l_strBuf.append("</D:gt>");

            l_strBuf.append("<D:gt>");
            l_strBuf.append("<D:prop>");
            l_strBuf.append("<X:ACCEDE_DATE_EXPECTED/>");
            l_strBuf.append("</D:prop>");
            l_strBuf.append("<D:literal><![CDATA["+ServletUtil.formatDateToISO8601(l_time)+"]]></D:literal>");
            l_strBuf.append("</D:gt>");

            l_strBuf.append("<D:gt>");
            l_strBuf.append("<D:prop>");
            l_strBuf.append("<X:TRANSFER_DATE_EXPECTED/>");
            l_strBuf.append("</D:prop>");
            l_strBuf.append("<D:literal><![CDATA["+ServletUtil.formatDateToISO8601(l_time)+"]]></D:literal>");
            l_strBuf.append("</D:gt>");

            l_strBuf.append("</D:or>\n");
        }




        if(getCutoff()){
              l_strBuf.append("<D:and>");
              l_strBuf.append("<X:some-eq>"); //Need to be some-equal since it might be "frozen & prev_state"
              l_strBuf.append("<D:prop>");
              l_strBuf.append("<X:STATE/>");
              l_strBuf.append("</D:prop>");
              l_strBuf.append("<D:literal><![CDATA[").append(0).append("]]></D:literal>");
              l_strBuf.append("</X:some-eq>");
              l_strBuf.append("</D:and>\n");
        }

        if(getDestroyed()){
              l_strBuf.append("<D:and>");
              l_strBuf.append("<X:some-eq>"); //Need to be some-equal since it might be "frozen & prev_state"
              l_strBuf.append("<D:prop>");
              l_strBuf.append("<X:STATE/>");
              l_strBuf.append("</D:prop>");
              l_strBuf.append("<D:literal><![CDATA[").append(10).append("]]></D:literal>");
              l_strBuf.append("</X:some-eq>");
              l_strBuf.append("</D:and>\n");

        }

        if(getTransfered()){
              l_strBuf.append("<D:and>");
              l_strBuf.append("<X:some-eq>"); //Need to be some-equal since it might be "frozen & prev_state"
              l_strBuf.append("<D:prop>");
              l_strBuf.append("<X:STATE/>");
              l_strBuf.append("</D:prop>");
              l_strBuf.append("<D:literal><![CDATA[").append(7).append("]]></D:literal>");
              l_strBuf.append("</X:some-eq>");
              l_strBuf.append("</D:and>\n");

        }
        if(getAcceded()){
            l_strBuf.append("<D:and>");
            l_strBuf.append("<X:some-eq>"); //Need to be some-equal since it might be "frozen & prev_state"
            l_strBuf.append("<D:prop>");
            l_strBuf.append("<X:STATE/>");
            l_strBuf.append("</D:prop>");
            l_strBuf.append("<D:literal><![CDATA[").append(4).append("]]></D:literal>");
            l_strBuf.append("</X:some-eq>");
            l_strBuf.append("</D:and>\n");

        }

        // Keeps folders whose calculated next review date falls before now plus the interval. For
        // example, 604800 seconds at build time T gives a literal of T plus 604,800,000 ms, so
        // folders due within seven days are selected.
        if(getVitalReviewInterval() != -1){
            long l_reviewInterval = getVitalReviewInterval();
            Date l_date = new Date();
            //l_reviewBefore is in ms!
            Timestamp l_reviewBefore = new Timestamp(l_reviewInterval*1000+l_date.getTime());
            l_strBuf.append("<D:and>");
            l_strBuf.append("<D:lt>");  //"NextReviewDate" <|< "Review Before Date"
            l_strBuf.append("<D:prop>");
            l_strBuf.append("<X:XY_CALCULATED_NEXT_REVIEW_DATE/>");
            l_strBuf.append("</D:prop>");
            l_strBuf.append("<D:literal><![CDATA["+ServletUtil.formatDateToISO8601(l_reviewBefore)+"]]></D:literal>");
            l_strBuf.append("</D:lt>");
            l_strBuf.append("</D:and>\n");
        }


        // The document class restriction is always appended, directly under the outer D:and, so it
        // applies together with every other criterion.
        l_strBuf.append("<D:eq>\n");
        l_strBuf.append("  <D:prop>\n");
        l_strBuf.append("    <B:");
        l_strBuf.append(com.bridelin.webdav.properties.DocumentClassProperty.DOCUMENTCLASS_PROPERTY_ID.getPropertyName()).append("/>\n");
        l_strBuf.append("  </D:prop>\n");
        l_strBuf.append("  <D:literal><![CDATA[");
        l_strBuf.append("XY_RECORD_FOLDER");
        l_strBuf.append("]]></D:literal>\n");
        l_strBuf.append("</D:eq>\n");
        l_strBuf.append("</D:and>\n");
        l_strBuf.append("</D:where>\n");
        return l_strBuf.toString();
    }
    /**
     * Writes the base report info first, then one "label","value" line for each active criterion,
     * using the user's language bundle and date format, and ends with a blank line. Each status
     * flag produces its own "WITH_STATUS" line, so several flags give several lines. An
     * IOException becomes a StorageServerException.
     */
    protected void writeReportInfo(Writer p_writer, ReportLogger p_logger, Context p_context) throws BridelinException {

         try{
            super.writeReportInfo(p_writer, p_logger,p_context);

            String l_langCode = p_context.getContextUser().getLanguageCode();
            MessageBundle l_msgBun = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", l_langCode);
            if(l_msgBun == null){
                // If there is no bundle for the user's language code, the write stops here: the
                // base info is already written and no criterion lines are added.
                throw new StorageServerException("RecordFolderReportImpl:427", p_context);
            }

            String l_quotebytes = "\"";
            String l_newlinebytes = "\n";
            p_writer.write(l_quotebytes);
            p_writer.write(l_msgBun.getString("REPORT_ACTIVITY_FOR"));
            p_writer.write(l_quotebytes);
            p_writer.write("\n");

            if(m_vitalReviewInterval != -1){
                p_writer.write(l_quotebytes);
                p_writer.write(l_msgBun.getString("VITAL_REVIEW_WITHIN"));
                p_writer.write(l_quotebytes);

                p_writer.write(",");

                p_writer.write(l_quotebytes);
                // Shown in whole days using integer division: 604800 seconds gives "7", 90000
                // gives "1", and anything under 86400 gives "0".
                String l_str = java.lang.Long.valueOf(m_vitalReviewInterval/(24*60*60)).toString();
                p_writer.write(l_str);
                p_writer.write(l_quotebytes);
                p_writer.write(l_newlinebytes);
            }

            if(m_disposeDateAfter!= null){
                p_writer.write(l_quotebytes);
                p_writer.write(l_msgBun.getString("DISPOSE_DATE_AFTER"));
                p_writer.write(l_quotebytes);
                p_writer.write(",");
                p_writer.write(l_quotebytes);
                // Formatted with the context user's date format, not the ISO 8601 form used in the
                // query.
                String l_str = p_context.getContextUser().getDateFormat().format(m_disposeDateAfter);
                p_writer.write(l_str);
                p_writer.write(l_quotebytes);
                p_writer.write(l_newlinebytes);

            }
            if(m_disposeDateBefore!= null){
                p_writer.write(l_quotebytes);
                p_writer.write(l_msgBun.getString("DISPOSE_DATE_BEFORE"));
                p_writer.write(l_quotebytes);
                p_writer.write(",");
                p_writer.write(l_quotebytes);
                String l_str = p_context.getContextUser().getDateFormat().format(m_disposeDateBefore);
                p_writer.write(l_str);
                p_writer.write(l_quotebytes);
                p_writer.write(l_newlinebytes);

            }
            if(m_cutoffDateAfter!= null){
                p_writer.write(l_quotebytes);
                p_writer.write(l_msgBun.getString("CUTOFF_DATE_AFTER"));
                p_writer.write(l_quotebytes);
                p_writer.write(",");
                p_writer.write(l_quotebytes);
                String l_str = p_context.getContextUser().getDateFormat().format(m_cutoffDateAfter);
                p_writer.write(l_str);
                p_writer.write(l_quotebytes);
                p_writer.write(l_newlinebytes);
            }
            if(m_cutoffDateBefore!= null){
                p_writer.write(l_quotebytes);
                p_writer.write(l_msgBun.getString("CUTOFF_DATE_BEFORE"));
                p_writer.write(l_quotebytes);
                p_writer.write(",");
                p_writer.write(l_quotebytes);
                String l_str = p_context.getContextUser().getDateFormat().format(m_cutoffDateBefore);
                p_writer.write(l_str);
                p_writer.write(l_quotebytes);
                p_writer.write(l_newlinebytes);

            }


            // The status lines appear in this fixed order, which does not follow the order of the
            // query.
            if(m_acceded){
                p_writer.write(l_quotebytes);
                p_writer.write(l_msgBun.getString("WITH_STATUS"));
                p_writer.write(l_quotebytes);

                p_writer.write(",");
                p_writer.write(l_quotebytes);

                p_writer.write(l_msgBun.getString("ACCEDED"));
                p_writer.write(l_quotebytes);
                p_writer.write("\n");
            }
            if(m_cutoff){
                p_writer.write(l_quotebytes);
                p_writer.write(l_msgBun.getString("WITH_STATUS"));
                p_writer.write(l_quotebytes);

                p_writer.write(",");
                p_writer.write(l_quotebytes);

                p_writer.write(l_msgBun.getString("CUTOFF"));
                p_writer.write(l_quotebytes);
                p_writer.write(l_newlinebytes);
            }

            if(m_destroyed){
                p_writer.write(l_quotebytes);
                p_writer.write(l_msgBun.getString("WITH_STATUS"));
                p_writer.write(l_quotebytes);

                p_writer.write(",");
                p_writer.write(l_quotebytes);

                p_writer.write(l_msgBun.getString("DESTROYED"));
                p_writer.write(l_quotebytes);
                p_writer.write(l_newlinebytes);
            }

            if(m_frozen){
                p_writer.write(l_quotebytes);
                p_writer.write(l_msgBun.getString("WITH_STATUS"));
                p_writer.write(l_quotebytes);

                p_writer.write(",");
                p_writer.write(l_quotebytes);

                p_writer.write(l_msgBun.getString("FROZEN"));
                p_writer.write(l_quotebytes);
                p_writer.write(l_newlinebytes);
            }


            if(m_transfered){
                p_writer.write(l_quotebytes);
                p_writer.write(l_msgBun.getString("WITH_STATUS"));
                p_writer.write(l_quotebytes);

                p_writer.write(",");
                p_writer.write(l_quotebytes);

                p_writer.write(l_msgBun.getString("TRANSFERED"));
                p_writer.write(l_quotebytes);
                p_writer.write(l_newlinebytes);
            }

            if(m_vital){
                p_writer.write(l_quotebytes);
                p_writer.write(l_msgBun.getString("WITH_STATUS"));
                p_writer.write(l_quotebytes);

                p_writer.write(",");
                p_writer.write(l_quotebytes);

                p_writer.write(l_msgBun.getString("VITAL"));
                p_writer.write(l_quotebytes);
                p_writer.write(l_newlinebytes);
            }


            // The blank line separates this criteria header from whatever the caller writes next.
            p_writer.write(l_newlinebytes);


        }catch(IOException l_e){
            throw new StorageServerException("DaslReportImpl:423", l_e, p_context);
        }

    }
    /**
     * Produces the X:REPORT_VITAL_REVIEW_INTERVAL element with the value in seconds only while the
     * filter is on, and an empty string otherwise; the constructor reads this element back.
     */
    private String extraSearchParameters(){
        StringBuffer l_strbuf = new StringBuffer();
        if(getVitalReviewInterval() != -1){
            l_strbuf.append("<X:").append(REPORT_VITAL_REVIEW_INTERVAL).append(">");
            l_strbuf.append(getVitalReviewInterval());
            l_strbuf.append("</X:").append(REPORT_VITAL_REVIEW_INTERVAL).append(">\n");
        }
        return l_strbuf.toString();
    }
    /**
     * Maps one parsed comparison back onto the matching setter, keyed by the prefixed property
     * name and the literal, and for dates also by the operator. STATE is matched on its exact
     * value whatever the operator. A vital literal other than "true" in any case leaves m_vital
     * unchanged, and unmatched combinations, such as the accede or transfer dates, are ignored.
     */
    private void setSearchParameter(String p_prop_name, String p_value, String p_operand){
        if(p_prop_name!=null && p_value!=null){
            if(p_prop_name.equals("C:XY_VITAL_RECORD_INDICATOR")){
                if (p_value.equalsIgnoreCase("true"))
                    setVital(true);
            }
           else if(p_prop_name.equals("X:STATE") && p_value.equals(String.valueOf(0))){
                setCutoff(true);
            }
            else if(p_prop_name.equals("X:STATE") && p_value.equals(String.valueOf(7))){
                setTransfered(true);
            }
            else if(p_prop_name.equals("X:STATE") && p_value.equals(String.valueOf(4))){
                setAcceded(true);
            }
            else if(p_prop_name.equals("X:STATE") && p_value.equals(String.valueOf(11))){
                setFrozen(true);
            }
            else if(p_prop_name.equals("X:STATE") && p_value.equals(String.valueOf(10))){
                setDestroyed(true);
            }
            else if(p_prop_name.equals("X:CUTOFF_DATE_EXPECTED") &&  "D:lt".equals(p_operand)){
                setCutoffDateBefore(WebdavUtil.convertISO8601ToTimeStamp(p_value));
            }
            else if(p_prop_name.equals("X:CUTOFF_DATE_EXPECTED") &&  "D:gt".equals(p_operand) ){
                setCutoffDateAfter(WebdavUtil.convertISO8601ToTimeStamp(p_value));
            }
            else if(p_prop_name.equals("X:DESTROY_DATE_EXPECTED") &&  "D:lt".equals(p_operand) ){
                setDisposeDateBefore(WebdavUtil.convertISO8601ToTimeStamp(p_value));
            }
            else if(p_prop_name.equals("X:DESTROY_DATE_EXPECTED") &&  "D:gt".equals(p_operand) ){
                setDisposeDateAfter(WebdavUtil.convertISO8601ToTimeStamp(p_value));
            }

        }
    }

    /**
     * All status flags start false, which means no status filter.
     */
    private boolean m_frozen = false;
    private boolean m_vital = false;
    private boolean m_destroyed = false;
    private boolean m_acceded = false;
    private boolean m_transfered = false;
    private boolean m_cutoff = false;
    /**
     * -1 marks the vital review filter as off; every method that uses the interval tests for
     * exactly this value.
     */
    private long    m_vitalReviewInterval = -1;

    /**
     * Null dates mean no bound in the query and no line in the report info.
     */
    private Timestamp m_cutoffDateBefore = null;
    private Timestamp m_cutoffDateAfter = null;
    private Timestamp m_disposeDateBefore = null;
    private Timestamp m_disposeDateAfter = null;
    /**
     * The same element name is used both to write and to read the raw review interval.
     */
    private static final String REPORT_VITAL_REVIEW_INTERVAL = "REPORT_VITAL_REVIEW_INTERVAL";

	static {
		// Registers the class's identifier string with ClassVersionCache once, when the class is
		// loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/reports/RecordFolderReportImpl.java#23 $");
	}
}
