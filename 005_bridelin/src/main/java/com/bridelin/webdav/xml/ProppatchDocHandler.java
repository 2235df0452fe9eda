package com.bridelin.webdav.xml;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.PropertyImpl;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.recordsManagement.RecordsManagementUtil;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.XmlParserFactory;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *
 * A class that will handle processing of a DAV <b> PROPPATCH </b> XML document request body.
 * An instance of this class parses the XML document and extracts the property names and
 * values that need to be modified. It then determines for each property whether it should be
 * set or removed and calls methods in the api to do it. It keeps a list of the properties
 * and their statuses so that the multistatus response has the correct data.
 *
 */
public class ProppatchDocHandler extends DefaultHandler
{
	private InputStream m_in;
	private WebdavResource m_resource;
	private DirectoryEntry m_dirEnt;
	private PropertyID m_currentProperty;
    private Namespace m_currentNamespace;
	private int m_currentDatatype;
	private boolean m_hadError;
	private boolean m_isXMLValue;
	private Map<String, Namespace> m_namespaces;
	private String m_xmlLang;
    private Set<Namespace> m_extraNamespaces;
	private Context m_context;
	private List<ProppatchProperty> m_propList;
	private Element m_propUpdateElement;
	private NodeList m_nodeList;
	private boolean m_isValueXml;

	public ProppatchDocHandler(InputStream p_in, WebdavResource p_dirEnt, Context p_context) throws com.bridelin.storageServer.api.StorageServerException
	{
		m_propList = new Vector<ProppatchProperty>();
		m_in = p_in;
		m_dirEnt = (DirectoryEntry)p_dirEnt.getEntry();
		m_resource = p_dirEnt;
		m_context = p_context;
		m_hadError = false;
		m_namespaces = new Hashtable<String, Namespace>();

		//special namespaces (preadded for use)
		Namespace l_printMe = Namespace.findDavNamespace();
		m_namespaces.put(WebdavUtil.getNamespacePrefix(l_printMe), l_printMe );

		l_printMe = Namespace.findXmlSchemaInstanceNamespace();
		m_namespaces.put(WebdavUtil.getNamespacePrefix(l_printMe), l_printMe);

		l_printMe = Namespace.findSoapEncodingNamespace();
		m_namespaces.put(WebdavUtil.getNamespacePrefix(l_printMe), l_printMe );

		l_printMe = Namespace.findXmlSchemaNamespace();
		m_namespaces.put(WebdavUtil.getNamespacePrefix(l_printMe), l_printMe );
	}

	@Override
	public void error(org.xml.sax.SAXParseException p_spe) throws org.xml.sax.SAXException
	{
		String l_msg = p_spe.getMessage();
		if(l_msg != null) {
			if( (l_msg.indexOf("The namespace prefix") != -1) && (l_msg.indexOf("was not declared") != -1)) {
				throw p_spe;
			} else if( (l_msg.indexOf("The namespace name for prefix") != -1) && (l_msg.indexOf("is empty") != -1)) {
				throw p_spe;		}
		}
	}

