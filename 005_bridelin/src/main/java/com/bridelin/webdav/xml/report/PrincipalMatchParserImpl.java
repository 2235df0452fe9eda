package com.bridelin.webdav.xml.report;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyID;

import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

/**
 * A parser for the <principal-match> element.
 *
 */

public class PrincipalMatchParserImpl implements Parser
{
	/**
	 * Used for both orders: whichever of <D:self> and <D:principal-property> comes second raises
	 * this error.
	 */
	protected static final String AMBIGUOUS = "principal-match report must not contain both a <D:principal-property> element and also a <D:self> element";

	//finite state machine parse locations
	protected static final int S_IGNORE = 0;
	protected static final int S_PRINCIPAL_MATCH = 1;
	protected static final int S_PROP = 2;
	protected static final int S_PRINCIPAL_PROPERTY = 3;
	protected static final int S_SELF = 4;

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/report/PrincipalMatchParserImpl.java#20 $");
	}
	
	/**
	 * Constructor.
	 * 
	 * @param p_locator Locator object for reporting file location
	 * in case an exception occurrs.
	 * 
	 */

	public PrincipalMatchParserImpl(Locator p_locator)
		{
		m_locator = p_locator;
		}

	/**
	 * Returns false for elements the current state does not take, and true once the element is
	 * consumed. Unknown children of principal-match are refused, and once the outer prop has
	 * closed every later element is refused too.
	 */
	public boolean startElement(String p_namespaceName, String p_localName, Attributes p_atts, boolean p_davNS) 
		throws SAXParseException
		{
		PropertyID l_propID = null;
		
		switch (m_parseLocation)
			{
			case S_IGNORE:
				return false;
			
			case S_PRINCIPAL_MATCH:
				if (p_davNS && p_localName.equals("principal-property"))
					{
					if (m_seenSelf) // principal-property must not appear together with self
						{
						throw new SAXParseException(AMBIGUOUS, m_locator);
						}
					m_seenPrincipalProperty = true;
					m_parseLocation = S_PRINCIPAL_PROPERTY;
					}
				else if (p_davNS && p_localName.equals("self"))
					{
					if (m_seenPrincipalProperty) // if PRINCIPAL_PROPERTY already has been seen, then self can't be seen in this same use of the report
						{
						throw new SAXParseException(AMBIGUOUS, m_locator);
						}
					m_seenSelf = true;
					m_parseLocation = S_SELF;
					}
				else if (p_davNS && p_localName.equals("prop") && (m_seenSelf ^ m_seenPrincipalProperty))// if either self or principal-property have been seen but not both, then we'll allow parsing of the prop element
					{
					// The XOR admits prop only after exactly one of self or principal-property, so
					// a prop that comes before both is refused. Having both has already thrown.
					// The counter tracks nested prop depth: prop, prop, /prop, /prop goes 1, 2, 1,
					// 0.
					m_parseLocation = S_PROP;
					m_numPropElements = 1;
					}
				else return false;
				break;

			case S_PROP:
				if (p_davNS && p_localName.equals("prop"))
					{
					m_numPropElements++;
					}
				else // must be a requested property
					{
					// Stays null until the first property arrives, so getPropList returns null
					// when the prop element was empty.
					if (m_propList == null) //lazy instantiation!
						{
						m_propList = new Vector<PropertyID>();
						}

					Namespace l_tempNamespace = Namespace.getTemporaryNamespace(p_namespaceName);
					l_propID = new PropertyID(l_tempNamespace, p_localName);
					
					m_propList.add(l_propID);
					}
				break;

			case S_PRINCIPAL_PROPERTY:
				// Every element inside principal-property is added, nested ones too. The report
				// accepts only exactly one.
				if (m_principalPropList == null) //lazy instantiation!
					{
					m_principalPropList = new Vector<PropertyID>();
					}
				Namespace l_tempNamespace = Namespace.getTemporaryNamespace(p_namespaceName);
				l_propID = new PropertyID(l_tempNamespace, p_localName);
				
				m_principalPropList.add(l_propID);				
				break;
			case S_SELF:
				// The content of <D:self> is consumed without any effect.
				break;
			default: return false;
			}
		
		return true;
		}

	public void endElement(String p_namespaceName, String p_localName, boolean p_davNS) throws SAXParseException
		{
		switch (m_parseLocation)
			{
			case S_PRINCIPAL_MATCH:
				break;
			case S_PROP:
				if (p_davNS && p_localName.equals("prop"))
					{
					m_numPropElements--;
					if (m_numPropElements == 0)
						{
						// After the outer prop closes, all further elements are ignored, so a self
						// or principal-property that follows it is never checked.
						m_parseLocation = S_IGNORE;
						}
					}
				break;
			case S_PRINCIPAL_PROPERTY:
				if (p_davNS && p_localName.equals("principal-property"))
					{
					m_parseLocation = S_PRINCIPAL_MATCH;
					}
				break;
			case S_SELF:
				if (p_davNS && p_localName.equals("self"))
					{
					m_parseLocation = S_PRINCIPAL_MATCH;
					}
				break;
			}
		}

	public void characters(char[] cbuf, int start, int len)
		{
		}

	/**
	 * Null when principal-property held no element or was absent.
	 */
	public List<PropertyID> getPrincipalPropList()
		{
		return m_principalPropList;
		}
	public List<PropertyID> getPropList()
		{
		return m_propList;
		}
	public boolean isSelf()
		{
		return m_seenSelf;
		}

	//---------------------------------------------
	// instance data
	//---------------------------------------------

	protected int m_parseLocation = S_PRINCIPAL_MATCH;		//location of parser
	//(used by Finite State Machine)
	protected int m_numPropElements = 0;
	
	protected List<PropertyID> m_propList = null;
	protected List<PropertyID> m_principalPropList = null;
	
	protected Locator m_locator = null;
	
	protected boolean m_seenSelf = false;
	protected boolean m_seenPrincipalProperty = false;
	}
