/*
 * Builds and restores a records-management DASL search report on top of DaslReportImpl. The filter
 * settings live in fields: six status flags, two intervals in seconds where -1 means unset, and
 * four cutoff and dispose timestamps. Each setter clears the cached report XML, so the next
 * getReportXML call rebuilds the searchrequest from getWhereClauseDasl and extraSearchParameters.
 * The string constructor runs the same path in reverse: it parses a stored searchrequest and feeds
 * its interval elements and where-clause comparisons back through the same setters. getColumns
 * lists the output columns, and writeReportInfo writes a localized, quoted, comma-separated header
 * that describes the active filters.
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
import com.bridelin.storageServer.api.recordsManagement.reports.RecordReport;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.api.ServletUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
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
 *Implementation of RecordReport. Extends DaslreportImpl adding 
 *functionality for Records reports.
 *The report generated will contain file creation date, last modified date,
 *the user who originally created the file, the user who last modified the file, 
 *file size and the record management properties of the record document class. 
 *The configuration options for the record report include cutoff, frozen, accessioned,
 *transferred, destroyed and vital. 
 *
 *@see RecordReport
 *@see DaslReportImpl
 */

public class RecordReportImpl extends DaslReportImpl implements RecordReport
{
	
	/**
	 * Constructor for RecordReportImpl.
	 * @param p_name Name of the report.
	 * @param p_vServer  Virtual Server where the report resides.
	 * @throws BridelinException
	 */
	public RecordReportImpl(String p_name, VirtualServer p_vServer) throws BridelinException
	{
		// Only the superclass state is set; every filter keeps its default, so the report has no
		// flags, intervals or date bounds until setters are called.
		super( p_name, p_vServer);
		
	}
	
	/**
	 * Constructor for RecordReportImpl.
	 * @param p_name Name of the report.
	 * @param p_xml Xml represantation of the report.
	 * @throws BridelinException
	 */
	public RecordReportImpl(String p_name, String p_xml) throws BridelinException
	{
		// After the superclass has received the XML, it is parsed a second time so the filter
		// fields reflect the stored report. Any failure in parsing, number conversion or node
		// lookup is wrapped in InternalException.
		super(p_name, p_xml);
		
		try
		{
			//parsing search information
			ByteArrayInputStream l_stream = new ByteArrayInputStream(p_xml.getBytes(Parameters.getDefaultCharset()));
        	InputSource l_inSource = new InputSource(l_stream);
			DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();
	        l_dbf.setNamespaceAware(true);
	        // With this feature set, the parser rejects any input that contains a DOCTYPE
	        // declaration. A parser that does not support the feature throws here, and that also
	        // ends in InternalException.
	        l_dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        DocumentBuilder l_parser = l_dbf.newDocumentBuilder();
	        Document l_document = l_parser.parse(l_inSource);
	        Element l_docElem = l_document.getDocumentElement();
	        
	        // getElementsByTagName matches the qualified tag name, so the interval element is
	        // found only when it is written with the X prefix, as extraSearchParameters writes it.
	        // Only the first match is used.
	        NodeList l_filedateNodeList =  l_docElem.getElementsByTagName("X:"+REPORT_DATE_FILED_INTERVAL);
	        if (l_filedateNodeList.getLength() > 0)
	        {
	        	Node l_filedateNode=  l_filedateNodeList.item(0);
	    		if (l_filedateNode.getChildNodes().getLength() > 0)
	    		{
	    			String l_valuestr=  l_filedateNode.getFirstChild().getNodeValue();
	    			// An absent or empty text leaves the interval at its default of -1. A
	    			// non-numeric text makes Long.parseLong throw NumberFormatException, which the
	    			// catch below wraps.
	    			if (l_valuestr != null && !l_valuestr.equals(""))
	    			{
	    				long l_value = Long.parseLong(l_valuestr);
	    				setDateFiledInterval(l_value);
	    			}
	    		}
	        }
	        
	        // Handled the same way as the date filed interval, feeding setVitalReviewInterval.
	        NodeList l_vitaReviewNodeList = l_docElem.getElementsByTagName("X:"+REPORT_VITAL_REVIEW_INTERVAL);
	        if (l_vitaReviewNodeList.getLength() > 0)
	        {
	        	Node l_vitalReviewNode = l_vitaReviewNodeList.item(0);
	        	if (l_vitalReviewNode.getChildNodes().getLength() > 0)
	    		{
	    			String l_valuestr=  l_vitalReviewNode.getFirstChild().getNodeValue();
	    			if (l_valuestr != null && !l_valuestr.equals(""))
	    			{
	    				long l_value = Long.parseLong(l_valuestr);
	    				setVitalReviewInterval(l_value);
	    			}
	    		}
	        }
	        
	        //getting all the condition parameters in the first <D:and> tag of <D:where>
	        NodeList l_andNodeList = l_docElem.getElementsByTagName("D:where").item(0).getChildNodes();
	        Node l_andNode= null;
	        // Takes the first D:and directly under the first D:where, which matches the outer
	        // D:and that getWhereClauseDasl writes. If either element is absent, item(0) or
	        // l_andNode is null, and the resulting NullPointerException becomes InternalException.
	        for (int i =0 ; i<l_andNodeList.getLength(); i++)
	        {
	        	if (l_andNodeList.item(i).getNodeName().equals("D:and"))
	        	{
	        		l_andNode = l_andNodeList.item(i);
	        		break;
	        	}
	        }
	        NodeList l_andChildren = l_andNode.getChildNodes();
	        
	        String l_propName= null;
	        String l_propValue= null;
	        
	        // Only the direct D:and and D:or children of the outer D:and are examined, since each
	        // one wraps the comparisons that getWhereClauseDasl emits. Whitespace text nodes have
	        // names such as #text and fail every test.
	        for (int i = 0; i< l_andChildren.getLength(); i++)
	        {
	        	Node l_child = l_andChildren.item(i);
	        	if (l_child.getNodeName().equals("D:and") || l_child.getNodeName().equals("D:or") )
	        	{
	        		NodeList l_op_list = l_child.getChildNodes();
	        		for (int j = 0; j< l_op_list.getLength(); j++)
	        		{
	        			Node l_op = l_op_list.item(j);
	        			String l_operand = l_op.getNodeName();
	        			
	        			// Only the four operators that getWhereClauseDasl writes are considered.
	        			// The operator name is passed on so that setSearchParameter can tell lt
	        			// from gt for date comparisons.
	        			if ("D:eq".equals(l_operand) || "D:lt".equals(l_operand) || "D:gt".equals(l_operand) || "X:some-eq".equals(l_operand))
			            {
	        				NodeList l_opChildren = l_op.getChildNodes();
				            for (int k =0; k<l_opChildren.getLength(); k++)
				            {
				                Node l_item =  l_opChildren.item(k);
			                    // hasChildNodes skips an empty D:prop or D:literal, so such an
			                    // element contributes neither a name nor a value.
			                    if (l_item.hasChildNodes())
			                    {
					                // l_propName takes the qualified name of the property element,
					                // for example C:XY_VITAL_RECORD_INDICATOR, and l_propValue
					                // takes the CDATA text, for example true. Matching therefore
					                // depends on the prefixes written by getWhereClauseDasl.
					                if (l_item.getNodeName().equals("D:prop"))
					                    l_propName = l_item.getFirstChild().getNodeName();
					                else if (l_item.getNodeName().equals("D:literal"))
					                    l_propValue= l_item.getFirstChild().getNodeValue();
				                }
				            }
				            // The document class D:or is walked as well, so names such as the
				            // B-prefixed class property reach setSearchParameter, which ignores
				            // them because no branch matches.
				            if (l_propName != null && l_propValue != null)
				            	setSearchParameter(l_propName, l_propValue, l_operand);
			            }
	        		}
	        	}
	        }
		}
		catch (Exception l_e)
        {
            // Checked and unchecked exceptions alike are wrapped here, including those thrown by
            // the setters and by the ISO 8601 conversion.
            throw new InternalException("RecordReportImpl:70",l_e);
        }
	}

