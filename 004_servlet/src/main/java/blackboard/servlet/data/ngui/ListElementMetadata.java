package blackboard.servlet.data.ngui;

import java.util.Comparator;

/**
 * Describes one column of a rendered list: its kind, name, header label, the comparator sorting by
 * it, and how its cells are rendered.
 */
public class ListElementMetadata
{
  /**
   * The kind of column; the type value of the option columns is the input type they render.
   */
  public enum Type
  {
    /**
     * Each value is the constant's lower-case name, e.g. CHECKBOX gives "checkbox".
     */
    NORMAL("normal"), ICONS("icons"), CHECKBOX("checkbox"), RADIO("radio");

    private final String _typeValue;

    private Type(String typeValue)
    {
      _typeValue = typeValue;
    }

    public String getTypeValue()
    {
      return _typeValue;
    }
  }

  private final Type _type;
  private final String _name;
  private final String _label;
  /**
   * Wildcard type: the element type it compares is not checked here, so it must only be given
   * elements of the type it was built for.
   */
  private final Comparator<?> _comparator;
  private final boolean _isTextNoWrap;
  private final boolean _isRowHeader;
  private final boolean _displayElement;
  /**
   * The two CSS classes are the only fields settable after construction; both read null until set.
   */
  private String _tdClass;
  private String _columnHeaderCellClass;

  public ListElementMetadata(Type type, String name, String label, Comparator<?> comparator, boolean isTextNoWrap,
                             boolean isRowHeader)
  {
    // Displayed by default.
    this(type, name, label, comparator, isTextNoWrap, isRowHeader, true);
  }

  /**
   * @param displayElement false for a column whose cells are not shown
   */
  public ListElementMetadata(Type type, String name, String label, Comparator<?> comparator, boolean isTextNoWrap,
                             boolean isRowHeader, boolean displayElement)
  {
    _type = type;
    _name = name;
    _label = label;
    _comparator = comparator;
    _isTextNoWrap = isTextNoWrap;
    _isRowHeader = isRowHeader;
    _displayElement = displayElement;
  }

  public Type getType()
  {
    return _type;
  }

  public String getName()
  {
    return _name;
  }

  public String getLabel()
  {
    return _label;
  }

  /**
   * @return the comparator sorting the list by this column, or null if it is not sortable
   */
  public Comparator<?> getComparator()
  {
    return _comparator;
  }

  public boolean getIsTextNoWrap()
  {
    return _isTextNoWrap;
  }

  public boolean getIsRowHeader()
  {
    return _isRowHeader;
  }

  public boolean getDisplayElement()
  {
    return _displayElement;
  }

  public String getTdClass()
  {
    return _tdClass;
  }

  public void setTdClass(String tdClass)
  {
    _tdClass = tdClass;
  }

  public String getColumnHeaderCellClass()
  {
    return _columnHeaderCellClass;
  }

  public void setColumnHeaderCellClass(String columnHeaderCellClass)
  {
    _columnHeaderCellClass = columnHeaderCellClass;
  }
}
