package blackboard.platform.attributelist;

import blackboard.persist.Id;

/**
 * A visible column of an attribute list, with its label, position and behaviour.
 */
public interface AttributeColumnDefinition extends AttributeColumn
{
  Id getId();

  String getAttributeName();

  String getAttributeEntityKey();

  /**
   * @return the column's name: the name of its attribute, under which the rows hold its values
   */
  String getColumnName();

  /**
   * @return the column's label: the custom label if one is set, else the attribute name
   */
  String getLabel();

  /**
   * The user-set label. When it is not set, getLabel falls back to the attribute name.
   */
  String getCustomLabel();

  int getPosition();

  boolean isPermanent();

  boolean isSortable();

  boolean isInitialSort();

  AttributeListTypes.LockType getLockType();
}