	/**
	 *
	 * Handle the parsing of the XML document. Verifies the <b> D:propertyupdate</b> element
	 * near the root of the doc, and then finds the SET or REMOVE property to modify
	 * @throws com.bridelin.storageServer.api.StorageServerException
	 */
	public void parse() throws StorageServerException, org.xml.sax.SAXException, com.bridelin.webdav.dasl.api.UnprocessableEntityException, InvalidRequestException
	{
		try
		{
			DocumentBuilder l_parser;
		    try
		    {
		        l_parser = XmlParserFactory.getDOMParser();
		    }
		    catch (javax.xml.parsers.ParserConfigurationException l_pce)
		    {
		        throw new StorageServerException("ProppatchDocHandler:98", l_pce, m_context);
		    }

	
			l_parser.setErrorHandler(this);
		    Document l_doc = l_parser.parse(new InputSource(m_in));		
			m_propUpdateElement = l_doc.getDocumentElement();
			// The filtering below works on a deep copy, so the parsed document root keeps its own
			// namespace and name for checkStructure() to verify.
			Element l_parent = (Element)m_propUpdateElement.cloneNode(true);
			NodeList l_setRemoveParentChildNodeList = l_parent.getChildNodes();
			int i = 0;
			// Removing a child shrinks this live NodeList and shifts later items down, so the
			// index only advances when a node is kept. Since && binds tighter than ||, a node is
			// dropped if it is text, is outside "DAV:", or is neither "set" nor "remove".
			while(i < l_setRemoveParentChildNodeList.getLength())
			{
				if( (l_setRemoveParentChildNodeList.item(i) instanceof Text)
						|| !("DAV:".equals(l_setRemoveParentChildNodeList.item(i).getNamespaceURI()))
						|| !( l_setRemoveParentChildNodeList.item(i).getLocalName().equals("set"))
						&& !( l_setRemoveParentChildNodeList.item(i).getLocalName().equals("remove")) )
					l_parent.removeChild(l_setRemoveParentChildNodeList.item(i));
				else
					i++;
			}

			m_nodeList = l_parent.getChildNodes();

		// This must run after m_nodeList is assigned, because it reads it. It also strips every
		// non-"prop" child from each set/remove element, so the lookup below finds the checked
		// "prop" element.
		checkStructure();


            //loop through iterating over the set properties- for setting property values and remove properties
            if(m_nodeList.getLength()>0)
            {
            Element l_node = null,l_propNode;
            for(i = 0; i < m_nodeList.getLength(); i++)
            {
                l_node = (Element)m_nodeList.item(i); //should be 'set' or 'remove' element
                // getElementsByTagNameNS searches all descendants. After checkStructure() the only
                // direct child left is the single DAV "prop", so item(0) is that element.
                l_propNode = (Element)l_node.getElementsByTagNameNS("DAV:", "prop" ).item(0);
                NodeList l_propNameList = l_propNode.getChildNodes();

                    if(l_node.getLocalName().equals( "set"))
                    {
						setProp(l_propNameList);
                    }
                    else if(l_node.getLocalName().equals("remove"))
                    {
						removeProp(l_propNameList);
                    }
            }
        }
	}
	catch(java.io.IOException l_ioe)
	{
		throw new StorageServerIOException( "ProppatchDocHandler:171 ", l_ioe, m_context);
	}
	}

	public boolean hadError()
	{
		return m_hadError;
	}

	public List<ProppatchProperty> getPropertyList()
	{
		return m_propList;
	}

    public Map<String, Namespace> getNamespaceList()
	{
		return m_namespaces;
	}

