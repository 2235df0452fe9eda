package blackboard.admin.snapshot.serialize.course;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.CourseSite;

/**
 * Overloads the CourseDelimitedParser to marshal CourseSite data for delimited file (legacy) format.
 */

public class CourseSiteDelimitedParser extends CourseDelimitedParser
{
  /**
   * Overriden implemenation to return the new object instance.
   */
  @Override
  protected IAdminObject getObjectInstance()
  {
    // Each parsed row gets a new CourseSite instance.
    return new CourseSite();
  }

  /**
   * Overriden implementation to return Blackboard listing for course.
   */
  @Override
  protected String[] getBbListing()
  {
    return _bbCrsDataColumnList;
  }
  
  @Override
  protected boolean validateHeaderForRequiredFields(String header)
  {
    for(String element: _crsRequiredFieldList)
    {
      // A match only counts when the name ends at a delimiter or at the end of the header; the
      // text before it is not checked.
      int pos = header.indexOf(element);
      int mrk = pos + element.length();
      if(pos >-1 && (mrk == header.length()|| header.charAt(mrk) == _authority.getConfigurationManager().getDelimiter()))
         return true;
    }    
    return false;
  }
  
}
