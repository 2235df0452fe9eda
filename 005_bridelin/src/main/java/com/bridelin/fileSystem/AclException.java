/*
 * Exception with a context and a body, which getPrecondition returns and which maps to status code
 * 403; a null body is stored as an empty string, so getPrecondition never returns null.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.ContextException;
import com.bridelin.common.PreconditionException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class AclException extends ContextException implements PreconditionException {

  public AclException(String p_body, Context p_context) {
    super(p_body, p_context);
    m_xml = (p_body == null)? "":p_body;
  }

  public int getStatusCode() {
    return 403; // forbidden
  } 

  public String getPrecondition() {
    return m_xml;
  }
  private String m_xml = "";

  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/AclException.java#19 $");
  }
}
