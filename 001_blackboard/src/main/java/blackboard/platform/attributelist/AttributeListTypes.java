package blackboard.platform.attributelist;

/**
 * Enumerations of attribute lists.
 */
public final class AttributeListTypes
{
  /**
   * Only holds the enums, so it cannot be instantiated.
   */
  private AttributeListTypes()
  {
  }

  /**
   * Kind of a list (column set): the default one of its handle, one customized by a user, or one
   * customized for a context.
   */
  public static enum ColumnType
  {
    Default, Customized, ContextCustomized
  }

  /**
   * How far a column is locked against changes by users: not at all, in its position, or fully
   * (it cannot be moved or removed).
   */
  public static enum LockType
  {
    /**
     * The constants are lower case, so valueOf matches only names written in that exact case.
     */
    none, position, full
  }
}
