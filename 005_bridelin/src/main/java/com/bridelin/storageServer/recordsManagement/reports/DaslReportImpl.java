/*
 * Base for records-management reports that run a DASL search and write the matching entries as CSV
 * text. run writes the quoted report name, then a localized header row, then builds a
 * DaslStatement from getReportXML and writes one row per result entry, using the column names from
 * getColumns. The report XML is either given to the constructor, and then the virtual server is
 * parsed out of its X:vserver element, or built on each call from the virtual server, the records
 * management root path and the subclass's where clause. Users holding the
 * XY_ABILITY_TO_RUN_REPORTS_ALL ability get results that are not limited to entries they can read.
 */
package com.bridelin.storageServer.recordsManagement.reports;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;
import com.bridelin.storageServer.properties.api.BooleanArrayProperty;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.LongArrayProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.properties.api.TimestampArrayProperty;
import com.bridelin.storageServer.properties.api.TimestampProperty;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.dasl.api.DaslResultSet;
import com.bridelin.webdav.dasl.api.DaslStatement;
import com.bridelin.webdav.properties.DocumentClassProperty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public abstract class DaslReportImpl implements InternalReport
{
	/**
	 * Used when no report XML is given, so getReportXML(Context) later generates the query from
	 * this virtual server.
	 */
	public DaslReportImpl(String p_name, VirtualServer p_vServer) throws BridelinException
	{
		if (p_name == null || p_vServer == null)
			throw new InternalException("DaslReportImpl :82  null name or null virtual server");

		setName(p_name);
		m_vServer = p_vServer;
	}

	/**
	 * Main constructor
	 * <br> Provides a DaslReportImpl report with a name and a DASL report xml. Report implementation uses the virtual server found in the given report xml.
	 * @param  String  Name
	 * @param  String  Report XML 
	 * @exception BridelinException Base class for all Bridelin exceptions
	 */
	public DaslReportImpl(String p_name, String p_xml) throws BridelinException
	{
		// Name and XML are stored before validation. A null XML makes parseVirtualServer fail with
		// an InternalException.
		setName(p_name);
		setReportXML(p_xml);
		VirtualServer l_vServer = parseVirtualServer(p_xml);
		m_vServer = l_vServer;

		// The virtual server is null when the XML has no non-empty X:vserver text or when
		// VirtualServer.find returns null for that name.
		if (p_name == null || l_vServer == null)
				throw new InternalException("DaslReportImpl :96  null name or null virtual server");		
	}

	/**
	 * Sets the report name
	 * <br>@See com.bridelin.storageServer.recordsManagement.reports.InternalReport#setName
	 * @param  String Use a different name
	 */
	@Override
	public void setName(String pName)
	{
		m_report_name = pName;
	}

	/**
	 * Gets the report name
	 * <br>@See com.bridelin.storageServer.recordsManagement.reports.InternalReport#getName
	 * @return String Name of report
	 */
	@Override
	public String getName()
	{
		return m_report_name;
	}	


	/**
	 * Runs the DASL query and writes the report to the writer.
	 * <br>@See com.bridelin.storageServer.recordsManagement.reports.InternalReport#run()
	 * @param  p_context user context running report
	 */
	@Override
	public void run(Writer p_writer, ReportLogger p_logger, Context p_context) throws BridelinException
	{
		// The name and the header row are written before the query runs, so they are already in
		// the writer if the query throws.
		writeReportInfo(p_writer, p_logger, p_context);
		writeColumns(p_writer, p_logger, p_context);
		// Holders of the report-all ability pass readableOnly as false, letting the DASL statement
		// include entries their ACLs would hide.
		boolean l_readableOnly = !getReadPermissionBypass(p_context);
		DaslStatement l_daslStatement = new DaslStatement(getReportXML(p_context), p_context, l_readableOnly, true);
		DaslResultSet l_daslResult = null;
		l_daslResult = l_daslStatement.executeDaslQuery(false);
		p_logger.writeLog("LOG_REPORT_QUERY_EXECUTED");

		// The data rows follow in the same column order as the header row, because both are built
		// from getColumns.
		writeData(p_writer, l_daslResult, p_logger, p_context);
	}


	@Override
	public String getReportXML(Context p_context) throws BridelinException
	{
		// XML given to the constructor takes precedence. Generated XML is not stored, so each call
		// without it rebuilds the query.
		if (getReportXML() != null)
		{
			return getReportXML();
		}
		else
		{
			VirtualServer l_vServer = getVirtualServer();
			String l_localPath = getFromPath();
			String l_searchSpecifications = getWhereClauseDasl();

			StringBuffer l_query = new StringBuffer();
			
				l_query.append("<?xml version=\"1.0\"?>\n");
				l_query.append("<D:searchrequest xmlns:D=\"DAV:\" ");	
				// Declares the prefixes D, B, C and X, which the where clause from the subclass
				// may use.
				l_query.append(" xmlns:B=\"").append(DocumentClassProperty.DOCUMENTCLASS_PROPERTY_ID.getNamespaceName()).append("\"\n");
				l_query.append(" xmlns:C=\"").append(ClassificationManager.getDocumentClassPropertyNamespace(l_vServer)).append("\"\n");
				l_query.append(" xmlns:X=\"").append("http://www.bridelin.com/namespaces/StorageServer").append("\">\n");
				l_query.append("<D:basicsearch>\n");
				l_query.append("  <D:select>\n");
				l_query.append("    <D:prop><D:getcontentlength/></D:prop>\n");
				l_query.append("  </D:select>\n");
				l_query.append("  <D:from>\n");
				l_query.append("    <D:scope>\n");				
				// The href is left empty; the search location is carried by the X:localpath
				// element appended below.
				l_query.append("      <D:href>");
				l_query.append("");				
				l_query.append("</D:href>\n");
				l_query.append("      <D:depth>infinity</D:depth>\n");
				l_query.append("    </D:scope>\n");
				l_query.append("  </D:from>\n");
				// The subclass's where clause is inserted verbatim between from and the end of
				// basicsearch, so it must be well-formed DASL markup.
				l_query.append(l_searchSpecifications);
				l_query.append("</D:basicsearch>\n");	
				// The name is HTML-escaped and the path HTTP-escaped before insertion;
				// parseVirtualServer reads the X:vserver element back from XML built this way.
				l_query.append("<X:vserver>"); l_query.append(ServletUtil.makeHtmlSafe(l_vServer.getName())); l_query.append("</X:vserver>\n");
				l_query.append("<X:localpath>"); l_query.append(ServletUtil.string2HttpSafe(l_localPath)); l_query.append("</X:localpath>\n");
	
				l_query.append("</D:searchrequest>\n");
			

			return l_query.toString();
		}

	}

	/**
	 *  Lets you know which VirtualServer this Report will run on
	 */
	@Override
	public VirtualServer getVirtualServer()
	{
		return m_vServer;
	}
	
	/**
	 * Column identifiers that getColumnValue answers from the entry itself; any other column name
	 * is looked up as a document class property.
	 */
	protected final String FILE = "FILE";
	protected final String FILE_SIZE = "FILE_SIZE";
	protected final String CREATION_DATE = "CREATION_DATE";
	protected final String LAST_MODIFIED = "LAST_MODIFIED";
	protected final String CREATED_BY = "CREATED_BY";
	protected final String LAST_MODIFIED_BY = "LAST_MODIFIED_BY";
	
	/**
	 * Write Report Information
	 */
	protected void writeReportInfo(Writer p_writer, ReportLogger p_logger, Context p_context) throws BridelinException
	{
		if (getName() != null)
		{
			try
			{
				String l_bufNewline = "\n";
				// CSV-style quoting: embedded quotes are doubled, so the name Year "A" is written
				// as "Year ""A""". The two newlines leave a blank line before the header row.
				p_writer.write("\"" + getName().replace("\"", "\"\"") + "\"");
				p_writer.write(l_bufNewline);
				p_writer.write(l_bufNewline);
			}
			catch(IOException l_e)
			   { throw new StorageServerException("DaslReportImpl:182", l_e, p_context); }	
		}
	}
	
	/**
	 *  Place columns onto the writer
	 */
	protected void writeColumns(Writer p_writer, ReportLogger p_logger, Context p_context) throws BridelinException
	{
		StringBuffer l_strbufcols = new StringBuffer();
		String [] l_colMessages = getColumnMessages(p_context);
		for(int i = 0; i< l_colMessages.length; i++)
		{
			// Headers are quoted and comma separated with no trailing comma: headers A and B give
			// "A","B" and then a newline.
			l_strbufcols.append("\"").append(l_colMessages[i]).append("\"");
			if (i < l_colMessages.length - 1)
				l_strbufcols.append(",");
		}
		l_strbufcols.append("\n");
		try
		{
			p_writer.write(l_strbufcols.toString());
		}
		catch(IOException l_e)
		   { throw new StorageServerException("DaslReportImpl:66", l_e, p_context); }
	}
		
	/**
	 * 	Writes one quoted, comma separated line per entry of the result set
	 */
	protected void writeData(Writer p_writer, DaslResultSet p_daslResult, ReportLogger p_logger, Context p_context) throws BridelinException
	{
		String[] l_cols = getColumns(p_context);
		// A null result set writes no data rows, leaving only the name and header lines.
		if (p_daslResult != null)
		{
			StringBuffer l_strbuf = null;
			FileSystemEntry l_entry = null;
			String l_str = null;
			int l_count = 0;

			while (p_daslResult.nextEntry())
			{
				l_strbuf = new StringBuffer();
				l_entry = p_daslResult.getCurrentEntry();
	
				for (int i = 0; i < l_cols.length; i++)
				{
					l_str = getColumnValue(l_entry, l_cols[i], p_context);
					if (l_str != null)
						l_str = l_str.replace("\"", "\"\"");
					l_strbuf.append("\"").append(l_str).append("\"");
					if (i < (l_cols.length - 1))
						l_strbuf.append(",");
				}
				l_strbuf.append("\n");
				try
				{
					p_writer.write(l_strbuf.toString());
				}
				catch(IOException l_e)
				   { throw new StorageServerException("DaslReportImpl:77", l_e, p_context); }
						
				l_count++;
				// Logs progress after every 1000th row, for example at 1000 and 2000 for 2500
				// rows; the final partial count is not logged.
				if ((l_count % 1000) == 0)
				{
					p_logger.writeLog("LOG_REPORT_WROTE_ROWS", String.valueOf(l_count));
				}
			}
		}
	}
	
	/**
	 *  Returns the value of a column for an entry; unknown columns are read as document class properties
	 */
	protected String getColumnValue(FileSystemEntry p_entry, String p_colName, Context p_context) throws BridelinException
	{
		// The fixed columns are checked first, so a document class property with one of these
		// names is never reached.
		if (FILE.equals(p_colName))
			return p_entry.getName();

		if (FILE_SIZE.equals(p_colName))
			return String.valueOf(p_entry.getEntrySize());
		
		if (CREATION_DATE.equals(p_colName))
		{
			Timestamp l_time = p_entry.getCreationTimestamp();
			// Dates use the running user's date format, so the same report can look different for
			// different users.
			return p_context.getContextUser().getDateFormat().format(l_time);				
		}
			
		if (LAST_MODIFIED.equals(p_colName))
		{
			Timestamp l_time = p_entry.getLastUpdateTimestamp();
			return p_context.getContextUser().getDateFormat().format(l_time);
		}
		
		if (CREATED_BY.equals(p_colName))
		{
			String l_strPrincipalID = p_entry.getCreatedByPrincipalID();
			Principal l_princDisplay = PrincipalManager.findUser(l_strPrincipalID);
			// A creator that PrincipalManager cannot find gives an empty cell rather than an
			// error.
			if (null == l_princDisplay) return "";
			return l_princDisplay.getDisplayName();
		}
		
		if (LAST_MODIFIED_BY.equals(p_colName))
		{
			String l_strPrincipalID = p_entry.getLastUpdatedByPrincipalID();
			Principal l_princDisplay = PrincipalManager.findUser(l_strPrincipalID);
			if (null == l_princDisplay) return "";
			return l_princDisplay.getDisplayName();
		}
		
		// Any other name is resolved in the document class namespace of the entry's own virtual
		// server.
		VirtualServer l_vServer = p_entry.getVirtualServer();
		PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition (ClassificationManager.getDocumentClassPropertyNamespace(l_vServer), p_colName, p_context);	
		String l_prop = getPropertyValue(p_entry, l_propDef, p_context);
		return l_prop;
	}

	/**
	 *  Formats a property value as text; array values are joined with ", "
	 */
	protected String getPropertyValue(FileSystemEntry p_entry, PropertyDefinition p_prop_def, Context p_context) throws BridelinException
		{
			StringBuffer l_ret = new StringBuffer();	
			final String	l_delim = ", ";
			Property l_propValue = p_entry.getProperty(p_prop_def, true, p_context);
			// A missing property gives an empty string.
			if(l_propValue != null)
			{
				if(l_propValue instanceof BooleanArrayProperty)
				{
					Boolean[] l_temp = ((BooleanArrayProperty)l_propValue).getBooleanValues();
					// Array values are joined with ", ": Long values 3 and 7 give "3, 7", and an
					// empty array gives an empty string.
					for(int i=0; i < l_temp.length; i++)
					{
						// Each boolean becomes the localized TRUE or FALSE message, not the
						// literal true or false.
						l_ret.append(getTranslatedBooleanValue(l_temp[i], p_context));
						
						if(i<l_temp.length -1)
							l_ret.append(l_delim);							
					}
				}
				else if(l_propValue instanceof BooleanProperty)
				{
					Boolean l_temp = ((BooleanProperty)l_propValue).getBooleanValue();
					l_ret.append(getTranslatedBooleanValue(l_temp, p_context));
				}				
				else if(l_propValue instanceof LongArrayProperty)
				{
					Long[] l_temp = ((LongArrayProperty)l_propValue).getLongValues();
					for(int i=0; i < l_temp.length; i++)
					{
						l_ret.append(l_temp[i].toString());								
						if(i<l_temp.length -1)
							l_ret.append(l_delim);
					}
				}
				else if(l_propValue instanceof ShortStringArrayProperty)
				{
					String[] l_temp = ((ShortStringArrayProperty)l_propValue).getStringValues();
					for(int i=0; i < l_temp.length; i++)
					{
						l_ret.append(l_temp[i]);								
						if(i<l_temp.length -1)
							l_ret.append(l_delim);
					}
				}
				else if(l_propValue instanceof StringArrayProperty)
				{
					String[] l_temp = ((StringArrayProperty)l_propValue).getStringValues();
					for(int i=0; i < l_temp.length; i++)
					{
						l_ret.append(l_temp[i]);								
						if(i<l_temp.length -1)
							l_ret.append(l_delim);
					}
				}
				else if(l_propValue instanceof TimestampArrayProperty)
				{
					Timestamp[] l_temp = ((TimestampArrayProperty)l_propValue).getTimestampValues();
					for(int i=0; i < l_temp.length; i++)
					{
						// Each timestamp in the array is formatted with the user's date format
						// before joining.
						l_ret.append(p_context.getContextUser().getDateFormat().format(l_temp[i]));								
						if(i<l_temp.length -1)
							l_ret.append(l_delim);
					}
				}
				else if(l_propValue instanceof TimestampProperty)
				{
					Timestamp l_temp = ((TimestampProperty)l_propValue).getTimestampValue();
					l_ret.append(p_context.getContextUser().getDateFormat().format(l_temp));
				}
				else
					l_ret.append(l_propValue.getValue());							
			}			
			return l_ret.toString();
				
		}
	
	/**
	 * Returns the localized column headers
	 */
	protected String[] getColumnMessages(Context p_context) throws BridelinException
	{
		ArrayList l_cols_list = new ArrayList();
		
		// replace column headers with the localized messages
		String l_langCode = p_context.getContextUser().getLanguageCode();
		// The header texts come from the Common message bundle in the user's language; a missing
		// bundle aborts the report.
		MessageBundle l_msgBun = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", l_langCode);

		if (l_msgBun == null)
			throw new StorageServerException("DaslReportImpl:328", p_context);

		String[] l_cols = getColumns(p_context);
		for (int i = 0; i < l_cols.length; i++)
			l_cols_list.add(l_msgBun.getString(l_cols[i]));

		// The list has exactly as many items as l_cols, so toArray stores the messages into the
		// array from getColumns and returns that same array rather than a new one.
		return (String[])l_cols_list.toArray(l_cols);
	}
	
	/**
	 * Returns true if this user should be able to view more than the ACLs indicate
	 */
	protected boolean getReadPermissionBypass(Context p_context) throws BridelinException
	{
		// If the ability is not defined on this virtual server, the user gets no bypass.
		Ability l_ability = RolesManager.findAbility("XY_ABILITY_TO_RUN_REPORTS_ALL", getVirtualServer(), p_context);
		if (l_ability != null)
			return p_context.hasAbility(l_ability, p_context);
		else
			return false;
	}
	
	/**
	 * Returns the search conditions of the DASL basicsearch
	 **/
 	protected abstract String getWhereClauseDasl();

	/**
	 * Returns the records management root directory of the report's virtual server
	 */
 	protected String getFromPath()
 	{
 		// The report scope is the records management root directory of the report's virtual
 		// server; getReportXML places it in X:localpath.
 		String l_localPath = RecordsManager5015.getRMRootDirectory(getVirtualServer());
 		return l_localPath;
 	}
	
	/**
	 *  Set the report xml
	 */
	protected void setReportXML(String p_xml)
	{
		m_report_xml = p_xml;
	}
	
	/**
	 * Get the report xml
	 */
	protected String getReportXML()
	{
		return m_report_xml;		
	}

	// member variables
	private String m_report_name = null;
	private String m_report_xml = null;
	private VirtualServer m_vServer = null;

	
	/**
	 * Parses the XML namespace-aware with external entities, XInclude and entity expansion turned
	 * off. It reads only the first text child of the first element whose qualified name is
	 * X:vserver, so the element must use that exact prefix.
	 */
	private VirtualServer parseVirtualServer(String p_xml) throws BridelinException  
	{
			VirtualServer l_vServer = null;
		try
		{
			// The string is encoded with the server's default charset before parsing; any
			// exception, including a parse error or a null string, becomes an InternalException.
			ByteArrayInputStream l_stream = new ByteArrayInputStream(p_xml.getBytes(Parameters.getDefaultCharset()));
			InputSource l_inSource = new InputSource(l_stream);
			DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();
			l_dbf.setNamespaceAware(true);
			// do not resolve external entities
			l_dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			l_dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			l_dbf.setXIncludeAware(false);
			l_dbf.setExpandEntityReferences(false);
			DocumentBuilder l_parser = l_dbf.newDocumentBuilder();
			Document l_document = l_parser.parse(l_inSource);

			Element l_docElem = l_document.getDocumentElement();
			String l_vServerName = null;		
			NodeList l_vserverNodeList = l_docElem.getElementsByTagName("X:vserver");	
			if (l_vserverNodeList.getLength() > 0)		
			{
				Node l_vserverNode = l_vserverNodeList.item(0);
				if (l_vserverNode.getChildNodes().getLength() > 0)			
				{
					l_vServerName = l_vserverNode.getFirstChild().getNodeValue();
					// An empty or absent name leaves the virtual server null instead of calling
					// VirtualServer.find, and the constructor then reports the null.
					if(l_vServerName != null && !l_vServerName.equals(""))
						//eliminate exception when empty value is there to submit
						l_vServer = VirtualServer.find(l_vServerName);
				}
			}
			return l_vServer;
		}
		catch(Exception l_e)
		   	{ throw new InternalException("RecordReportImpl:70", l_e); }			
	}
	
	private String getTranslatedBooleanValue(Boolean b, Context p_context) throws BridelinException
	{
		// The bundle is looked up again for every boolean value formatted.
		MessageBundle l_msgBun = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", p_context.getContextUser().getLanguageCode());
		if (l_msgBun == null)
			throw new StorageServerException("DaslReportImpl:581  null message bundle", p_context);
		
		return b.booleanValue() ? l_msgBun.getString("TRUE") : l_msgBun.getString("FALSE");
	}

	/**
	 * Registers this class's version string with ClassVersionCache once, when the class is loaded.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/reports/DaslReportImpl.java#22 $");
	}
}
