package blackboard.servlet.data;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.servlet.util.TagUtil;
import blackboard.util.TextFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspWriter;

/**
 * <p>
 * Renders a widget for picking a primary role and secondary roles.
 * </p>
 * 
 */
@Deprecated
public class UserRoleSelectRenderer
{

  /** Holds the title of the left side of the select box */
  private final String _leftTitle;

  /** Holds the title of the right side of the select box */
  private final String _rightTitle;

  /** Holds the title of the primary role field */
  private final String _primaryTitle;

  /** Holds the title of the secondary roles select box */
  private final String _secondaryTitle;

  /** Holds the name id of the left selection */
  private final String _leftName;

  /** Holds the name id of the right selection */
  private final String _rightName;

  /** Holds the name id of the primary field */
  private final String _primaryFieldName;

  /** Stores a list of type MultiSelectBean */
  private final List<MultiSelectBean> _leftSelectList;

  /** Stores a list of type MultiSelectBean */
  private final List<MultiSelectBean> _rightSelectList;

  /** Holds the primary role name */
  private final String _primaryRoleName;

  /** Holds the primary role id */
  private final String _primaryRoleId;

  /** Holds the width of the select box */
  private final int _selectBoxWidth;

  /** Holds the widget name */
  private final String _widgetName;

  /** Stores the comma-separated values of the left list */
  private String _leftValues = "";

  /** Stores the comma-separated values of the right list */
  private String _rightValues = "";

  /** Stores any additional extra body HTML information */
  private String _extraBodyHtml = "";

  /** Stores the JavaScript-encoded left name */
  private String _leftNameJS = "";

  /** Stores the JavaScript-encoded right name */
  private String _rightNameJS = "";

  /** Stores the JavaScript-encoded primary field name */
  private String _primaryFieldNameJS = "";

  /** Stores the JavaScript-encoded widget name */
  private String _widgetNameJS = "";

  /** Stores the JavaScript-encoded form name */
  private String _formNameJS = "";


  /** Constant that holds the forward arrow */
  private static final String FORWARD_ARROW = "/images/ci/ng/cm_arrow_right.gif";

  /** Constant that holds the backward arrow */
  private static final String BACKWARD_ARROW = "/images/ci/ng/cm_arrow_left.gif";

  /**
   * Constructor for UserRoleSelectRenderer
   * 
   * @param leftTitle
   * @param rightTitle
   * @param primaryTitle
   * @param secondaryTitle
   * @param leftName
   * @param rightName
   * @param primaryFieldName
   * @param leftSelectColl
   * @param rightSelectColl
   * @param primaryRoleName
   * @param primaryRoleId
   * @param formName
   * @param width
   * @param widgetName
   */
  public UserRoleSelectRenderer(String leftTitle, String rightTitle, String primaryTitle, String secondaryTitle, String leftName, String rightName, String primaryFieldName, Collection<MultiSelectBean> leftSelectColl,
      Collection<MultiSelectBean> rightSelectColl, String primaryRoleName, String primaryRoleId, String formName, int width, String widgetName)
  {

    // Titles are HTML-escaped once here and written straight into the markup by print(), so they
    // must not be escaped again there.
    _leftTitle = TextFormat.format(leftTitle, 0);
    _rightTitle = TextFormat.format(rightTitle, 0);
    _primaryTitle = TextFormat.format(primaryTitle, 0);
    _secondaryTitle = TextFormat.format(secondaryTitle, 0);

    _leftName = TextFormat.format(leftName, 0);
    _rightName = TextFormat.format(rightName, 0);
    _primaryFieldName = TextFormat.format(primaryFieldName, 0);

    // Encoded from the original, unformatted values
    _leftNameJS = JsResource.encode(leftName);
    _rightNameJS = JsResource.encode(rightName);
    _primaryFieldNameJS = JsResource.encode(primaryFieldName);
    _widgetNameJS = JsResource.encode(widgetName);
    _formNameJS = JsResource.encode(formName);


    // Copies are taken because selectOptionsDisplay sorts these lists in place; the callers'
    // collections keep their order.
    _leftSelectList = new ArrayList<MultiSelectBean>(leftSelectColl);
    _rightSelectList = new ArrayList<MultiSelectBean>(rightSelectColl);

    _primaryRoleName = TextFormat.format(primaryRoleName, 0);
    // The id is kept raw here and only HTML-escaped when written into the hidden field.
    _primaryRoleId = primaryRoleId;

    _selectBoxWidth = width;

    _widgetName = widgetName;

    // The comma-joined values follow the caller's original order, not the label-sorted order shown
    // in the select boxes. Example: beans with values 3, 1, 2 give "3,1,2"; an empty collection
    // gives "".
    Iterator<MultiSelectBean> leftItr = leftSelectColl.iterator();

    while (leftItr.hasNext())
    {
      MultiSelectBean bean = leftItr.next();

      _leftValues = _leftValues + bean.getValue();

      if (leftItr.hasNext())
        _leftValues = _leftValues + ",";
    }

    Iterator<MultiSelectBean> rightItr = rightSelectColl.iterator();

    while (rightItr.hasNext())
    {
      MultiSelectBean bean = rightItr.next();

      _rightValues = _rightValues + bean.getValue();

      if (rightItr.hasNext())
        _rightValues = _rightValues + ",";
    }
  }

