package blackboard.platform.course;

import blackboard.data.course.Course;
import blackboard.data.course.size.CourseSize;
import blackboard.data.course.size.CourseSizeManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.course.impl.NautilusQuotaNotifyModule;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.UnitUtil;
import blackboard.util.singleton.SingletonTimerTask;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Task that calculates the disk usage taken up by each active course.
 */
@SuppressWarnings("serial")
@BackendProcess
public class DiskUsageTask extends SingletonTimerTask
{

  // keys
  public static final String TASK_KEY = "bb.disk_usage";
  
  /**
   * Task property naming the window in days that separates active from inactive courses.
   */
  private static final String ACTIVE_DAYS = "active-days";
  
  // globals
  private static final String LOCK_ID = "bb.disk.usage.task";
  /**
   * Protected so FullDiskUsageTask can set it in its constructor, because that task may run
   * without init being called.
   */
  protected Log _log = null;
  /**
   * Static, so a value set by any instance's init is also seen by FullDiskUsageTask; it stays 30
   * when the property is missing or not an integer.
   */
  private static int _activeDays = 30;

  /**
   * Constructor
   */
  public DiskUsageTask()
  {
    // A separate lock id lets subclasses run alongside this task without sharing its lock.
    this(LOCK_ID);
  }
  
  //Extra constructor so the lock id can be changed for each extension of this class
  DiskUsageTask(String lockId)
  {
    super(lockId);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void init(TaskDescriptor td)
  {
    super.init(td);
    _log = LogServiceFactory.getInstance().getDefaultLog();
    
    Properties props = td.getTaskProperties();
    if (props.containsKey(ACTIVE_DAYS))
    {
      try
      {
        // Any value that parses is accepted, including zero or a negative number, and is passed to
        // the query unchanged.
        _activeDays = Integer.parseInt((String)props.get(ACTIVE_DAYS));
      }
      catch (NumberFormatException e)
      {
        _log.logWarning("Invalid setting for " + ACTIVE_DAYS + "; using " + _activeDays + " instead");
      }
    }
  }
  
  /**
   * Get the number of days from which course activity is examined.  
   * The default value is 30 unless configured otherwise in the task properties.
   */
  protected static int getActiveDays()
  {
    return _activeDays;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute() throws Exception
  {
    // Sums bytes; courses that fail contribute 0. The log divides by 1024, so 1536000 bytes is
    // logged as 1500 kb.
    long total = 0;
    //Iterate over all courses to calculate disk usage. 
    for (String courseId : getCourses())
    {
      total += calculateDiskUsage(courseId);      
    }
    //log the course disk usage in kb
    _log.logDebug("DiskUsageTask: Total course disk usage: " + total/1024 + " kb");
  }

  /**
   * Load the ids of the courses active within the configured number of days.
   * 
   * @throws PersistenceException
   */
  protected List<String> getCourses() throws PersistenceException
  {
    final ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "diskusage/course_activity/diskusage.course_active_within_N_days");
    query.setValue("num_of_days", getActiveDays());

    final List<String> activeCourses = new ArrayList<String>();

    query.setRowHandler(new RowHandler()
    {
      public Object processRow(SelectQuery q, ResultSet rst) throws SQLException, PersistenceException
      {
        activeCourses.add(rst.getString(1));
        return null;
      }
    });
    query.run();

    return activeCourses;
  }
  
  /**
   * Calculate, save and return the disk usage for a course
   * @param courseId
   * @return total disk usage of the course, or 0 if it could not be determined
   */
  private long calculateDiskUsage(String courseId)
  {
    CourseSize courseSize = null;
    try
    {
      FileSystemService fss = FileSystemServiceFactory.getInstance();
      Course course = CourseDbLoaderEx.Default.getInstance().loadByCourseIdIgnoreRowStatus(courseId);

      try
      {
        // A course without a stored size record gets a new one, so save creates the record instead
        // of failing.
        courseSize = CourseSizeManager.getInstance().loadByCourseId(course.getId());
      }
      catch (KeyNotFoundException knfe)
      {
        courseSize = new CourseSize(course.getId());
      }
      
      // File on the File system
      try 
      {
        // A missing legacy directory only logs, and the legacy size keeps its loaded or default
        // value.
        CourseFileManager fMgr = (CourseFileManager) fss.getFileManager(Course.DATA_TYPE);
        File courseDir = fMgr.getRootDirectory(courseId);
        courseSize.setSizeLegacyFiles(getDirectorySize(courseDir));
      } 
      catch (FileSystemException e) 
      {
        _log.logDebug("No course directory exists on file system", e);
      }

      // File on Content System
      
      long maxCourseSize = -1;
      // maxCourseSize stays -1 when the content system lookup fails; sendNotification then reports
      // the hard limit as unlimited.
      try
      {
        DocumentManagerEx dMgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
        ResourceFolder rf = dMgr.loadFolder(dMgr.getHomeDirectory(course));
        courseSize.setSizeCourseFiles(rf.getFileSize());
        maxCourseSize = rf.getDirectoryQuota();
      }
      catch (Exception e)
      {
        _log.logDebug("Could not retrieve disk usage for the course " + courseId + " on CS", e);
      }
      
      // Private Documents on File System
      try 
      {
        // Only a missing key is caught here; any other persistence error drops to the outer catch
        // and skips the save for this course.
        PrivateDocumentManager pMgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
        courseSize.setSizeProtectedFiles(pMgr.loadResource(course, "").getFileSize());
      }
      catch (KeyNotFoundException knfe)
      {
        _log.logDebug("Could not retrieve disk usage for the private documents of course " + courseId, knfe);
      }
      
      _log.logDebug("DiskUsageTask: Course " + courseId + " disk usage " + 
          courseSize.getSizeTotal().longValue()/1024 + " kb");
      CourseSizeManager.getInstance().save(courseSize);
      
      // Runs after the save, so a failed notification never loses the recorded size.
      sendNotification(courseSize, maxCourseSize);
    }
    catch (PersistenceException pe)
    {
      _log.logError("Unable to update course disk usage for course " + courseId, pe);
    }
    // Returns the total even when the save failed, as long as a size object was loaded.
    return null == courseSize ? 0 : courseSize.getSizeTotal().longValue();
  }
  
  /**
   * The method posts a notification if the current courseFiles size is greater than the soft limit
   * @param courseSize
   * @param maxCourseSize 
   */
  private void sendNotification(CourseSize courseSize, long maxCourseSize)
  {
    Long courseFilesSize = courseSize.getSizeCourseFiles();
    Course course = courseSize.getCourse();
    long softLimitSize = DiskUsageUtil.getSoftLimitSize(course);
    // Compares only the content system course files size, not the total, against the soft limit.
    if (DiskUsageUtil.isDiskLimitSet(softLimitSize) && courseFilesSize != null && courseFilesSize > softLimitSize)
    {
      try
      {
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("course");
        String softLimitSizeStr = UnitUtil.toUnitbytes(softLimitSize);
        String totalSizeStr = UnitUtil.toUnitbytes(courseFilesSize);
        String hardLimitStr = maxCourseSize >= 0 ? UnitUtil.toUnitbytes(maxCourseSize) : bundle.getString("email.soft.limit.unlimited");
        NautilusQuotaNotifyModule.addNotification( course, softLimitSizeStr, totalSizeStr, hardLimitStr);
      }
      catch(Exception e)
      {
        _log.logError("Unable to add the soft limit notification for course: " + course.getCourseId(), e);
      }
    }    
  }

  /**
   * Recursively calculate the disk usage for the course dir.
   * 
   * @param dir
   * @return size of the course directory
   */
  private long getDirectorySize(File dir)
  {
    long size = 0;
    // listFiles returns null for an unreadable path or a non-directory, which counts as size 0.
    File entries[] = dir.listFiles();
    if (null != entries)
    {
      for (File entry : entries)
      {
        if (entry.isDirectory())
        {
          // recurse over the directory
          size += getDirectorySize(entry);
        }
        else if (entry.isFile())
        {
          // found a file use the size already provided and add it to the total
          size += entry.length();
        }
        else 
        {
          _log.logWarning("DiskUsageTask: Unknown file type: " + entry);
        }
      }
    }
    return size;
  }
}
