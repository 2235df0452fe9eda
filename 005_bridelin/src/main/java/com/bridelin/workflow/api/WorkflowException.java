/*
 * An exception for the workflow layer that stores its own message, records the creating thread's
 * name and optionally chains a cause. At construction it logs itself through WorkflowUtils, unless
 * a subclass turns that off or its BridelinException cause was already logged. Every public
 * constructor goes through the private one and requests logging.
 */
package com.bridelin.workflow.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.workflow.util.WorkflowUtils;

import java.io.IOException;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class WorkflowException extends BridelinException
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/api/WorkflowException.java#29 $");
  }

  /**
   * After construction this is never null, because the private constructor replaces a null message
   * with "".
   */
  private String m_msg;
  /**
   * The creating thread's name is passed to the log, which may be written later than the moment of
   * creation.
   */
  private String m_thread;
  
  /**
   * Creates an exception with the given message and no cause.
   */
  public WorkflowException(String aMessage)
  {
    this(null, aMessage, true);
  }

  public WorkflowException(ParserConfigurationException aPCE)
  {
    this(aPCE, aPCE.getMessage(), true);
  }

  public WorkflowException(IOException aIOE)
  {
    this(aIOE, aIOE.getMessage(), true);
  }

  public WorkflowException(SAXException aSE)
  {
    this(aSE, aSE.getMessage(), true);
  }

  public WorkflowException(BridelinException aXE)
  {
    this(aXE, aXE.getMessage(), true);
  }

  public WorkflowException(BridelinException aXE, String aMessage)
  {
    // The messages are joined with a space. For example, "Save failed" and a cause message
    // "timeout" give "Save failed timeout".
    this(aXE, aMessage + " " + aXE.getMessage(), true);
  }

  public WorkflowException(SQLException aE)
  {
    this(aE, aE.getMessage(), true);
  }

  private WorkflowException(Throwable aCause, String aMessage, boolean aLogIt)
  {
    m_thread = Thread.currentThread().getName();
    if (aCause != null)
    {
      this.initCause(aCause);
      if (aCause instanceof BridelinException)
        if (((BridelinException) aCause).getLogged()) setLogged(true);
    }
    if (aMessage != null)
    {
      m_msg = aMessage;
    }
    else
    {
      m_msg = "";
    }

    // shouldBeAutomaticallyLogged is overridable and runs during construction, before any subclass
    // field initializers.
    if (aLogIt && shouldBeAutomaticallyLogged())
      log();
  }

  /**
   * Prefixes the message when the superclass string does not already
   * contain it.
   */
  public String toString() {
      String l_super = super.toString();
      // For example, if m_msg is "bar" and the superclass string is "X: foo", the result is "bar
      // X: foo". If the superclass string already contains "bar", it is returned unchanged.
      if (m_msg != null && m_msg.length() > 0 && l_super.indexOf(m_msg) == -1) {
          return m_msg + " " + l_super;
      }
      return l_super;
  }

  /**
   * @return Returns the msg.
   */
  public String getMessage()
  {
    return m_msg;
  }
  
  protected boolean shouldBeAutomaticallyLogged()
  {
    return true;
  }
  
  private void log() {
    // Once this exception is marked as logged, log() writes nothing.
    if (!this.getLogged())
    {
      WorkflowUtils.logWorkflowException(this, m_thread);
    }
  }


  private static final long serialVersionUID = 8169700283238113329L;
}
