package com.bridelin.workflow.upgrade.migrate70to71;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;

/**
 * Exception class thrown during migration when invalid data is encountered
 *
 */
public class InvalidDataException extends WorkflowException
{   
  static
  { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/InvalidDataException.java#4 $"); }

  
  /**
   * Thrown when a migration source row lacks data the 7.1 model needs; it extends
   * WorkflowException, so callers that catch that type also receive it.
   */
  public InvalidDataException(String p_message)
  {
    super(p_message);
  }  

}
