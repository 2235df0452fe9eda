package com.bridelin.storageServer.actionLog;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.storageServer.api.actionLog.ActionLogger;
import com.bridelin.storageServer.api.actionLog.LoggedAction;
import com.bridelin.storageServer.migration.MigrationUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * This class will execute the exporting of an archive
 *
 */
public class LogArchiveExporter
	{
	/**
	 * Version string
	 */
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/actionLog/LogArchiveExporter.java#16 $"); }

	/**
	 * Export an Archive to an XML file, filtering out entries that are not older than a specified time.
	 *
	 * @param p_vsServer Virtual Server to export, NULL for all
	 * @param p_timeOlderthan Log entry age to filter, only entries older than this are returned
	 * @param p_iTabLevel Tab level to start indentation
	 * @param p_strOut Stream to place output on
	 * @param p_context Context to use when doing the export
	 * @param p_bOutputEntryID True to output entry IDs, false to omit
	 **/
	public static void exportArchive(VirtualServer p_vsServer,
	                                 Timestamp  p_timeOlderthan,
	                                 int        p_iTabLevel,
	                                 OutputStream   p_strOut,
	                                 Context    p_context,
	                                 boolean    p_bOutputEntryID) throws BridelinException
		{
		try
			{
			// Characters are encoded with Parameters.getDefaultCharset().
			Writer l_writeWrap = new OutputStreamWriter(p_strOut,
			                                  		                    Parameters.getDefaultCharset());

			// Passes null as the start date and the cutoff as the end date, so only the upper time
			// bound filters entries.
			exportArchive(p_vsServer,
		                null,
		                p_timeOlderthan,
		                p_iTabLevel,
		                l_writeWrap,
		                p_context,
		                p_bOutputEntryID);
		                
			// Flushes the buffered characters to the caller's stream. The stream is not closed and
			// stays with the caller.
			l_writeWrap.flush();
			}
		catch (IOException l_exIO)
			{
			// IOException is wrapped as StorageServerIOException, so callers only deal with
			// BridelinException.
			throw new StorageServerIOException("LogArchiveImporter:74", l_exIO, p_context);
			}
		}
	/**
	 * Export an Archive to an XML file, filtering out entries that are not older than a specified time OR not
	 * newer than a specified time.
	 *
	 * @param p_vsServer Virtual Server to export, NULL for all
	 * @param p_dateFrom Start date of actions to return (the earliest)
	 * @param p_dateTo End date of actions to return (the latest)
	 * @param p_iTabLevel Tab level to start indentation
	 * @param p_writeOut Writer to place output on
	 * @param p_context Context to use when doing the export
	 * @param p_bOutputEntryID True to output entry IDs, false to omit
	 **/
	public static void exportArchive(VirtualServer p_vsServer,
	                                 Timestamp  p_dateFrom,
	                                 Timestamp  p_dateTo,
	                                 int        p_iTabLevel,
	                                 Writer     p_writeOut,
	                                 Context    p_context,
	                                 boolean    p_bOutputEntryID) throws BridelinException
		{
		try
			{
			// Filters only by virtual server and the date range; all other criteria are null.
			LoggedAction[] l_actionsServer = ActionLogger.findLoggedActions(null,
			                                                                null,
			                                                                null,
			                                                                p_vsServer,
			                                                                p_dateFrom,
			                                                                p_dateTo,
			                                                                null,
			                                                                p_context);

			int l_iCurAction;

			for (l_iCurAction = 0; l_iCurAction < l_actionsServer.length; l_iCurAction++)
				{
				outputLoggedAction(l_actionsServer[l_iCurAction],p_iTabLevel,p_writeOut,p_bOutputEntryID);
				}
			}
		catch (IOException l_exIO)
			{
			throw new StorageServerIOException("LogArchiveImporter:107", l_exIO, p_context);
			}
		}

	//Helper functions
	private static void outputEndTag(String p_strTag, int p_iTabLevel, Writer p_writeOut) throws IOException
		{
		outputTabLevel(p_iTabLevel,p_writeOut);
		p_writeOut.write("</");
		p_writeOut.write(p_strTag);
		p_writeOut.write(">");
		}

	private static void outputLoggedAction(LoggedAction p_actionLog, int p_iTabLevel, Writer p_writeOut, boolean p_bOutputEntryID) throws IOException
		{
		outputStartTag("loggedevent",p_iTabLevel,p_writeOut);
		// The opening tag goes on its own line, and each child below is indented one tab deeper.
		p_writeOut.write(System.getProperty("line.separator"));

		outputCDATATagWithContent("event",p_actionLog.getType(),p_iTabLevel+1,p_writeOut);
		outputCDATATagWithContent("principal",p_actionLog.getPrincipalID(),p_iTabLevel+1,p_writeOut);
		outputCDATATagWithContent("date",p_actionLog.getEventDate().toString(),p_iTabLevel+1,p_writeOut);
		if(p_actionLog.getVirtualServer() != null)
			{
			outputCDATATagWithContent("virtualserver",p_actionLog.getVirtualServer().getName(),p_iTabLevel+1,p_writeOut);
			}
		if(p_actionLog.getFullPath() != null)
			{
			outputCDATATagWithContent("entry",p_actionLog.getFullPath(),p_iTabLevel+1,p_writeOut);
			}
		// The entry ID is written only when the flag is set and the action has an entry.
		if(p_actionLog.getFileSystemEntry() != null && p_bOutputEntryID)
			{
			outputCDATATagWithContent("entryid",p_actionLog.getFileSystemEntry().getEntryID(),p_iTabLevel+1,p_writeOut);
			}
		
		outputProperties(p_actionLog,p_iTabLevel+1,p_writeOut);

		outputEndTag("loggedevent",p_iTabLevel,p_writeOut);
		p_writeOut.write(System.getProperty("line.separator"));
		}

	private static void outputProperties(LoggedAction p_actionLog, int p_iTabLevel, Writer p_writeOut) throws IOException
		{
		Hashtable l_hashProperties = p_actionLog.getEventProperties();
		Enumeration l_enumProperties;
		String p_strProperty;
		String p_strValue;
		
		if(l_hashProperties != null)
			{
			l_enumProperties = l_hashProperties.keys();
			while(l_enumProperties.hasMoreElements())
				{
				p_strProperty = (String)l_enumProperties.nextElement();
				// Property values are cast to String, so a non-String value throws
				// ClassCastException.
				p_strValue = (String)l_hashProperties.get(p_strProperty);
				
				outputStartTag("property",p_iTabLevel,p_writeOut);
				p_writeOut.write(System.getProperty("line.separator"));
				
				outputCDATATagWithContent("name",p_strProperty,p_iTabLevel+1,p_writeOut);
				// Every property is written with an empty namespace and the data type "String".
				outputCDATATagWithContent("namespace","",p_iTabLevel+1,p_writeOut);
				outputCDATATagWithContent("dataType","String",p_iTabLevel+1,p_writeOut);
				outputCDATATagWithContent("value",p_strValue,p_iTabLevel+1,p_writeOut);

				outputEndTag("property",p_iTabLevel,p_writeOut);
				p_writeOut.write(System.getProperty("line.separator"));
				}
			}
		}

	private static void outputStartTag(String p_strTag, int p_iTabLevel, Writer p_writeOut) throws IOException
		{
		outputTabLevel(p_iTabLevel,p_writeOut);
		p_writeOut.write("<");
		p_writeOut.write(p_strTag);
		p_writeOut.write(">");
		}

	private static void outputTabLevel(int p_iTabCount, Writer p_writeOut) throws IOException
		{
		int l_iCurTab;

		// A zero or negative count writes no tabs.
		for (l_iCurTab = 0; l_iCurTab < p_iTabCount; l_iCurTab++)
			{
			p_writeOut.write("\t");
			}
		}

	private static void outputCDATATagWithContent(String p_strTag, String p_strContent, int p_iTabLevel, Writer p_writeOut) throws IOException
		{
		outputStartTag(p_strTag,p_iTabLevel,p_writeOut);
		p_writeOut.write("<![CDATA[");
		// Content goes through MigrationUtil.escapeCDATA before it is placed in the CDATA section.
		p_writeOut.write(MigrationUtil.escapeCDATA(p_strContent));
		p_writeOut.write("]]>");
		// The end tag follows the content on the same line, so it gets no indentation. For
		// example, tag "event" at level 2 gives two tabs, then "<event><![CDATA[...]]></event>"
		// and a line separator.
		outputEndTag(p_strTag,0,p_writeOut);
		p_writeOut.write(System.getProperty("line.separator"));
		}
	}
