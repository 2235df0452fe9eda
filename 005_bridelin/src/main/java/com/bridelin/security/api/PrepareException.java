package com.bridelin.security.api;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.StorageServerException;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
*
* PrepareException groups a set of exceptions together to report more than
* one problem at a time.
*
*/
public class PrepareException
extends StorageServerException {
  static {
  	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/PrepareException.java#1 $");
  }

  /**
  * Creates an exception which holds all of the exceptions passed in. This will
  * be logged only if all of the exceptions in the array are BridelinExceptions
  * and all have their logged statuses set to true.
  *
  * @param p_exceptions exception(s) grouped by this exception
  * @param p_context current context
  */
  public PrepareException(Exception[] p_exceptions, Context p_context) {
    // A null array is stored as null, overriding the empty-array field initializer, so elements()
    // can return null.
    super("PrepareException", p_context);
    m_exceptions = p_exceptions;
    if(m_exceptions!=null) {
      // Marked logged only if every grouped exception is a BridelinException already logged; an
      // empty array counts as logged.
      boolean l_logged = true;
      Exception m_exception;
      for(int i=0; i<m_exceptions.length; i++) {
        // determine if every exception in the array is an instance of a logged
        // BridelinException. If all are, setLogged will be called with argument
        // "true" below.
        m_exception = m_exceptions[i];
        if(!(m_exception instanceof BridelinException) || (((BridelinException) m_exception).getLogged() == false)) {
          l_logged = false;
        }
      }
      setLogged(l_logged);
    } else {
      setLogged(false);
    }
  }

  /**
  * Determines if one of the grouped exceptions is of exactly the class p_class.
  *
  * @param p_class comparison class
  */
  public boolean contains(Class p_class) {
    if(m_exceptions!=null) {
      Exception m_exception;
      for(int i=0; i<m_exceptions.length; i++) {
        m_exception = m_exceptions[i];
        // Matches the exact class only; subclasses of p_class do not count. A null element would
        // throw here.
        if(m_exception.getClass().equals(p_class)) {
          return true;
        }
      }
      return false;
    } else {
      return false;
    }
  }

  /**
   * Returns a String rep of the grouped exceptions' stack traces. Overrides
   * StorageServerException's getStackTraceAsString() method.
   */
  public String getStackTraceAsString() {
    Exception l_e = null;
    String l_excStr;
    StringBuffer l_exceptions = new StringBuffer();
    // Exceptions already logged are shown only by their toString, so their stack traces are not
    // printed twice.
    if( ( m_exceptions != null ) && ( m_exceptions.length > 0 ) ) {
      for (int i=0; i < m_exceptions.length; i++) {
        l_e = m_exceptions[i];
        if ( ( l_e instanceof BridelinException ) && ( ( (BridelinException)l_e ).getLogged() ) ) {
          l_excStr = "Exception was already logged(\"" + l_e.toString() + "\")";
        } else {
          l_excStr = StringUtil.getExceptionStackTrace(l_e);
        }
        // Each entry is labelled by position, for example "PrepareException(2/3):" for the second
        // of three.
        l_exceptions.append( "PrepareException(" ).append( i + 1 ).append( "/" ).append( m_exceptions.length ).append( "):\n" ).append( l_excStr ).append( "\n" );
      }
    }

    return l_exceptions.toString();
  }

  /**
   * Prints this so-called <tt>Throwable</tt>'s stack trace to the error stream.
   * Overrides StorageServerException's printStackTrace() method.
   */
  public void printStackTrace() {
    printStackTrace(System.err);
  }

  /**
   * Prints this so-called <tt>Throwable</tt>'s stack trace to the specified
   * print stream. Overrides StorageServerException's printStackTrace(PrintStream) method.
   *
   * @param p_s <tt>PrintStream</tt> to use for output
   */
  public void printStackTrace(PrintStream p_s) {
    super.printStackTrace(p_s);
    // The grouped traces are written after this exception's own trace.
    p_s.append( getStackTraceAsString() );
  }

  /**
   * Prints this so-called <tt>Throwable</tt>'s stack trace to the specified
   * print writer. Overrides StorageServerException's printStackTrace(PrintWriter) method.
   *
   *	@param p_s <tt>PrintWriter</tt> to use for output
   */
  public void printStackTrace(PrintWriter p_s) {
    super.printStackTrace(p_s);
    p_s.append( getStackTraceAsString() );
  }


  /**
  * Contains a list of exceptions which caused the problem.
  */
  private Exception[] m_exceptions = new Exception[0];

  /**
  * @return the exceptions which caused the problem
  */
  public Exception[] elements() {
    // Returns the internal array, not a copy, and may be null.
    return m_exceptions;
  }
}
