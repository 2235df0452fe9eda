/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.xml;

/**
 * An XML document handed to the reactor. Callers give a JDOM document; it is converted to a W3C
 * DOM document through reflection, so this library needs nothing beyond the JDK.
 */
public class XMLObject
{
    private final Object m_document;

    public XMLObject(Object p_document)
    {
        m_document = p_document;
    }

    /**
     * @return the document as a W3C DOM document
     */
    public org.w3c.dom.Document getDocument()
    {
        if (m_document instanceof org.w3c.dom.Document)
            return (org.w3c.dom.Document)m_document;
        try
        {
            // written out as text by JDOM and read back with the JDK's parser
            Class<?> l_outputter = Class.forName("org.jdom.output.XMLOutputter");
            String l_text = (String)l_outputter.getMethod("outputString", Class.forName("org.jdom.Document"))
                .invoke(l_outputter.getConstructor().newInstance(), m_document);
            javax.xml.parsers.DocumentBuilderFactory l_factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            l_factory.setNamespaceAware(true);
            return l_factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(l_text)));
        }
        catch (ReflectiveOperationException | javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException
            | java.io.IOException l_e)
        {
            throw new IllegalArgumentException("Unreadable XML document: " + l_e, l_e);
        }
    }
}
