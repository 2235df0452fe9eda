package blackboard.data.registry;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The CourseRegistryEntry is the implementation class for a registry key value
 * which is actually per course.
 * <p>
 * A default constructor <strong>MUST</strong> be defined for each persistable
 * object class so that it can be instantiated during runtime.
 * </p>
 */
public class CourseRegistryEntry extends RegistryEntry
{
  private static final long serialVersionUID = -1136041724927692342L;

  /**
   * The DataType is the object that identifies the class associated with the
   * object. It is returned by the method getDataType.
   */
  public static final DataType DATA_TYPE = new DataType(CourseRegistryEntry.class);

  /**
   * Default constructor for a persistable object.
   */
  public CourseRegistryEntry()
  {
    // Key and value both start null; persistence fills them after construction.
    this(null, null);
  }

  /*
   * Builds the registry entry with an unset course id and a row status of 0.
   */
  public CourseRegistryEntry(String strKey, String strValue)
  {
    super(strKey, strValue);

    // The course id starts unset, so a caller must set it before the entry refers to any course.
    _bbAttributes.setId(CourseRegistryEntryDef.COURSE_ID, Id.UNSET_ID);
    _bbAttributes.setInteger(CourseRegistryEntryDef.ROW_STATUS, 0);
  }

  /**
   * Returns the parent course id to which this registry entry pertains
   * 
   * @return Id to the parent course to which this object pertains
   */
  public Id getCourseId()
  {
    return _bbAttributes.getSafeId(CourseRegistryEntryDef.COURSE_ID);
  }

  /**
   * Sets the parent course id to which this object pertains.
   * 
   * @param iCourseId
   *          Parent course id
   */
  public void setCourseId(Id iCourseId)
  {
    _bbAttributes.setId(CourseRegistryEntryDef.COURSE_ID, iCourseId);
  }

  /**
   * Fulfills BbObject's abstract method contract.
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

}
