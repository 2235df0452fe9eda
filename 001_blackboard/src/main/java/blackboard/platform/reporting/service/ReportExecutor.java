package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportingException;

import java.io.File;

/**
 * This interface defines methods for executing a report which has already been
 * created and stored in the database.
 *
 */
public interface ReportExecutor
{

  /**
   * The key used to store the last run date of a report within the database.
   */
  public static final String LAST_RUN_DATE = ".last.run.date";

  /**
   * The key used to store the last duration of a report within the database.
   */
  public static final String LAST_RUN_DURATION = ".last.run.duration";

  /**
   * This method executes the report and saves the result to the filesystem.
   *
   * @param report a Report object that contains all the necessary report definition and user inputed parameters
   * @param resultFile the File object which indicates where the report results should reside
   * @return The Report instance after the execution has completed.  This can be used to perform custom logic upon
   *         the execution of the report.
   */
  public Report execute(ParameterizedReport report, File resultFile) throws ReportingException;

  /**
   * This method executes the report, saves the result to the filesystem, and allows
   * for the timeout to be set by the caller.
   * @param report Parameterized Report object used to execute the report
   * @param resultFile the File object which indicates where the report results should reside
   * @param timeoutSeconds int value indicating the number of seconds to wait until a report execution
   *        attempt should be canceled.  If this value is less than 0 ( &lt; 0), no timeout value
   *        will be set and the execution will run for however long it takes to finish executing the report.
   * @return Report The Report instance after the execution has completed.  This can be used to perform custom logic upon
   *         the execution of the report.
   */
  public Report execute(ParameterizedReport report, File resultFile, int timeoutSeconds) throws ReportingException;

  /**
   * This method executes the report and returns the slot where the result is to be stored.
   *
   * @param report a Report object that contains all the necessary report definition and user inputed parameters
   * @return String which represents the slot into which the report had been executed.  A getResult
   *                on this slot will yield the location of of the report results.
   */
  public String executeDynamic(ParameterizedReport report) throws ReportingException;

}
