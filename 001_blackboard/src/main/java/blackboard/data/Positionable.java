package blackboard.data;

/**
 * An object with an order position among its siblings.
 */
public interface Positionable
{
  /**
   * The interface sets no range and no uniqueness for the position.
   */
  public int getPosition();

  public void setPosition( int nPos );
}
