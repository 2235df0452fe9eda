package com.bridelin.webview.workflow.extensibility.def;

import com.bridelin.security.api.Context;
import com.bridelin.workflow.api.WorkflowException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A workflow template definition: the <TT>docflow_template</TT> XML document (notification
 * attributes on the root, the tree of <TT>step</TT> elements below it) that is stored as the
 * template extension of a WorkflowTemplate.
 */
public class ExtensibleTemplate
{
    /**
     * Obtains a template from its XML representation.
     * @param p_xmlString The template XML definition
     * @param p_fromPersistent Whether the XML string was retrieved from the persistent storage
     * @param p_context The context of the caller
     * @throws WorkflowException When the XML cannot be parsed or the main element is not a template element.
     */
    public ExtensibleTemplate(String p_xmlString, boolean p_fromPersistent, Context p_context) throws WorkflowException
    {
        try
        {
            DocumentBuilderFactory l_factory = DocumentBuilderFactory.newInstance();
            // Any input with a DOCTYPE declaration fails to parse and ends as a WorkflowException,
            // so no DTD or external entity is read. A parser that does not know this feature
            // throws ParserConfigurationException here, and then every template fails.
            l_factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // A null XML string throws NullPointerException from StringReader, not
            // WorkflowException. The factory is not namespace-aware, so tag names keep any prefix.
            m_document = l_factory.newDocumentBuilder().parse(new InputSource(new StringReader(p_xmlString)));
        }
        catch (ParserConfigurationException l_ex)
        {
            throw new WorkflowException(l_ex);
        }
        catch (SAXException l_ex)
        {
            throw new WorkflowException(l_ex);
        }
        catch (IOException l_ex)
        {
            throw new WorkflowException(l_ex);
        }
        // A prefixed root such as "x:docflow_template" fails this check.
        if (!TAG_DOCFLOW_TEMPLATE.equals(m_document.getDocumentElement().getTagName()))
        {
            throw new WorkflowException("Main XML tag invalid in XML template definition");
        }
    }

    /**
     * Returns the XML representation of the template. The steps are kept as they were read, so
     * the form for persistent storage and the other form are the same.
     */
    public String saveToXml(boolean p_forPersistent)
    {
        try
        {
            Transformer l_transformer = TransformerFactory.newInstance().newTransformer();
            // With no declaration the output starts at the root element. No indenting is set, so
            // whitespace stays as parsed.
            l_transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter l_out = new StringWriter();
            l_transformer.transform(new DOMSource(m_document), new StreamResult(l_out));
            return l_out.toString();
        }
        catch (TransformerException l_ex)
        {
            // Rethrown unchecked, so this method declares no checked exception.
            throw new IllegalStateException("Cannot serialize workflow template", l_ex);
        }
    }

    /** The <TT>step</TT> elements of the template in document order. */
    public NodeList getStepElements()
    {
        // The list is live and holds steps at any depth, nested ones included, in document order.
        return m_document.getElementsByTagName(TAG_STEP);
    }

    /**
     * Replaces the principal of every step participant (the <TT>user</TT> attribute of the
     * elements below the steps) by what p_mapper returns for it.
     * @return whether any principal changed
     */
    public boolean mapParticipants(PrincipalMapper p_mapper) throws WorkflowException
    {
        boolean l_changed = false;
        // "*" matches every element below the root at any depth, but not the root itself, so a
        // user attribute on the root is never mapped. Setting attributes leaves this live list
        // unchanged during the loop.
        NodeList l_elements = m_document.getDocumentElement().getElementsByTagName("*");
        for (int i = 0; i < l_elements.getLength(); i++)
        {
            Element l_element = (Element) l_elements.item(i);
            if (l_element.hasAttribute(ATTR_USER))
            {
                String l_old = l_element.getAttribute(ATTR_USER);
                String l_new = p_mapper.map(l_old);
                // Null, empty or equal results keep the old value and count as no change, so false
                // means the document is untouched.
                if (l_new != null && l_new.length() > 0 && !l_new.equals(l_old))
                {
                    l_element.setAttribute(ATTR_USER, l_new);
                    l_changed = true;
                }
            }
        }
        return l_changed;
    }

    /** Maps an old principal ID to the one to use. */
    public interface PrincipalMapper
    {
        String map(String p_principalId) throws WorkflowException;
    }

    private final Document m_document;

    private static final String TAG_DOCFLOW_TEMPLATE = "docflow_template";
    static final String TAG_STEP = "step";
    private static final String ATTR_USER = "user";
}
