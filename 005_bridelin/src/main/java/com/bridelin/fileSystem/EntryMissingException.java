package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

/** An unspecified failure that happens to be caused by a missing entry.
 */
public class EntryMissingException extends InternalException
{
   /**
    * Takes only a message, with no context or cause.
    */
   public EntryMissingException(String p_s)
   {
      super(p_s);
   }

   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/EntryMissingException.java#4 $");
   }
}
