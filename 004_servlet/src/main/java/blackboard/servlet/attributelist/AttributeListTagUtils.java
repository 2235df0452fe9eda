package blackboard.servlet.attributelist;

import blackboard.platform.attributelist.AttributeColumnDefinition;
import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.util.TagUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.jsp.PageContext;

/**
 * Contains constants and utility methods related to the AttributeList Taglib.
 */
public class AttributeListTagUtils
{
  /*
   * Tag property and attribute values.
   */
  public static final String LOCK_LOCATION_START = "start";
  public static final String LOCK_LOCATION_END = "end";
  public static final String DEFAULT_COLUMN_HALIGN = TagUtil.getAlignAttrValue(TagUtil.RelativeAlignment.NATURAL);
  public static final String DEFAULT_COLUMN_VALIGN = "top";
  /**
   * NULL_COLUMN_WEIGHT, which is -1, is set apart from the default of 0 so that a weight that was
   * never set can be told apart from one that was set to zero.
   */
  public static final float DEFAULT_COLUMN_WEIGHT = 0;
  public static final float NULL_COLUMN_WEIGHT = -1;
  public static final boolean DEFAULT_COLUMN_NOWRAP = false;
  public static final String DEFAULT_TABLE_WIDTH = "100%";
  public static final String DEFAULT_CONTROL_COLUMN_HALIGN = "center";
  /**
   * Tag internal names use an "_attrList" prefix to avoid clashing with page attributes.
   */
  public static final String CUSTOMIZATION_COMPLETE_PARAM = "_attrListCustomizationComplete";

  /*
   * Tag internal storage constants.
   */
  private static final String INIT_PASS_ATTRIBUTE = "_attrListInitPass";
  private static final String CURRENT_COL_NAME_ATTR = "_attrListCurrentColName";
  private static final String TAG_ERROR_TEXT = "_attrListTagErrorText";
  public static final String SHOW_BREADCRUMBBAR_ATTRIBUTE = "showBreadcrumbBar";

  /**
   * Set the currently-active column name in the page context.
   * 
   * @param colName
   * @param pageContext
   */
  public static void setCurrentColumnName(String colName, PageContext pageContext)
  {
    pageContext.setAttribute(CURRENT_COL_NAME_ATTR, colName);
  }
  
  /**
   * Names are unique per position and region, for example position 2 at "start" gives
   * "_ctrCol_2_ControlStart".
   */
  public static String getControlColumnName(int position, String lockLocation)
  {
    return "_ctrCol_" + position + "_" + 
      getControlColumnRegion(lockLocation).toString();
  }

  public static ColumnViewDefinition.ColumnRegion getControlColumnRegion(String lockLocation)
  {
    // Anything other than exactly "start", including "END" or misspellings, maps to ControlEnd. A
    // null lockLocation throws NullPointerException.
    return lockLocation.equals(AttributeListTagUtils.LOCK_LOCATION_START) ? ColumnViewDefinition.ColumnRegion.ControlStart
        : ColumnViewDefinition.ColumnRegion.ControlEnd;
  }

  /**
   * Determine if the column name of the column currently being processed is
   * contained in the string supplied as <code>cols</code>.
   * 
   * @param cols
   *          - the <em>cols</em> property of the tag being processed (as defined
   *          in the TLD).
   * @param pageContext
   * @return
   */
  public static boolean isColumnActive(String cols, PageContext pageContext)
  {
    // If no current column has been set, currentCol is null, and the result is false because a
    // null is never added to the set.
    String currentCol = (String) pageContext.getAttribute(CURRENT_COL_NAME_ATTR);
    HashSet<String> columnSet = generateColumnNameSet(cols);
    return columnSet.contains(currentCol);
  }

  /**
   * Parse a comma-separated string of column name values into a set of column
   * names.
   * 
   * @param columns
   * @return
   */
  public static HashSet<String> generateColumnNameSet(String columns)
  {
    // Tokens are not trimmed, so "a, b" yields " b". Empty tokens between adjacent commas are
    // dropped, and duplicates collapse. A null or empty input gives an empty set.
    HashSet<String> columnSet = new HashSet<String>();
    if (columns != null)
    {
      StringTokenizer colTokenizer = new StringTokenizer(columns, ",");
      while (colTokenizer.hasMoreTokens())
      {
        String colName = colTokenizer.nextToken();
        columnSet.add(colName);
      }
    }
    return columnSet;
  }

