/*
 * Binds one Context to each thread in a static map keyed by Thread, with every method synchronized
 * on the class so reads and writes never interleave. A binding lasts until
 * disassociateThreadContext runs on that same thread.
 */
package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * This class associates a context with a thread.
 */
public class ThreadContext
{
	  static
	  {
	      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/ThreadContext.java#12 $");
	  }

	  private static Map<Thread, Context> m_threadContext = new HashMap<Thread, Context>();
	  
	  /**
	   * Returns true when it creates the binding, false when an equal context is already bound,
	   * and throws IllegalStateException when a different one is.
	   */
	  public static synchronized boolean associateThreadContext(Context p_context)
	  {
	        Context l_context = ThreadContext.getThreadContext();
	        if (l_context == null)
	        {
	           m_threadContext.put(Thread.currentThread(), p_context);
	           return true;
	        }
	        else if (!l_context.equals(p_context))
	        {
	           throw new IllegalStateException("ThreadContext:44 Multiple contexts associated with a single thread");
	        }
	        return false;
	  }
	  
	  public static synchronized Context getThreadContext()
	  {
	      return m_threadContext.get(Thread.currentThread());
	  }

	  public static synchronized void disassociateThreadContext()
	  {
		  m_threadContext.remove(Thread.currentThread());
	  }
}