	/**
	 * Returns an array of column names that should appear in the report.
	 * @param p_context Context that provides the necessary information for how the request is being made.
	 * @return String[] An array of columns of information to be included in the report.
	 * @throws BridelinException
	 */
	public String[] getColumns(Context p_context) throws BridelinException
	{
		// Six fixed file columns come first, followed by one column per property of the record
		// document class, in the order getDocumentClassProperties returns them.
		ArrayList l_cols = new ArrayList();
		l_cols.add("FILE");
		l_cols.add("FILE_SIZE");
		l_cols.add("CREATION_DATE");
		l_cols.add("LAST_MODIFIED");
		l_cols.add("CREATED_BY");
		l_cols.add("LAST_MODIFIED_BY");
		VirtualServer l_vServer = getVirtualServer();
		// The record document class is looked up on every call through RecordsManager5015 with the
		// caller's context, so the columns follow the class definition as it stands at call time.
		DocumentClass l_docClass = RecordsManager5015.getRecordDocumentClass(l_vServer,p_context);
		DocumentClassProperty[] l_props = l_docClass.getDocumentClassProperties();
		
		for (int i=0; i<l_props.length ; i++)
		{
			// Each column title is the property definition's name, resolved with the same context.
			l_cols.add(l_props[i].getPropertyDefinition(p_context).getPropertyName());
		}
		// Passing a zero-length String array lets toArray allocate a String[] of the right size,
		// so the cast succeeds.
		String[] l_str = new String[0];
		return (String[])l_cols.toArray(l_str);
	
	}
	
	/** set vital flag
	 * @param p_flag
	 * 
	 */
	public void setVital(boolean p_flag)
	{
		// Clearing the cached report XML makes the next getReportXML(Context) rebuild the query
		// with the new value. Every setter in this class does the same.
		m_vital = p_flag;
		setReportXML(null);
	}
	
	/**get vital flag
	 * @return boolean
	 */
	public boolean getVital()
	{
		return m_vital;
	}
	
	/**set Frozen flag
	 * @param p_flag
	 * 
	 */
	public void setFrozen(boolean p_flag)
	{	
	  // When true, adds an X:some-eq on STATE with literal 11.
	  m_frozen = p_flag;
	  setReportXML(null);
	}
	
	/**get frozen flag
	 * @return boolean
	 * 
	 */
	public boolean getFrozen()
	{
		return m_frozen;
	}
	
