package blackboard.platform.integration.service.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.impl.CourseCourseDbMap;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.integration.CourseLmsIntegration;
import blackboard.platform.integration.service.CourseIntegrationManagerEx;
import blackboard.platform.integration.service.IntegrationUtils;
import blackboard.platform.log.Log;
import blackboard.platform.query.Criteria;
import blackboard.util.ContextCachingLoader;
import blackboard.util.StringUtil;

import java.util.List;

/**
 * Implementation of the CourseIntegrationManagerEx interface
 *
 */
public class CourseIntegrationManagerImpl implements CourseIntegrationManagerEx
{
  /**
   * A course is owned by its integration only while it has an integration record that is not
   * converted; no record means not owned.
   */
  @Override
  public boolean isCourseOwnedByIntegration(Id courseId)
  {
    CourseLmsIntegration cLmsInt = getCourseIntegration(courseId);
    if (null == cLmsInt)
    {
      return false;
    }
    return !cLmsInt.isConverted();
  }

  /**
   * True whenever an integration record exists, converted or not.
   */
  @Override
  public boolean isCourseIntegrated(Id courseId)
  {
    CourseLmsIntegration cLmsInt = getCourseIntegration(courseId);
    if (null == cLmsInt)
    {
      return false;
    }
    return true;
  }

  // Helper holder class for caching
  public static class CourseLmsIntegrationHolder
  {
    public CourseLmsIntegration _cli;

    public CourseLmsIntegrationHolder(CourseLmsIntegration cli)
    {
      _cli = cli;
    }

  }

  @Override
  public CourseLmsIntegration getCourseIntegration(Id courseId)
  {
    // A null holder means nothing is cached yet; a holder whose value is null is a cached miss.
    CourseLmsIntegrationHolder cli = ContextCachingLoader.getCourseLmsIntegration(courseId);

    if (cli == null)
    {
      // loadByCourseId returns null when no record exists, and that null is cached inside the
      // holder.
      cli = new CourseLmsIntegrationHolder(CourseLmsIntegrationDAO.get().loadByCourseId(courseId));
      ContextCachingLoader.saveCourseLmsIntegration(courseId, cli);
    }

    return cli._cli;
  }

  /**
   * Arguments are passed to the DAO in reversed order, id first then source; a missing record
   * surfaces as a RuntimeException from the DAO.
   */
  @Override
  public CourseLmsIntegration getCourseIntegrationBySourcedId(String sourcedidSource, String sourcedidId)
  {
    return CourseLmsIntegrationDAO.get().loadBySourcedIdSourcedName(sourcedidId, sourcedidSource);
  }

  @Override
  public void saveCourseIntegration(CourseLmsIntegration courseIntegration)
  {
    CourseLmsIntegrationDAO.get().persist(courseIntegration);
  }

  /**
   * Empty or null new values leave the current sourcedid parts unchanged, so passing both empty
   * only re-persists after the collision check.
   */
  @Override
  public void setLmsCourseAttributes(CourseLmsIntegration courseIntegration,
                                     String newSourcedidSource, String newSourcedidId) throws ValidationException, PersistenceException
  {
    // Set the new values
    if (StringUtil.notEmpty(newSourcedidSource))
    {
      courseIntegration.setSourcedidSource(newSourcedidSource);
    }

    if (StringUtil.notEmpty(newSourcedidId))
    {
      courseIntegration.setSourcedidId(newSourcedidId);
    }

    CourseLmsIntegrationDAO courseDao = CourseLmsIntegrationDAO.get();

    // Make sure the new sourcedid don't collide with another course.
    CourseLmsIntegration existingCourseInt;
    try
    {
      // The DAO wraps KeyNotFoundException in a RuntimeException, so only that cause is treated as
      // "no collision"; other failures propagate.
      existingCourseInt = courseDao.loadBySourcedIdSourcedName(courseIntegration.getSourcedidId(),
          courseIntegration.getSourcedidSource());
    } catch (RuntimeException e)
    {
      // Swallow KeyNotFound exceptions
      if (e.getCause() instanceof KeyNotFoundException)
        existingCourseInt = null;
      else
        throw e;
    }
    // Disallow if the new sourcedid already belongs to another course
    if (null != existingCourseInt
        && !existingCourseInt.getCourseId().equals(courseIntegration.getCourseId()))
    {
      // Throw a ValidationException
      throw new ValidationException("Cannot change sourcedid for course "
          + courseIntegration.getCourseId() + " because it would collide" +
          " with existing course " + existingCourseInt.getCourseId());
    }

    // Save the modified object
    courseDao.persist(courseIntegration);

  }

  /**
   * Counts every integration record for the provider, converted ones included.
   */
  @Override
  public int getNumberOfIntegratedCourses(Id integrationId)
  {
    List<CourseLmsIntegration> courseIntegrations =
        CourseLmsIntegrationDAO.get().loadByIntegrationId(integrationId);
    return courseIntegrations.size();
  }

