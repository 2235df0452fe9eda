package blackboard.data;

/**
 * Attribute names shared by every Identifiable.
 */
public interface IdentifiableDef
{
  /**
   * BbObject stores its Id under this key in BbAttributes.
   */
  public static final String ID = "id";
}