	/**set Cutoff flag 
	 * @param p_flag
	 * 
	 */
		public void setCutoff(boolean p_flag)
	{
		// When true, adds an X:some-eq on STATE with literal 0.
		m_cutoff = p_flag;
		setReportXML(null);
	}
	
	/**get Cutoff flag 
	 * @return boolean
	 */
	
	public boolean getCutoff()
	{
		return m_cutoff;
	}
	
	/**get Destroyed flag 
	 * @return boolean
	 */
	public boolean getDestroyed()
	{
		return m_destroyed;
	}
	
	/** set destroyed flag 
	 * @param p_flag
	 * 
	 */
	public void setDestroyed(boolean p_flag)
	{
		// When true, adds an X:some-eq on STATE with literal 10.
		m_destroyed= p_flag;	
		setReportXML(null);	
	}
	
	/**get transfered flag 
	 * @return boolean
	 */
	public boolean getTransfered()
	{
		return m_transfered;
	}
	
	/**set transfered flag 
	 * @param p_flag
	 * 
	 */
	public void setTransfered(boolean p_flag)
	{
		// When true, adds an X:some-eq on STATE with literal 7.
		m_transfered= p_flag;	
		setReportXML(null);
	}
	
	/**get acceded flag 
	 * @return boolean
	 */
	public boolean getAcceded()
	{
		return m_acceded;
	}
	
	/**set acceded flag 
	 * @param p_flag
	 * 
	 */
	public void setAcceded(boolean p_flag)
	{
		// When true, adds an X:some-eq on STATE with literal 4.
		m_acceded= p_flag;	
		setReportXML(null);
	}
	
	/**set Date Filed interval, interval is set in seconds,
	 * setting this parameter will cause the RecordReport to 
	 * return those records with a file date after the current date
	 * minus this interval defined.
	 * @param p_secs Interval in seconds.
	 * 
	 */
	public void setDateFiledInterval(long p_secs)
	{
		// Only -1 means no date filed condition; any other value, including 0 or a negative one,
		// adds one. Example: 604800 gives a lower bound of now minus 604800000 ms, and the header
		// prints it as 7.
		m_dateFiledInterval = p_secs;
		setReportXML(null);
		
	}
	
	/**get date filed interval in seconds
	 * @return long interval in seconds.
	 */
	public long getDateFiledInterval()
	{
		return m_dateFiledInterval;
		
	}
	
	/**set vital review date interval, interval is in seconds,
	 * this parameter will cause the ReportRecord to return 
	 * vital records whose vital record review date is within interval
	 * seconds after the current date.
	 * @param p_secs Interval in seconds.
	 * 
	 */
	public void setVitalReviewInterval(long p_secs)
	{
		// Again, -1 means unset. Example: 2592000 sets the upper bound on the next review date to
		// now plus 2592000000 ms, and the header prints it as 30.
		m_vitalReviewInterval = p_secs;
		setReportXML(null);
	}
	
	/** get  interval in seconds
	 * @return long interval in seconds 
	 */
	public long getVitalReviewInterval()
	{
		return m_vitalReviewInterval;
		
	}
	
	/**get cutoff date after
	 * @return Timestamp 
	 */
	public Timestamp getCutoffDateAfter()
	{
		return m_cutoffDateAfter;
	}
	
	/**set cutoff date after
	 * @param p_date
	 */
	public void setCutoffDateAfter(Timestamp p_date)
	{
		// A null timestamp removes the condition. A non-null one adds a strict gt comparison on
		// CUTOFF_DATE_EXPECTED, and setCutoffDateBefore adds the matching lt.
		m_cutoffDateAfter = p_date;
		setReportXML(null);
	}
	
	/**set cutoff date before
	 * @param p_date
	 */
	public void setCutoffDateBefore(Timestamp p_date)
	{
		m_cutoffDateBefore = p_date;
		setReportXML(null);
	}
	
	/**get cutoff date before 
	 * @return Timestamp
	 */
	public Timestamp getCutoffDateBefore()
	{
		return m_cutoffDateBefore;
	}
	
	/**get dispose date after
	 * @return Timestamp
	 */
	public Timestamp getDisposeDateAfter()
	{
		return m_disposeDateAfter;
	}
	
	/**set dispose date after
	 * @param p_date
	 */
	public void setDisposeDateAfter(Timestamp p_date)
	{
		// Unlike the cutoff bounds, a dispose bound is compared with three expected dates at once,
		// inside a D:or.
		m_disposeDateAfter = p_date;
		setReportXML(null);
	}
	
	/**set dispose date before
	 * @param p_date
	 */
	public void setDisposeDateBefore(Timestamp p_date)
	{
		m_disposeDateBefore = p_date;
		setReportXML(null);
	}
	
	/**get dispose date before
	 * @return Timestamp
	 */
	public Timestamp getDisposeDateBefore()
	{
		return m_disposeDateBefore;
	}
	
