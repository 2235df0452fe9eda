package blackboard.platform.integration.service;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.integration.CourseLmsIntegration;
import blackboard.platform.log.Log;

/**
 * Course integration manager with the operations used inside the platform: conversion of integrated
 * courses and lookups of their integration rows.
 */
public interface CourseIntegrationManagerEx extends CourseIntegrationManager
{
  /**
   * Replaces the sourcedid source and id recorded on the course integration row.
   */
  void setLmsCourseAttributes(CourseLmsIntegration courseIntegration, String newSourcedidSource, String newSourcedidId) throws ValidationException, PersistenceException;

  int getNumberOfIntegratedCourses(Id integrationId);

  int getNumberOfIntegrationSpecificCourses(Id integrationId);

  boolean hasAnyCrosslistedCourses(Id integrationId) throws PersistenceException;

  Course getCourseBySourcedid(Id integrationId, String imsSourcedidSource, String imsSourcedidId) throws PersistenceException;

  /**
   * Options are varargs, so a call with none is allowed. AlreadyMarkedInConversion tells the
   * conversion that the caller has already flagged the course.
   */
  void convertCourse(Id courseId, Log log, CourseConversionOption... options) throws PersistenceException;

  void cloneCourse(Id srcCourseId, Id tgtCourseId, Object importOptions) throws PersistenceException;

  /**
   * Options of the conversion of an integrated course into a local one.
   */
  public static enum CourseConversionOption
  {
    /** Also convert the course's content package. */
    ConvertEpack,
    /** Also convert the courses cross-listed with it. */
    ConvertXlist,
    /** Keep the course in its data source. */
    KeepDataSource,
    /** Do not copy the course content. */
    SkipContent,
    /** The course was already marked as in conversion by the caller. */
    AlreadyMarkedInConversion
  }
}
