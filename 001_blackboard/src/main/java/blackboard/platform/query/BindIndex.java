package blackboard.platform.query;

/**
 * The running position of the next statement parameter, passed along as criteria are bound.
 */
public class BindIndex
{
  private int _index;

  /**
   * JDBC parameter positions start at 1, so a statement's index normally starts there.
   */
  public BindIndex(int index)
  {
    _index = index;
  }

  public int getIndex()
  {
    return _index;
  }

  /** @return the current position, then moves to the next one */
  public int next()
  {
    return _index++;
  }

  /**
   * From 4, advance(2) leaves 6; a value bound at 4 and 5 takes two positions.
   */
  public void advance(int count)
  {
    _index += count;
  }
}
