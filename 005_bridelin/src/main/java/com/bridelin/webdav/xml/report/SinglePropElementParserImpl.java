package com.bridelin.webdav.xml.report;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyID;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

/**
 * Parse xml request for one of the reports designed to query one specific property.
 * Responsible for gathering <prop> elements.
 */
public class SinglePropElementParserImpl implements Parser
  {
  /**
   * Parsing starts at S_BEGIN, and once the outermost prop closes it moves to S_IGNORE, after
   * which every element is ignored.
   */
  protected int m_parseLocation = S_BEGIN;		// location within the body of the request
  /**
   * Depth counter for nested DAV prop elements, so only the outermost closing prop ends the
   * gathering.
   */
  protected int m_numPropElements = 0;			// number of <prop> elements we've seen
  /**
   * Stays null until the first property element is seen, so callers get null rather than an empty
   * list when none were given.
   */
  protected Vector m_propList = null;			// prop list we're gathering
  
  static 
    {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/webdav/xml/report/SinglePropElementParserImpl.java,v 51.2 2006/09/13 02:09:38 devone Exp $");
    }
  
  protected static final int	S_IGNORE		= 0;		// ignore body
  protected static final int	S_BEGIN			= 1;		// expecting report element
  protected static final int	S_PROP			= 2;		// must be inside a <prop>
  
  public SinglePropElementParserImpl()
    {
    }
    
  public boolean startElement(String p_namespaceName, String p_localName, Attributes p_atts, boolean p_davNS) throws SAXParseException
    {
    switch(m_parseLocation)
      {
      case S_BEGIN:
        {
        // Only a DAV-namespace prop is accepted as the first element; anything else returns false
        // and the state does not change.
        if(p_davNS && p_localName.equals("prop"))
          {
          // we have our <prop> element
          m_parseLocation = S_PROP;
          m_numPropElements = 1;
          }
        else
          return false;
        }
        break;
        
      case S_PROP:
        {
        // see if we ran into another <prop> element. If so, just increment our count
        if(p_davNS && p_localName.equals("prop"))
          {
          m_numPropElements++;
          }
        else
          {
          // otherwise, add element to proplist
          if(m_propList == null)
            m_propList = new Vector();
          
          // Each child of prop, at any nesting depth, becomes a PropertyID; duplicates are kept in
          // order.
          Namespace l_tempNamespace = Namespace.getTemporaryNamespace(p_namespaceName);
          PropertyID l_prop = new PropertyID(l_tempNamespace, p_localName);
          m_propList.addElement(l_prop);
          }
        }
        break;
        
      default:
        return false;
      }
    // all done
    return true;
    }
    
  public void endElement(String p_namespaceName, String p_localName, boolean p_davNS) throws SAXParseException
    {
    if(m_parseLocation == S_PROP)
      {
      if(p_davNS && p_localName.equals("prop"))
        {
        // The counter is decremented only for a DAV prop; after it reaches 0, later prop elements
        // are ignored, not re-entered.
        if(--m_numPropElements == 0)
          m_parseLocation = S_IGNORE;
        }
      }
    }
    
  public void characters(char[] cbuf, int start, int len) {}		// do nothing
  
  public Vector getPropList() { return m_propList; }
  }
