/*
 * Abstract base for operators that compare a property with a DAV: literal. The constructor
 * requires exactly one literal element and flattens its content into a string through the
 * recursive internalProcessLiteral. Text is joined, and nested elements become tags prefixed d:
 * for DAV: or ns<id> for other namespaces. Subclasses read the result through getLiteral.
 */
package com.bridelin.webdav.dasl.operator;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.properties.Namespace;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.webdav.dasl.api.ScopeException;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public abstract class LiteralOperator extends PropertyOperator 
{
	//<!ELEMENT eq (prop , literal)>
	public LiteralOperator(int p_operator, Context p_context, VirtualServer p_server, Element p_element, boolean p_not, boolean p_searchAPIProperties) throws UnprocessableEntityException, StorageServerException, InternalException, ScopeException
	{
		super(p_operator, p_context, p_server, p_element, p_not, true, p_searchAPIProperties);
		// The lookup searches all descendants, not only direct children. A literal nested deeper
		// therefore counts, and zero or several matches throw.
		NodeList l_nl = p_element.getElementsByTagNameNS("DAV:", "literal");
		if (l_nl.getLength() != 1) {
			throw new UnprocessableEntityException("DASL:COMPOPS",p_context);
		}
		m_literal = internalProcessLiteral((Element)l_nl.item(0));
	}

	public String getLiteral() {
		return m_literal;
	}
 
	/**
	 * Builds the literal string by recursing into child elements. Example: <literal> Hello
	 * <x:title>World</x:title></literal>, where x's namespace has ID 7, gives
	 * "Hello<ns7:title>World</ns7:title>".
	 */
	private String internalProcessLiteral(Element p_element) throws ScopeException, InternalException, StorageServerException {
	NodeList l_nl = p_element.getChildNodes();
        StringBuffer l_literalValue = new StringBuffer();
        for(int i = 0; i < l_nl.getLength(); i++) {
            Node l_node = l_nl.item(i);
            if(l_node instanceof Text) { //if it is text
                // The xml:space attribute is read from the element being processed, which changes
                // at each recursion level. A parent's preserve setting therefore does not carry
                // into child elements.
                boolean l_preserveSpace = StringUtils.equals("preserve", p_element.getAttribute("xml:space"));
                String l_nodeValue = l_preserveSpace ? l_node.getNodeValue() : l_node.getNodeValue().trim();
                l_literalValue.append(l_nodeValue);
            } else if (l_node instanceof Element) { //if it is an xml element fragment
              // otherwise, append the tag to the literal
              // we need to substitute the namespace and prefix for tags with non-DAV namespaces NS<PROPNUM>
                Namespace l_ns = null;
                // Stays -99 for DAV: elements. Their tags use d: and never write this number.
                String l_nsNum = "-99";
                l_literalValue.append("<");
                String l_nodeNamespaceName = l_node.getNamespaceURI();
                // Elements with no namespace URI fail this test and take the ns branch.
                if (l_nodeNamespaceName != null 
                        && l_nodeNamespaceName.equals("DAV:")) {
                    l_literalValue.append("d:"); 
                }else {
                    // get its global id (We need to insert ns attribute 
                    // with values NS<PROPNUM> in the sql)
                    l_literalValue.append("ns");
                    l_ns = Namespace.find(l_nodeNamespaceName);
                    // An unknown namespace keeps the fallback number, which gives tags such as
                    // <ns-99:name>.
                    if(l_ns == null) {
                        l_nsNum = "-99";
                    } else { 
                        l_nsNum = l_ns.getID() + "";
                    }
                    l_literalValue.append(l_nsNum); 
                    l_literalValue.append(":"); 
                }
                
                l_literalValue.append(l_node.getLocalName());
                l_literalValue.append(">");//closing tag
    
                // recurse and get the child elements'/text's literal value
                l_literalValue.append(internalProcessLiteral((Element)l_node));
                
                l_literalValue.append("</");
                
                // The closing tag repeats the choice made for the opening tag and reuses l_nsNum,
                // so both tags carry the same prefix.
                if (l_nodeNamespaceName != null 
                        && l_nodeNamespaceName.equals("DAV:")) {
                    l_literalValue.append("d:"); 
                } 
                else {
                    l_literalValue.append("ns");
                    l_literalValue.append(l_nsNum); 
                    l_literalValue.append(":"); 
                }
                
                l_literalValue.append(l_node.getLocalName());
                l_literalValue.append(">");
            }
        }
        // Nodes that are neither text nor elements, such as comments, add nothing to the result.
        return l_literalValue.toString();
    }
    private String m_literal;
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/operator/LiteralOperator.java#16 $");
	}
}
