package com.bridelin.workflow.upgrade.migrate60to70;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;

/**
 * Thrown during the migration when runtime data for an object was requested before being filled
 * in.
 */
public class DataNotSetException extends WorkflowException
{
  /**
   * Construct a DataNotSetException from a detail message
   * @param p_message The detailed message for the object being created
   */
  public DataNotSetException(String p_message)
  {
    super(p_message);
  }
  
  /**
   * Construct a DataNotSetException for the specified id
   * @param p_realId real object id which data were not filled
   */  
  public DataNotSetException(long p_realId)
  {
    super("No entry for realId " + p_realId + " was found in lookup hashmap. It is neccessary to fill all data using set methods of the RuntimeDataLookup class first.");
  }
  
  /**
   * Registers this source revision with the shared class version cache once, when the class is
   * loaded.
   */
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/DataNotSetException.java#6 $");
  }
}
