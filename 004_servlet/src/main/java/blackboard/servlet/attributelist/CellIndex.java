package blackboard.servlet.attributelist;

/**
 * The position of a cell in an attribute list, used as a map key: two indexes are equal when row
 * and column are.
 */
public class CellIndex
{
  private final int _row;
  private final int _column;

  public CellIndex(int row, int column)
  {
    _row = row;
    _column = column;
  }

  public int getRow()
  {
    return _row;
  }

  public int getColumn()
  {
    return _column;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof CellIndex))
    {
      return false;
    }
    CellIndex other = (CellIndex) obj;
    return _row == other._row && _column == other._column;
  }

  @Override
  public int hashCode()
  {
    // Consistent with equals. For example, row 2, column 5 gives 67. Different cells can share a
    // hash, such as (0,31) and (1,0), and equals tells them apart.
    return 31 * _row + _column;
  }
}
