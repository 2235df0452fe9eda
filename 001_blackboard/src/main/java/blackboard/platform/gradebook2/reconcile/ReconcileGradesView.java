package blackboard.platform.gradebook2.reconcile;

import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;

import java.util.ArrayList;
import java.util.List;

/**
 * What the reconciliation page of a gradable item shows: the item and the attempts whose delegated
 * grades are to be reconciled.
 */
public class ReconcileGradesView
{
  private final GradableItem _gradableItem;
  private final List<AttemptDetail> _attempts = new ArrayList<AttemptDetail>();

  public ReconcileGradesView( GradableItem gradableItem )
  {
    _gradableItem = gradableItem;
  }

  public GradableItem getGradableItem()
  {
    return _gradableItem;
  }

  public List<AttemptDetail> getAttempts()
  {
    // Returns the view's own list, not a copy, so changes made through it change the view. It
    // starts empty.
    return _attempts;
  }
}
