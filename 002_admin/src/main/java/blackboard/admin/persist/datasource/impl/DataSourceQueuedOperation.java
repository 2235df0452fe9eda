/*
 * Runs as a background queue task that disables or purges the admin objects loaded by one data
 * source, found by its batch UID. createTask packs the mode, the batch UID, an optional
 * comma-joined list of entity types and an optional cutoff time in milliseconds into the task's
 * Properties. execute reads them back into fields and calls DataSourceManager, either once for
 * everything or once per listed entity, then sets _status. getStatusDetail and getStatusSummary
 * build localized messages from those fields, so on a given instance they are meaningful only
 * after execute has run.
 */
package blackboard.admin.persist.datasource.impl;

import blackboard.admin.data.datasource.DataSource;
import blackboard.admin.persist.datasource.DataSourceManager;
import blackboard.admin.persist.datasource.DataSourceManager.EntityType;
import blackboard.admin.persist.datasource.DataSourceManagerFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * Long running DataSource queued operations
 */
public class DataSourceQueuedOperation extends BaseQueuedOperation {

  /**
   * The constant name is what travels in the task arguments (name() in createTask, valueOf in
   * execute), so both sides depend on the exact spelling.
   */
  public static enum Mode {
    Disable, Purge
  };

  /**
   * Set as the task type in createTask and returned by getTypeCode, which links a stored task to
   * this operation class.
   */
  public static final String TYPE_CODE = "DataSourceQueuedOperation";

  /**
   * Property keys written by createTask and read back by execute; the two methods must use the
   * same keys.
   */
  private static final String PARAM_MODE = "mode";
  private static final String PARAM_DATA_SOURCE_BATCH_UID = "dataSourceBatchUid";
  private static final String PARAM_ENTITIES = "entities";
  private static final String PARAM_CUTOFF_DATE = "cutoffDate";

  /**
   * These fields stay null until execute fills them from the task arguments, and the status
   * methods read them afterwards.
   */
  private Mode _mode;
  private String _batchUid;
  private List<EntityType> _entities;
  private Calendar _cutoffDate;
  private DataSource _dataSource;

  /**
   * Creates a QueueTask to disable or purge Admin Objects and the entities contained by them for the specified Data Source
   *
   * @param entities The entities to disable or purge. If entities is empty, all objects for a data source are disabled or purged (default)
   */
  public static QueueTask createTask(Mode mode, String dataSourceBatchUid, List<EntityType> entities, Calendar cutoffDate) {
    // A mode and a non-empty batch UID are required; entities and cutoffDate may be null.
    if (mode == null || StringUtil.isEmpty(dataSourceBatchUid)) {
      throw new IllegalArgumentException("Invalid arguments specified: mode= " + mode + ", dataSourceBatchUid=" + dataSourceBatchUid);
    }
    Properties props = new Properties();
    props.setProperty(PARAM_MODE, mode.name());
    props.setProperty(PARAM_DATA_SOURCE_BATCH_UID, dataSourceBatchUid);
    // A null or empty list leaves the entities key unset, which execute reads as "all entities";
    // for [Person, Membership] the value is "Person,Membership".
    if (entities != null && !entities.isEmpty()) {
      StringBuilder entitiesStr = new StringBuilder();
      for (EntityType entity : entities) {
        entitiesStr.append(entity.name()).append(",");
      }
      // Strip off the last comma
      entitiesStr.setLength(entitiesStr.length() - 1);
      props.setProperty(PARAM_ENTITIES, entitiesStr.toString());
    }
    if (cutoffDate != null) {
      // Stored as epoch milliseconds; execute rebuilds a Calendar for the same instant in the
      // default time zone.
      props.setProperty(PARAM_CUTOFF_DATE, String.valueOf(cutoffDate.getTimeInMillis()));
    }
    QueueTask task = new QueueTask();
    task.setArguments(props);
    // The title is a pipe-joined bundle name, message key and argument, e.g.
    // "snapshot|dsm.queued.operation.purge.title|" followed by the batch UID.
    task.setTitle("snapshot|dsm.queued.operation." + (mode == Mode.Disable ? "disable" : "purge") + ".title|" + dataSourceBatchUid);
    task.setType(TYPE_CODE);
    // The initiator is taken from the current context, so createTask has to run where a user
    // context is set.
    task.setInitiatorUserId(ContextManagerFactory.getInstance().getContext().getUserId());

    return task;
  }

  @Override
  public String getTypeCode() {
    return TYPE_CODE;
  }

