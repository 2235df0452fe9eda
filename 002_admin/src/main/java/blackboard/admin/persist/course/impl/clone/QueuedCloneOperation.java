package blackboard.admin.persist.course.impl.clone;

import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.CourseSitePersister;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.institutionalhierarchy.service.NodeAssociationManagerEx;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.institutionalhierarchy.service.ObjectType;
import blackboard.platform.intl.BundleMessage;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.BundleUtil;
import blackboard.util.ObjectSerializer;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queued operation to clone a course
 *
 */
public class QueuedCloneOperation extends BaseQueuedOperation
{
  private static final String SOURCE_ARG = "src.clone";
  private static final String TARGET_ARG = "tgt.clone";
  private static final String CONFIG_ARG = "cfg.clone";
  private static final String CARTRIDGE_CONFLICT = "cfg.different.cartridge";

  private static final String TYPE_CODE = "C"; //$NON-NLS-1$

  protected Map<String, Object> _args;
  private boolean _cartridgeConflict;
  private ArrayList<BundleMessage> _warnings;
  /**
   * Constructor, used to create from database
   */
  public QueuedCloneOperation()
  { }
  
  /**
   * Constructor sets all parameters up
   * 
   * @param srcSite - The source site to persist
   * @param tgtSite - The target site being targeted
   * @param cfg - The configuration for the copy
   * @param protectedCartridge - Protect old cartridge metadata from being overwritten
   */
  protected QueuedCloneOperation(Course srcSite, Course tgtSite, CloneConfig cfg, boolean protectedCartridge)
  {
    // Only batch uids and the config are stored, because this map is serialized into the queue
    // task and the courses are looked up by batch uid again when it runs.
    _args = new HashMap<String, Object>();
    _args.put(SOURCE_ARG, srcSite.getBatchUid());
    _args.put(TARGET_ARG, tgtSite.getBatchUid());
    _args.put(CONFIG_ARG, cfg);
    
    /** 
     * Set multiple cartridges flag here.
     */
    if(protectedCartridge && 
        srcSite.getCartridgeId() != null && srcSite.getCartridgeId().isSet() &&
        tgtSite.getCartridgeId() != null && tgtSite.getCartridgeId().isSet() &&
        !tgtSite.getCartridgeId().equals(srcSite.getCartridgeId()))
    {
      _args.put(CARTRIDGE_CONFLICT, "Y");
    }
  }

  public String getTypeCode()
  {
    return TYPE_CODE;
  }

  public String getDisplayName()
  {
    return BundleUtil.getMessage("platform", "platform.queuetask.type.course-copy");
  }
  
  public String execute()
  {
    try
    {
      // The arguments map is rebuilt from the task, so a reloaded operation does not depend on the
      // constructor.
      Map<String, Object> args = (Map<String, Object>) ObjectSerializer.deSerializeObject(_task.getArguments());
      _args = args;
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Error parsing the arguments", e);
      _status = QueueTask.Status.COMPLETE_ERRORS;
      // Results use the form "bundle|key"; deserialization failure returns before any copy is
      // attempted.
      return "copy|copy.msg.clone.operation.persistence.arg.error"; //$NON-NLS-1$
    }

    CloneConfig cfg = (CloneConfig)_args.get(CONFIG_ARG);
    String results = doClone(cfg, (String)_args.get(SOURCE_ARG), (String)_args.get(TARGET_ARG));
    
    // Node association runs only when the clone result is still the success key; on failure the
    // result passes through unchanged.
    results = doNodeAssociation(results, (String)_args.get(TARGET_ARG), cfg.getNodes(), cfg.getPrimaryNode(),cfg.getCopyType());    

    // Lets see if any conflicting cartridge warnings exist.
    _cartridgeConflict = "Y".equals(_args.get(CARTRIDGE_CONFLICT));

    // Warnings replace whatever result key came before, including an error key, though an error
    // status is kept.
    if(cfg.isHadWarnings())
    {
      results = "copy.msg.clone.operation.warning";
      _warnings = cfg.getWarningMessages();
    }
    
    // COMPLETE_ERRORS set by doClone or node association is never downgraded.
    if(_status != QueueTask.Status.COMPLETE_ERRORS)
    { _status = QueueTask.Status.COMPLETE; }
    return "copy|" + results; //$NON-NLS-1$
  }
  
  /**
   * Clones into the target site based on the source site
   * @param cfg - The configuration for the copy
   * @param sourceBatchUid - The source batch uid
   * @param targetBatchUid - The target batch uid
   */
  protected String doClone(CloneConfig cfg, String sourceBatchUid, String targetBatchUid)
  {
    // This exact key is what doNodeAssociation checks for success; change both together.
    String results = "copy.msg.clone.operation.success"; //$NON-NLS-1$
    try
    {
      // Every failure is caught and turned into a result key plus COMPLETE_ERRORS, so execute
      // always reaches its status and node steps.
      CourseSitePersister persister = CourseSitePersister.Default.getInstance();
      persister.clone(sourceBatchUid, targetBatchUid, cfg);
    }
    catch (KeyNotFoundException e)
    {
      LogServiceFactory.getInstance().logError("Error finding the key.", e); //$NON-NLS-1$
      results ="copy.msg.clone.operation.key.error"; //$NON-NLS-1$
      _status = QueueTask.Status.COMPLETE_ERRORS;
    }
    catch (ConstraintViolationException e)
    {
      LogServiceFactory.getInstance().logError("Error due to database constraint.", e); //$NON-NLS-1$
      results = "copy.msg.clone.operation.database.error"; //$NON-NLS-1$
      _status = QueueTask.Status.COMPLETE_ERRORS;
    }
    catch (ValidationException e)
    {
      LogServiceFactory.getInstance().logError("Error during validation.", e); //$NON-NLS-1$
      results = "copy.msg.clone.operation.validation.error"; //$NON-NLS-1$
      _status = QueueTask.Status.COMPLETE_ERRORS;
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error during persistence.", e); //$NON-NLS-1$
      results = "copy.msg.clone.operation.persistence.error"; //$NON-NLS-1$
      _status = QueueTask.Status.COMPLETE_ERRORS;
    }
    
    return results;
  }
  
