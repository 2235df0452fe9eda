/*
 * Holds one page of AssociatedNodeObject items together with a separate total record count. The
 * constructor and setters store the list reference and the count as given, so the count need not
 * match the list size and changes to the passed list show through here.
 */
package blackboard.platform.institutionalhierarchy;

import blackboard.data.Identifiable;

import java.util.List;

public class PagedAssociatedNodeObject<T extends Identifiable> {

  private List<AssociatedNodeObject<T>> _associateNodeObjects;
  private int _totalRecordCount = 0;
  
  public PagedAssociatedNodeObject(List<AssociatedNodeObject<T>> associateNodeObjects, int totalRecordCount) {
    super();
    this._associateNodeObjects = associateNodeObjects;
    this._totalRecordCount = totalRecordCount;
  }

  public List<AssociatedNodeObject<T>> getAssociateNodeObjects() {
    return _associateNodeObjects;
  }

  public void setAssociateNodeObjects(List<AssociatedNodeObject<T>> _associateNodeObjects) {
    this._associateNodeObjects = _associateNodeObjects;
  }

  public int getTotalRecordCount() {
    return _totalRecordCount;
  }

  public void setTotalRecordCount(int _totalRecordCount) {
    this._totalRecordCount = _totalRecordCount;
  }
  
}
