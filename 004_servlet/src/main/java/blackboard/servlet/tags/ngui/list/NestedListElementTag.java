package blackboard.servlet.tags.ngui.list;

import blackboard.servlet.data.ngui.ListElementMetadata;
import blackboard.servlet.helper.NestedListHelper;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.jsp.tagext.BodyContent;

/**
 * Represents a row in a nested list
 */
public class NestedListElementTag extends ListElementTag
{
  private static final long serialVersionUID = 6192675421825597067L;

  private String _levels;
  private String _displayText;
  private String _checkBoxID = "chkbx";
  private String _radioId = "selection";
  private String _listElementId;
  private String _id;
  private String _imgUrl;
  private String _imgAlt;

  /**
   * Levels parsed from the latest setLevels call are held here and are never cleared by reset.
   */
  private final ArrayList<Integer> _levelList = new ArrayList<Integer>();

  private boolean _showCheckbox;
  private boolean _showRadio;
  private String _rowEndImageUrl;
  private String _rowEndImageAlt;
  private String _checkBoxValue;
  private String _radioValue;

  /**
   * @return Returns the _displayText.
   */
  public String getDisplayText()
  {
    return _displayText;
  }

  /**
   * @param text The _displayText to set.
   */
  public void setDisplayText(String text)
  {
    _displayText = text;
  }

  /**
   * @return _levels Returns the _levels.
   */
  public String getLevels()
  {
    return this._levels;
  }

  /**
   * @param levels the levels as a comma separated list to set.
   */
  public void setLevels(String levels)
  {
    this._levels = levels;
    _levelList.clear();

    // For example "1,3" adds 1 and 3. A token that is not an integer, including one with spaces,
    // throws NumberFormatException, and a null levels string throws.
    StringTokenizer st = new StringTokenizer(levels, ",");
    while(st.hasMoreTokens())
    {
      _levelList.add(Integer.parseInt(st.nextToken()));
    }
  }

  public boolean getShowCheckbox()
  {
    return _showCheckbox;
  }

  /**
   * @param showCheckBox represents whether to add a checkbox on the page.
   */
  public void setShowCheckbox(boolean showCheckBox)
  {
    this._showCheckbox = showCheckBox;
  }

  /**
   * @param showRadio represents whether to add a radioButton on the page.
   */
  public void setShowRadio(boolean showRadio)
  {
    this._showRadio = showRadio;
  }

  public boolean getShowRadio()
  {
    return _showRadio;
  }

  public String getCheckBoxValue()
  {
    return _checkBoxValue;
  }

  public void setCheckBoxValue(String checkBoxValue)
  {
    this._checkBoxValue = checkBoxValue;
  }

  /**
   * @param radioValue
   */
  public void setRadioValue(String radioValue)
  {
    this._radioValue = radioValue;
  }

  /**
   * @return Returns the radioValue
   */
  public String getRadioValue()
  {
    return _radioValue;
  }

  /**
   * @return _checkBoxID Returns the _checkBoxID.
   */
  public String getCheckBoxID()
  {
    return _checkBoxID;
  }

  /**
   * @param checkBoxID The _checkBoxID to set.
   */
  public void setCheckBoxID(String checkBoxID)
  {
    _checkBoxID = checkBoxID;
  }

  /**
   * @param radioId
   */
  public void setRadioId(String radioId)
  {
    this._radioId = radioId;
  }

  /**
   * @return Returns the radioId
   */
  public String getRadioId()
  {
    return _radioId;
  }

  /**
   * @return Returns the list element id.
   */
  public String getListElementId()
  {
    return _listElementId;
  }

  /**
   * @param listElementId The list element id to set.
   */
  public void setListElementId(String listElementId)
  {
    this._listElementId = listElementId;
  }

  /**
   * @return Returns the id.
   */
  public String getId()
  {
    return _id;
  }

  /**
   * @param id The id to set.
   */
  public void setId(String id)
  {
    _id = id;
  }

  /**
   * @return Returns the rowEndImageUrl.
   */
  public String getRowEndImageUrl()
  {
    return _rowEndImageUrl;
  }

  /**
   * @param showImage The rowEndImageUrl to set.
   */
  public void setRowEndImageUrl(String showImage)
  {
    _rowEndImageUrl = showImage;
  }

  /**
   * @return Returns the rowEndImageAlt.
   */
  public String getRowEndImageAlt()
  {
    return _rowEndImageAlt;
  }

  /**
   * @param rowEndImageAlt The rowEndImageAlt to set.
   */
  public void setRowEndImageAlt(String rowEndImageAlt)
  {
    _rowEndImageAlt = rowEndImageAlt;
  }

  public int doStartTag()
  {
    NestedListTag parent = (NestedListTag) findAncestorWithClass(this,
                                                                 NestedListTag.class);
    if(parent == null)
    {
      throw new IllegalArgumentException(
              "ListElementTag must be directly below an NestedListTag");
    }
    // The list cannot have checkboxes and radios at the same time.
    if(_showCheckbox && _showRadio)
    {
      // Checking at start rejects the combination before any body is evaluated or any data reaches
      // the helper.
      throw new IllegalArgumentException(getClass().getName() + " tag: showCheckBox and showRadio cannot be true " +
                                         "simultaneously.");
    }

    return (EVAL_BODY_BUFFERED);
  }