  /**
   * Parse a comma-separated string of column name values into an List of column
   * names.
   * 
   * @param columns
   *          (in the above format)
   * @return The corresponding list of columns, which has no guaranteed order.
   */
  public static List<String> generateColumnNameList(String columns)
  {
    // Built from a HashSet, so the order of the input is lost and duplicates are removed.
    return new ArrayList<String>(generateColumnNameSet(columns));
  }

  /**
   * Turn a list of column names into a List of the corresponding
   * AttributeColumnDefinitions, if any.
   * 
   * @param colNames
   * @param columns
   * @return The List of ColumnDefinitions, possibly empty.
   */
  public static List<AttributeColumnDefinition> namesToColumnDefinitions(List<String> colNames,
      List<AttributeColumnDefinition> columns)
  {
    ArrayList<AttributeColumnDefinition> colList = new ArrayList<AttributeColumnDefinition>();
    // The result follows the order of colNames. Names that match no definition are skipped, and
    // only the first definition with a given name is used.
    for (String colName : colNames)
    {
      for (AttributeColumnDefinition def : columns)
      {
        if (def.getColumnName().equals(colName))
        {
          colList.add(def);
          break;
        }
      }
    }
    return colList;
  }

  /**
   * Standard method for generating error messages that arise from the tag
   * libraries.
   * 
   * @param errorMessage
   * @param exception
   * @return
   */
  public static String generateErrorMessage(String errorMessage, Throwable exception)
  {
    StringBuilder buf = new StringBuilder();
    buf.append("<h3><span style='color:red'>Error Generating Attribute List</span></h3>\n");
    // The message and trace are inserted without HTML escaping, so the caller must supply markup
    // that is safe to insert. Tabs become five non-breaking spaces and newlines become line
    // breaks.
    buf.append("<p>" + errorMessage + "\n");
    if (exception != null)
    {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw, true);
      exception.printStackTrace(pw);
      String traceback = sw.getBuffer().toString();
      traceback = traceback.replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
      traceback = traceback.replaceAll("\n", "<br>");
      buf.append("<h3><span style='color:red'>Exception</span></h3>\n");
      buf.append(traceback);
    }
    return buf.toString();
  }

  /**
   * Standard method for displaying error messages that arise from the tag
   * libraries. The exception information is also sent to the logs.
   * 
   * @param errorMessage
   * @param exception
   * @param pageContext
   */
  public static void displayError(String errorMessage, Throwable exception, PageContext pageContext)
  {
    try
    {
      // The error is logged before output is attempted, so it is recorded even if writing to the
      // page fails.
      LogServiceFactory.getInstance().logError(errorMessage, exception);
      pageContext.getOut().println(generateErrorMessage(errorMessage, exception));
    }
    catch (IOException ioe)
    {
      // oh well, just bag it
    }
  }

  /**
   * Register an error for later display (probably after body(s) have been
   * evaluated, and therefore there is no reasonable place to display it yet).
   * 
   * @param errorMessage
   * @param exception
   * @param pageContext
   */
  public static void registerError(String errorMessage, Throwable exception, PageContext pageContext)
  {
    LogServiceFactory.getInstance().logError(errorMessage, exception);
    // Each call overwrites the previous registered text, so only the last error is kept despite
    // the plural "message(s)" in the getter's description.
    pageContext.setAttribute(TAG_ERROR_TEXT, generateErrorMessage(errorMessage, exception));
  }

  /**
   * Get the error message(s) previously registered.
   * 
   * @param pageContext
   * @return
   */
  public static String getRegisteredError(PageContext pageContext)
  {
    return (String) pageContext.getAttribute(TAG_ERROR_TEXT);
  }

  /**
   * Register the information about the initial pass. In this case, we keep only
   * one level of information because the tags that use it should behave
   * accordingly: initial-pass information should be processed only if no other
   * preference is available, so non-initial-pass contents should take
   * precedence.
   * 
   * @param isInitialPass
   * @param pageContext
   */
  public static void setInitialPass(boolean isInitialPass, PageContext pageContext)
  {
    pageContext.setAttribute(INIT_PASS_ATTRIBUTE, isInitialPass ? Boolean.TRUE : Boolean.FALSE);
  }

  /**
   * Determine if we're on the initial pass through this type of rendering.
   * 
   * @param pageContext
   * @return
   */
  public static boolean isInitialPass(PageContext pageContext)
  {
    Boolean initial = (Boolean) pageContext.getAttribute(INIT_PASS_ATTRIBUTE);
    // False when the attribute has never been set.
    return initial == null ? false : initial.booleanValue();
  }
}
