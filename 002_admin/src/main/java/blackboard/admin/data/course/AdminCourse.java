/*
 * Extends the platform course with the fields an admin import needs: row and record status, a
 * data-source key, replacement, template and classification keys, and an association-refresh flag,
 * all kept in the inherited _bbAttributes map under the AdminCourseDef names. Data source and
 * classification each come as a key/Id pair; setting one side clears the other side's dirty flag,
 * so the side not set is not reported as changed. validate() checks the text fields and collects
 * every failure as a warning in one ValidationException. As a side effect, it also gives an unset
 * data source id a default before it throws.
 */
package blackboard.admin.data.course;

import blackboard.admin.data.FieldValidationUtility;
import blackboard.admin.data.IAdminObject;
import blackboard.admin.snapshot.config.ConfigurationManager;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.course.Classification;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerEx;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

import java.text.MessageFormat;
import java.util.regex.Matcher;

/**
 * Abstract admin representation of a course.
 */
@PublicAPI
public abstract class AdminCourse extends Course implements IAdminObject
{

  private static final long serialVersionUID = 6689335688123695628L;

  /**
   * Shared array; getValidChars hands out a clone so callers cannot alter this one.
   */
  private static final char[] validChars = new char[] { '_', '.', '-' };

  public static char[] getValidChars() {
    return validChars.clone();
  }

  /***
   * Constructor
   */
  public AdminCourse()
  {
    // Drops any row-status attribute the superclass holds, so the enum set a few lines below
    // starts from RowStatus.DEFAULT.
    _bbAttributes.removeBbAttribute(AdminCourseDef.ROW_STATUS);

    _bbAttributes.setBbEnum("NavStyle", null);

    _bbAttributes.setString("DataSourceBatchUid", null);
    _bbAttributes.setString(AdminCourseDef.REPLACEMENT_BATCH_UID, null);
    // Unset until a caller gives a new key: validate() checks the replacement only when it is dirty.
    _bbAttributes.getBbAttribute(AdminCourseDef.REPLACEMENT_BATCH_UID).setIsDirty(false);

    // Both statuses start at DEFAULT, so getRowStatus and getRecStatus return a value even when
    // the input never named one.
    _bbAttributes.setBbEnum(AdminCourseDef.ROW_STATUS, RowStatus.DEFAULT);
    _bbAttributes.setBbEnum("RecStatus", RecStatus.DEFAULT);

    _bbAttributes.setString(AdminCourseDef.TEMPLATE_BATCH_UID, null);
    _bbAttributes.setString(AdminCourseDef.CLASSIFICATION_BATCH_UID, null);

     _bbAttributes.setBoolean(AdminCourseDef.ASSOCIATION_REFRESH_REQUIRED, false);

  }

