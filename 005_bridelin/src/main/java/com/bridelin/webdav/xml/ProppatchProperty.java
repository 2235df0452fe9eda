/*
 * Holds one property named in a PROPPATCH request with its namespace, datatype text and
 * modification status. The status is the only field that can change after construction.
 * ProppatchXml reads all four values to print one propstat element per property.
 */
package com.bridelin.webdav.xml;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyID;

/**
 * A property of a PROPPATCH request together with its namespace, datatype
 * and the status of its modification.
 */
public class ProppatchProperty {

  public ProppatchProperty(PropertyID p_lProp, Namespace p_namespace, String p_datatype, String p_status) {
    m_lProp    = p_lProp;
    m_status   = p_status;
    m_namespace = p_namespace;
    m_datatype = p_datatype;
  }

  /**
   * The status is replaced wholesale, so the caller decides the final status line before the reply
   * is printed.
   */
  public void setStatus(String p_status) { m_status = p_status;
  }

  public String getStatus() { return m_status; }
  public PropertyID getProperty() { return m_lProp; }
  public Namespace getNamespace() { return m_namespace; }

  public String getDatatype(){ return m_datatype; }
  private PropertyID m_lProp;
  private String m_status;
  private Namespace m_namespace;
  private String  m_datatype;

  static{
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/ProppatchProperty.java#18 $");
    }
}