  /**
   * Assosicates the targetBatchUid to the nodes in the list
   *
   * @param results message to display
   * @param targetBatchUid
   * @param nodes
   * @param primaryNode
   * @param ctype
   */
  private String doNodeAssociation(String results, String targetBatchUid, List<Id> nodes, Id primaryNode, CloneConfig.CopyType ctype)
  {
    NodeAssociationManagerEx assocManager = NodeManagerExFactory.getAssociationManagerEx(); 
    // Only copies into an exact or new course are associated; an empty or null node list skips
    // association.
    if(StringUtil.isEqual(results, "copy.msg.clone.operation.success") && 
         (ctype == CloneConfig.CopyType.COPY_EXACT_COURSE || ctype == CloneConfig.CopyType.COPY_NEW_COURSE) &&
          nodes != null && !nodes.isEmpty())
    {
      try
      {
        Course targetCourse = CourseDbLoader.Default.getInstance().loadByBatchUid(targetBatchUid, null);
        // Organizations and courses are associated under different object types.
        ObjectType ot = targetCourse.isOrganization() ? ObjectType.Organization : ObjectType.Course;
        //First associate the target course to nodes
        assocManager.associateToNodes(targetCourse.getId(), ot, nodes);
        //Then if a primary node, then update the association record
        assocManager.updatePrimaryNode(targetCourse.getId(), ot, primaryNode);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Error associating the course copy to nodes", e); //$NON-NLS-1$
        _status = QueueTask.Status.COMPLETE_ERRORS;
        results = "copy.msg.associate.nodes.operation.error"; //$NON-NLS-1$
      }      
    }
    return results;
  }

  public String getStatusSummary(String strLocale)
  {
    // Both COMPLETE and COMPLETE_ERRORS count as finished; any other status gets the failed
    // subject.
    if(_status == QueueTask.Status.COMPLETE || _status == QueueTask.Status.COMPLETE_ERRORS)
    {
      return buildString(strLocale, "platform", "platform.queuetask.notify.subject.course-copy"); //$NON-NLS-1$
    }
    else
    {
      return buildString(strLocale, "platform", "platform.queuetask.notify.subject.failed.course-copy"); //$NON-NLS-1$
    }
  }
  
  public String getStatusDetail(String strLocale)
  {
    String title = _task.getTitle(strLocale);
    
    StringBuilder result = new StringBuilder();
    
    if(_status == QueueTask.Status.COMPLETE || _status == QueueTask.Status.COMPLETE_ERRORS)
    {
      result.append(buildString(strLocale, "platform", "platform.queuetask.notify.message.course-copy", //$NON-NLS-1$
        new Object[]{title}));
    }
    else
    {
      result.append(buildString(strLocale, "platform", "platform.queuetask.notify.message.failed.course-copy", //$NON-NLS-1$
          new Object[]{title}));
    } 

    // Set in execute from the flag stored at creation, so it appears only after the task has run.
    if(_cartridgeConflict)
    {
      result.append("\n\n");
      result.append(buildString(strLocale, "platform", //$NON-NLS-1$
        "platform.queuetask.notify.message.course-copy.bothCartridge.differentCKey"));
    }
    
    if(_warnings != null)
    {
      for(BundleMessage message : _warnings)
      {
        result.append("\n\n");
        result.append(message.getBundleMessage(strLocale));
      }
    }

    return result.toString();
  }

  /**
   * 
   * @param srcSite The source site to persist
   * @param tgtSite The target site being targeted
   * @param cfg The configuration for the copy
   * @param userId The person copying
   * @param protectedCartridge - Protect old cartridge metadata from being overwritten
   * @return QueueTask that will clone the course when executed.
   */
  public static QueueTask createTask(Course srcSite, Course tgtSite, CloneConfig cfg, Id userId, boolean protectedCartridge)
    throws PersistenceException
  {
    QueuedCloneOperation op = new QueuedCloneOperation(srcSite, tgtSite, cfg, protectedCartridge);
    QueueTask task = op.createQueueTask(srcSite, tgtSite, userId);
    return task;
  }

  /**
   * Creates the queue task.
   *
   * @param srcSite
   * @param tgtSite
   * @param userId
   * @return
   * @throws PersistenceException
   */
  protected QueueTask createQueueTask(Course srcSite, Course tgtSite, Id userId) throws PersistenceException {
    QueueTask task = new QueueTask();
    task.setType(getTypeCode());
    task.setArguments(ObjectSerializer.serializeObject(_args));
    // Title in the form "bundle|key|args": the target course id and then the source course id.
    task.setTitle("copy|course.copy.queue.task.label|" + tgtSite.getCourseId() + "," + srcSite.getCourseId());
    task.setInitiatorUserId(userId);
    return task;
  }
}
