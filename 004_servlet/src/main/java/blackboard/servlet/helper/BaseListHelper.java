package blackboard.servlet.helper;

import blackboard.servlet.data.ngui.ListElementMetadata;

/**
 * Collects the rows of a list as its element tags render them: the metadata of each column and,
 * for the current row, the markup of each cell and its row settings.
 */
public abstract class BaseListHelper
{
  /**
   * Adds (or replaces, by name) the metadata of a column.
   */
  public abstract void addColumnMetadata(ListElementMetadata listElementMetadata);

  /**
   * Adds the markup of the next cell of the current row.
   */
  public abstract void addColumnDataToCurrentRow(String html);

  /**
   * Sets the id of the current row's check box (or radio button).
   */
  public abstract void setCheckboxId(String id);

  /**
   * Sets the CSS class of the current row.
   */
  public abstract void setTrClass(String trClass);
}