  /**
   * Sets the additional extra body HTML
   * 
   * @param html
   */
  public void setExtraBodyHtml(String html)
  {
    // Written to the page unescaped inside the inner table, so the caller must supply markup that
    // is already escaped.
    _extraBodyHtml = html;
  }

  /**
   * Renders the widget to the page.
   * 
   * @param out
   * @throws IOException
   */
  public void print(JspWriter out) throws IOException
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");
    // The alt texts are formatted after the bundle substitutes the already-escaped titles, so
    // entities in a title are escaped a second time.
    String movePrimaryRightAlt = TextFormat.format(bundle.getString("roleselect.primary.moveright.alt", _primaryTitle), 0);
    String moveRightAlt = TextFormat.format(bundle.getString("roleselect.moveright.alt", _secondaryTitle), 0);
    String moveLeftAlt = TextFormat.format(bundle.getString("roleselect.moveleft.alt", _secondaryTitle), 0);

    // Escape for use in JavaScript function call
    String moveMsgJS = JsResource.encodeHTML(bundle.getString("roleselect.selectionbeforemove"));
    String noRoleMsgJs = JsResource.encodeHTML(bundle.getString("roleselect.selectionbeforemove.noRolePresent"));
    
    out.println("<link type=\"text/css\" href=\"/ui/styles/blackboard.css\" rel=\"stylesheet\">         ");
    
    // The right-to-left stylesheet is added after the base one so its rules override it.
    if (!TagUtil.isLeftToRight())
    {
      out.println("<link type=\"text/css\" href=\"/ui/styles/rtol.css\" rel=\"stylesheet\"> ");
    }

    out.println("<SCRIPT type=\"text/javascript\" src=\"/javascript/multiselect.js\" > ");
    out.println("</script> ");

    // The hidden field names are derived from the widget name with fixed suffixes, e.g. "roles"
    // gives "roles_left_values"; the client script relies on these names.
    String widgetNameHtml = TextFormat.format(_widgetName, 0);
    out.println("<input type=\"hidden\" name=\"" + widgetNameHtml + "_left_values\" value=\"" + TextFormat.format(_leftValues, 0) + "\" >");
    out.println("<input type=\"hidden\" name=\"" + widgetNameHtml + "_right_values\" value=\"" + TextFormat.format(_rightValues, 0) + "\" >");
    out.println("<input type=\"hidden\" name=\"" + widgetNameHtml + "_primary_value\" value=\"" + TextFormat.format(_primaryRoleId, 0) + "\">");


