package blackboard.admin.snapshot.serialize.course;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.Enrollment;

/**
 * Overloads the StaffAssignmentDelimitedParser to marshal Enrollment data for delimited file (legacy) format.
 */

public class EnrollmentDelimitedParser extends StaffAssignmentDelimitedParser
{
  /**
   * Overriden implemenation to return the new object instance.
   */
  @Override
  protected IAdminObject getObjectInstance()
  {
    // Each parsed row gets a new Enrollment instance, while column handling comes from the staff
    // assignment parser.
    return new Enrollment();
  }

  /**
   * Overriden implementation to return Blackboard listing for course.
   */
  @Override
  protected String[] getBbListing()
  {
    // Enrollments use the same course column names as course sites.
    return _bbCrsDataColumnList;
  }
}
