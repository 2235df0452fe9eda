/*
 * Holds one category of filter criteria: an id, an optional label, expanded and visible flags, and
 * an ordered list of Criterion objects. The add methods append to that list and return the new
 * Criterion, the getSelectedIds variants read ids back out of it, and sortCriterion reorders it in
 * place by the natural order of Criterion.
 */
package blackboard.servlet.data.activefilter;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CriterionCategory {
  public static final String ID = "id";
  public static final String LABEL = "label";
  public static final String SINGLE_SELECTION_ONLY = "singleselectiononly";
  public static final String CRITERION = "criterion";

  private String _id;
  private String _label;
  private boolean _isExpanded;
  private boolean _visible = true;
  /**
   * getCriterion() returns this live list, so edits by callers change this category; setCriterion
   * swaps in the caller's own list object.
   */
  private List<Criterion> _criterionList = new ArrayList<Criterion>();

  public CriterionCategory(String id, String label, boolean isExpanded) {
    _id = id;
    _label = label;
    _isExpanded = isExpanded;
  }

  /**
   * Leaves the label null until setLabel is called.
   */
  public CriterionCategory(String id, boolean isExpanded) {
    _id = id;
    _isExpanded = isExpanded;
  }

  public String getId() {
    return _id;
  }

  public String getLabel() {
    return _label;
  }

  public void setLabel(String label) {
    _label = label;
  }

  public boolean isVisible() {
    return _visible;
  }

  public void setVisible(boolean visible) {
    _visible = visible;
  }

  public boolean isExpanded() {
    return _isExpanded;
  }

  public void setIsExpanded(boolean isExpanded) {
    _isExpanded = isExpanded;
  }

  public List<Criterion> getCriterion() {
    return _criterionList;
  }

  public void setCriterion(ArrayList<Criterion> criterion) {
    _criterionList = criterion;
  }

  public void addCriterion(Criterion criterion) {
    _criterionList.add(criterion);
  }

  public Criterion addNonSelectableCriterion(String critId, String critLabel) {
    Criterion crit = new Criterion(critId, critLabel, false, false, false, false);
    _criterionList.add(crit);
    return crit;
  }

  public Criterion addCriterion(String critId, String critLabel, boolean isSelected) {
    Criterion crit = new Criterion(critId, critLabel, isSelected, false);
    _criterionList.add(crit);
    return crit;
  }

  public Criterion addExclusiveCriterion(String critId, String critLabel, boolean isSelected) {
    Criterion crit = new Criterion(critId, critLabel, isSelected, true);
    _criterionList.add(crit);
    return crit;
  }

  /**
   * Turns each criterion id into an Id of the given type; an id that Id.generateId rejects is
   * logged at debug level and skipped, so three criteria with one bad id give a list of two.
   */
  public List<Id> getSelectedIds(DataType dataType) {
    List<Id> ids = new ArrayList<Id>();
    for (Criterion crit : _criterionList) {
      try {
        ids.add(Id.generateId(dataType, crit.getId()));
      }
      catch (PersistenceException e) {
       LogServiceFactory.getInstance().logDebug("Non parseable id found: " + crit.getId(), e);
      }
    }
    return ids;
  }

  /**
   * Gathers the raw string id of every criterion in list order, with no parsing.
   */
  public List<String> getSelectedIds() {
    List<String> ids = new ArrayList<String>();
    for (Criterion crit : _criterionList) {
      ids.add(crit.getId());
    }
    return ids;
  }

  /**
   * Drops ids found in ignoreList by exact, case-sensitive match; with no arguments nothing is
   * dropped.
   */
  public List<String> getSelectedIdsIgnore(String... ignoreList) {
    List<String> ignore = Arrays.asList(ignoreList);
    List<String> ids = new ArrayList<String>();
    for (Criterion crit : _criterionList) {
      if (!ignore.contains(crit.getId())) {
        ids.add(crit.getId());
      }
    }
    return ids;
  }

  /**
   * Matches ignoring case and returns the first hit, or null when none matches.
   */
  public Criterion getCriterion(String critid) {
    for (Iterator<Criterion> it = _criterionList.iterator(); it.hasNext();) {
      Criterion criterion = it.next();
      if (criterion.getId().equalsIgnoreCase(critid)) {
        return criterion;
      }
    }
    return null;
  }

  /**
   * Requires Criterion to be Comparable; sorts the shared list in place.
   */
  public void sortCriterion() {
    Collections.sort(_criterionList);
  }
}