	/**
	 * Returns the cached report XML when the superclass holds one; otherwise it assembles a fresh
	 * searchrequest. Literals that are relative to the present, such as those for the two
	 * intervals, are computed from the clock at build time.
	 */
	public String getReportXML(Context p_context) throws BridelinException
	{
		if (getReportXML() != null)
			return getReportXML();
		
		VirtualServer l_vServer = getVirtualServer();
		String l_localPath = getFromPath();
		// The scope href is written as an empty string with depth infinity, while getFromPath is
		// sent separately in X:localpath.
		String l_from = "";
		String l_searchSpecifications = getWhereClauseDasl();
		StringBuffer l_query = new StringBuffer();
		// The select clause asks only for getcontentlength.
		String l_select = "    <D:prop><D:getcontentlength/></D:prop>\n";

		l_query.append("<?xml version=\"1.0\"?>\n");
		l_query.append("<D:searchrequest xmlns:D=\"DAV:\" ");

		// Declares the prefixes B, C and X that the where clause uses and that the string
		// constructor later compares by qualified name. The C namespace comes from the virtual
		// server's classification settings.
		l_query.append(" xmlns:B=\"").append(com.bridelin.webdav.properties.DocumentClassProperty.DOCUMENTCLASS_PROPERTY_ID.getNamespaceName()).append("\"\n");
		l_query.append(" xmlns:C=\"").append(ClassificationManager.getDocumentClassPropertyNamespace(l_vServer)).append("\"\n");
		l_query.append(" xmlns:X=\"").append("http://www.bridelin.com/namespaces/StorageServer").append("\">\n");
		l_query.append("<D:basicsearch>\n");
		l_query.append("  <D:select>\n");	
		l_query.append(l_select);
		l_query.append("  </D:select>\n");
		l_query.append("  <D:from>\n");
		l_query.append("    <D:scope>\n");
		l_query.append("      <D:href>");
		l_query.append(l_from);
		l_query.append("</D:href>\n");
		l_query.append("      <D:depth>infinity</D:depth>\n");
		l_query.append("    </D:scope>\n");
		l_query.append("  </D:from>\n");
		l_query.append(l_searchSpecifications);
		l_query.append("</D:basicsearch>\n");
		l_query.append("<X:vserver>");
        // The virtual server name is escaped with makeHtmlSafe, and the local path with
        // string2HttpSafe, before either is embedded in the XML.
        l_query.append(ServletUtil.makeHtmlSafe(l_vServer.getName()));
        l_query.append("</X:vserver>\n");
        l_query.append("<X:localpath>");
        l_query.append(ServletUtil.string2HttpSafe(l_localPath));
        l_query.append("</X:localpath>\n");
		// The interval elements follow the where clause so that the string constructor can read
		// back the raw second counts rather than the absolute dates derived from them.
		l_query.append(extraSearchParameters());
		l_query.append("</D:searchrequest>\n");
		return l_query.toString();
	}
	
	
	/**
	 * Builds the D:where block as one outer D:and that holds a wrapper for each active filter,
	 * followed by a D:or on the document class. A record must therefore pass every active filter
	 * and carry one of three class values.
	 */
	protected String getWhereClauseDasl()
	{
		
		StringBuffer l_strBuf = new StringBuffer();
		l_strBuf.append("  <D:where>\n");
		l_strBuf.append("  <D:and>\n");
		
		// The vital filter is an equality test against the literal true on the C-namespace vital
		// indicator.
		if (getVital())
		{
			l_strBuf.append("<D:and>");
			l_strBuf.append("<D:eq>");
			l_strBuf.append("<D:prop>");
			l_strBuf.append("<C:").append("XY_VITAL_RECORD_INDICATOR").append("/>");
			l_strBuf.append("</D:prop>");
			l_strBuf.append("<D:literal><![CDATA[true]]></D:literal>");
			l_strBuf.append("</D:eq>");
			l_strBuf.append("</D:and>\n");
		}
		
		// Each status flag adds its own STATE test under the outer D:and, so enabling two flags
		// requires both STATE values at once. The literals 11, 0, 10, 7 and 4 are the same values
		// setSearchParameter maps back to frozen, cutoff, destroyed, transferred and accessioned.
		if(getFrozen())
		{
			l_strBuf.append("<D:and>");
			l_strBuf.append("<X:some-eq>");
			l_strBuf.append("<D:prop>");
			l_strBuf.append("<X:STATE/>");
			l_strBuf.append("</D:prop>");
			l_strBuf.append("<D:literal><![CDATA[11]]></D:literal>");
			l_strBuf.append("</X:some-eq>");
			l_strBuf.append("</D:and>\n");
		}
		
		// Both cutoff comparisons are strict. Setting both bounds keeps only records whose
		// expected cutoff date lies strictly between them.
		if (getCutoffDateBefore() != null)
		{
			Timestamp l_time = getCutoffDateBefore();
			l_strBuf.append("<D:and>");
			l_strBuf.append("<D:lt>");
			l_strBuf.append("<D:prop>");
			l_strBuf.append("<X:CUTOFF_DATE_EXPECTED/>");
			l_strBuf.append("</D:prop>");
			// formatDateToISO8601 produces the text that WebdavUtil.convertISO8601ToTimeStamp
			// parses back in setSearchParameter.
			l_strBuf.append("<D:literal><![CDATA[").append(ServletUtil.formatDateToISO8601(l_time)).append("]]></D:literal>");
			l_strBuf.append("</D:lt>");
			l_strBuf.append("</D:and>\n");
				
		}
		
		if (getCutoffDateAfter() != null)
		{
			Timestamp l_time = getCutoffDateAfter();
			l_strBuf.append("<D:and>");
			l_strBuf.append("<D:gt>");
			l_strBuf.append("<D:prop>");
			l_strBuf.append("<X:CUTOFF_DATE_EXPECTED/>");
			l_strBuf.append("</D:prop>");
			l_strBuf.append("<D:literal><![CDATA[").append(ServletUtil.formatDateToISO8601(l_time)).append("]]></D:literal>");
			l_strBuf.append("</D:gt>");
			l_strBuf.append("</D:and>\n");
				
		}	

		// Three lt comparisons are placed inside a D:or, so a record matches when any one of its
		// expected destroy, accede or transfer dates is before the bound.
		if (getDisposeDateBefore() != null)
		{
			Timestamp l_time = getDisposeDateBefore();
			l_strBuf.append("<D:or>");
			l_strBuf.append("<D:lt>");
			l_strBuf.append("<D:prop>");
			l_strBuf.append("<X:DESTROY_DATE_EXPECTED/>");
			l_strBuf.append("</D:prop>");
			l_strBuf.append("<D:literal><![CDATA[").append(ServletUtil.formatDateToISO8601(l_time)).append("]]></D:literal>");
			l_strBuf.append("</D:lt>");
			l_strBuf.append("<D:lt>");
			l_strBuf.append("<D:prop>");
			l_strBuf.append("<X:ACCEDE_DATE_EXPECTED/>");
			l_strBuf.append("</D:prop>");
			l_strBuf.append("<D:literal><![CDATA[").append(ServletUtil.formatDateToISO8601(l_time)).append("]]></D:literal>");
			l_strBuf.append("</D:lt>");
			l_strBuf.append("<D:lt>");
			l_strBuf.append("<D:prop>");
			l_strBuf.append("<X:TRANSFER_DATE_EXPECTED/>");
			l_strBuf.append("</D:prop>");
			l_strBuf.append("<D:literal><![CDATA[").append(ServletUtil.formatDateToISO8601(l_time)).append("]]></D:literal>");
			l_strBuf.append("</D:lt>");
			l_strBuf.append("</D:or>\n");
				
		}
		
		// This is the mirror of the block above: any one of the three expected dates after the
		// bound is enough.
		if (getDisposeDateAfter() != null)
		{
			Timestamp l_time = getDisposeDateAfter();
			l_strBuf.append("<D:or>");
			l_strBuf.append("<D:gt>");
			l_strBuf.append("<D:prop>");
			l_strBuf.append("<X:DESTROY_DATE_EXPECTED/>");
			l_strBuf.append("</D:prop>");
			l_strBuf.append("<D:literal><![CDATA[").append(ServletUtil.formatDateToISO8601(l_time)).append("]]></D:literal>");
			l_strBuf.append("</D:gt>");
			l_strBuf.append("<D:gt>");
			l_strBuf.append("<D:prop>");
			l_strBuf.append("<X:ACCEDE_DATE_EXPECTED/>");
			l_strBuf.append("</D:prop>");
			l_strBuf.append("<D:literal><![CDATA[").append(ServletUtil.formatDateToISO8601(l_time)).append("]]></D:literal>");
			l_strBuf.append("</D:gt>");
			l_strBuf.append("<D:gt>");
			l_strBuf.append("<D:prop>");
			l_strBuf.append("<X:TRANSFER_DATE_EXPECTED/>");
			l_strBuf.append("</D:prop>");
			l_strBuf.append("<D:literal><![CDATA[").append(ServletUtil.formatDateToISO8601(l_time)).append("]]></D:literal>");
			l_strBuf.append("</D:gt>");
			l_strBuf.append("</D:or>\n");
				
		}
		
		if (getCutoff())
		{
			l_strBuf.append("<D:and>");
			l_strBuf.append("<X:some-eq>");
			l_strBuf.append("<D:prop>");
			l_strBuf.append("<X:STATE/>");
			l_strBuf.append("</D:prop>");
			l_strBuf.append("<D:literal><![CDATA[0]]></D:literal>");
			l_strBuf.append("</X:some-eq>");
			l_strBuf.append("</D:and>\n");
		}
		
		if(getDestroyed())
		{
			l_strBuf.append("<D:and>");
			l_strBuf.append("<X:some-eq>");
			l_strBuf.append("<D:prop>");
			l_strBuf.append("<X:STATE/>");
			l_strBuf.append("</D:prop>");
			l_strBuf.append("<D:literal><![CDATA[10]]></D:literal>");
			l_strBuf.append("</X:some-eq>");
			l_strBuf.append("</D:and>\n");
		}
		
		if(getTransfered())
		{
			l_strBuf.append("<D:and>");
			l_strBuf.append("<X:some-eq>");
			l_strBuf.append("<D:prop>");
			l_strBuf.append("<X:STATE/>");
			l_strBuf.append("</D:prop>");
			l_strBuf.append("<D:literal><![CDATA[7]]></D:literal>");
			l_strBuf.append("</X:some-eq>");
			l_strBuf.append("</D:and>\n");
		}
		
		if(getAcceded())
		{
			l_strBuf.append("<D:and>");
			l_strBuf.append("<X:some-eq>");
			l_strBuf.append("<D:prop>");
			l_strBuf.append("<X:STATE/>");
			l_strBuf.append("</D:prop>");
			l_strBuf.append("<D:literal><![CDATA[4]]></D:literal>");
			l_strBuf.append("</X:some-eq>");
			l_strBuf.append("</D:and>\n");
		}
		
		// With the interval in seconds, the lower bound is now minus interval*1000 ms. For
		// example, 86400 means records filed after this moment one day ago. The product is a long,
		// so intervals above about 9.2e15 seconds wrap around.
		if (getDateFiledInterval() != -1)
		{
			Date l_today = new Date();
			Timestamp l_time = new Timestamp(l_today.getTime() -getDateFiledInterval()*1000);
						
			l_strBuf.append("<D:and>");
			l_strBuf.append("<D:gt>");
			l_strBuf.append("<D:prop>");
			l_strBuf.append("<C:XY_DATE_FILED/>");
			l_strBuf.append("</D:prop>");
			l_strBuf.append("<D:literal><![CDATA[").append(ServletUtil.formatDateToISO8601(l_time)).append("]]></D:literal>");
			l_strBuf.append("</D:gt>");
			l_strBuf.append("</D:and>\n");
				
		}
		

		// The upper bound is now plus interval*1000 ms. Records whose calculated next review date
		// is before it match, including those whose date has already passed.
		if (getVitalReviewInterval() != -1)
		{
			//set the review time  before
			long l_reviewInterval = getVitalReviewInterval();
			Date l_date = new Date();
			Timestamp l_reviewBefore = new Timestamp( l_reviewInterval*1000+l_date.getTime());
			l_strBuf.append("<D:and>");
			l_strBuf.append("<D:lt>");
			l_strBuf.append("<D:prop>");
			l_strBuf.append("<X:XY_CALCULATED_NEXT_REVIEW_DATE/>");
			l_strBuf.append("</D:prop>");
			l_strBuf.append("<D:literal><![CDATA[").append(ServletUtil.formatDateToISO8601(l_reviewBefore)).append("]]></D:literal>");
			l_strBuf.append("</D:lt>");
			l_strBuf.append("</D:and>\n");
		}
		// The class filter always closes the clause, so even with no filters set the query is
		// limited to the three record document classes.
		l_strBuf.append("<D:or>\n");
		l_strBuf.append("<D:eq>\n");
		l_strBuf.append("  <D:prop>\n");
		l_strBuf.append("    <B:").append(com.bridelin.webdav.properties.DocumentClassProperty.DOCUMENTCLASS_PROPERTY_ID.getPropertyName()).append("/>\n");
		l_strBuf.append("  </D:prop>\n");
		l_strBuf.append("  <D:literal><![CDATA[");
		l_strBuf.append("XY_RECORD");

		l_strBuf.append("]]></D:literal>\n");
		l_strBuf.append("</D:eq>\n");
		l_strBuf.append("<D:eq>\n");
		l_strBuf.append("  <D:prop>\n");
		l_strBuf.append("    <B:").append(com.bridelin.webdav.properties.DocumentClassProperty.DOCUMENTCLASS_PROPERTY_ID.getPropertyName()).append("/>\n");
		l_strBuf.append("  </D:prop>\n");
		l_strBuf.append("  <D:literal><![CDATA[");
		l_strBuf.append("XY_EMAIL_RECORD");

		l_strBuf.append("]]></D:literal>\n");
		l_strBuf.append("</D:eq>\n");
		l_strBuf.append("<D:eq>\n");
		l_strBuf.append("  <D:prop>\n");
		l_strBuf.append("    <B:").append(com.bridelin.webdav.properties.DocumentClassProperty.DOCUMENTCLASS_PROPERTY_ID.getPropertyName()).append("/>\n");
		l_strBuf.append("  </D:prop>\n");
		l_strBuf.append("  <D:literal><![CDATA[");
		l_strBuf.append("XY_PHYSICAL_RECORD");

		l_strBuf.append("]]></D:literal>\n");
		l_strBuf.append("</D:eq>\n");
		l_strBuf.append("</D:or>\n");
		l_strBuf.append("</D:and>\n");

		l_strBuf.append("</D:where>\n");
		
		
		return l_strBuf.toString();

	}

	
	/**
	 * Write Report Info
	 * @param p_outStream Writer
	 * @param p_logger ReportLogger
	 * @param p_context Context that provides the necessary information for how the request is being made.
	 * @throws BridelinException
	 */
	protected void writeReportInfo (Writer p_outStream, ReportLogger p_logger, Context p_context)
        throws BridelinException
    {
        	// Runs after the superclass has written its part. Each line holds one or two
        	// double-quoted fields separated by a comma, and the labels come from the Common
        	// bundle in the context user's language.
        	try
        	{
            		super.writeReportInfo(p_outStream, p_logger, p_context);
				String l_langCode = p_context.getContextUser().getLanguageCode();
				MessageBundle l_msgBun = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common" , l_langCode);
				// A missing bundle raises StorageServerException before any of these lines are
				// written, although the superclass output has already gone to the writer.
				if (l_msgBun == null)
				{
					throw new StorageServerException("RecordReportImpl:427", p_context);
				}

				String l_quotebytes = "\"";
				String l_newlinebytes = "\n";
				
            	
				//Activity records
				p_outStream.write(l_quotebytes);
				p_outStream.write(l_msgBun.getString("ACTIVITY_RECORDS"));
				p_outStream.write(l_quotebytes);
				p_outStream.write(l_newlinebytes);
            	
				//Report Activity for:All Records
				p_outStream.write(l_quotebytes);
				p_outStream.write(l_msgBun.getString("REPORT_ACTIVITY_FOR"));
				p_outStream.write(l_quotebytes);
				p_outStream.write(",");
				p_outStream.write(l_quotebytes);
				p_outStream.write(l_msgBun.getString("ALL_RECORDS"));
				p_outStream.write(l_quotebytes);
				p_outStream.write(l_newlinebytes);
        	
				//Date Filed if selected
				if (m_dateFiledInterval != -1)
				{
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_msgBun.getString("DATE_FILED_AFTER"));
					p_outStream.write(l_quotebytes);
					p_outStream.write(",");
					p_outStream.write(l_quotebytes);
					// Intervals are printed as whole days by integer division, so 90000 seconds
					// prints 1 and 3600 prints 0.
					String l_str = new Long(m_dateFiledInterval/(24*60*60)).toString();//converting to days.
					p_outStream.write(l_str);
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_newlinebytes);
				}
             