    out.println("<table cellpadding=\"2\" cellspacing=\"0\" class=\"bLight\" style=\"border:1px #cccccc solid;\">");
    out.println("   <tr>");
    out.println("     <td><span class=\"label\"><label for=\"" + _leftName + "\">" + _leftTitle + "</label></span>");
    out.println("     </td>");
    out.println("     <td><span class=\"label\" style=\"margin-left:27px;\">" + _rightTitle + "</span>");
    out.println("     </td>");
    out.println("   </tr>");
    out.println("     <tr>");
    out.println("       <td><br><SELECT style=\"WIDTH: " + _selectBoxWidth + "px\" size=\"10\" name=\"" + _leftName + "\" id=\"" + _leftName + "\" multiple >");
    selectOptionsDisplay(out, _leftSelectList);
    out.println("          </select>");
    out.println("     </td>");
    out.println("     <td valign=\"top\">");
    out.println("       <table border=\"0\" cellpadding=\"2\" cellspacing=\"0\">");
    out.println("         <tr>");
    // The primary arrow passes the left list and the primary field, so the primary role is chosen
    // from the left box.
    out.println("           <td><br><a href=\"#move\" onClick=\"return switchPrimary('" + _leftNameJS + "', '" + _primaryFieldNameJS + "', '" + _formNameJS + "', '" + _widgetNameJS + "','" + moveMsgJS + "')\">");
    out.println("             <img src=\"" + FORWARD_ARROW + "\" width=\"16\" height=\"16\" hspace=\"3\" border=\"0\" alt=\"" + movePrimaryRightAlt + "\"></a></td>");
    out.println("           <td><div style=\"font-weight:bold;font-size:0.9em;\"> <label for=\"" + _primaryFieldName + "\">" + _primaryTitle + "</label> </div>"
        + "<input readonly type=\"text\" style=\"width:250px;\" value=\"" + _primaryRoleName + "\" name=\"" + _primaryFieldName + "\" id=\"" + _primaryFieldName + "\"></td>");
    out.println("         </tr>");
    out.println("         <tr>");
    out.println("           <td colspan=\"2\"><hr color=\"#cccccc\" size=\"1\" noshade></td>");
    out.println("         </tr>");
    out.println("         <tr>");
    out.println("           <td>&nbsp;</td>");
    out.println("           <td><div style=\"font-weight:bold;font-size:0.9em;\"><label for=\"" + _rightName + "\">" + _secondaryTitle + "</label></div></td>");
    out.println("         </tr>");
    out.println("         <tr>");
    out.println("           <td>");
    // The two switch calls differ only in argument order and the boolean, which marks the
    // direction as left-to-right (true) or back (false).
    out.println("             <a href=\"#move\" onClick=\"return switchUserRoleColumns('" + _leftNameJS + "', '" + _rightNameJS + "','" + _formNameJS + "',true,'" + _widgetNameJS + "','" + moveMsgJS + "','" + noRoleMsgJs + "')\">");
    out.println("             <p><img src=\"" + FORWARD_ARROW + "\" width=\"16\" height=\"16\" hspace=\"3\" border=\"0\" alt=\"" + moveRightAlt + "\">");
    out.println("             </a></p>");
    out.println("             <a href=\"#move\" onClick=\"return switchUserRoleColumns('" + _rightNameJS + "', '" + _leftNameJS + "','" + _formNameJS + "',false,'" + _widgetNameJS + "','" + moveMsgJS + "','" + noRoleMsgJs + "')\">");
    out.println("             <img src=\"" + BACKWARD_ARROW + "\" width=\"16\" height=\"16\" hspace=\"3\" border=\"0\" alt=\"" + moveLeftAlt + "\"></p>");
    out.println("             </a></p>");
    out.println("           </td>");
    out.println("           <td>");
    out.println("             <SELECT style=\"WIDTH: " + _selectBoxWidth + "px\" size=\"6\" name=\"" + _rightName + "\" id=\"" + _rightName + "\" multiple >");

    selectOptionsDisplay(out, _rightSelectList);

    out.println("             </SELECT>                                                 ");
    out.println("           </TD>");
    out.println("         </tr>");
    // allows you to insert additional content below the role management table
    out.println(_extraBodyHtml);
    out.println("       </table>");
    out.println("      </td>");
    out.println("     </tr>");
    out.println("   </table>");

  }

  /**
   * Places the select options in the dropdown list.
   * 
   * @param out
   * @param selectList
   * @throws IOException
   */
  private void selectOptionsDisplay(JspWriter out, List<MultiSelectBean> selectList) throws IOException
  {
    // **** Sort Select List ****
    Comparator<MultiSelectBean> c = new Comparator<MultiSelectBean>() {
      @Override
      public int compare(MultiSelectBean k1, MultiSelectBean k2)
      {
        String s1 = k1.getLabel();
        String s2 = k2.getLabel();

        return s1.compareToIgnoreCase(s2);
      }
    };

    // Sorts the caller's list in place, so the rendered order is case-insensitive by label; a null
    // label throws NullPointerException.
    Collections.sort(selectList, c);

    for (int row = 0; row < selectList.size(); row++)
    {
      // *** Extract Select info ***//
      MultiSelectBean selectObj = selectList.get(row);

      // *** SELECTED ***//
      if (selectObj.isSelected() == true)
      {
        // Value and label are HTML-escaped per option, which is why the lists hold raw bean data.
        out.println(" <OPTION value=\"" + TextFormat.format(selectObj.getValue(), 0) + "\" selected>" + TextFormat.format(selectObj.getLabel(), 0) + "</option>");
      }

      // *** NOT SELECTED ***//
      else
      {
        out.println(" <OPTION value=\"" + TextFormat.format(selectObj.getValue(), 0) + "\">" + TextFormat.format(selectObj.getLabel(), 0) + "</option>");
      }
    }
  }
}
