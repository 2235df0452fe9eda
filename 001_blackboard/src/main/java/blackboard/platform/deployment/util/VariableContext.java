package blackboard.platform.deployment.util;

/**
 * The variables a deployment message can contain. Each is written [__NAME__] in the message and is
 * resolved as the method of a resolver component (the part before the first underscore names the
 * component, e.g. "deployment" for DeploymentResolver, "response" for ResponseResolver).
 */
public class VariableContext
{
  private VariableContext()
  {
  }

  /**
   * Each value is the text written inside [__ and __] in a message. Changing a value stops
   * existing message texts that use the old name from resolving.
   */
  public enum VariableName implements MessageVariable
  {
    /**
     * After the underscore comes the resolver method's name, so its exact casing matters; for
     * example startDate.
     */
    DEPLOYMENT_NAME( "deployment_name" ),
    DEPLOYMENT_DESCRIPTION( "deployment_description" ),
    DEPLOYMENT_START_DATE( "deployment_startDate" ),
    DEPLOYMENT_END_DATE( "deployment_endDate" ),
    RESPONSE_OWNER_TITLE( "response_ownerTitle" ),
    RESPONSE_EMAIL_ADDRESS( "response_emailAddress" ),
    RESPONSE_COURSE_NAME( "response_courseName" ),
    RESPONSE_INSTRUCTOR_NAMES( "response_instructorNames" ),
    RESPONSE_COURSE_ORG_ROLE( "response_courseOrgRole" ),
    RESPONSE_PORTAL_ROLES( "response_portalRoles" ),
    INSTRUMENT_LINK( "instrument_link" );

    private final String _vName;

    private VariableName( String vName )
    {
      _vName = vName;
    }

    public String vName()
    {
      return _vName;
    }
  }
}
