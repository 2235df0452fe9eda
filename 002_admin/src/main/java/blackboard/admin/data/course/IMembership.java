package blackboard.admin.data.course;

import blackboard.admin.data.IAdminObject;

/**
 * A feed membership: a child (person or course) in a parent group, named by batch uids.
 */
public interface IMembership extends IAdminObject
{
  public String getChildBatchUid();

  public void setChildBatchUid(String batchUid);

  public String getParentBatchUid();

  public void setParentBatchUid(String batchUid);

  public IdType getIdType();

  public void setIdType(int type);

  /**
   * These mark a batch uid as changed or unchanged without altering its value.
   */
  public void setChildBatchUidDirty(boolean dirty);

  public void setParentBatchUidDirty(boolean dirty);

  /**
   * Kind of member, the IMS idtype code: 1 a person, 2 a group (a child course).
   */
  public enum IdType
  {
    Person(1), CourseCourse(2);

    private final int _value;

    IdType(int value)
    {
      _value = value;
    }

    public int toInt()
    {
      return _value;
    }

    /**
     * The type with the given code; Person for an unknown code.
     */
    public static IdType fromInt(Integer value)
    {
      for (IdType type : values())
      {
        // A null code matches no type and falls through to the Person default.
        if (value != null && type._value == value)
        {
          return type;
        }
      }
      // Any code other than 1 or 2 also ends up as Person.
      return Person;
    }
  }
}
