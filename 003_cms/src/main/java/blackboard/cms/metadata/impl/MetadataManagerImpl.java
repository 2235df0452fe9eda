package blackboard.cms.metadata.impl;

import blackboard.cms.metadata.BridelinMetadata;
import blackboard.cms.metadata.MetadataAttributeUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Definitions and values of content system metadata. Reserved names are the metadata object's own
 * attributes; the list is not given by any caller and holds the identifier only.
 */
public class MetadataManagerImpl
{
  private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList("identifier"));

  /**
   * @return a new map of the custom definitions known so far, by name
   */
  public static HashMap<String, AttributeDefinition> getDefinitions() throws PersistenceException
  {
    return new HashMap<String, AttributeDefinition>(MetadataAttributeUtil.getCustomDefinitions());
  }

  public static boolean isReserved(String name)
  {
    return RESERVED.contains(name);
  }

  /**
   * Sets the value given as text on the metadata object, converted to the definition's value type
   * (text for the string and other types). Nothing is set on a null metadata object.
   */
  public static void marshallStringToAttribute(AttributeDefinition def, String value, BridelinMetadata md)
      throws PersistenceException
  {
    if (md == null || def == null)
    {
      return;
    }
    Object obj = value;
    try
    {
      if (value != null && def instanceof PropertyAttributeDefinition)
      {
        switch (((PropertyAttributeDefinition) def).getValueType())
        {
          case Boolean:
            obj = Boolean.valueOf(value.trim());
            break;
          case Integer:
            obj = Integer.valueOf(value.trim());
            break;
          case Long:
            obj = Long.valueOf(value.trim());
            break;
          case Float:
            obj = Float.valueOf(value.trim());
            break;
          default:
            break;
        }
      }
    }
    catch (NumberFormatException e)
    {
      throw new PersistenceException("Value of " + def.getName() + " is not a number: " + value, e);
    }
    md.setAttributeValue(def.getName(), obj);
  }
}
