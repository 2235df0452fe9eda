package blackboard.platform.gradebook2;

import java.util.ArrayList;
import java.util.List;

/**
 * The header and rows of a Grade Center file being imported.
 */
public class CsvGradebookData
{
  /**
   * Both lists are created once and handed out live, and callers fill them through the getters.
   */
  private final List<String> _header = new ArrayList<String>();
  private final List<List<String>> _rows = new ArrayList<List<String>>();

  public List<String> getHeader()
  {
    return _header;
  }

  public List<List<String>> getRows()
  {
    return _rows;
  }
}
