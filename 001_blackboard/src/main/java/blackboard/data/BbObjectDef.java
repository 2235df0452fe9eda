package blackboard.data;

/**
 * Attribute names shared by every BbObject.
 */
public interface BbObjectDef extends IdentifiableDef
{
  /**
   * These are keys into BbAttributes. Renaming one changes the key every BbObject stores the date
   * under.
   */
  public static final String CREATED_DATE = "createdDate";

  public static final String MODIFIED_DATE = "modifiedDate";
}