	private void checkStructure()throws com.bridelin.webdav.dasl.api.UnprocessableEntityException
	{
		// The root must be DAV "propertyupdate" and must keep at least one DAV set or remove child
		// after filtering. Otherwise the request is rejected as unprocessable.
		if("DAV:".equals(m_propUpdateElement.getNamespaceURI())  && m_propUpdateElement.getLocalName().equals("propertyupdate"))
		{
			if( m_nodeList.getLength() == 0 )
				throw new com.bridelin.webdav.dasl.api.UnprocessableEntityException("PropatchDocHandler:217 - must have at least one 'set' or 'remove' XML element in DAV ns", m_context);
			else
			{
				Element []l_element = new Element[m_nodeList.getLength()];
				Element l_prop;
				for(int i = 0 ; i < m_nodeList.getLength(); i++)
				{
					l_element [i] = (Element)m_nodeList.item(i);
					NodeList l_propNodeList = l_element[i].getChildNodes();
					int j = 0;
					// The same live-list rule applies here: j advances only when the child is a
					// DAV "prop" element and is kept.
					while( l_propNodeList.getLength() > 0 && (j < l_propNodeList.getLength()) )
					{
						if( (l_propNodeList.item(j) instanceof Text) || !("DAV:".equals(l_propNodeList.item(j).getNamespaceURI()))
									|| !(l_propNodeList.item(j).getLocalName().equals( "prop")))
							l_element[i].removeChild(l_propNodeList.item(j));
						else
							j++;
					}

					// After filtering, each set/remove must hold exactly one DAV "prop" element.
					// Zero or several cause a 422-type failure for the whole request.
					if(l_propNodeList.getLength() != 1 || !(l_propNodeList.item(0) instanceof Element) )
						throw new com.bridelin.webdav.dasl.api.UnprocessableEntityException("PropatchDocHandler:254 - must contain only a 'prop' XML element in DAV ns", m_context);
					else
					{
						//get all Text nodes out of the prop node
						l_prop = (Element)l_propNodeList.item(0);
						NodeList l_propChildList = l_prop.getChildNodes();
						j = 0;
						// Only Text nodes are removed here. A comment or processing instruction
						// left first will make the check below fail.
						while(l_propChildList.getLength() > 0 && (j < l_propChildList.getLength()) )
						{
							if(l_propChildList.item(j) instanceof Text)
								l_prop.removeChild(l_propChildList.item(j));
							else
								j++;
						}

						if( (l_propChildList.getLength() == 0) || (!(l_propChildList.item(0) instanceof Element)) )
							throw new com.bridelin.webdav.dasl.api.UnprocessableEntityException("PropatchDocHandler:275 - must have property name element following 'prop' XML element", m_context);
					}
				}
			}//end of else
		}
		else
			throw new com.bridelin.webdav.dasl.api.UnprocessableEntityException("ProppatchDocHandler:212 - missing 'propertyupdate' XML element in DAV ns", m_context);
	}

	/**
	* Reconstruct a property's value. Split the tree into 2 groups, the term loosely used is text node (it is a part of
	* the DOM) and element node, because there can be multiple namespaces floating around or namespaces in the value
	* that hasn't been declared yet, this information needs to be captured.  If there is a part of the XML doc that
	* needs to be treated as an element, call getPropertyXMLValue ; else if it is a text node, consider it
	* text and use its value.
	* @param NodeList p_childList
	* @return String l_propertyValue
	* @throws com.bridelin.storageServer.api.StorageServerException
	*/
	private String getPropertyValue(NodeList p_childList) throws com.bridelin.storageServer.api.StorageServerException
	{
		String l_propertyValue = "";
		m_isXMLValue = false;
		for(int i = 0; i < p_childList.getLength(); i++)
		{
			if( p_childList.item(i) instanceof Element)
			{
				l_propertyValue += getPropertyXMLValue( (Element)p_childList.item(i));
				m_isXMLValue = true;
			}
			else if(p_childList.item(i) instanceof Text)
				l_propertyValue += getPropertyTextValue((Text) p_childList.item(i));
		}
		return l_propertyValue;
	}//getPropertyValue()

	private String getArrayPropertyValue(NodeList p_childList)
	      throws  com.bridelin.storageServer.api.StorageServerException
	{
		StringBuffer l_return = new StringBuffer("");
		for(int i = 0; i < p_childList.getLength(); i++)
		{
			if( p_childList.item(i) instanceof Element)
			{
				Element l_value = (Element)p_childList.item(i);
				String l_namespaceName = l_value.getNamespaceURI();

				//only elements in the XML Schema namespace are taken as array items
				if( (l_namespaceName != null) && (l_namespaceName.equals("http://www.w3.org/2001/XMLSchema"))) {
					l_return.append("<XS:");
					l_return.append(l_value.getLocalName());
					l_return.append(" xmlns:XS=\"http://www.w3.org/2001/XMLSchema\">");
					l_return.append(getPropertyValue(l_value.getChildNodes()));
					l_return.append("</XS:");
					l_return.append(l_value.getLocalName());
					l_return.append(">");
				}
			}
		}

		return l_return.toString();
	}

