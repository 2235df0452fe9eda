package blackboard.platform.integration;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Links a course to the external learning system (LMS integration) it comes from, and records
 * whether it has been converted into a local course.
 */
@Table("course_lms_integration")
public class CourseLmsIntegration extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( CourseLmsIntegration.class );

  @Column(value = "crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;
  @Column(value = "lms_integration_pk1")
  @RefersTo(LmsIntegration.class)
  private Id _lmsIntegrationId;
  @Column(value = "sourcedid_source")
  private String _sourcedidSource;
  @Column(value = "sourcedid_id")
  private String _sourcedidId;
  @Column(value = "converted_ind")
  private boolean _converted;
  @Column(value = "in_conversion_ind")
  private boolean _inConversion;
  @Column(value = "is_proxy_ind")
  private boolean _isProxyIndicator;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId( Id courseId )
  {
    _courseId = courseId;
  }

  public Id getLmsIntegrationId()
  {
    return _lmsIntegrationId;
  }

  public void setLmsIntegrationId( Id lmsIntegrationId )
  {
    _lmsIntegrationId = lmsIntegrationId;
  }

  public String getSourcedidSource()
  {
    return _sourcedidSource;
  }

  public void setSourcedidSource( String sourcedidSource )
  {
    _sourcedidSource = sourcedidSource;
  }

  public String getSourcedidId()
  {
    return _sourcedidId;
  }

  public void setSourcedidId( String sourcedidId )
  {
    _sourcedidId = sourcedidId;
  }

  public boolean isConverted()
  {
    return _converted;
  }

  public void setConverted( boolean converted )
  {
    _converted = converted;
  }

  public boolean isInConversion()
  {
    return _inConversion;
  }

  public void setInConversion( boolean inConversion )
  {
    _inConversion = inConversion;
  }
}
