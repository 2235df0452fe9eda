/*
 * Value object carrying one course's external id; AxisHelpers reads it from call arguments when no
 * parameter is annotated as the course.
 */
package blackboard.platform.ws;

import blackboard.platform.ws.anns.FinalObjectDoNotChange;

@FinalObjectDoNotChange(fields={"externalId"}, fieldTypes="java.lang.String", releaseVersionDate="Release 9.0 Dec. 2008")
public class CourseIdVO
{
  private String externalId;
  
  // Leaves externalId null until setExternalId fills it.
  public CourseIdVO()
  {
    //for axis
  }
  
  public CourseIdVO(String external)
  {
    externalId = external;
  }
  
  public String getExternalId()
  {
    return externalId;
  }
  
  public void setExternalId(String externalId)
  {
    this.externalId = externalId;
  }
}
