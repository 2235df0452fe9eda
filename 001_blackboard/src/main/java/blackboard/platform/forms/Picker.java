package blackboard.platform.forms;

import blackboard.persist.metadata.AttributeDefinition;

/**
 * A picker for the entity its attribute refers to.
 */
public class Picker extends Field
{
  private static final long serialVersionUID = 1L;

  public Picker()
  {
  }

  /**
   * Sets the attribute through Field's constructor; the no-argument form leaves it unset.
   */
  public Picker( AttributeDefinition definition )
  {
    super( definition );
  }

  public int getWidth()
  {
    // Reads 0 when unset.
    return getIntSetting( "Width" );
  }

  public void setWidth( int width )
  {
    setIntSetting( "Width", width );
  }
}
