/*
 * Gathers the whole state of an active filter: an ordered list of criterion categories, a list of
 * free-form search texts, and display settings such as the reset flag, the text-search switch and
 * label keys. Callers fill it through the add methods, then read selected ids by category id,
 * which delegates to the matching CriterionCategory. Getters for the label keys, receipt class and
 * default search text fall back to fixed values when nothing was set.
 */
package blackboard.servlet.data.activefilter;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchCriteria {
  public static final String CATEGORY = "category";
  public static final String EXPANDED = "expanded";
  public static final String SEL = "sel";
  public static final String ID = "id";
  public static final String FREETEXT = "freetext";
  public static final String SEARCH_CRITERION = "searchCriterion";
  public static final String RESET = "reset";
  
  /**
   * Kept in insertion order; getCriterionCategories hands out this same list.
   */
  private List<CriterionCategory> _criterionCategories = new ArrayList<CriterionCategory>();
  private List<String> _freeFormTextList = new ArrayList<String>();
  private boolean _resetToDefault = true;
  private boolean _includeTextSearch = true;
  private String _customSearchReceiptClass = null;
  private String _browseCriteriaLabelKey = null;
  private String _criteriaSummaryLabelKey = null;
  private String _userDefault = null;
  private String _searchDefaultText = null;
  
  public List<CriterionCategory> getCriterionCategories() {
    return _criterionCategories;
  }

  public void addCriterionCategory(CriterionCategory criterionCategory) {
    addCriterionCategory(criterionCategory, false);
  }

  // The criterion category gets added to the criterionCategories list at the specified position if it is < length of the list
  // Otherwise it is added to the end of the list
  public void addCriterionCategoryAtPosition(CriterionCategory criterionCategory, int pos) {
    // A null category is ignored. With three categories, pos 1 inserts before the old second one,
    // while pos 3 or 5 appends; a negative pos passes the size check and makes List.add throw
    // IndexOutOfBoundsException.
    if (criterionCategory == null)
      return;
    
    if(pos < _criterionCategories.size()) {
      _criterionCategories.add(pos, criterionCategory);
    } else {
      _criterionCategories.add(criterionCategory);
    }
  }

  /**
   * With sortFirst, the category's own criteria are sorted in place before it is appended; null is
   * ignored.
   */
  public void addCriterionCategory(CriterionCategory criterionCategory, boolean sortFirst) {
    if (criterionCategory != null) {
      if (sortFirst) {
        criterionCategory.sortCriterion();
      }
      _criterionCategories.add(criterionCategory);
    }
  }

  /**
   * Only text that StringUtil.notEmpty accepts is stored; the rest is dropped without notice.
   */
  public void addFreeFormText(String textContent) {
    if (StringUtil.notEmpty(textContent)) {
      _freeFormTextList.add(textContent);
    }
  }

  public List<String> getFreeFormTextList() {
    return _freeFormTextList;
  }

  /**
   * Compares ids ignoring case and returns the first match, so of two categories whose ids differ
   * only in case the earlier one wins; null when none match.
   */
  public CriterionCategory getCriterionCategory(String categoryId) {
    for (CriterionCategory cat : _criterionCategories) {
      if (cat.getId().equalsIgnoreCase(categoryId)) {
        return cat;
      }
    }
    return null;
  }

  /**
   * An unknown category id yields Collections.emptyList(), which is immutable, rather than null.
   */
  public List<Id> getSelectedIds(String categoryId, DataType dataType) {
    CriterionCategory cc = getCriterionCategory(categoryId);
    if (cc == null) {
      return Collections.emptyList();
    }
    return cc.getSelectedIds(dataType);
  }

  public List<String> getSelectedIds(String categoryId) {
    CriterionCategory cc = getCriterionCategory(categoryId);
    if (cc == null) {
      return Collections.emptyList();
    }
    return cc.getSelectedIds();
  }

  public List<String> getSelectedIdsIgnore(String categoryId, String... ignoreList) {
    CriterionCategory cc = getCriterionCategory(categoryId);
    if (cc == null) {
      return Collections.emptyList();
    }
    return cc.getSelectedIdsIgnore(ignoreList);
  }

  public void setResetToDefault(boolean resetToDefault) {
    _resetToDefault = resetToDefault;
  }

  public boolean getResetToDefault() {
    return _resetToDefault;
  }

  public boolean isIncludeTextSearch() {
    return _includeTextSearch;
  }

  public void setIncludeTextSearch(boolean includeTextSearch) {
    _includeTextSearch = includeTextSearch;
  }
  
  /**
   * Null becomes an empty string so callers need no null check.
   */
  public String getCustomSearchReceiptClass() {
    return _customSearchReceiptClass == null ? "" : _customSearchReceiptClass;
  }

  public void setCustomSearchReceiptClass(String customSearchReceiptClass) {
    _customSearchReceiptClass = customSearchReceiptClass;
  }

  /**
   * Falls back to a fixed bundle key when none was set; getCriteriaSummaryLabelKey follows the
   * same rule.
   */
  public String getBrowseCriteriaLabelKey() {
     return _browseCriteriaLabelKey == null ? "active.filter.browse.criteria" : _browseCriteriaLabelKey;
  }

  public void setBrowseCriteriaLabelKey(String browseCriteriaLabelKey) {
    _browseCriteriaLabelKey = browseCriteriaLabelKey;
  }

  public String getCriteriaSummaryLabelKey() {
    return _criteriaSummaryLabelKey == null ? "active.filter.criteria.summary" : _criteriaSummaryLabelKey;
  }
  
  public void setCriteriaSummaryLabelKey(String criteriaSummaryLabelKey) {
    _criteriaSummaryLabelKey = criteriaSummaryLabelKey;
  }

  public String getUserDefault() {
    return _userDefault;
  }

  public void setUserDefault(String userDefault) {
    _userDefault = userDefault;
  }

  /**
   * A set default text wins; otherwise the text is looked up from the ng_tags bundle on every
   * call, not cached.
   */
  public String getDefaultTextSearchContents() {
    if (_searchDefaultText != null) return _searchDefaultText;
    
    String defTextSearch = LocalizationUtil.getBundleString("ng_tags", "active.filter.search.current.results");
    
    return defTextSearch;
  }

  public void setSearchDefaultText(String searchDefaultText) {
    this._searchDefaultText = searchDefaultText;
  }

}