	/*internal tree nodes*/
	private String getPropertyXMLValue(Element l_child) throws StorageServerException
	{
		String l_propertyXML="";
		m_isValueXml = true;

		Namespace l_extraNs = findNamespace( l_child.getNamespaceURI() );

		//the namespace prefix goes before the local name
		l_propertyXML += "<";
		l_propertyXML += WebdavUtil.getNamespacePrefix(l_extraNs);
		l_propertyXML += l_child.getLocalName();

		//deal with the attributes of the element
		NamedNodeMap l_attrNodeMap = l_child.getAttributes();
		for(int j = 0; j < l_attrNodeMap.getLength(); j++)
			l_propertyXML += getAttribute(l_attrNodeMap.item(j));

		l_propertyXML +=">";
		//get the child nodes
		NodeList l_customChildList = l_child.getChildNodes();
		if(l_customChildList.getLength() > 0)
			l_propertyXML += getPropertyValue( l_customChildList );

		l_propertyXML +="</";
		l_propertyXML += WebdavUtil.getNamespacePrefix(l_extraNs);
		l_propertyXML += l_child.getLocalName();
		l_propertyXML += ">";

		return l_propertyXML;
	}//private String getPropertyXMLValue()

	private String getAttribute(Node p_attrNode) throws StorageServerException
	{
		String l_attribute = "";
		// Namespace declarations (xmlns and xmlns:*) are not copied, because prefixes are rewritten from the
		// namespaces collected in findNamespace(). Values are escaped, and double quotes become
		// &quot; so they cannot end the attribute.
		if( ((p_attrNode.getPrefix() == null) || !(p_attrNode.getPrefix().equals("xmlns")))
				&& !("xmlns".equals(p_attrNode.getNodeName())) )
		{
			l_attribute = l_attribute.concat(" ");
			l_attribute = l_attribute.concat( getNormalizedPrefix(p_attrNode)  );

			l_attribute = l_attribute.concat(p_attrNode.getLocalName());
			l_attribute = l_attribute.concat("=");
			l_attribute = l_attribute.concat("\"");
			l_attribute = l_attribute.concat(WebdavUtil.escapeXmlCharacters(p_attrNode.getNodeValue()).replace("\"", "&quot;"));
			l_attribute = l_attribute.concat("\"");
		}
		return l_attribute;
	}

	private String getNormalizedPrefix(Node p_node) throws StorageServerException
	{
		String l_normalizedPrefix ="";
		String l_attNamespaceName = p_node.getNamespaceURI();
		// An attribute with no namespace gets no prefix. Attributes with the "xml" prefix, such as
		// xml:lang, keep the literal "xml:".
		if(l_attNamespaceName == null)
			l_attNamespaceName="";

		if( !(l_attNamespaceName.equals("")) )
		{
			//xml:lang (or any other attribute with xml related prefixes) doesn't have xml name space
			if(p_node.getPrefix() != null && p_node.getPrefix().equals("xml"))
				l_normalizedPrefix = "xml:";
			else
			{
				Namespace l_attNamespace = findNamespace(l_attNamespaceName);
				l_normalizedPrefix = WebdavUtil.getNamespacePrefix(l_attNamespace);
			}
		}
		return l_normalizedPrefix;
	}

	private String getPropertyTextValue(Text p_child)
	{
		// Text is escaped only when it is embedded in a rebuilt XML value. A plain text value is
		// stored exactly as sent.
		if(m_isValueXml)
		  return  WebdavUtil.escapeXmlCharacters(p_child.getNodeValue());
		else
		  return p_child.getNodeValue();
	}

	private Namespace findNamespace(String p_attNamespaceName) throws StorageServerException
	{
		Namespace l_attNamespace = null;

		if( m_currentNamespace.getName().equals(p_attNamespaceName))
			l_attNamespace = m_currentNamespace;
		else
		{
		    //if we've already found the namespace here before
		    Iterator l_iter = m_extraNamespaces.iterator();
		    while(l_iter.hasNext())
		    {
		        Namespace l_curr = (Namespace)l_iter.next();
		        if( l_curr.getName().equals(p_attNamespaceName))
		            l_attNamespace = l_curr;
		    }
		    if(l_attNamespace==null)
		    {
		        l_attNamespace = findOrCreateNamespace(p_attNamespaceName, m_context);
				m_extraNamespaces.add(l_attNamespace );
		    }

		}
		return l_attNamespace;
	}


