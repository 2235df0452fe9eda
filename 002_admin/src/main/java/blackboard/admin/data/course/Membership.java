/*
 * Abstract course membership used by admin import: it links a person to a group (a course) and may
 * record the group the membership was inherited from, each side held as a batch uid or as a
 * platform Id. It also carries row and record status, a data-source key, an id type and up to
 * three favorite links set by position. For each uid/Id pair, setting one side clears the other's
 * dirty flag. The IMembership parent/child methods map onto the group and person sides. validate
 * collects field warnings into one exception, and a static helper turns a list of memberships into
 * course ids.
 */
package blackboard.admin.data.course;

import blackboard.admin.data.FieldValidationUtility;
import blackboard.admin.data.IAdminObject;
import blackboard.admin.persist.course.CourseSiteLoader;
import blackboard.admin.snapshot.config.ConfigurationManager;
import blackboard.data.BbLink;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@PublicAPI
public abstract class Membership extends CourseMembership implements IMembership
{

  private static final long serialVersionUID = 1151092076553430183L;

  protected Membership()
  {
    // Removes any inherited row-status attribute before it is set again below with
    // RowStatus.DEFAULT.
    _bbAttributes.removeBbAttribute(MembershipDef.ROW_STATUS);

    _bbAttributes.setString(MembershipDef.GROUP_BATCH_UID, null);
    _bbAttributes.setString(MembershipDef.PERSON_BATCH_UID, null);
    _bbAttributes.setString("DataSourceBatchUid", null);

    _bbAttributes.setBbEnum("RecStatus", IAdminObject.RecStatus.DEFAULT);
    _bbAttributes.setBbEnum(MembershipDef.ROW_STATUS, IAdminObject.RowStatus.DEFAULT);

    // The id type starts as 1 and is stored as a raw integer, both here and in setIdType;
    // getIdType turns it back into an IdType with IdType.fromInt.
    _bbAttributes.setInteger("idtype", 1);

    _bbAttributes.setString(MembershipDef.INHERITED_FROM_GROUP_BATCH_UID, null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.admin.data.IAdminObject#getRowStatus()
   */
  @Override
  public IAdminObject.RowStatus getRowStatus()
  {
    return (IAdminObject.RowStatus) _bbAttributes.getBbEnum(MembershipDef.ROW_STATUS);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.admin.data.IAdminObject#setRowStatus(blackboard.admin.data.
   * IAdminObject.RowStatus)
   */
  @Override
  public void setRowStatus(IAdminObject.RowStatus eRowStatus)
  {
    _bbAttributes.setBbEnum(MembershipDef.ROW_STATUS, eRowStatus);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.admin.data.IAdminObject#getRecStatus()
   */
  @Override
  public IAdminObject.RecStatus getRecStatus()
  {
    return (IAdminObject.RecStatus) _bbAttributes.getBbEnum("RecStatus");
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.admin.data.IAdminObject#setRecStatus(blackboard.admin.data.
   * IAdminObject.RecStatus)
   */
  @Override
  public void setRecStatus(IAdminObject.RecStatus eRecStatus)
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
   * Gets person batch Uid.
   * 
   */
  public String getPersonBatchUid()
  {
    return _bbAttributes.getSafeString(MembershipDef.PERSON_BATCH_UID);
  }

  /**
   * Sets person batch Uid.
   * 
   * @param batchUid
   *          The new string
   */
  public void setPersonBatchUid(String batchUid)
  {
    _bbAttributes.setString(MembershipDef.PERSON_BATCH_UID, batchUid);
    // Setting the person key clears UserId's dirty flag, and setUserId clears this one, so of the
    // pair only the side set is left marked as changed.
    _bbAttributes.getBbAttribute("UserId").setIsDirty(false);
  }

  /**
   * Sets the User Id.
   */
  public void setUserId(Id iUserId)
  {
    _bbAttributes.setId("UserId", iUserId);
    _bbAttributes.getBbAttribute(MembershipDef.PERSON_BATCH_UID).setIsDirty(false);
  }

  /**
   * Gets group batch Uid.
   * 
   */
  protected String getGroupBatchUid()
  {
    return _bbAttributes.getSafeString(MembershipDef.GROUP_BATCH_UID);
  }

  /**
   * Gets group Id.
   * 
   */
  protected Id getGroupId()
  {
    // The group is the course: its Id lives in the inherited CourseId attribute, so getGroupId and
    // getCourseId return the same value, and setGroupId writes it.
    return super.getCourseId();
  }

  /**
   * Sets group batch Uid.
   * 
   * @param batchUid
   *          The new string
   */
  protected void setGroupBatchUid(String batchUid)
  {
    _bbAttributes.setString(MembershipDef.GROUP_BATCH_UID, batchUid);
    _bbAttributes.getBbAttribute("CourseId").setIsDirty(false);
  }

  /**
   * Sets group Id.
   * 
   * @param iGroupId
   *          The Course / Group Id for this role
   */
  protected void setGroupId(Id iGroupId)
  {
    _bbAttributes.setId("CourseId", iGroupId);
    _bbAttributes.getBbAttribute(MembershipDef.GROUP_BATCH_UID).setIsDirty(false);
  }

  /**
   * Gets inherited from group batch Uid.
   * 
   */
  public String getInheritedFromGroupBatchUid()
  {
    return _bbAttributes.getSafeString(MembershipDef.INHERITED_FROM_GROUP_BATCH_UID);
  }

  /**
   * Gets inherited from group Id.
   * 
   */
  protected Id getInheritedFromGroupId()
  {
    // The inherited-from group uses the ChildCourseId attribute in the same way, paired with its
    // own batch-uid key.
    return super.getChildCourseId();
  }

  /**
   * Sets the inherited from group batch Uid.
   * 
   * @param batchUid
   *          The new string
   */
  public void setInheritedFromGroupBatchUid(String batchUid)
  {
    _bbAttributes.setString(MembershipDef.INHERITED_FROM_GROUP_BATCH_UID, batchUid);
    _bbAttributes.getBbAttribute("ChildCourseId").setIsDirty(false);
  }

  /**
   * Sets the inherited from group Id.
   * 
   * @param iGroupId
   *          The inherited group Id
   */
  protected void setInheritedFromGroupId(Id iGroupId)
  {
    _bbAttributes.setId("ChildCourseId", iGroupId);
    _bbAttributes.getBbAttribute(MembershipDef.INHERITED_FROM_GROUP_BATCH_UID).setIsDirty(false);
  }

  /**
   * Each numbered setter fills one field of the link at that 1-based position. If the list is too
   * short, getBbLinkAtPos creates the link, and empty links before it.
   */
  public void setLinkUrl1(String val)
  {
    this.setLinkUrl(1, val);
  }

  public void setLinkDescription1(String val)
  {
    this.setLinkDescription(1, val);
  }

  public void setLinkName1(String val)
  {
    this.setLinkName(1, val);
  }

  public void setLinkName2(String val)
  {
    this.setLinkName(2, val);
  }

  public void setLinkUrl2(String val)
  {
    this.setLinkUrl(2, val);
  }

  public void setLinkDescription2(String val)
  {
    this.setLinkDescription(2, val);
  }

  public void setLinkName3(String val)
  {
    this.setLinkName(3, val);
  }

  public void setLinkUrl3(String val)
  {
    this.setLinkUrl(3, val);
  }

  public void setLinkDescription3(String val)
  {
    this.setLinkDescription(3, val);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.data.BbPersistence#validate()
   */
  @Override
  public void validate() throws ValidationException
  {
    // Uses the same pattern as the course validation: each field name goes into args[0] for mf,
    // and warnings collect in ve. Only three fields are checked, each with 256 as the limit.
    ValidationException ve = new ValidationException();
    String colName = "";
    Object[] args = new Object[] { colName };
    String cstr = ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.constraint");
    MessageFormat mf = new MessageFormat(ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.field"));

    colName = "DataSourceBatchUid";
    args[0] = colName;
    if (!FieldValidationUtility.isValidString(getDataSourceBatchUid(), true, 256))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "PersonBatchUid";
    args[0] = colName;
    if (!FieldValidationUtility.isValidString(getPersonBatchUid(), false, 256))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "GroupBatchUid";
    args[0] = colName;
    if (!FieldValidationUtility.isValidString(getGroupBatchUid(), false, 256))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    // Throws only when a check failed, listing every failing field at once.
    if (ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }

  /**
   * pos is 1-based and must be at least 1: with 0 the index becomes -1, the size test passes and
   * bList.get fails. Links are read from, and added to, the list that getFavoriteLinks returns.
   */
  public BbLink getBbLinkAtPos(int pos)
  {
    List<BbLink> bList = super.getFavoriteLinks();
    pos--;
    BbLink bLink = null;

    // Example: with a list of 1 link, pos 2 becomes index 1, no link is found, and a new one is
    // appended. With pos 3 and only 1 link, empty links are created for the positions before it.
    if (bList.size() >= (pos + 1))
    {
      bLink = bList.get(pos);
    }

    if (bLink == null)
    {
      // Pads with empty links until index pos is the list's end, so bList.add(pos, bLink) appends
      // rather than throwing. With 1 link and pos 3 (index 2), one empty link is added, then the
      // new one goes in at index 2.
      while (bList.size() < pos)
      {
        bList.add(new BbLink());
      }
      bLink = new BbLink();
      bList.add(pos, bLink);
    }

    return bLink;

  }

  private void setLinkDescription(int pos, String val)
  {
    getBbLinkAtPos(pos).setDescription(val);
  }

  private void setLinkName(int pos, String val)
  {
    getBbLinkAtPos(pos).setName(val);
  }

  private void setLinkUrl(int pos, String val)
  {
    getBbLinkAtPos(pos).setUrl(val);
  }


  /* (non-Javadoc)
   * @see blackboard.admin.data.course.IMembership#getChildBatchUid()
   */
  @Override
  public String getChildBatchUid()
  {
    // IMembership's child is the person, and its parent, below, is the group.
    return getPersonBatchUid();
  }

  /* (non-Javadoc)
   * @see blackboard.admin.data.course.IMembership#getIdType()
   */
  @Override
  public blackboard.admin.data.course.IMembership.IdType getIdType()
  {
    return IdType.fromInt( _bbAttributes.getInteger("idtype"));
  }

  /* (non-Javadoc)
   * @see blackboard.admin.data.course.IMembership#getParentBatchUid()
   */
  @Override
  public String getParentBatchUid()
  {
    return getGroupBatchUid();
  }

  /* (non-Javadoc)
   * @see blackboard.admin.data.course.IMembership#setChildBatchUid(java.lang.String)
   */
  @Override
  public void setChildBatchUid(String batchUid)
  {
    this.setPersonBatchUid(batchUid);

  }

  /* (non-Javadoc)
   * @see blackboard.admin.data.course.IMembership#setIdType(int)
   */
  @Override
  public void setIdType(int type)
  {
      _bbAttributes.setInteger("idtype", type);
  }

  /* (non-Javadoc)
   * @see blackboard.admin.data.course.IMembership#setParentBatchUid(java.lang.String)
   */
  @Override
  public void setParentBatchUid(String batchUid)
  {
   this.setGroupBatchUid(batchUid);

  }

  /* (non-Javadoc)
   * @see blackboard.admin.data.course.IMembership#setChildBatchUidDirty(boolean)
   */
  @Override
  public void setChildBatchUidDirty(boolean dirty)
  {
    // Sets the person key's dirty flag directly, independent of the clearing done by setUserId;
    // the parent version below does the same for the group key.
    _bbAttributes.getBbAttribute(MembershipDef.PERSON_BATCH_UID).setIsDirty(dirty);
  }

  /* (non-Javadoc)
   * @see blackboard.admin.data.course.IMembership#setParentBatchUidDirty(boolean)
   */
  @Override
  public void setParentBatchUidDirty(boolean dirty)
  {
    _bbAttributes.getBbAttribute(MembershipDef.GROUP_BATCH_UID).setIsDirty(dirty);
  }



  /**
   * Loads the courses referenced by the given memberships and returns their
   * external ids. Courses that cannot be loaded are skipped.
   *
   * @throws PersistenceException
   */
  public static Set<String> getCourseIdsSet(List<?> objList) throws PersistenceException
  {
    // Returns an empty set for a null or empty list. Null entries and objects that are not
    // Membership are skipped, and the set collapses memberships of the same course into one id.
    Set<String> courseIdsSet = new HashSet<String>();
    if (objList != null && objList.size() > 0)
    {
      // One loader serves the whole loop, and it is fetched only when there is something to load.
      CourseSiteLoader loader = CourseSiteLoader.Default.getInstance();
      for (int i = 0; i < objList.size(); i++)
      {
        Object object = objList.get(i);
        if (object != null)
        {
          if (object instanceof Membership)
          {
            String courseBatchUid = ((Membership) object).getGroupBatchUid();
            try
            {
              // The group batch uid is looked up as a course batch uid. Any exception from this
              // load or from reading the Id drops that entry without notice, and a null result is
              // skipped too.
              Course course = loader.load(courseBatchUid);
              if (course != null)
                courseIdsSet.add(course.getId().toExternalString());
            }
            catch (Exception e)
            {
              // skip courses that cannot be loaded
            }
          }
        }
      }
    }
    return courseIdsSet;
  }
}
