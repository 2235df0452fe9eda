package blackboard.platform.tagging;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;

/**
 * A tag: a short text value that can be attached to items such as messages or reports.
 */
public class Tag extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(Tag.class);

  private String _value;

  public Tag()
  {
  }

  public Tag(String value)
  {
    // The value is stored as given; nothing here trims or checks it.
    _value = value;
  }

  /**
   * The text of the tag ({@link TagDef#VALUE}).
   */
  public String getValue()
  {
    return _value;
  }

  public void setValue(String value)
  {
    _value = value;
  }
}
