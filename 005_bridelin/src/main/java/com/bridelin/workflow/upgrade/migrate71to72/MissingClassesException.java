/*
 * A WorkflowException subtype that carries only a message, handed straight to the parent
 * constructor, and that registers its version string with ClassVersionCache when the class loads.
 */
package com.bridelin.workflow.upgrade.migrate71to72;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;

public class MissingClassesException extends WorkflowException
{
    private static final String m_self = "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate71to72/MissingClassesException.java#4 $";
   static { ClassVersionCache.addClass(m_self); }

   public MissingClassesException(String p_message)
   {
      super(p_message);
   }
}