  /**
   * Counts only records not yet converted, matching isCourseOwnedByIntegration.
   */
  @Override
  public int getNumberOfIntegrationSpecificCourses(Id integrationId)
  {
    int numberOfCourses = 0;
    List<CourseLmsIntegration> courseIntegrations =
        CourseLmsIntegrationDAO.get().loadByIntegrationId(integrationId);
    for (CourseLmsIntegration courseInt : courseIntegrations)
    {
      if (!courseInt.isConverted())
      {
        ++numberOfCourses;
      }
    }
    return numberOfCourses;
  }


  /**
   * Checks for existence of crosslinked courses linked to this provider.
   *
   * @param integrationId The integration ID for this provider
   * @return true if there is at least one crosslinked course linked to this LMS provider
   *
   */
  @Override
  public boolean hasAnyCrosslistedCourses(Id integrationId) throws PersistenceException
  {
    // Only courseId is selected, since the caller needs only to know whether any row exists.
    DbObjectMap map = new FilteredDbObjectMap(CourseLmsIntegrationDbMap.MAP,
        new String[]{"courseId"});
    SimpleJoinQuery query = new SimpleJoinQuery(map, "cli");
    // The inner join keeps integration rows whose course is a parent in a course-to-course link.
    query.addJoin(SimpleJoinQuery.JoinType.Inner,
        CourseCourseDbMap.MAP,
        "cc",
        "ParentCourseId",
        "courseId",
        false);
    Criteria c = query.getCriteria();
    c.add(c.equal("lmsIntegrationId", integrationId));
    c.add(c.equal("isProxyIndicator", Boolean.FALSE));
    query.run();

    List<?> result = query.getResults();
    // A null or empty result both mean no crosslisted course.
    if (null == result || 0 == result.size()) return false;
    else return true;
  }

  /**
   * Get a Course object, given a sourcedid source and id.
   * @param integrationId      The integration ID.
   * @param imsSourcedidSource The sourcedid source.
   * @param imsSourcedidId     The sourcedid id.
   * @return Returns a Course object that matches the given sourcedids. A null is returned if there is no match.
   */
  @Override
  public Course getCourseBySourcedid(Id integrationId, String imsSourcedidSource, String imsSourcedidId)
      throws PersistenceException
  {
    // Only these course columns are loaded, so the returned Course has just these fields
    // populated.
    DbObjectMap map = new FilteredDbObjectMap(CourseDbMap.MAP,
        new String[]{"BatchUid", "CourseId", "ServiceLevelType", "DataSourceId"});
    SimpleJoinQuery query = new SimpleJoinQuery(CourseLmsIntegrationDbMap.MAP, "cli");
    // The final true asks the join to include the course object in each result row.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, map, "cm", "id", "courseId", true);
    Criteria c = query.getCriteria();
    c.add(c.equal("lmsIntegrationId", integrationId));
    c.add(c.equal("sourcedidId", imsSourcedidId));
    c.add(c.equal("sourcedidSource", imsSourcedidSource));
    query.run();

    List<?> result = (List<?>) query.getResult();
    if (null == result) return null;
    else return (Course) result.get(1);
  }

  /**
   * Converts the given course using the LMS course converter.
   *
   * @param courseId id of the course to convert
   * @param log log to send messages to
   * @param options optional course conversion options
   *
   * @throws PersistenceException if the conversion fails
   */
  @Override
  public void convertCourse(Id courseId, Log log, CourseConversionOption... options)
      throws PersistenceException
  {
    // Any failure is logged as fatal and rethrown as PersistenceException, so the audit line is
    // written only on success.
    try
    {
      getLmsCourseConverter().execute(courseId, log, options);
    }
    catch (Exception exc)
    {
      log.logFatal("Course conversion failed.", exc);
      throw new PersistenceException(exc);
    }
    log.logAudit("Course conversion completed successfully. [" + courseId.toExternalString() + "]");
  }

  /**
   * Copies the LMS course contents from the source course to the target course.
   *
   * @param srcCourseId id of the source course
   * @param tgtCourseId id of the target course
   * @param importOptions clone configuration passed to the copier
   *
   * @throws PersistenceException thrown in case of any error
   */
  @Override
  public void cloneCourse(Id srcCourseId, Id tgtCourseId, Object importOptions)
      throws PersistenceException
  {
    try
    {
      // Errors are wrapped without logging here; the caller must report them.
      new LmsCourseCopier(srcCourseId, tgtCourseId, IntegrationUtils.getIntegrationLog(), importOptions).execute();
    }
    catch (Exception exc)
    {
      throw new PersistenceException(exc);
    }
  }

  /**
   * Provides the LmsCourseConverter
   *
   * @return LmsCourseConverter
   */
  protected LmsCourseConverter getLmsCourseConverter()
  {
    return new LmsCourseConverter();
  }

}
