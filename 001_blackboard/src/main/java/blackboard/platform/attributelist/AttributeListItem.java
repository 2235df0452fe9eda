package blackboard.platform.attributelist;

import blackboard.persist.Id;

import java.util.Map;

/**
 * One row of an attribute list: the values of the listed object's attributes.
 */
public interface AttributeListItem
{
  /**
   * @return the values by attribute name; attributes of referenced objects are keyed
   *         "attributeName.property"
   */
  Map<String, Object> getValues();

  /**
   * @return the id of the listed object
   */
  Id getBaseObjectId();
}
