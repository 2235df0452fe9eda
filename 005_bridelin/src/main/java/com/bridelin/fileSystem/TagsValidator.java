package com.bridelin.fileSystem;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidatorBase;
import com.bridelin.storageServer.properties.api.PropertyOwner;

import java.util.Arrays;

/**
 * Default Tag Validation
 * 
 */
public class TagsValidator extends PropertyDefinitionValidatorBase
{

  public TagsValidator(PropertyDefinition p_propertyDefinition, Context p_context) throws BridelinException
  {
    super(p_propertyDefinition, p_context);
  }

  /*
   * Verify that all of the tags are not null, do not contain spaces and are not duplicated (ignoring case).
   */
  public boolean isValueValid(Object p_value, PropertyOwner p_propertyOwner, Context p_context) throws BridelinException
  {
    // Any value that is not a String array, including null, is rejected.
    if (!(p_value instanceof String[]))
    {
      return false;
    }
    String[] l_tags = new String[((String[]) p_value).length];
    // The tags are sorted on a copy so the caller's array keeps its order.
    System.arraycopy(p_value, 0, l_tags, 0, ((String[]) p_value).length);
    //sort on a new array so that we don't affect the original copy
    String l_lastValue = "";

    try
    {
      // Sorting throws on null elements when there is more than one, which means invalid. A single
      // null skips the sort and is caught by the loop below.
      Arrays.sort(l_tags, String.CASE_INSENSITIVE_ORDER);
    }
    catch (NullPointerException l_nve)
    {
      return false;
    }
    for (int x = 0; x < l_tags.length; x++)
    {
      if (l_tags[x] == null)
      {
        return false;
      }
      if (l_tags[x].indexOf(" ") > -1)
      {
        return false;
      }
      // Sorting ignores case, so duplicates that differ only in case end up next to
      // each other. The check only compares neighbours. The starting value is the empty string, so
      // an empty tag is rejected as a duplicate.
      if (l_tags[x].equalsIgnoreCase(l_lastValue))
      {
        return false;
      }
      l_lastValue = l_tags[x];
    }
    return true;
  }
  
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/TagsValidator.java#11 $");
  }
}
