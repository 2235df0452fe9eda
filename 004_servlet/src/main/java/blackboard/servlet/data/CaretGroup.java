package blackboard.servlet.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a caret list sharing one sub group; groups sort by name.
 */
public class CaretGroup implements Comparable<CaretGroup>
{
  private final String _name;
  private final List<CaretBean> _carets = new ArrayList<CaretBean>();

  public CaretGroup(String name)
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  public List<CaretBean> getCarets()
  {
    return _carets;
  }

  public void addCaret(CaretBean caret)
  {
    _carets.add(caret);
  }

  @Override
  public int compareTo(CaretGroup other)
  {
    // String.valueOf turns a null name into the text "null", so a null name sorts as that text
    // instead of throwing.
    return String.valueOf(_name).compareTo(String.valueOf(other._name));
  }
}
