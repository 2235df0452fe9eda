package blackboard.platform.listmanager;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;

/**
 * A named list whose members were resolved and stored when it was built.
 */
public class MaterializedList extends AbstractIdentifiable
{
  /**
   * Identifies this type to the persistence layer.
   */
  public static final DataType DATA_TYPE = new DataType(MaterializedList.class);

  /**
   * Only the name is held here; no uniqueness is enforced by this class.
   */
  private String _name;

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }
}
