package blackboard.servlet.data.ngui;

import java.util.Map;

/**
 * A filter offered beside a search result list: the request parameter it sets, its label and its options (value to label).
 */
public class SearchResultFilter
{

  private String _name;
  private String _label;
  private String _selectedValue;
  /**
   * Keys are option values and values their labels; options come in the map's iteration order, so
   * an ordered map is needed to fix that order.
   */
  private Map<String, String> _options;

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getLabel()
  {
    return _label;
  }

  public void setLabel(String label)
  {
    _label = label;
  }

  public String getSelectedValue()
  {
    return _selectedValue;
  }

  public void setSelectedValue(String selectedValue)
  {
    _selectedValue = selectedValue;
  }

  public Map<String, String> getOptions()
  {
    return _options;
  }

  public void setOptions(Map<String, String> options)
  {
    _options = options;
  }
}
