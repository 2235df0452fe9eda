package blackboard.platform.forms;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.metadata.AttributeDefinition;

/**
 * A field of a form: it edits or shows one attribute of the form's entity. The field's settings are
 * kept in its BbAttributes, so they can be handed from one field to another.
 */
public abstract class Field extends BbObject
{
  private static final long serialVersionUID = 1L;

  /**
   * Static and shared, so every field kind reports the Field data type, not its own class.
   */
  public static final DataType DATA_TYPE = new DataType( Field.class );

  /**
   * Leaves the attribute unset: getLabel then returns only an explicitly set label, and
   * getAttributeName needs an attribute set first.
   */
  protected Field()
  {
  }

  protected Field( AttributeDefinition definition )
  {
    setAttribute( definition );
  }

  public AttributeDefinition getAttribute()
  {
    // Settings live in _bbAttributes under fixed keys; "Attribute" holds the definition, so
    // handing the attributes over carries it too.
    return (AttributeDefinition) _bbAttributes.getObject( "Attribute" );
  }

  public void setAttribute( AttributeDefinition definition )
  {
    _bbAttributes.setObject( "Attribute", definition );
  }

  /**
   * @return the name of the field's attribute
   */
  public String getAttributeName()
  {
    return getAttribute().getName();
  }

  /**
   * @return the field's label, the attribute's label when none was set
   */
  public String getLabel()
  {
    String label = _bbAttributes.getString( "Label" );
    // An explicitly set label wins, even an empty one; only a null label falls back to the
    // attribute's label.
    if ( label == null && getAttribute() != null )
    {
      label = getAttribute().getLabel();
    }
    return label;
  }

  public void setLabel( String label )
  {
    _bbAttributes.setString( "Label", label );
  }

  public String getHelp()
  {
    return _bbAttributes.getString( "Help" );
  }

  public void setHelp( String help )
  {
    _bbAttributes.setString( "Help", help );
  }

  public boolean getIsRequired()
  {
    return _bbAttributes.getSafeBoolean( "IsRequired" );
  }

  public void setIsRequired( boolean required )
  {
    _bbAttributes.setBoolean( "IsRequired", required );
  }

  public boolean getIsWritable()
  {
    return _bbAttributes.getSafeBoolean( "IsWritable" );
  }

  public void setIsWritable( boolean writable )
  {
    _bbAttributes.setBoolean( "IsWritable", writable );
  }

  /**
   * @return the integer setting of the given name, 0 when unset
   */
  protected int getIntSetting( String name )
  {
    return _bbAttributes.getSafeInteger( name );
  }

  /**
   * Keys are plain strings shared across subclasses: InputText and Select both use "Size", and
   * InputText and TextArea both use "MaxLength".
   */
  protected void setIntSetting( String name, int value )
  {
    _bbAttributes.setInteger( name, value );
  }
}
