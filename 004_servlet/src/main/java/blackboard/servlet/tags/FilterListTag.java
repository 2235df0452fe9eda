package blackboard.servlet.tags;

import blackboard.servlet.data.Filter;
import blackboard.servlet.data.FilterSelectOption;
import blackboard.servlet.renderer.ngui.ButtonRenderer;
import blackboard.util.BundleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * A collection of objects may be iterated through with only the element(s) satisfying certain criteria being
 * kept in the collection. The criteria for filtering is specified via nested FilterTag elements. Each FilterTag
 * has exactly 1 value and a title that is used to create a select option in a drop down menu.
 * 
 */
public class FilterListTag extends BodyTagSupport
{
  /** The unique id we use to find the div object associated with this list. */
  private final String DIV_ID = "filterListSearchBarId";
  /** List of available filters */
  private List<String> _listFilters;
  /** Map of filter names to their filters (with their <option> elements) */
  private Map<String, Filter> _selectOptions;
  /** Collection of filtered objects */
  private List<Object> _filteredObjs;
  /** Flag indicating whether the associated objects should be removed from the list */
  private boolean _flagRemove = false;
  /** List of objects to be filtered */
  private Collection<?> _collection;
  /** Iterator over the list of objects */
  private Iterator<?> _iterator;
  /** The action to take when the "Go" button is clicked */
  private String _action = "javascript:bbDomUtil.getEnclosingForm('filterListSearchBarId').submit();";
  /** The name of the object that we are filtering (Item, Content, etc...) */
  private String _className;
  /** The object id (variable name) to use when exposing each object */
  private String _objectId;
  /** The text to use for the title of this listing. (e.g. "Filter By: " */
  private String _title;

  /** The javascript callback method to call when we filter */
  private String _onOkClick;

  public void setOnOkClick(final String _onOkClick) {
    this._onOkClick = _onOkClick;
  }

  public String getOnOkClick() {
    return _onOkClick;
  }

  /**
   * Set the title for this FilterListTag.
   * 
   * @param title
   *          The title
   */
  public void setTitle(String title)
  {
    _title = title;
  }

  /**
   * Returns the title
   * 
   * @return The title
   */
  public String getTitle()
  {
    return _title;
  }

  /**
   * Sets the object id for one list element. This object id can be used within the body of the FilterListTag to access
   * the collection element.
   * 
   * @param objectId
   *          The Object id of the list element
   */
  public void setObjectId(String objectId)
  {
    _objectId = objectId;
  }

  /**
   * @return The Object id of the list element
   */
  public String getObjectId()
  {
    return _objectId;
  }

  /**
   * Sets the collection of objects to iterate through
   * 
   * @param listElements
   *          The collection to iterate
   */
  public void setCollection(Collection<?> listElements)
  {
    // The input is copied, so removing filtered items in doEndTag leaves the caller's collection
    // unchanged. A null argument throws.
    _collection = new ArrayList<Object>(listElements);
    // An empty collection leaves _iterator null, and doStartTag then skips the body.
    if (_collection.size() > 0)
    {
      _iterator = _collection.iterator();
    }
  }

  /**
   * @return The processed collection excluding all filtered elements
   */
  public Collection<?> getCollection()
  {
    return _collection;
  }

  /**
   * The Java language name of the expected class. Provides type information to the Javax VariableInfo allowing a more
   * strongly typed JSP environment with syntax checking and validation
   * 
   * @param className
   *          the class name
   */
  public void setClassName(String className)
  {
    _className = className;
  }

  /**
   * @return The java language name of the expected class
   */
  public String getClassName()
  {
    return _className;
  }

  public String getAction()
  {
    return _action;
  }

  public void setAction(String action)
  {
    _action = action;
  }

  /**
   * Flag to remove the object immediately if the current FilterOption value does not match the object value.
   */
  public void setRemove()
  {
    _flagRemove = true;
  }

  /**
   * Used for assigning FilterOption elements an individual filter title. The first FilterOption with a given name
   * creates the filter for that name.
   * 
   * @param filterTitle
   *          The title of the current FilterOption
   * @param filterName
   *          The name of the current FilterOption
   * @param onchange
   *          The javascript to call on change of the FilterOption
   * @param defaultAll
   *          is SHOW ALL option default
   * @param defaultNone
   *          is SHOW NONE option default
   * @param filterValue
   *          Value to append to the URL for this filter
   * @param option
   *          Individual OPTION element.
   */
  public void addFilterOption(String filterTitle, String filterName, String onchange, boolean defaultAll,
      boolean defaultNone, String filterValue, FilterSelectOption option)
  {
    // Requires doInitBody to have run first; the maps it creates are null before that and after
    // reset.
    Object value = _selectOptions.get(filterName);
    Filter filter;
    if (value == null)
    {
      // A filter without a title uses its name; only the first option for a name sets the title,
      // onchange and defaults.
      if (filterTitle == null)
      {
        filterTitle = filterName;
      }
      filter = new Filter(filterName, filterTitle, onchange, defaultAll, defaultNone, filterValue);
      // Filter names keep their first-seen order so the bar renders filters in order of
      // appearance.
      _listFilters.add(filterName);
    }
    else
    {
      filter = (Filter) value;
    }

    filter.addOption(option);
    _selectOptions.put(filterName, filter);
  }

