package com.bridelin.workflow.util;

import com.bridelin.common.api.ClassVersionCache;

import java.io.Writer;

/**
 * WorkflowXMLWriter subclass that adds no behaviour of its own.
 */
public class SneakyFileWillAnteroCatchMe extends WorkflowXMLWriter 
{
   /**
    * @param p_writer - writer to use.
    */
   public SneakyFileWillAnteroCatchMe(Writer p_writer)
   {
      // The writer is passed unchanged to WorkflowXMLWriter, which does all the writing.
      super(p_writer);
   }


   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/util/ActivityXMLWriter.java#14 $");
   }
}
