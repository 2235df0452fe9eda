/*
 * Builds namespace-aware SAX or DOM parsers that do not load external general or parameter
 * entities while parsing. Each call makes a new parser, so callers share no state and need no call
 * order.
 */
package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XmlParserFactory 
 {
	static
	 {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/XmlParserFactory.java#18 $");
	 }


    /**
     * Standard SAX feature names, which DocumentBuilderFactory.setFeature also takes when the
     * underlying parser supports them.
     */
    private static final String SAX_NAMESPACE                   = "http://xml.org/sax/features/namespaces";
    private static final String SAX_EXTERNAL_GENERAL_ENTITIES   = "http://xml.org/sax/features/external-general-entities";
    private static final String SAX_EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";


	static public XMLReader getSAXParser()
		throws SAXException
	 {
		XMLReader l_reader = XMLReaderFactory.createXMLReader();
        // If the default driver lacks any of these features, setFeature throws a SAXException
        // subclass and no reader is returned.
        l_reader.setFeature(SAX_NAMESPACE, true);
        l_reader.setFeature(SAX_EXTERNAL_GENERAL_ENTITIES, false);
        l_reader.setFeature(SAX_EXTERNAL_PARAMETER_ENTITIES, false);

        return l_reader;
	 }

	static public DocumentBuilder getDOMParser()
		throws ParserConfigurationException
	 {
        DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();
        l_dbf.setNamespaceAware(true);
        // Keeps entity references as nodes in the tree instead of replacing them with their text.
        l_dbf.setExpandEntityReferences(false);
        // keep external entities from being resolved
        l_dbf.setFeature(SAX_EXTERNAL_GENERAL_ENTITIES, false);
        l_dbf.setFeature(SAX_EXTERNAL_PARAMETER_ENTITIES, false);
		return l_dbf.newDocumentBuilder();
	 }
 }
