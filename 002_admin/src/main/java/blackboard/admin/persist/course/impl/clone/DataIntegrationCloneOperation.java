package blackboard.admin.persist.course.impl.clone;

import blackboard.admin.persist.course.CloneConfig;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.dataintegration.DataIntegration;
import blackboard.platform.dataintegration.DataIntegrationLogFactory;
import blackboard.platform.dataintegration.DataIntegrationManagerFactory;
import blackboard.platform.dataintegration.impl.InternalDataIntegrationLogUtilManagerFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.data.QueueTask;

/**
 * Queued operation to clone a course
 */
public class DataIntegrationCloneOperation extends QueuedCloneOperation
{
  private static final String TYPE_CODE = "DataIntegrationCloneOperation";
  private static final String DATA_INTEGRATION_ARG = "data.int.id";
  private static final String DATA_SET_UID_ARG = "data.set.uid";

  /**
   * Constructor, used to create from database
   */
  public DataIntegrationCloneOperation()
  { }

  /**
   * Constructor sets all parameters up
   * 
   * @param srcSite - The source site to persist
   * @param tgtSite - The target site being targeted
   * @param cfg - The configuration for the copy
   * @param protectedCartridge - Protect old cartridge metadata from being overwritten
   * @param dataIntegrationId - The associated data integration id 
   * @param dataSetUid - The data set uid
   */
  private DataIntegrationCloneOperation(Course srcSite, Course tgtSite, CloneConfig cfg, boolean protectedCartridge,
      Id dataIntegrationId, String dataSetUid)
  {
    super(srcSite, tgtSite, cfg, protectedCartridge);
    // Set the internal data integration id and data set uid
    _args.put(DATA_INTEGRATION_ARG, dataIntegrationId.toExternalString());
    // Ids are stored as strings in the serialized arguments and rebuilt by getDataIntegrationId
    // when the task runs.
    _args.put(DATA_SET_UID_ARG, dataSetUid);
  }

  @Override
  public String getTypeCode()
  {
    return TYPE_CODE;
  }

  public boolean isEmailEnabled()
  {
    return false;
  }

  public boolean isDeleteTaskImmediately()
  {
    // Finished data integration copies do not keep their queue task.
    return true;
  }
  
  @Override
  protected String doClone(CloneConfig cfg, String sourceBatchUid, String targetBatchUid)
  {
    // set up the data integration, if any
    DataIntegration di = null;
    try
    {
      final Id dataIntegrationId = getDataIntegrationId();
      di = DataIntegrationManagerFactory.getInstance().loadById(dataIntegrationId);
    }
    catch (Exception e)
    {
      // A load failure is logged but does not stop the copy; it runs without data integration
      // logging or callback.
      final String dataIntegrationIdStr = (String) _args.get(DATA_INTEGRATION_ARG);
      LogServiceFactory.getInstance().logError("Error loading dataIntegration " + dataIntegrationIdStr, e);
    }
    
    try
    {
      if (di != null)
      {
        // if there is a data integration, start aggregating the log
        DataIntegrationLogFactory.startAggregating(di);
        final Log diLog = DataIntegrationLogFactory.getInstanceByDataIntegration(di);
        // Routes this thread's default log to the integration log for the whole copy; the finally
        // block resets it to null.
        LogServiceFactory.getInstance().setDefaultThreadLog(diLog);
        
        final String dataSetUid = (String) _args.get(DATA_SET_UID_ARG);
        InternalDataIntegrationLogUtilManagerFactory.getInstance().setLoggerDataSetUid(diLog, dataSetUid);
        diLog.logInfo("Copying " + sourceBatchUid + " to " + targetBatchUid);
        // Hooks clone progress into the data integration.
        cfg.setCallback(new DataIntegrationCloneCallback(di));
      }
      
      // don't generate a single CourseCopyLogger
      cfg.setUseCourseCopyLog(false);

      // do the clone itself
      return super.doClone(cfg, sourceBatchUid, targetBatchUid);
    }
    finally
    {
      // complete the data integration stuff, if necessary
      if (di != null)
      {
        // Looked up again because diLog from the try block is out of scope here.
        final Log diLog = DataIntegrationLogFactory.getInstanceByDataIntegration(di);
        diLog.logInfo("Copy complete");
        LogServiceFactory.getInstance().setDefaultThreadLog(null);
        // Runs even when the clone throws, so aggregation and the thread log never stay open after
        // the copy.
        DataIntegrationLogFactory.finishAggregating(di, true);

        // Cleared last, after the final messages and aggregation have used the data set uid.
        InternalDataIntegrationLogUtilManagerFactory.getInstance().setLoggerDataSetUid(diLog, null);
      }
    }
  }
  
  private Id getDataIntegrationId() throws PersistenceException
  {
    final String dataIntegrationIdStr = (String) _args.get(DATA_INTEGRATION_ARG);
    return Id.generateId(DataIntegration.DATA_TYPE, dataIntegrationIdStr);
  }

  /**
   * Creates a queued clone task task
   * 
   * @param srcSite The source site to persist
   * @param tgtSite The target site being targeted
   * @param cfg The configuration for the copy
   * @param protectedCartridge - Protect old cartridge metadata from being overwritten
   * @param dataIntegrationId - The associated data integration id
   * @param dataSetUid - The data set uid
   * @return QueueTask that will clone the course when executed.
   */
  public static QueueTask createTask(Course srcSite, Course tgtSite, CloneConfig cfg, boolean protectedCartridge,
      Id dataIntegrationId, String dataSetUid) throws PersistenceException
  {
    final UserDbLoader userDbLoader = UserDbLoader.Default.getInstance();
    // Every queued copy is started under the "administrator" user, whatever the caller; a missing
    // user causes a NullPointerException.
    final User admin = userDbLoader.loadByUserName("administrator");
    
    final QueueTask task;
    // Without a data integration id the plain QueuedCloneOperation is queued, with email and
    // normal task retention.
    if (null == dataIntegrationId)
    {
      task = QueuedCloneOperation.createTask(srcSite, tgtSite, cfg, admin.getId(), protectedCartridge);
    }
    else
    {
      final DataIntegrationCloneOperation op = new DataIntegrationCloneOperation(srcSite, tgtSite, cfg, protectedCartridge,
          dataIntegrationId, dataSetUid);
      task = op.createQueueTask(srcSite, tgtSite, admin.getId());
    }
    return task;
  }
}
