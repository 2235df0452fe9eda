package blackboard.admin.persist.course;

import blackboard.admin.persist.course.impl.clone.CourseCopyLogger;
import blackboard.data.course.Course;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogService;

import java.io.File;

/**
 * Creates the copy log of a course copy: a debug log file named after the target course in the
 * platform logs directory.
 */
public class CourseCopyLoggerFactory
{
  private static final CourseCopyLoggerFactory INSTANCE = new CourseCopyLoggerFactory();

  public static CourseCopyLoggerFactory getInstance()
  {
    return INSTANCE;
  }

  /**
   * cfg is not read here. The log name comes from the target course id alone, so every copy into
   * the same course uses the same file.
   */
  public CourseCopyLogger createLog(CloneConfig cfg, Course tgtCourse) throws FileSystemException
  {
    // For example, course id BIO101 gives course-copy-BIO101.log.
    String logName = "course-copy-" + tgtCourse.getCourseId() + ".log";
    File logFile = new File(FileSystemServiceFactory.getInstance().getLogsDirectory(), logName);
    // The logger is named by the file name alone, while the specification below carries the
    // absolute path.
    CourseCopyLogger logger = new CourseCopyLogger(logName);
    CourseCopyLogFileSpecifications specs = new CourseCopyLogFileSpecifications();
    // DEBUG is the lowest verbosity, so the file records every level.
    specs.addSpecification(logFile.getAbsolutePath(), LogService.Verbosity.DEBUG);
    logger.registerLogs(specs);
    return logger;
  }
}
