package blackboard.servlet.data;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.TextFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspWriter;

/**
 * One filter of a filter bar: a labelled select of the options a list can be filtered by,
 * optionally headed by an "all" or a "none" option.
 */
public class Filter
{
  /** The value of the "all" option; filtering by it keeps every element. */
  private static final String ALL = "ALL";

  /**
   * Used as both the name and the id of the select, so the label's for attribute points at it.
   */
  private final String _name;
  private final String _title;
  private final String _onchange;
  private final boolean _defaultAll;
  private final boolean _defaultNone;
  /** The value currently filtered by. */
  private final String _filterValue;
  private final List<FilterSelectOption> _options = new ArrayList<FilterSelectOption>();

  public Filter(String name, String title, String onchange, boolean defaultAll, boolean defaultNone, String filterValue)
  {
    _name = name;
    _title = title;
    _onchange = onchange;
    _defaultAll = defaultAll;
    _defaultNone = defaultNone;
    _filterValue = filterValue;
  }

  public void addOption(FilterSelectOption option)
  {
    _options.add(option);
  }

  /**
   * Writes the filter as two table cells: the label and the select.
   */
  public void print(JspWriter out) throws IOException
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
    out.println("<td nowrap><label for=\"" + _name + "\">" + TextFormat.escape(_title) + "</label></td>");
    out.print("<td nowrap><select name=\"" + _name + "\" id=\"" + _name + "\"");
    if (_onchange != null)
    {
      out.print(" onchange=\"" + _onchange + "\"");
    }
    out.println(">");
    // When both defaults are set, only the "all" option is printed.
    if (_defaultAll)
    {
      // With no filter value, the "all" option is the selected one, just as when "ALL" is the
      // value.
      printOption(out, bundle.getString("dropdown.all"), ALL, _filterValue == null || ALL.equals(_filterValue));
    }
    else if (_defaultNone)
    {
      // The "none" option has an empty value and is selected only for a null filter value; an
      // empty string filter value does not select it.
      printOption(out, bundle.getString("dropdown.none"), "", _filterValue == null);
    }
    // Options follow the default option in the order they were added; each option's own flag is
    // written as is, with no check against the filter value.
    for (FilterSelectOption option : _options)
    {
      printOption(out, option.getName(), option.getValue(), option.getSelected());
    }
    out.println("</select></td>");
  }

  private static void printOption(JspWriter out, String label, String value, boolean selected) throws IOException
  {
    out.println("<option value=\"" + TextFormat.escape(value) + "\"" + (selected ? " selected=\"selected\"" : "") + ">"
                + TextFormat.escape(label) + "</option>");
  }
}
