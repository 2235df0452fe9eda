package blackboard.data.content;

import blackboard.persist.DataType;
import java.util.ArrayList;
import java.util.List;

/**
 * The top folder of a course's staff information area, with the entries it holds.
 */
public class StaffInfoFolder extends StaffInfo
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( StaffInfoFolder.class );

  /**
   * Every folder entry is marked as a folder from the moment it is created.
   */
  public StaffInfoFolder()
  {
    setIsFolder( true );
  }

  private List<StaffInfo> _children = new ArrayList<StaffInfo>();

  /**
   * The entries directly in the folder, in order.
   */
  public List<StaffInfo> getChildren()
  {
    // Returns the live list, so changes made by the caller change the folder's children.
    return _children;
  }

  /**
   * Keeps the caller's list itself. Null becomes a new empty list, so getChildren never returns
   * null.
   */
  public void setChildren( List<StaffInfo> children )
  {
    _children = ( children == null ) ? new ArrayList<StaffInfo>() : children;
  }
}
