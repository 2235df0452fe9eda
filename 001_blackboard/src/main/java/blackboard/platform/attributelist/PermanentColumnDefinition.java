package blackboard.platform.attributelist;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.Id;
import blackboard.persist.metadata.PropertyAttributeDefinition;

/**
 * A column always loaded with an attribute list although it is not shown, e.g. an attribute needed
 * to build links for the rows.
 */
public class PermanentColumnDefinition extends AbstractIdentifiable implements AttributeColumn
{
  /**
   * Has no position; AttributeList keeps these in insertion order, apart from the sorted visible
   * columns.
   */
  private Id _parentColumnSetId;
  private String _attributeName;
  private String _attributeEntityKey;
  private boolean _reference;

  public Id getParentColumnSetId()
  {
    return _parentColumnSetId;
  }

  public void setParentColumnSetId( Id parentColumnSetId )
  {
    _parentColumnSetId = parentColumnSetId;
  }

  public String getAttributeName()
  {
    return _attributeName;
  }

  public void setAttributeName( String attributeName )
  {
    _attributeName = attributeName;
  }

  public String getAttributeEntityKey()
  {
    return _attributeEntityKey;
  }

  public void setAttributeEntityKey( String attributeEntityKey )
  {
    _attributeEntityKey = attributeEntityKey;
  }

  public boolean isReference()
  {
    return _reference;
  }

  public void setReference( boolean reference )
  {
    _reference = reference;
  }

  public PropertyAttributeDefinition getAttribute()
  {
    // Same lookup as the visible columns, keyed by the attribute's own entity key.
    return AttributeListColumnDefinitionImpl.findAttribute( _attributeEntityKey, _attributeName );
  }
}