	/**
	 *
	 * Loops through the set nodes and determines its action based upon the type
	 * of property and the action.
	 * @param NodeList p_propNameList - list of properties to set
	 * @throws com.bridelin.storageServer.api.StorageServerException
	 * @throws com.bridelin.storageServer.api.InvalidRequestException
	 */
    private void setProp(NodeList p_propNameList) throws StorageServerException, InvalidRequestException
    {

    	Node l_propName;
	    //loop through each property to set
	    for(int j = 0; j < p_propNameList.getLength(); j++)
	    {
	        l_propName = p_propNameList.item(j);

	        if(l_propName instanceof Element)
	        {
	        	boolean l_isArray = false;
	        	
	            m_xmlLang = ((Element)l_propName).getAttribute("xml:lang");

                // DOM getAttribute returns "" when the attribute is absent, so empty is normalized
                // to null, meaning no language.
                if (m_xmlLang == null || m_xmlLang.equals("")) m_xmlLang = null;

				Attr l_datatype = ((Element)l_propName).getAttributeNodeNS("http://www.w3.org/2001/XMLSchema-instance", "type");

				//parse the xsi:type
				if(l_datatype != null) {
					String l_datatypeValue = l_datatype.getValue();
					int l_colon = l_datatypeValue.indexOf(":");
					if(l_colon > 0)
						l_datatypeValue = l_datatypeValue.substring(l_colon+1);

					// For arrays the element type comes from soap:arrayType. For example
					// "xsd:string[3]" becomes "string" after the prefix and bracket part are cut,
					// and the lookup is flagged as an array type.
					if(l_datatypeValue.equals("Array")) {
						//array type.. have to look at both xsi:type and soap:arrayType
						l_datatype = ((Element)l_propName).getAttributeNodeNS("http://schemas.xmlsoap.org/soap/encoding/", "arrayType");
						l_datatypeValue = l_datatype.getValue();

						//strip namespace prefix from array type
						l_colon = l_datatypeValue.indexOf(":");
						if(l_colon > 0)
							l_datatypeValue = l_datatypeValue.substring(l_colon+1);

						//strip array brackets from array type
						l_colon = l_datatypeValue.indexOf("[");
						if(l_colon > 0)
							l_datatypeValue = l_datatypeValue.substring(0, l_colon);

						m_currentDatatype = PropertyDefinitionImpl.datatypeLookup(l_datatypeValue, true);
						l_isArray = true;
					} else {
						//real native type
						m_currentDatatype = PropertyDefinitionImpl.datatypeLookup(l_datatypeValue, false);

					}
				} else {
					//string datatype
					m_currentDatatype = 1;
				}
				
                String l_propNamespaceName = l_propName.getNamespaceURI();
            	if(l_propNamespaceName == null) l_propNamespaceName = "";

                // Element names arrive escaped for XML, so they are unescaped before they become
                // the property name.
                String l_propertyName = Xml.unescapeStringForXmlElementName(l_propName.getLocalName());

				m_currentNamespace = findOrCreateNamespace(l_propNamespaceName, m_context);
				m_currentProperty = new PropertyID( m_currentNamespace, l_propertyName );

                // m_isValueXml and m_extraNamespaces are reset for each property. The namespaces
                // collected while rebuilding this value are passed on with it when it is stored.
                m_isValueXml = false;
                m_extraNamespaces = new HashSet<Namespace>(10);
                // This entry is keyed by namespace name, not by prefix like the entries added in
                // the constructor.
                m_namespaces.put(l_propNamespaceName, m_currentNamespace);

                String l_propValue = "";
				if(l_isArray) {
					l_propValue = getArrayPropertyValue(l_propName.getChildNodes());
				} else {
	                l_propValue = getPropertyValue(l_propName.getChildNodes());
					//XML datatype
					if( m_isXMLValue )
						m_currentDatatype = 0;
				}

				if(XSSLog.m_bWebDavTrace)
                {
                	XSSLog.log(29,"ProppatchDocHandler:422","PROPPATCH set prop '<" + l_propertyName + ">' to '<"+ l_propValue + ">' on dir entry "
                            + m_dirEnt.getName() );
                }

                //Microsoft namespace: only the date properties of non-RM files are handled
                if( m_currentProperty.getNamespaceName().endsWith( MS_WEBDAV_NAMESPACE ) )
                {
                	FileSystemEntry l_entry = m_resource.getEntry();
                	// only setting of dates is supported
                	if (l_entry instanceof FileSystemFile)
                	{
                		//Only allow date changes on non-RM files
                		boolean l_isRM = true;
                		try{
                			l_isRM = RecordsManagementUtil.isInRMSpace(l_entry);
                		}
                		catch(BridelinException l_xe)
            			{
                			throw new StorageServerException( "ProppatchDocHandler:601", l_xe, m_resource.getContext());
            			}

            			//If Parameters is set to allow write of the date properties AND the file is non-RM, 
                		//then allow changes to the MS Dates
                		if(Parameters.allowProppatchDates() && !l_isRM)
                		{
	                	
	                		if( m_currentProperty.getPropertyName().equals( MS_WEBDAV_CREATION_DATE ) )
	                		{
								Timestamp l_date = WebdavUtil.convertToHTTPDateTimeStamp(l_propValue);
			                	try{
			                		l_entry.changeCreationTimestamp(l_date);
			                	}
			                	catch(BridelinException l_xe)
			                	{
			                		throw new StorageServerException( "ProppatchDocHandler:610", l_xe, m_resource.getContext());
			                	}
	                			// The response reports these properties as strings, with status
	                			// 200.
	                			m_propList.add(new ProppatchProperty(m_currentProperty, m_currentNamespace, " XSI:type=\"XS:string\"","HTTP/1.1 200 OK"));
			                }
	                		//access date is accepted but not stored
			                else if( m_currentProperty.getPropertyName().equals( MS_WEBDAV_LAST_ACCESS_DATE ) )
			                {
	                			m_propList.add(new ProppatchProperty(m_currentProperty, m_currentNamespace, " XSI:type=\"XS:string\"","HTTP/1.1 200 OK"));
			                }
			                else if( m_currentProperty.getPropertyName().equals( MS_WEBDAV_LAST_UPDATE_DATE ) )
			                {
			                	Timestamp l_date = WebdavUtil.convertToHTTPDateTimeStamp(l_propValue);
			                	try{
			                		l_entry.changeLastUpdateTimestamp(l_date);
			                	}
			                	catch(BridelinException l_xe)
			                	{
			                		throw new StorageServerException( "ProppatchDocHandler:610", l_xe, m_resource.getContext());
			                	}
	                			m_propList.add(new ProppatchProperty(m_currentProperty, m_currentNamespace, " XSI:type=\"XS:string\"","HTTP/1.1 200 OK"));
			                }
	                		//file attributes are accepted but not stored
			                else if( m_currentProperty.getPropertyName().equals( MS_WEBDAV_FILE_ATTRIBUTES ) )
			                {
	                    		m_propList.add(new ProppatchProperty(m_currentProperty, m_currentNamespace, " XSI:type=\"XS:string\"","HTTP/1.1 200 OK"));			                	
			                }
			                
                		}//isParameter
                	}//entry instanceof FileSystemFile
                }//if (m_currentProperty.getNamespaceName().endsWith( MS_WEBDAV_NAMESPACE ) )
                else{

					try
					{
                        // A property that does not exist yet is created with the datatype worked
                        // out above. An existing one keeps its definition, and only its value,
                        // language and namespaces are replaced.
                        PropertyImpl l_currentProp = m_resource.findProperty(m_currentProperty);
                        if (l_currentProp == null)
	                        l_currentProp = m_resource.createCustomProperty( m_currentProperty, m_currentDatatype, l_propValue, m_xmlLang, m_extraNamespaces );
                        else
                        	l_currentProp.setPropertyValue(l_propValue, m_xmlLang, m_extraNamespaces, true, m_resource.getContext());

						//if there has been an error then change the status to failed dependence
						if(m_hadError)
							m_propList.add(new ProppatchProperty(m_currentProperty, m_currentNamespace, WebdavUtil.getDatatypeForWebdav(l_currentProp, false) , "HTTP/1.1 424 Failed Dependency"));
						else
							{m_propList.add(new ProppatchProperty(m_currentProperty, m_currentNamespace, WebdavUtil.getDatatypeForWebdav(l_currentProp, false), "HTTP/1.1 200 OK"));}
					}// try
					catch(BridelinException l_e)
					{
						handleException(l_e);
			 		}//catch xe
			 	}//else not in the Microsoft namespace
            }//if l_propName instanceof Element
		}//for loop
    }//setProp

