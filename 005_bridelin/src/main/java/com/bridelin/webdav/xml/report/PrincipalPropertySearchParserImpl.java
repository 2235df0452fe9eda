/*
 * Parses a principal-property-search request body as a SAX-driven finite state machine. It
 * collects which user properties to search, the values to match, the properties to return and
 * whether the search applies to the principal collection set. The caller feeds startElement,
 * characters and endElement in document order, and m_parseLocation and the prop nesting counter
 * carry the position between calls. Searchable properties are loaded once in the constructor, and
 * every property named inside a search prop is checked against them. After parsing, getSearchProps
 * and getSearchValues return parallel arrays with one entry per closed match or caseless-substring
 * element.
 */
package com.bridelin.webdav.xml.report;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.api.InvalidSearchPropertyException;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.PropertyName;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;

import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

/**
 * A parser for the <principal-property-search> element.
 *
 */

public class PrincipalPropertySearchParserImpl implements Parser
	{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/report/PrincipalPropertySearchParserImpl.java#29 $");
	}
	
	//finite state machine parse locations
	private static final int S_IGNORE = 0;
	private static final int S_PRINCIPAL_PROPERTY_SEARCH = 1;
	private static final int S_PROP = 2;
	private static final int S_PROPERTY_SEARCH = 3;
	private static final int S_MATCH = 4;
	private static final int S_APPLY_TO_PRINCIPAL_COLLECTION_SET = 5;
	
	/**
	 * Constructor.
	 * 
	 * @param p_locator Locator object for reporting file location
	 * in case an exception occurrs.
	 * 
	 */

	public PrincipalPropertySearchParserImpl(Locator p_locator, ContextConfigData contextConfigData) 
		throws SAXParseException
		{
		m_locator = p_locator;
		try {
			// Unknown search properties are rejected during parsing, so the searchable list is
			// fetched up front; a BridelinException surfaces as a SAXParseException that carries
			// the locator.
			PrincipalManagerBase l_instance = PrincipalManager.getPreferredPrincipalManagerImpl(contextConfigData);
			m_searchableUserProps = l_instance.getSearchableProperties();
		}
		catch (BridelinException l_xe)
		{
			throw new SAXParseException("BridelinException", m_locator, l_xe);
		}
		
		}

	public boolean startElement(String p_namespaceName, String p_localName, Attributes p_atts, boolean p_davNS) 
		throws SAXParseException
		{
		// Returns true when the current state consumes the element and false to decline it;
		// elements inside match or apply-to-principal-collection-set reach the default branch and
		// are declined.
		switch (m_parseLocation)
			{
			case S_IGNORE:
				return false;
			
			case S_PRINCIPAL_PROPERTY_SEARCH:
				if (p_davNS && p_localName.equals("property-search"))
					{
					m_seenPropertySearch = true;
					m_parseLocation = S_PROPERTY_SEARCH;
					}
				else if (p_davNS && p_localName.equals("prop") && m_seenPropertySearch)
					{
					// A prop directly under principal-property-search is accepted only once a
					// property-search has been seen, and it lists properties to return rather than
					// properties to search.
					m_parseLocation = S_PROP;
					m_numPropElements = 1;
					m_isPropertySearchProp = false;
					}
				else if (p_davNS && p_localName.equals("apply-to-principal-collection-set"))
				  {
					m_parseLocation = S_APPLY_TO_PRINCIPAL_COLLECTION_SET;
					m_applyToPrincipalCollectionSet = true;
					}
				else return false;
				break;

			case S_PROP:
				if (p_davNS && p_localName.equals("prop"))
					{
					// A nested prop only raises the depth counter, so an inner end tag does not
					// leave the state early; for prop, prop, displayname the count goes 1, 2, back
					// to 1, then 0, and only then is the state left.
					m_numPropElements++;
					}
				else if (m_isPropertySearchProp)
					{
					// In search mode each child must be a searchable property or the parse fails;
					// with several children only the last one stays in m_lastSearchProp.
					PropertyName l_prop = getUserPropertyName(p_namespaceName, p_localName);
					if (l_prop == null)
						{
						throw new SAXParseException("Exception", m_locator, new InvalidSearchPropertyException(p_namespaceName, p_localName));
						}
					m_lastSearchProp = l_prop;
					}
				else // must be a requested property
					{
					Namespace l_tempNamespace = Namespace.getTemporaryNamespace(p_namespaceName);
					PropertyID l_prop = new PropertyID(l_tempNamespace, p_localName);
					m_selectProps.add(l_prop);
					}
				break;
			case S_PROPERTY_SEARCH:
				if (p_davNS && p_localName.equals("prop"))
					{
					m_parseLocation = S_PROP;
					m_numPropElements = 1;
					m_isPropertySearchProp = true;
					}
				else if (p_davNS &&
					(p_localName.equals("caseless-substring") ||
					 p_localName.equals("match")) )
					{
					m_parseLocation = S_MATCH;
					// Cleared here because characters appends to it and text can arrive in several
					// chunks.
					m_currentCaselessString = "";
					}
				break;
			default: return false;
			}
		
		return true;
		}

	public void endElement(String p_namespaceName, String p_localName, boolean p_davNS) throws SAXParseException
		{
		switch (m_parseLocation)
			{
			case S_PROP:
				if (p_davNS && p_localName.equals("prop"))
					{
					m_numPropElements--;
					if (m_numPropElements == 0)
						{
						// The mode flag set on entering prop decides which parent state to return
						// to.
						if (m_isPropertySearchProp)
							{
							m_parseLocation = S_PROPERTY_SEARCH;
							}
						else m_parseLocation = S_PRINCIPAL_PROPERTY_SEARCH;
						}
					}
				break;
			case S_PROPERTY_SEARCH:
				if (p_davNS && p_localName.equals("property-search"))
					{
					m_parseLocation = S_PRINCIPAL_PROPERTY_SEARCH;
					}
				break;
			case S_MATCH:
				if (p_davNS && (
					p_localName.equals("caseless-substring") ||
					p_localName.equals("match") ) 
					)
					{
					m_parseLocation = S_PROPERTY_SEARCH;

					// get ready to parse another <match> statement
					m_searchProps.add(m_lastSearchProp);					
					// The property and its value are appended together so both lists stay
					// index-aligned; the property is the one most recently parsed in a search prop
					// before this end tag.
					m_searchValues.add(m_currentCaselessString);
					}
				break;
			case S_APPLY_TO_PRINCIPAL_COLLECTION_SET:
			  if (p_davNS && p_localName.equals("apply-to-principal-collection-set"))
					{
					m_parseLocation = S_PRINCIPAL_PROPERTY_SEARCH;
					}
				break;
			}
		}

	public void characters(char[] cbuf, int start, int len)
		{
		if (m_parseLocation == S_MATCH)
			{
			m_currentCaselessString += (new String(cbuf, start, len));
			}
		}

	public PropertyName[] getSearchProps()
		{
		// convert to an array
		return m_searchProps.toArray(new PropertyName[m_searchProps.size()]);
		}

	public String[] getSearchValues()
		{
		return m_searchValues.toArray(new String[m_searchValues.size()]);
		}
	public List<PropertyID> getSelectProps()
		{
		return m_selectProps;
		}
		
	public boolean getApplyToPrincipalCollectionSet()
	  {
	  return m_applyToPrincipalCollectionSet;
	  }

	/**
	 * Linear scan for an entry whose local name and namespace name both match; returns null when
	 * none matches or when no searchable list was loaded.
	 */
	private PropertyName getUserPropertyName(String p_namespace, String p_name)
		{
		for(int i=0; m_searchableUserProps!=null && i<m_searchableUserProps.length; i++)
			{
			if (m_searchableUserProps[i].getName().equals(p_name) &&
				m_searchableUserProps[i].getNamespaceName().equals(p_namespace) )
				{
				return m_searchableUserProps[i];
				}
			}
		return null;
		}    
    
	//---------------------------------------------
	// instance data
	//---------------------------------------------

	private int m_parseLocation = S_PRINCIPAL_PROPERTY_SEARCH; //location of parser in 
														//general hierarchy
														//(used by Finite State Machine)
	private int m_numPropElements = 0;
	private List<PropertyID> m_selectProps = new Vector<PropertyID>();
  private List<PropertyName> m_searchProps = new Vector<PropertyName>();
	private List<String> m_searchValues = new Vector<String>();
	private Locator m_locator = null;
	private boolean m_seenPropertySearch = false;
	private boolean m_isPropertySearchProp = false;
	/**
	 * Text of the current match element, accumulated across characters calls.
	 */
	private String m_currentCaselessString = "";
	private PropertyName m_lastSearchProp;
	/**
	 * Set by the constructor; if it is null, getUserPropertyName finds nothing and any child of a
	 * search prop fails the parse.
	 */
	private PropertyName[] m_searchableUserProps = null;
	private boolean m_applyToPrincipalCollectionSet = false;
	}
