package blackboard.platform.forms;

/**
 * A date input.
 */
public class InputDate extends Field
{
  private static final long serialVersionUID = 1L;

  /**
   * @return the number of years before and after the current one that the input offers
   */
  public int getDateDelta()
  {
    // Reads 0 when unset, which by this count offers only the current year.
    return getIntSetting( "DateDelta" );
  }

  public void setDateDelta( int dateDelta )
  {
    setIntSetting( "DateDelta", dateDelta );
  }
}
