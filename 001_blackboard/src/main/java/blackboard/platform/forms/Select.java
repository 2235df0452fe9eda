package blackboard.platform.forms;

import blackboard.persist.metadata.EnumeratedAttributeDefinition;

import java.util.List;

/**
 * A choice among the enumerated values of its attribute.
 */
public class Select extends Field
{
  private static final long serialVersionUID = 1L;

  public int getSize()
  {
    // Reads 0 when unset; shares the "Size" key with InputText.
    return getIntSetting( "Size" );
  }

  public void setSize( int size )
  {
    setIntSetting( "Size", size );
  }

  /**
   * @return the external string of the value chosen when the entity has none
   */
  public String getDefaultValue()
  {
    return _bbAttributes.getString( "DefaultValue" );
  }

  public void setDefaultValue( String defaultValue )
  {
    _bbAttributes.setString( "DefaultValue", defaultValue );
  }

  /**
   * @return the values to choose from: those of the enumerated attribute
   */
  public List<EnumeratedAttributeDefinition.EnumeratedValue> getValues()
  {
    // The attribute must be an EnumeratedAttributeDefinition; any other kind fails here with
    // ClassCastException.
    return ( (EnumeratedAttributeDefinition) getAttribute() ).getEnumeratedValues();
  }
}