  /**
   * Sets the current element as described in the pageContext
   * 
   * @return EVAL_BODY_BUFFERED if there is an element to process, otherwise SKIP_BODY
   */
  public int doStartTag()
  {
    if (_iterator == null)
    {
      // This tag evaluates the body only if there are one or more elements
      return SKIP_BODY;
    }

    // Determine if we have more element to process, if so then set the 
    // current element
    if (_iterator.hasNext())
    {
      try
      {
        // A ConcurrentModificationException here is ignored, and the body is still evaluated with
        // the previous attribute value.
        pageContext.setAttribute(_objectId, _iterator.next());
      }
      catch (ConcurrentModificationException ce)
      {
        // ignored
      }
      return EVAL_BODY_BUFFERED;
    }
    else
    {
      return SKIP_BODY;
    }
  }

  /**
   * Initializes internal data structures for processing each list element
   */
  public void doInitBody()
  {
    _filteredObjs = new ArrayList<Object>();
    _selectOptions = new HashMap<String, Filter>();
    _listFilters = new ArrayList<String>();
  }

  /**
   * Renders the current flow of body contents and moves on to the next element
   * 
   * @return Indicates whether the body of this tag should be evaluated again
   * @exception JspException
   */
  public int doAfterBody() throws JspException
  {
    // If the removal flag is set, then keep up with this object for later removal
    if (_flagRemove == true)
    {
      // setRemove is called by a nested FilterTag during this body pass, so the flag marks the
      // current element and is cleared for the next.
      _filteredObjs.add(pageContext.getAttribute(_objectId));
      _flagRemove = false;
    }

    BodyContent body = getBodyContent();

    try
    {
      // Each pass writes its buffered body straight to the enclosing writer, then clears it so
      // output does not repeat.
      body.writeOut(getPreviousOut());
    }
    catch (IOException ioe)
    {
      throw new JspTagException("FilterTag: " + ioe.getMessage());
    }
    body.clearBody();

    if (_iterator.hasNext())
    {
      pageContext.setAttribute(_objectId, _iterator.next());
      return EVAL_BODY_AGAIN;
    }
    return SKIP_BODY;
  }

  /**
   * Removes the filtered elements from the collection and renders the filter bar.
   * 
   * @return Indicates whether the rest of the page should be evaluated
   */
  public int doEndTag()
  {
    // If there are filtered objects then remove all of them from the
    // collection
    if (_filteredObjs != null && !_filteredObjs.isEmpty())
    {
      // removeAll drops every element equal to a filtered one, including duplicates of it.
      _collection.removeAll(_filteredObjs);
      _filteredObjs = null;
      _iterator = null;
    }

    try
    {
      // _listFilters is null when the body never ran, as with an empty collection, so no filter
      // bar is printed.
      if (_listFilters != null)
      {
        String title = getTitle();

        if (title == null)
        {
          title = "";
        }
        String goButtonLabel = BundleUtil.getMessage("common","action.go");
        JspWriter out = pageContext.getOut();
        out
            .println("<div class=\"searchbar\" id=\""
                + DIV_ID
                + "\" ><table width=\"100%\" cellspacing=\"0\" cellpadding=\"1\" border=\"0\" summary=\"\">");
        out.println("<tr>");
        out.println("<td>");
        out.println("<table cellspacing=\"0\" cellpadding=\"3\" border=\"0\" summary=\"\">");
        out.println("<tr>");

        for (int x = 0; x < _listFilters.size(); x++)
        {
          String filterName = _listFilters.get(x);
          Filter filter = _selectOptions.get(filterName);
          // Every name in _listFilters was put into _selectOptions together, so this lookup finds
          // a filter.
          filter.print(out);
        }

        out.println("<td nowrap>");

        // Use the button tag - this is the Ng button that can have a page level styling
        ButtonRenderer buttonRender = new ButtonRenderer(_action, _onOkClick, null,
            goButtonLabel, null, null, blackboard.servlet.tags.ngui.ButtonTag.Type.ComponentLevel);
        out.println(buttonRender.render());
        
        out.println("</td>");
        out
            .println("<td width=\"100%\"><img src=\"/images/spacer.gif\" height=\"1\" width=\"1\" alt=\"\"></td>");
        out
            .println("<td nowrap><a id=\"endFitlerBar\" name=\"endFilterBar\"><img src=\"/images/spacer.gif\" width=\"1\" height=\"1\" alt=\"\"></a></td>");

        out.println("</tr>");
        out.println("</table>");
        out.println("</td>");

        out.println("</tr>");
        out.println("</table></div>");
      }
    }
    catch (IOException ioe)
    {
      // Write errors are dropped and the page continues; the finally block still resets state.
      return EVAL_PAGE;
    }

    finally
    {
      // Clearing the per-use state lets a pooled tag instance start fresh; _collection and _action
      // keep their values.
      reset();
    }

    return EVAL_PAGE;
  }

  private void reset()
  {
    _selectOptions = null;
    _filteredObjs = null;
    _listFilters = null;
  }
}
