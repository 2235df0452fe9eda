package blackboard.servlet.helper;

import blackboard.servlet.data.activefilter.Criterion;
import blackboard.servlet.data.activefilter.CriterionCategory;
import blackboard.servlet.data.activefilter.SearchCriteria;
import blackboard.util.TextFormat;

/**
 * Helpers for rendering an active filter: whether anything is selected, and the criteria as XML
 * for the client to reload the filter from.
 */
public class ActiveFilterHelper
{
  /**
   * @return true when some criterion of some category is selected, or free text was entered
   */
  public boolean isAnyCriterionSelected(SearchCriteria searchCriteria)
  {
    // Free text counts as a selection even when no criterion is picked.
    if (!searchCriteria.getFreeFormTextList().isEmpty())
    {
      return true;
    }
    for (CriterionCategory category : searchCriteria.getCriterionCategories())
    {
      for (Criterion criterion : category.getCriterion())
      {
        // Returns on the first selected criterion found.
        if (criterion.getIsSelected())
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Writes the criteria as
   * {@code <searchCriterion reset=".."><category id=".." expanded=".."><sel id=".."/></category><freetext>..</freetext></searchCriterion>},
   * listing the selected criteria of each category.
   */
  public String transformToXml(SearchCriteria searchCriteria)
  {
    StringBuilder xml = new StringBuilder();
    // The reset flag is written as an attribute of the root element.
    xml.append('<').append(SearchCriteria.SEARCH_CRITERION).append(' ').append(SearchCriteria.RESET).append("=\"")
        .append(searchCriteria.getResetToDefault()).append("\">");
    for (CriterionCategory category : searchCriteria.getCriterionCategories())
    {
      // Every category is written, even one with nothing selected, so its expanded state is
      // carried along.
      xml.append('<').append(SearchCriteria.CATEGORY).append(' ').append(SearchCriteria.ID).append("=\"")
          .append(TextFormat.escape(category.getId())).append("\" ").append(SearchCriteria.EXPANDED).append("=\"")
          .append(category.isExpanded()).append("\">");
      for (Criterion criterion : category.getCriterion())
      {
        if (criterion.getIsSelected())
        {
          // Only selected criteria appear; unselected ones are left out.
          xml.append('<').append(SearchCriteria.SEL).append(' ').append(SearchCriteria.ID).append("=\"")
              .append(TextFormat.escape(criterion.getId())).append("\"/>");
        }
      }
      xml.append("</").append(SearchCriteria.CATEGORY).append('>');
    }
    // Free text entries follow all the categories, one element each, in list order.
    for (String text : searchCriteria.getFreeFormTextList())
    {
      xml.append('<').append(SearchCriteria.FREETEXT).append('>').append(TextFormat.escape(text)).append("</")
          .append(SearchCriteria.FREETEXT).append('>');
    }
    xml.append("</").append(SearchCriteria.SEARCH_CRITERION).append('>');
    return xml.toString();
  }
}
