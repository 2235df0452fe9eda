package blackboard.data;

/**
 * An Identifiable whose fields are held in a BbAttributes collection.
 */
public interface IBbObject extends Identifiable
{
  /**
   * Returns the attribute collection holding this object's fields.
   */
  public BbAttributes getBbAttributes();
}