				if (m_vitalReviewInterval != -1)
				{
					//Vital Review Date within the interval
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_msgBun.getString("VITAL_REVIEW_WITHIN"));
					p_outStream.write(l_quotebytes);
					p_outStream.write(",");
					p_outStream.write(l_quotebytes);
					String l_str = new Long(m_vitalReviewInterval/(24*60*60)).toString();//converting to days
					p_outStream.write(l_str);
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_newlinebytes);
				}
				
				if (m_disposeDateAfter != null)
				{
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_msgBun.getString("DISPOSE_DATE_AFTER"));
					p_outStream.write(l_quotebytes);
					p_outStream.write(",");
					p_outStream.write(l_quotebytes);
					// Timestamps are formatted with the context user's date format, not as ISO
					// 8601.
					String l_str = p_context.getContextUser().getDateFormat().format(m_disposeDateAfter);
					p_outStream.write(l_str);
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_newlinebytes);
				}
				
				if (m_disposeDateBefore != null)
				{
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_msgBun.getString("DISPOSE_DATE_BEFORE"));
					p_outStream.write(l_quotebytes);
					p_outStream.write(",");
					p_outStream.write(l_quotebytes);
					String l_str = p_context.getContextUser().getDateFormat().format(m_disposeDateBefore);
					p_outStream.write(l_str);
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_newlinebytes);
				}
				if (m_cutoffDateAfter != null)
				{
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_msgBun.getString("CUTOFF_DATE_AFTER"));
					p_outStream.write(l_quotebytes);
					p_outStream.write(",");
					p_outStream.write(l_quotebytes);
					String l_str = p_context.getContextUser().getDateFormat().format(m_cutoffDateAfter);
					p_outStream.write(l_str);
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_newlinebytes);
				}
				
				if (m_cutoffDateBefore != null)
				{
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_msgBun.getString("CUTOFF_DATE_BEFORE"));
					p_outStream.write(l_quotebytes);
					p_outStream.write(",");
					p_outStream.write(l_quotebytes);
					String l_str = p_context.getContextUser().getDateFormat().format(m_cutoffDateBefore);
					p_outStream.write(l_str);
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_newlinebytes);
				}
						
            	//With status Accessioned
				if (m_acceded)
				{
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_msgBun.getString("WITH_STATUS"));
					p_outStream.write(l_quotebytes);
					p_outStream.write(",");
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_msgBun.getString("ACCEDED"));
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_newlinebytes);
				}
            	
				if (m_cutoff)
				{
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_msgBun.getString("WITH_STATUS"));
					p_outStream.write(l_quotebytes);
					p_outStream.write(",");
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_msgBun.getString("CUTOFF"));
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_newlinebytes);
				}
				
				if (m_destroyed)
				{
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_msgBun.getString("WITH_STATUS"));
					p_outStream.write(l_quotebytes);
					p_outStream.write(",");
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_msgBun.getString("DESTROYED"));
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_newlinebytes);
				}
				
				if (m_frozen)
				{
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_msgBun.getString("WITH_STATUS"));
					p_outStream.write(l_quotebytes);
					p_outStream.write(",");
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_msgBun.getString("FROZEN"));
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_newlinebytes);
				}
				
				if (m_transfered)
				{
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_msgBun.getString("WITH_STATUS"));
					p_outStream.write(l_quotebytes);
					p_outStream.write(",");
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_msgBun.getString("TRANSFERED"));
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_newlinebytes);
				}
				
				if (m_vital)
				{
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_msgBun.getString("WITH_STATUS"));
					p_outStream.write(l_quotebytes);
					p_outStream.write(",");
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_msgBun.getString("VITAL"));
					p_outStream.write(l_quotebytes);
					p_outStream.write(l_newlinebytes);
				}            	
	
            	
				// A trailing empty line ends this block.
				p_outStream.write(l_newlinebytes);												
            
        	}
        	catch (IOException l_e)
        	{
            		// An IOException from the writer is rethrown as StorageServerException with
            		// the caller's context.
            		throw new StorageServerException ("DaslReportImpl:423",l_e,p_context);
        	}    
    }
	
	/**
	 * Emits one X-prefixed element per interval that is set, holding the raw second count. It
	 * returns an empty string when both intervals are -1.
	 */
	private String extraSearchParameters()
	{
		StringBuffer l_strbuf = new StringBuffer();
		
		if(getDateFiledInterval()!= -1)
		{
			l_strbuf.append("<X:").append(REPORT_DATE_FILED_INTERVAL).append(">");
			l_strbuf.append(getDateFiledInterval());
			l_strbuf.append("</X:").append(REPORT_DATE_FILED_INTERVAL).append(">\n");
		}
		if(getVitalReviewInterval() != -1)
		{
			l_strbuf.append("<X:").append(REPORT_VITAL_REVIEW_INTERVAL).append(">");
			l_strbuf.append(getVitalReviewInterval());
			l_strbuf.append("</X:").append(REPORT_VITAL_REVIEW_INTERVAL).append(">\n");
		}
	
		return l_strbuf.toString();
	}

	/**
	 * Maps one parsed comparison back onto a field. It only ever switches flags on or sets dates,
	 * so anything absent from the XML keeps its default. The vital value matches true in any
	 * letter case, and STATE values must equal the decimal strings exactly. Other names, such as
	 * ACCEDE_DATE_EXPECTED, TRANSFER_DATE_EXPECTED, XY_DATE_FILED and the class property, fall
	 * through unchanged. As a result, dispose dates are recovered from the DESTROY_DATE_EXPECTED
	 * comparison alone, and the date filed interval comes from its X element.
	 */
	private void setSearchParameter(String p_prop_name,String p_value, String p_operand)
	{
		if (p_prop_name == null || p_value ==null )
			return;
		
		if(p_prop_name.equals("C:XY_VITAL_RECORD_INDICATOR"))
		{
			if(p_value.equalsIgnoreCase("true"))
				setVital(true);
		}
		else if (p_prop_name.equals("X:STATE") && p_value.equals(String.valueOf(0)))
		{
			setCutoff(true);
		}
		else if (p_prop_name.equals("X:STATE") && p_value.equals(String.valueOf(7)))
		{
			setTransfered(true);
		}
		else if (p_prop_name.equals("X:STATE") && p_value.equals(String.valueOf(4)))
		{
			setAcceded(true);
		}
		else if (p_prop_name.equals("X:STATE") && p_value.equals(String.valueOf(11)))
		{
			setFrozen(true);
		}
		else if (p_prop_name.equals("X:STATE") && p_value.equals(String.valueOf(10)))
		{
			setDestroyed(true);
		}
		else if(p_prop_name.equals("X:CUTOFF_DATE_EXPECTED") && "D:lt".equals(p_operand))
		{
			// Each date branch also requires a matching operand, so the same property with
			// X:some-eq or D:eq sets nothing.
			setCutoffDateBefore(WebdavUtil.convertISO8601ToTimeStamp(p_value));
		}
		else if(p_prop_name.equals("X:CUTOFF_DATE_EXPECTED") && "D:gt".equals(p_operand))
		{
			setCutoffDateAfter(WebdavUtil.convertISO8601ToTimeStamp(p_value));
		}
		else if(p_prop_name.equals("X:DESTROY_DATE_EXPECTED") && "D:lt".equals(p_operand))
		{
			setDisposeDateBefore(WebdavUtil.convertISO8601ToTimeStamp(p_value));
		}
		else if(p_prop_name.equals("X:DESTROY_DATE_EXPECTED") && "D:gt".equals(p_operand))
		{
			setDisposeDateAfter(WebdavUtil.convertISO8601ToTimeStamp(p_value));
		}
		
	}

	/**
	 * Status flags default to false, which means no STATE condition and no WITH_STATUS line.
	 */
	private boolean m_frozen = false;
	private boolean m_vital = false;
	private boolean m_destroyed = false;
	private boolean m_acceded = false;
	private boolean m_transfered= false;
	private boolean m_cutoff = false;
	
	/**
	 * -1 marks an unset interval, and every check compares with exactly -1.
	 */
	private long m_dateFiledInterval= -1;
	private long m_vitalReviewInterval = -1;
	
	/**
	 * A null timestamp means that side of the range has no bound.
	 */
	private Timestamp m_cutoffDateBefore = null;
	private Timestamp m_cutoffDateAfter = null;
	private Timestamp m_disposeDateBefore = null;
	private Timestamp m_disposeDateAfter = null;
	
	
	/**
	 * The element names used both when writing intervals in extraSearchParameters and when reading
	 * them in the string constructor.
	 */
	private static final String REPORT_VITAL_REVIEW_INTERVAL = "REPORT_VITAL_REVIEW_INTERVAL";
	private static final String REPORT_DATE_FILED_INTERVAL = "REPORT_DATE_FILED_INTERVAL";
	
	/**
	 * Registers the class's version header string with ClassVersionCache when the class is loaded.
	 */
	static
	{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/recordsManagement/reports/RecordReportImpl.java,v 1.14 2007/01/26 18:39:54 jdoe Exp $");
	}
}