  public void setServiceLevel(ServiceLevel eLevel)
  {
    return;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.admin.data.IAdminObject#getRowStatus()
   */
  @Override
  public RowStatus getRowStatus()
  {
    // The cast holds because, in this class, the attribute is only set with RowStatus values, by
    // the constructor and by setRowStatus.
    return (RowStatus) _bbAttributes.getBbEnum(AdminCourseDef.ROW_STATUS);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.admin.data.IAdminObject#setRowStatus(blackboard.admin.data.
   * IAdminObject.RowStatus)
   */
  @Override
  public void setRowStatus(RowStatus eRowStatus)
  {
    _bbAttributes.setBbEnum(AdminCourseDef.ROW_STATUS, eRowStatus);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.admin.data.IAdminObject#getRecStatus()
   */
  @Override
  public RecStatus getRecStatus()
  {
    return (RecStatus) _bbAttributes.getBbEnum("RecStatus");

  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.admin.data.IAdminObject#setRecStatus(blackboard.admin.data.
   * IAdminObject.RecStatus)
   */
  @Override
  public void setRecStatus(RecStatus eRecStatus)
  {
    _bbAttributes.setBbEnum("RecStatus", eRecStatus);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.admin.data.IAdminObject#getDataSourceBatchUid()
   */
  @Override
  public String getDataSourceBatchUid()
  {
    return _bbAttributes.getSafeString("DataSourceBatchUid");
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.admin.data.IAdminObject#setDataSourceBatchUid
   * (java.lang.String)
   */
  @Override
  public void setDataSourceBatchUid(String batchUid)
  {
    _bbAttributes.setString("DataSourceBatchUid", batchUid);
    // Setting the key clears DataSourceId's dirty flag, and setDataSourceId does the reverse, so
    // of the pair only the side set is left marked as changed.
    _bbAttributes.getBbAttribute("DataSourceId").setIsDirty(false);

  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.admin.data.IAdminObject#setDataSourceId(blackboard.persist.Id)
   */
  @Override
  public void setDataSourceId(Id iDataSourceId)
  {
    _bbAttributes.setId("DataSourceId", iDataSourceId);
    _bbAttributes.getBbAttribute("DataSourceBatchUid").setIsDirty(false);
  }

  /**
   * Gets Replacement BatchUid.
   * 
   */
  public String getReplacementBatchUid()
  {
    return _bbAttributes.getSafeString(AdminCourseDef.REPLACEMENT_BATCH_UID);
  }

  /**
   * Sets Replacement BatchUid.
   * 
   * @param batchUid
   *          The new string
   */
  public void setReplacementBatchUid(String batchUid)
  {
    _bbAttributes.setString(AdminCourseDef.REPLACEMENT_BATCH_UID, batchUid);
  }

  /**
   * Gets template batch Uid.
   * 
   */
  public String getTemplateBatchUid()
  {
    return _bbAttributes.getSafeString(AdminCourseDef.TEMPLATE_BATCH_UID);
  }

  /**
   * Sets template batch Uid.
   * 
   * 
   * @param batchUid
   *          The new string
   */
  public void setTemplateBatchUid(String batchUid)
  {
    _bbAttributes.setString(AdminCourseDef.TEMPLATE_BATCH_UID, batchUid);
  }

  /**
   * Gets Classification Batch Uid.
   * 
   */
  public String getClassificationBatchUid()
  {
    return _bbAttributes.getSafeString(AdminCourseDef.CLASSIFICATION_BATCH_UID);
  }

  /**
   * Sets Classification batch Uid.
   * 
   * 
   * @param batchUid
   *          The new string
   */
  public void setClassificationBatchUid(String batchUid)
  {
    _bbAttributes.setString(AdminCourseDef.CLASSIFICATION_BATCH_UID, batchUid);
    // Same pairing as the data source: the key and ClassificationId each clear the other's dirty
    // flag.
    _bbAttributes.getBbAttribute("ClassificationId").setIsDirty(false);
  }

  public void setClassificationId(Id iClassificationId) {
    _bbAttributes.setId("ClassificationId", iClassificationId);
    _bbAttributes.getBbAttribute(AdminCourseDef.CLASSIFICATION_BATCH_UID).setIsDirty(false);
  }

  public void setClassification(Classification classif) {
    // Stores the object, then its Id through setClassificationId, which also clears the batch-uid
    // dirty flag; classif must not be null, because its getId is called.
    _bbAttributes.setBbObject("Classification", classif);
    setClassificationId(classif.getId());
  }

  public void setSourcedidSource(String sourcedidSource)
  {
    _bbAttributes.setString("source", sourcedidSource);
  }

  public String getSourcedidSource()
  {
    return _bbAttributes.getString("source");
  }

  public void setAssociationRefreshRequired(boolean associationRefreshRequired)
  {
    _bbAttributes.setBoolean(AdminCourseDef.ASSOCIATION_REFRESH_REQUIRED, associationRefreshRequired);
  }

  public boolean isAssociationRefreshRequired()
  {
    return _bbAttributes.getSafeBoolean(AdminCourseDef.ASSOCIATION_REFRESH_REQUIRED);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.data.BbPersistence#validate()
   */
  @Override
  public void validate() throws ValidationException
  {
    // Every check runs and adds a warning to ve instead of throwing at once, so one exception
    // reports all failing fields. args is reused: each check first puts its field name in args[0],
    // which mf formats into the warning text, paired with the shared constraint message cstr.
    ValidationException ve = new ValidationException();
    String colName = "";
    Object[] args = new Object[] { colName };
    String cstr = ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.constraint");
    MessageFormat mf = new MessageFormat(ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.field"));


    colName = "DataSourceBatchUid";
    args[0] = colName;
    String dataSourceBatchUid = getDataSourceBatchUid();
    // The data-source key fails when isValidString rejects it with 256 as the limit, or when any
    // part of it matches CourseManagerEx.COURSE_ID_PATTERN, the same pattern used on the course id
    // below.
    if (!FieldValidationUtility.isValidString(dataSourceBatchUid, true, 256) ||
        FieldValidationUtility.containsInvalidCharacters(dataSourceBatchUid, CourseManagerEx.COURSE_ID_PATTERN)) {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "Title";
    args[0] = colName;
    if (!FieldValidationUtility.isValidString(getTitle(), true, 255))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "BatchUid";
    args[0] = colName;
    if (!FieldValidationUtility.isValidString(getBatchUid(), false, 256))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    // The replacement key is checked only when its dirty flag is set; the constructor clears that
    // flag, so a course whose replacement key was never set skips this check.
    if (getBbAttributes().getBbAttribute(AdminCourseDef.REPLACEMENT_BATCH_UID).getIsDirty())
    {
      colName = "ReplacementBatchUid";
      args[0] = colName;
      if (!FieldValidationUtility.isValidString(getReplacementBatchUid(), false, 256))
      {
        ve.addWarning(new ValidationWarning(mf.format(args), cstr));
      }
    }


    colName = "CourseId";
    args[0] = colName;
    if (super.getServiceLevelType() != ServiceLevel.FULL)
    {
      colName = "CourseId";
      args[0] = colName;
    }

    // The course id gets two checks: isValidString with 100 as the limit, then a search for a
    // match of COURSE_ID_PATTERN anywhere in it. The pattern step is skipped for null, so a null
    // id is judged only by isValidString; an id that fails both checks adds two warnings with the
    // same text.
    String strCourseId = getCourseId();
    if (!FieldValidationUtility.isValidString(strCourseId, true, 100))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }
    if (strCourseId != null)
    {
      Matcher matcher = CourseManagerEx.COURSE_ID_PATTERN.matcher(strCourseId);
      if (matcher.find())
        ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "Description";
    args[0] = colName;
    if (!FieldValidationUtility.isValidString(getDescription(), true, 4000))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "InstitutionName";
    args[0] = colName;
    if (!FieldValidationUtility.isValidString(getInstitutionName(), true, 255))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    // This step changes the object even when validation then fails: a course without a valid data
    // source id ends up with the fixed id set, and setDataSourceId clears DataSourceBatchUid's
    // dirty flag.
    Id dsId = this.getDataSourceId();
    if(!Id.isValid(dsId)) {
      // fall back to a fixed data source when none is set
      this.setDataSourceId(Id.toId(BbDataSource.DATA_TYPE, 2L));
    }

    // The exception is thrown only if at least one warning was added; otherwise validate returns
    // normally.
    if (ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }

}
