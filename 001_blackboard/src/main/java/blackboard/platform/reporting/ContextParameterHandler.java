package blackboard.platform.reporting;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.impl.UserDbLoaderImpl;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.service.ParameterHandler;
import blackboard.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The Parameter Factory.
 *
 * This class contains information about the system parameters.
 *
 */
public class ContextParameterHandler implements ParameterHandler
{
  // reserved report parameter names
  private static final String CONTENT_ID = "param#content#id";
  /**
   * These names are matched exactly against report parameter names through
   * Parameter.fromParamName.
   */
  private static final String COURSE_ID = "param#course#id";
  private static final String SELECT_COURSE_ID = "param#select#course#id";
  private static final String HIDDEN_COURSE_ID = "hidden#course#id";
  private static final String STUDENT_ID = "param#student#id";
  private static final String USER_ID = "hidden#user#id";

  /**
   * Sets the parameters in the report.
   *
   * @param parameters
   *          The ReportParameters object for report
   */
  @Override
  public void setParameters(ReportParameters parameters, Map<String, Object> values)
  {
    // Context is read once and shared by every parameter lookup in this call.
    Context context = ContextManagerFactory.getInstance().getContext();
    for (String paramName : parameters)
    {
      // Check if this is one of our known system parameters
      Parameter param = Parameter.fromParamName(paramName);
      // Names not in the reserved set are left untouched.
      if (param != null)
      {
        Object value = param.getValue(context);
        // A null value leaves any value already set for the parameter unchanged.
        if (value != null)
        {
          parameters.setValue(paramName, value);
        }
      }
    }
  }

  public enum Parameter
  {
    ContentId(CONTENT_ID),
    HiddenCourseId(HIDDEN_COURSE_ID),
    CourseId(COURSE_ID),
    StudentId(STUDENT_ID),
    SelectCourseId(SELECT_COURSE_ID),
    UserId(USER_ID);

    /**
     * Lookup from reserved name to constant; it is filled once in the static block below and only
     * read afterwards.
     */
    private static final HashMap<String, Parameter> _paramCache = new HashMap<String, Parameter>();
    private String _paramName = null;

    // Initialize our cache for the get method
    static
    {
      // Runs after all constants are built, so every _paramName is already set.
      for (Parameter param : Parameter.values())
      {
        _paramCache.put(param._paramName, param);
      }
    }

    /**
     * Parameter Enum defined by its parameter name
     *
     * @param paramName
     *          The parameter name.
     */
    Parameter(String paramName)
    {
      _paramName = paramName;
    }

    /**
     * Returns the name of the parameter.
     *
     * @return The name of the parameter.
     */
    public String getParameterName()
    {
      return _paramName;
    }

    /**
     * Returns this parameter's value.
     *
     * @param context
     * @return The object value of this parameter
     */
    public Object getValue(Context context)
    {
      // Every case returns null when its context is missing or a load fails.
      switch (this)
      {
        // No break follows this block: with a course context it falls through to the CourseId
        // handling and returns the course id.
        case SelectCourseId:
          if (context.hasCourseContext() == false)
          {
            return getSelectedCourseId(context);
          }
        case HiddenCourseId:
        case CourseId:
          if (context.hasCourseContext())
          {
            return context.getCourseId();
          }
          break;

        case ContentId:
          if (context.hasContentContext())
          {
            return context.getContentId();
          }
          break;

        case StudentId:
          if (context.hasRequestContext() == true)
          {
            // For StudentId, "user_id" holds a course membership id, and the result is the pk of
            // the user for that membership.
            String courseUsersId = context.getRequestParameter("user_id");
            if (StringUtil.notEmpty(courseUsersId))
            {
              try
              {
                // The cast requires the factory to return UserDbLoaderImpl, because
                // loadUserByCourseMembership is called on that type.
                UserDbLoaderImpl userLoader = (UserDbLoaderImpl) UserDbLoader.Default.getInstance();
                User user = userLoader.loadUserByCourseMembership(Id.generateId(CourseMembership.DATA_TYPE, courseUsersId));
                return ((PkId) user.getId()).getKey();
              }
              catch (PersistenceException pe)
              {

              }
            }
          }
          break;

        case UserId:
          if (context.hasRequestContext() == true)
          {
            // For UserId, the same "user_id" request parameter is read as a user id.
            String userId = context.getRequestParameter("user_id");
            if (StringUtil.notEmpty(userId))
            {
              try
              {
                UserDbLoader userLoader = UserDbLoader.Default.getInstance();
                User user = userLoader.loadById(Id.generateId(User.DATA_TYPE, userId));
                return ((PkId) user.getId()).getKey();
              }
              catch (PersistenceException pe)
              {

              }
            }
          }
          break;
        default:
          break;
      }
      
      //We didn't find any matching parameters
      return null;
    }

    /**
     * Retrieves the course pk1 for the course selected in the request.
     *
     * 1) Gets course name via search parameter 2) Load course based on course id 3) Return course object's pk1
     *
     * @param context
     * @return The id of the selected course,null if failure occurs
     */
    public Id getSelectedCourseId(Context context)
    {
      // May be null when the request lacks the parameter; the resulting failure is logged and null
      // is returned.
      String selectedCourseId = context.getRequestParameter("selected_course_id");

      try
      {
        CourseDbLoader courseLoader = CourseDbLoader.Default.getInstance();
        Course course = courseLoader.loadByCourseId(selectedCourseId);

        return course.getId();
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Failed to load course for " + selectedCourseId);
      }

      return null;
    }

    /**
     * @param paramName
     *          The parameter name to lookup.
     * @return The parameter for the name, null if no match is found.
     */
    public static Parameter fromParamName(String paramName)
    {
      // Returns null for any name not among the reserved parameter names.
      return _paramCache.get(paramName);
    }
  }
}