  /**
   * Process this element and add metadata information to the NestedListHelper for processing.
   * Resets the current state back to default in anticipation of the next element.
   */
  public int doEndTag()
  {
    // A missing nowrap or isRowHeader attribute means false; any value other than "true", ignoring
    // case, also means false.
    boolean noWrap = false;
    if(StringUtil.notEmpty(_nowrap))
    {
      noWrap = Boolean.valueOf(_nowrap);
    }

    boolean isRowHeader = false;
    if(StringUtil.notEmpty(_isRowHeader))
    {
      isRowHeader = Boolean.valueOf(_isRowHeader);
    }

    ListElementMetadata metadata = new ListElementMetadata(ListElementMetadata.Type.NORMAL,
                                                           _name,
                                                           _label,
                                                           null,
                                                           noWrap,
                                                           isRowHeader);

    NestedListTag parent = (NestedListTag) findAncestorWithClass(this, NestedListTag.class);
    NestedListHelper helper = (NestedListHelper) parent.getListHelper();
    helper.addColumnMetadata(metadata);

    // Retrieve the current object from the page scope. We'll need it to get its level.
    Object obj = pageContext.getAttribute(parent.getObjectVar());
    // The level is read from the current row object, which the parent stores in page scope under
    // its object variable name.
    int level = helper.getLevel(obj, parent.getLevelProperty());

    // The column data is added even when the level filter empties it, so every row keeps the same
    // number of columns.
    helper.addColumnDataToCurrentRow(loadColumnData(level));
    if(_showCheckbox)
    {
      // The parent renders the list action bar only if at least one element shows a checkbox.
      parent.setHasCheckBoxRow(true); // set so that the containing NestedListTag will display the checkboxes
      helper.setCheckboxId(_checkBoxID);
      helper.setCheckboxValue(_checkBoxValue);
    }
    if(_showRadio)
    {
      helper.setRadioId(_radioId);
      helper.setRadioValue(_radioValue);
    }
    if(StringUtil.notEmpty(_rowEndImageUrl))
    {
      helper.setRowEndImageUrl(_rowEndImageUrl);
      if(StringUtil.notEmpty(_rowEndImageAlt))
      {
        helper.setRowEndImageAlt(_rowEndImageAlt);
      }
    }

    // if the column is the row header, pass the row details on to the helper
    if(isRowHeader)
    {
      helper.setDisplayText(_displayText);

      Object nextObj = helper.getNextObject();
      // -1 marks the last row, when no next object exists; the helper receives it as a string such
      // as "-1".
      int nextLevel = -1;
      if(nextObj != null)
      {
        nextLevel = helper.getLevel(nextObj, parent.getLevelProperty());
      }
      helper.setNextLevel(nextLevel + "");

      if(StringUtil.notEmpty(getListElementId()))
      {
        helper.setListElementId(getListElementId());
      }

      if(StringUtil.notEmpty(getId()))
      {
        helper.setId(getId());
      }

      // Set the left image that will be rendered before the hierarchy indentation
      if(StringUtil.notEmpty(_imgUrl))
      {
        helper.setImgUrl(_imgUrl);
      }
      if(StringUtil.notEmpty(_imgAlt))
      {
        helper.setImgAlt(_imgAlt);
      }

      // create the link for expand/collapse
      if(StringUtil.notEmpty(parent.getListGeneratorUrl()))
      {
        // The element id is appended straight after the generator URL, so the URL must end where
        // the id should begin.
        String href = "javascript:loadChildListElements('" +
                      parent.getListGeneratorUrl() + getId() + "', '" + getListElementId() +
                      "');";
        helper.setImgHref(href);
      }
      // Child counts are taken from the front of the parent list; the entry is dropped only when
      // the helper says it has been used up.
      if(parent.getChildCount() != null && !parent.getChildCount().isEmpty())
      {
        int count = parent.getChildCount().get(0);
        boolean toRemove = helper.setChildCount(count + "");
        if(toRemove)
        {
          parent.getChildCount().remove(0);
        }
      }

    }
    // Reset leaves the checkbox, radio, row-end image, display text, id, alt and levels in place,
    // so they carry over to the next row.
    reset();

    return (EVAL_PAGE);
  }

  private String loadColumnData(int level)
  {
    StringBuilder columnDataString = new StringBuilder();

    // Load the data into the column if either this tag is not a level filter for this row
    // or the level matches
    if(shouldIncludeInList(level))
    {
      BodyContent body = getBodyContent();
      if(body != null)
      {
        columnDataString.append(body.getString());
      }
    }
    return columnDataString.toString();
  }

  public String getImgUrl()
  {
    return _imgUrl;
  }

  public void setImgUrl(String imgUrl)
  {
    this._imgUrl = imgUrl;
  }

  public String getImgAlt()
  {
    return _imgAlt;
  }

  public void setImgAlt(String imgAlt)
  {
    this._imgAlt = imgAlt;
  }

  /**
   * Initialize/reset attribute values
   */
  private void reset()
  {
    _name = null;
    _label = "";
    _nowrap = null;
    _isRowHeader = null;
    _listElementId = null;
    _imgUrl = null;
  }

  /**
   * Determine whether or not we should include the current data in the list based on the
   * current list level.
   *
   * @param level Hierarchy level for the current row.
   * @return True if no levels are set or the levels contain the given level
   */
  private boolean shouldIncludeInList(int level)
  {
    // With no levels set, the column is shown at every level.
    boolean shouldInclude = true;
    if(!_levelList.isEmpty() &&
       !_levelList.contains(level))
    {
      shouldInclude = false;
    }
    return shouldInclude;
  }
}