  /**
   * @see blackboard.platform.queue.BaseQueuedOperation#execute()
   */
  @SuppressWarnings("unchecked")
  @Override
  public String execute() {

    Properties arguments = _task.getArgumentsAsProperties();
    // Mode.valueOf and EntityType.valueOf run before the try block, so an unknown name throws out
    // of execute instead of setting COMPLETE_ERRORS.
    _mode = Mode.valueOf(arguments.getProperty(PARAM_MODE));
    _batchUid = arguments.getProperty(PARAM_DATA_SOURCE_BATCH_UID);
    String entitiesStr = arguments.getProperty(PARAM_ENTITIES);
    // Always a non-null list; left empty, it selects the "all" branch below.
    _entities = new ArrayList<EntityType>();
    if (StringUtil.notEmpty(entitiesStr)) {
      String[] parts = entitiesStr.split(",");
      for (String part : parts) {
        _entities.add(EntityType.valueOf(part));
      }
    }
    String cutoffStr = arguments.getProperty(PARAM_CUTOFF_DATE);
    // Without a cutoff, _cutoffDate stays null and is passed as null to the manager.
    if (StringUtil.notEmpty(cutoffStr)) {
      _cutoffDate = Calendar.getInstance();
      _cutoffDate.setTimeInMillis(Long.parseLong(cutoffStr));
    }

    DataSourceManager dsm = DataSourceManagerFactory.getInstance();
    String result;
    try {
      // Load the Data Source before the operation so getStatusDetail can still use it afterwards
      _dataSource = dsm.loadByBatchUid(_batchUid);
      if (_entities.isEmpty()) {
        if (_mode == Mode.Disable) {
          dsm.disableAll(_batchUid, _cutoffDate);
          result = "dsm.queued.operation.disable.all.success";
        } else {
          dsm.purgeAll(_batchUid, _cutoffDate);
          result = "dsm.queued.operation.purge.all.success";
        }
      } else {
        // Entities are handled in list order; an exception on one skips the rest and marks the
        // whole task COMPLETE_ERRORS.
        for (EntityType entity : _entities) {
          if (_mode == Mode.Disable) {
            dsm.disableEntity(_batchUid, entity, _cutoffDate);
          } else {
            dsm.purgeEntity(_batchUid, entity, _cutoffDate);
          }
        }
        result = (_mode == Mode.Disable ? "dsm.queued.operation.disable.entities.success" : "dsm.queued.operation.purge.entities.success");
      }
      // Reached only when every manager call returned normally.
      _status = QueueTask.Status.COMPLETE;
    } catch (Exception e) {
      LogServiceFactory.getInstance().logError("Error executing DataSourceQueuedOperation.", e);
      result = "dsm.general.failure";
      _status = QueueTask.Status.COMPLETE_ERRORS;
    }

    // The returned value uses the same bundle|key form as the task title.
    return "snapshot|" + result;
  }

  /**
   * @see blackboard.platform.queue.BaseQueuedOperation#getDisplayName()
   */
  @Override
  public String getDisplayName() {
    return BundleUtil.getMessage("snapshot", "dsm.queued.operation.type");
  }

  /**
   * Gets the message detailing the status of this queued operation
   *
   * @param strLocale
   */
  @Override
  public String getStatusDetail(String strLocale) {
    // Any status other than COMPLETE, including the null status before execute, yields the general
    // failure message.
    if (_status == QueueTask.Status.COMPLETE) {
      // Some strings are fetched with 1 argument, others with 2. The extra argument is ignored where it is not used
      String[] args = new String[] { _batchUid, (_dataSource.getDescription() != null ? _dataSource.getDescription() : "") };
      if (_entities.isEmpty()) {
        // Only used when no entity list was given, mirroring the purgeAll/disableAll branch of
        // execute.
        return buildString(strLocale, "snapshot", "dsm." + (_mode == Mode.Disable ? "disable" : "purge") + "all.success", args);
      } else {
        StringBuilder results = new StringBuilder();
        // Builds one newline-terminated line per entity; purging [Person] looks up the key
        // "dsm.purgeperson.success".
        for (EntityType entity : _entities) {
          String msgKeyEntity = "";
          // Maps each entity type to its message-key fragment; any other type leaves the fragment
          // empty, which gives the key "dsm.disable.success" or "dsm.purge.success".
          switch (entity) {
            case CourseCategory :
              msgKeyEntity = "category";
              break;
            case CourseCategoryMembership :
              msgKeyEntity = "categorymembership";
              break;
            case CourseCourse :
              msgKeyEntity = "crosslistassociation";
              break;
            case CourseOrg :
              msgKeyEntity = "group";
              break;
            case InstitutionRoleMembership :
              msgKeyEntity = "portalrolemembership";
              break;
            case Membership :
              msgKeyEntity = "membership";
              break;
            case ObserverAssociation :
              msgKeyEntity = "observerassociation";
              break;
            case OrganizationCategory :
              msgKeyEntity = "orgcategory";
              break;
            case OrganizationCategoryMembership :
              msgKeyEntity = "orgcategorymembership";
              break;
            case Person :
              msgKeyEntity = "person";
              break;
            default :
              break;
          }
          results.append(
              buildString(strLocale, "snapshot", "dsm." + (_mode == Mode.Disable ? "disable" : "purge") + msgKeyEntity + ".success", args))
              .append("\n");
        }
        return results.toString();
      }
    } else {
      return buildString(strLocale, "snapshot", "dsm.general.failure");
    }
  }

  /**
   * Gets the summary of the status of this queued operation
   *
   * @param strLocale
   */
  @Override
  public String getStatusSummary(String strLocale) {
    // The summary depends only on the batch UID and the final status.
    String[] args = new String[] { _batchUid };
    if (_status == QueueTask.Status.COMPLETE) {
      return buildString(strLocale, "snapshot", "dsm.queued.operation.email.subject.success", args);
    } else {
      return buildString(strLocale, "snapshot", "dsm.queued.operation.email.subject.failure", args);
    }
  }
}
