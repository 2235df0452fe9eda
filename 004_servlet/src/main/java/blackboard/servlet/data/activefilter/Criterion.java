package blackboard.servlet.data.activefilter;

/**
 * One criterion of an active filter category, identified by id and shown by label; criteria sort
 * by label.
 */
public class Criterion implements Comparable<Criterion>
{
  private final String _id;
  private final String _label;
  /**
   * The only mutable field; setting it changes this criterion alone and clears no other criterion
   * of the category.
   */
  private boolean _isSelected;
  /** Whether selecting this criterion clears the others of its category. */
  private final boolean _isExclusive;
  private final boolean _isSelectable;
  /** Whether the user can remove the criterion from the active filter. */
  private final boolean _isRemovable;

  public Criterion(String id, String label, boolean isSelected, boolean isExclusive)
  {
    // Selectable and removable by default.
    this(id, label, isSelected, isExclusive, true, true);
  }

  public Criterion(String id, String label, boolean isSelected, boolean isExclusive, boolean isSelectable,
                   boolean isRemovable)
  {
    _id = id;
    _label = label;
    _isSelected = isSelected;
    _isExclusive = isExclusive;
    _isSelectable = isSelectable;
    _isRemovable = isRemovable;
  }

  public String getId()
  {
    return _id;
  }

  public String getLabel()
  {
    return _label;
  }

  public boolean getIsSelected()
  {
    return _isSelected;
  }

  public void setIsSelected(boolean isSelected)
  {
    _isSelected = isSelected;
  }

  public boolean getIsExclusive()
  {
    return _isExclusive;
  }

  public boolean getIsSelectable()
  {
    return _isSelectable;
  }

  public boolean getIsRemovable()
  {
    return _isRemovable;
  }

  /**
   * Orders by label, ignoring case.
   */
  @Override
  public int compareTo(Criterion other)
  {
    // Case alone never separates labels: "apple" and "Apple" compare equal, so two such criteria
    // collapse into one in a sorted set. A null label throws NullPointerException.
    return String.CASE_INSENSITIVE_ORDER.compare(_label, other._label);
  }
}