    /**
     * The first failure marks every property already recorded as 424 Failed Dependency, then
     * records its own status. Later successes check m_hadError and are also recorded as 424, so
     * the multistatus reports the request as all-or-nothing.
     */
    private void handleException(Exception p_e)
    {
		if(!m_hadError)
		{
			m_hadError = true;
			resetPropertiesToFail();
		}

		{
			// The default is 409. Locked maps to 423, a failed condition to 412, and a bad value
			// format to 422.
			String l_errorString = "HTTP/1.1 409 Conflict";
			if(p_e instanceof EntryLockedException) l_errorString = "HTTP/1.1 423 Locked";
			else if(p_e instanceof EntryConditionsException) l_errorString = "HTTP/1.1 412 Precondition Failed";
			else if(p_e instanceof EntryPermissionDeniedException)
			{
				// A permission failure for the unauthenticated principal is reported as 401 so the
				// client can authenticate. For a known user it stays 409.
				if( m_context.getContextUser().getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID) )
					l_errorString="HTTP/1.1 401 Unauthorized";
				else
					l_errorString="HTTP/1.1 409 Conflict";
			}
			else if(p_e instanceof PropertyValueFormatException)
				l_errorString="HTTP/1.1 422 Unprocessable Entity";

			m_propList.add(new ProppatchProperty(m_currentProperty, m_currentNamespace, "",l_errorString ));

			if(p_e instanceof StorageServerException)
				XSSLog.logException(31, "ProppatchDocHandler:497", "Catch StorageServerException in setProp", p_e);
			else if(XSSLog.m_bWebDavTrace)
				XSSLog.log(29,"ProppatchDocHandler:555","Handling exception type " + p_e.getClass() + " while setting property " +
								 m_currentProperty + "; returning error " + l_errorString + " in response body " );
		}

    }
	/**
	 * Loops through the remove nodes and determines it action based upon the type
	 * of property and the action.
	* @param NodeList p_propNameList - list of properties to remove
	 * @throws com.bridelin.storageServer.api.StorageServerException
	 * @throws UnprocessableEntityException
	 * @throws com.bridelin.storageServer.api.InvalidRequestException
	 */
    private void removeProp(NodeList p_propNameList) throws UnprocessableEntityException, StorageServerException, InvalidRequestException
    {
		Node l_propName;
		for(int j = 0; j < p_propNameList.getLength(); j++)
	    {
	        l_propName = p_propNameList.item(j);

	        if(XSSLog.m_bWebDavTrace) XSSLog.log(29,"ProppatchDocHandler:513","attempt to remove prop '<" + l_propName.getLocalName() + ">'");

	        if(l_propName instanceof Element)
	        {
                String l_propNamespaceName = l_propName.getNamespaceURI();
            	if(l_propNamespaceName == null) l_propNamespaceName = "";

				m_currentNamespace = findOrCreateNamespace(l_propNamespaceName, m_context);
                m_currentProperty = new PropertyID(m_currentNamespace,Xml.unescapeStringForXmlElementName(l_propName.getLocalName()));
                m_namespaces.put(l_propNamespaceName, m_currentNamespace);


	            NodeList l_propValueList = l_propName.getChildNodes();
	            // A value inside a remove element aborts the whole request instead of adding a
	            // per-property status.
	            if(l_propValueList.getLength() > 0)
					throw new com.bridelin.webdav.dasl.api.UnprocessableEntityException("PropatchDocHandler:526 - removing property name '" + l_propName.getLocalName() + "' must not have value", m_context);

				try
				{
					//if a property could not be deleted, then it is put in the list with an error status
					PropertyImpl l_prop = m_resource.findProperty(m_currentProperty);
					// Removing a property that does not exist still counts as success (200).
					if( l_prop == null)
					{
						m_propList.add(new ProppatchProperty(m_currentProperty, m_currentNamespace, "","HTTP/1.1 200 OK"));
					}
					else
					{
						m_dirEnt.deleteProperty( l_prop, true, m_dirEnt.getContext());

						if(m_hadError)
							m_propList.add(new ProppatchProperty(m_currentProperty, m_currentNamespace, "","HTTP/1.1 424 Failed Dependency"));
						else
							m_propList.add(new ProppatchProperty(m_currentProperty, m_currentNamespace, "","HTTP/1.1 200 OK"));
					}
				}
				catch(com.bridelin.storageServer.properties.api.PropertyException l_ewe)
				{
					// Every catch below follows the same rule as handleException(): the first
					// failure turns earlier entries into 424, then adds its own status.
					if(!m_hadError){ m_hadError = true; resetPropertiesToFail(); }
					m_propList.add(new ProppatchProperty(m_currentProperty, m_currentNamespace, "", "HTTP/1.1 409 Conflict"));

				}
				catch(com.bridelin.storageServer.api.StorageServerException l_ide)
				{
					XSSLog.logException(31, "ProppatchDocHandler:574", "Catch StorageServerException in removeProp", l_ide);
					if(!m_hadError) { m_hadError = true; resetPropertiesToFail(); }
		    		m_propList.add(new ProppatchProperty(m_currentProperty, m_currentNamespace, "","HTTP/1.1 409 Conflict"));
				}
                catch(BridelinException l_xe)
                {
                    CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe);
                    if( !m_hadError) { m_hadError = true; resetPropertiesToFail(); }
                    m_propList.add(new ProppatchProperty(m_currentProperty, m_currentNamespace, "", "HTTP/1.1 423 Locked"));
                }
		    }//if(l_propName instanceof Element)
		}
     }//removeProp()



	/**
	 * An unknown namespace name is created rather than rejected, so any namespace a client sends
	 * becomes known.
	 */
	private static Namespace findOrCreateNamespace(String p_name, Context p_context)  throws StorageServerException
	{
		try
		{
			Namespace l_return = Namespace.find(p_name);
			if( l_return == null)
				l_return = Namespace.create(p_name);
			return l_return;
		}
		catch(InternalException l_ie)
		{
			throw new StorageServerException("ProppathDocHandler:651", l_ie, p_context);
		}
	}

    /**
     * Every property recorded so far is rewritten to 424, however it succeeded.
     */
    private void resetPropertiesToFail()
    {
        Iterator<ProppatchProperty> l_e = m_propList.iterator();

        while(l_e.hasNext() )
                {
        	l_e.next().setStatus("HTTP/1.1 424 Failed Dependency");
    }
   }


	private final static String MS_WEBDAV_NAMESPACE ="urn:schemas-microsoft-com:";
	private final static String MS_WEBDAV_CREATION_DATE = "Win32CreationTime";
	private final static String MS_WEBDAV_LAST_ACCESS_DATE = "Win32LastAccessTime";
	private final static String MS_WEBDAV_LAST_UPDATE_DATE = "Win32LastModifiedTime";
	private final static String MS_WEBDAV_FILE_ATTRIBUTES = "Win32FileAttributes";

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/ProppatchDocHandler.java#53 $");
	}
}
