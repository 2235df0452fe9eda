package blackboard.data;

/**
 * The row status of a record, as stored in the row_status columns.
 */
public enum RowStatus
{
  /**
   * The strings are the stored values. Changing one breaks existing rows, while reordering the
   * constants does not.
   */
  Enabled( "0" ), SoftDelete( "1" ), Disabled( "2" );

  private final String _value;

  private RowStatus( String value )
  {
    _value = value;
  }

  /**
   * The stored value.
   */
  public String getValue()
  {
    return _value;
  }
}
