package com.bridelin.storageServer.admin.importer;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class GenericXMLImporter
{

	/**
	 * Method is there to signify whether entries exist in the XML file
	 *
	 */
	public boolean hasNext() throws InvalidImportXMLException
	{
		if (m_document == null)
		{
			parse();
		}

		// The index starts at -1, so a list of 3 nodes reports true while the index is -1, 0 or 1.
		return m_nodes.getLength() > m_currentNodeIndex + 1;
	}

	/**
	 * Moves to the next node and interprets it
	 *
	 * @return result of interpreting the node
	 * @exception BridelinException   Description of the Exception
	 */
	public boolean doNext() throws BridelinException
	{
		// The document is parsed on first use, by either hasNext or doNext.
		if (m_document == null)
		{
			parse();
		}

		// The index is moved before reading the node; calling past the end passes null from item()
		// to interpretElement.
		m_currentNodeIndex++;
		return interpretElement(m_nodes.item(m_currentNodeIndex));
	}

	/**
	 * Abstract method that is used to interpret a node of the xml file
	 *
	 * @param n   the node to interpret
	 * @throws BridelinException
	 */
	protected abstract boolean interpretElement(Node n) throws BridelinException;

	/**
	 * Resets the current index count
	 *
	 */
	protected void reset()
	{
		// Sets the index back to the initial -1, so the next doNext starts at the first
		// node.
		m_currentNodeIndex = -1;
	}

	/**
	 * Constructor reading from an InputStream
	 *
	 * @param in   InputStream pointing to the XML file
	 */
	protected GenericXMLImporter(InputStream in, VirtualServer p_virtualServer, Context p_context)
	{
		m_virtualServer = p_virtualServer;
		m_context = p_context;
		m_in = in;
	}

	/**
	 * Another constructor
	 *
	 * @param p_file   File pointer to the XML file
	 * @throws InvalidImportXMLException
	 */
	protected GenericXMLImporter(File p_file, VirtualServer p_virtualServer, Context p_context) throws InvalidImportXMLException
	{
		m_virtualServer = p_virtualServer;
		m_context = p_context;
		m_file = p_file;
	}

	/**
	 * Constructor that uses a FileSystemFile to get the XML
	 *
	 * @param p_file   the XML file in the file system
	 * @throws InvalidImportXMLException
	 */
	protected GenericXMLImporter(FileSystemFile p_file, VirtualServer p_virtualServer, Context p_context) throws InvalidImportXMLException
	{
		m_virtualServer = p_virtualServer;
		m_context = p_context;
		m_systemFile = p_file;
	}

	/**
	 * Method does the actual parsing of the XML data
	 *
	 * @throws InvalidImportXMLException
	 */
	protected void parse() throws InvalidImportXMLException
	{
		m_document = parseDocument();
		m_nodes = parseNodes(m_document);
	}

	/**
	 * Method sets the document information from the imported data
	 *
	 * @return The document the data
	 * @exception InvalidImportXMLException   Description of the Exception
	 */
	protected Document parseDocument() throws InvalidImportXMLException
	{
		Document l_document = null;

		try
		{
			DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();
			// External entity and external DTD loading are switched off before the builder is
			// created, because these features only affect builders made afterwards.
			l_dbf.setNamespaceAware(true);
			// do not resolve external entities or external DTDs
			l_dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			l_dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			l_dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder l_parser = l_dbf.newDocumentBuilder();
			// The stream is handed to the parser as is and is not closed here.
			l_document = l_parser.parse(getInputStream());
		}
		catch (IOException l_ioe)
		{
			throw new InvalidImportXMLException("GenericXMLImporter:101 IOException parsing import file: " + l_ioe.getMessage(), m_context);
		}
		catch (SAXException l_se)
		{
			throw new InvalidImportXMLException("GenericXMLImporter:103 SaxException parsing import file: " + l_se.getMessage(), m_context);
		}
		catch (ParserConfigurationException l_pce)
		{
			throw new InvalidImportXMLException("GenericXMLImporter:105 ParserConfigurationException parsing import file: " + l_pce.getMessage(), m_context);
		}

		return l_document;
	}

	/**
	 * Returns the child nodes of a document
	 *
	 * @param p_document   document of the data from the XML file
	 * @return Child Nodes
	 * @throws InvalidImportXMLException
	 */
	protected NodeList parseNodes(Document p_document) throws InvalidImportXMLException
	{
		// Returns only the document's direct children, not the descendants of the root element.
		return p_document.getChildNodes();
	}



	/**
	 * Opens a FileInputStream pointed at the xml file
	 *
	 * @throws InvalidImportXMLException
	 */
	protected InputStream getInputStream() throws InvalidImportXMLException
	{
		// A stream given to the constructor, or one already opened by an earlier call, is returned
		// as is.
		if (m_in != null)
		{
			return m_in;
		}

		try
		{
			if (m_systemFile != null)
			{
				// generate a temporary file name based on the file name ID and the time stamp
				String l_tmpFileName = FileSystemUtil.getBaseName(m_systemFile.getNameID());
				Date l_date = new Date();
				// The millisecond timestamp is added to the name ID prefix so that prefixes differ
				// between runs; createTempFile adds its own unique suffix as well.
				File l_tmpFile = File.createTempFile(l_tmpFileName + "_" + l_date.getTime(), null);
				
				// copy the file's contents to the temp file
				m_systemFile.getFileContent(new FileOutputStream(l_tmpFile));

				// point the FileInputStream at the temporary file
				m_in = new FileInputStream(l_tmpFile);
				
				// delete the temporary file
				l_tmpFile.delete();
			}
			else
			{
				// If neither source is set, this is reported as a missing file and turned into
				// InvalidImportXMLException like the other failures.
				if (m_file != null)
				{
					m_in = new FileInputStream(m_file);
				}
				else
				{
					throw new FileNotFoundException("GenericXMLImporter:149 The import xml file could not be found.");
				}
			}
		}
		catch (FileNotFoundException l_fnf)
		{
			throw new InvalidImportXMLException("GenericXMLImporter:151 SaxException parsing import file: " + l_fnf.getMessage(), m_context);
		}
		catch (BridelinException l_xe)
		{
			throw new InvalidImportXMLException("GenericXMLImporter:153 SaxException parsing import file: " + l_xe.getMessage(), m_context);
		}
		catch (IOException l_io)
		{
			throw new InvalidImportXMLException("GenericXMLImporter:156 SaxException parsing import file: " + l_io.getMessage(), m_context);
		}

		return m_in;
	}

	protected VirtualServer m_virtualServer;
	protected Context m_context;
	protected InputStream m_in;
	protected File m_file;
	protected FileSystemFile m_systemFile;
	protected Document m_document;
	protected NodeList m_nodes;
	/**
	 * -1 means no node has been read yet; doNext increments the index before each read.
	 */
	protected int m_currentNodeIndex = -1;

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/importer/GenericXMLImporter.java#14 $");
	}
}
