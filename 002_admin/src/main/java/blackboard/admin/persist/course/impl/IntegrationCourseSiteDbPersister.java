/*
 * Converts course sites locally instead of storing them. The list save looks up each site's
 * existing course and copies its id onto the site. It then passes the site to executeConversion,
 * which runs the course integration conversion and then
 * CourseLmsIntegrationPersister.packageImport. The conversion options are read per site from two
 * attributes on the current context. The session methods and remove always throw
 * PersistenceException. The single-object save wraps the list save and turns its first recorded
 * error into an exception.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.persist.course.IntegrationCourseSitePersister;
import blackboard.admin.persist.integration.impl.CourseLmsIntegrationPersister;
import blackboard.admin.snapshot.persist.Results;
import blackboard.data.course.Course;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.AbstractBaseDbPersister;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.integration.service.CourseIntegrationManagerEx.CourseConversionOption;
import blackboard.platform.integration.service.CourseIntegrationManagerExFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Courses Persister Implementation for use with the local client library
 *
 */
public class IntegrationCourseSiteDbPersister extends AbstractBaseDbPersister implements IntegrationCourseSitePersister
{

  /**
   * @see blackboard.admin.persist.course.IntegrationCourseSitePersister#createSession(java.lang.String)
   */
  @Override
  public String createSession(String dataSourceBatchUid) throws PersistenceException
  {
    throw new PersistenceException("Method not supported");
  }

  /**
   * @see blackboard.admin.persist.course.IntegrationCourseSitePersister#createSession(java.lang.String, java.lang.String)
   */
  @Override
  public void createSession(String dataSourceBatchUid, String sessionId) throws PersistenceException
  {
    throw new PersistenceException("Method not supported");
  }

  /**
   * @see blackboard.admin.persist.course.IntegrationCourseSitePersister#closeSession(java.lang.String)
   */
  @Override
  public void closeSession(String strSessionId) throws PersistenceException, KeyNotFoundException
  {
    throw new PersistenceException("Method not supported");
  }

  /**
   * @see blackboard.admin.persist.course.IntegrationCourseSitePersister#save(blackboard.admin.data.IAdminObject, java.lang.String)
   */
  @Override
  public void save(IAdminObject obj, String strSessionId) throws PersistenceException, KeyNotFoundException
  {
    List<CourseSite> crsList = new ArrayList<CourseSite>();
    crsList.add((CourseSite) obj);
    // The list save records failures in the Results rather than throwing, so they have to be
    // checked here.
    Results theResults = save(crsList, strSessionId);

    // check for exceptions
    if (theResults.getErrorCount() > 0)
    {
      // Only the first error is raised, passed as the cause; with a single site there is at most
      // one error anyway.
      throw new PersistenceException(theResults.getError(0).getException());
    }
  }

  /**
   * @see blackboard.admin.persist.course.IntegrationCourseSitePersister#save(java.util.List, java.lang.String)
   */
  @Override
  public Results save(List<CourseSite> objList, String strSessionId)
  {
    // The Results collect one error per failed site; a site that converts successfully leaves no
    // entry.
    Results myResults = new Results();

    for (CourseSite crs : objList)
    {
      try
      {
        // The context is fetched inside the loop, so the options are re-read for every site.
        Context ctx = ContextManagerFactory.getInstance().getContext();

        List<CourseConversionOption> optionList = new ArrayList<CourseConversionOption>();

        Boolean flag = (Boolean) ctx.getAttribute("IntegrationCoursePersister.XLIST");
        // Cross-list conversion is opt-in: ConvertXlist is added only when the XLIST attribute is
        // explicitly true.
        if (flag != null && flag.booleanValue() == true)
        {
          optionList.add(CourseConversionOption.ConvertXlist);

        }

        flag = (Boolean) ctx.getAttribute("IntegrationCoursePersister.EPACK");
        // The EPACK attribute works the other way round: ConvertEpack is added when the attribute
        // is missing or false. For example, XLIST and EPACK both unset give [ConvertEpack], while
        // both true give an empty array.
        if (flag == null || flag.booleanValue() == false)
        {
          optionList.add(CourseConversionOption.ConvertEpack);
        }

        CourseConversionOption[] options = optionList.toArray(new CourseConversionOption[optionList.size()]);

        // check for existing course
        Course tmp = null;
        // The batch uid takes precedence over the course id. If both are empty, no lookup happens
        // and the site keeps whatever id it already had.
        if (StringUtil.notEmpty(crs.getBatchUid()))
        {
          tmp = CourseDbLoader.Default.getInstance().loadByBatchUid(crs.getBatchUid());
        }
        else if (StringUtil.notEmpty(crs.getCourseId()))
        {
          tmp = CourseDbLoader.Default.getInstance().loadByCourseId(crs.getCourseId());
        }

        if (tmp != null)
        {
          // The loaded course's id becomes the site's id, which executeConversion passes to
          // convertCourse.
          crs.setId(tmp.getId());
        }

        // call the conversion
        executeConversion(crs, options);

      }
      catch (Exception exc)
      {
        // Every exception, from the lookup or the conversion, is recorded against this site and
        // the loop continues, so one failing site does not stop the rest.
        myResults.addError(crs, exc);
      }
    }

    // The Results are returned even when every site failed, so callers must check the error count.
    return myResults;
  }

  /**
   * Converts the course and packages it.
   *
   * @param crs - CourseSite
   * @param options
   * @throws PersistenceException
   */
  protected void executeConversion(CourseSite crs, CourseConversionOption[] options) throws PersistenceException
  {
    // call the conversion
    CourseIntegrationManagerExFactory.getInstance().convertCourse(crs.getId(),
        LogServiceFactory.getInstance().getDefaultLog(), options);

    // package course
    CourseLmsIntegrationPersister.packageImport(crs);
  }

  /**
   * @see blackboard.admin.persist.course.IntegrationCourseSitePersister#remove(java.util.List)
   */
  @Override
  public Results remove(List<CourseSite> objList) throws PersistenceException
  {
    throw new PersistenceException("Method not supported");
  }
}
