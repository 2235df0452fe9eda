/*
 * Holds a domain's name, batch uid, description, flags and five member collections in the
 * inherited attribute map, keyed by the DomainDef constants. The constructor seeds every key so
 * each getter finds a value. Each collection getter links the stored collection back to this
 * Domain before returning it, which lets the collection read the domain id and manual flag when
 * calculateCollections asks it to recalculate. A manual domain skips recalculation entirely.
 */
package blackboard.platform.security;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.annotation.Cacheable;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

@Cacheable
public class Domain extends BbObject
{
  private static final long serialVersionUID = -3185740305863348939L;

  public static final DataType DATA_TYPE = new DataType(Domain.class);

  @Override
  public DataType getDataType() {
    return DATA_TYPE;
  }

  /**
   * Seeds the strings as empty and the flags as false so a fresh Domain reads cleanly, and starts
   * the admin count at -1. The course and organization collections share the CourseCollection
   * class and differ only by the Type passed in.
   */
  public Domain() {
    _bbAttributes.setString(DomainDef.NAME, "");
    _bbAttributes.setString(DomainDef.BATCH_UID, "");
    _bbAttributes.setString(DomainDef.DESCRIPTION, "");
    _bbAttributes.setBoolean(DomainDef.IS_DEFAULT, false);
    _bbAttributes.setBoolean(DomainDef.IS_MANUAL, false);
    _bbAttributes.setInteger(DomainDef.ADMIN_COUNT, -1);
    _bbAttributes.setObject(DomainDef.COURSE_COLLECTION, new CourseCollection(DomainCollection.Type.Course));
    _bbAttributes.setObject(DomainDef.ORG_COLLECTION, new CourseCollection(DomainCollection.Type.Organization));
    _bbAttributes.setObject(DomainDef.USER_COLLECTION, new UserCollection());
    _bbAttributes.setObject(DomainDef.TAB_COLLECTION, new TabCollection());
    _bbAttributes.setObject(DomainDef.MODULE_COLLECTION, new ModuleCollection());
  }

  public String getBatchUid() {
    return _bbAttributes.getSafeString(DomainDef.BATCH_UID);
  }

  public void setBatchUid(String value) {
    _bbAttributes.setString(DomainDef.BATCH_UID, value);
  }

  public String getName() {
    return _bbAttributes.getSafeString(DomainDef.NAME);
  }

  public void setName(String value) {
    _bbAttributes.setString(DomainDef.NAME, value);
  }

  public String getDescription() {
    return _bbAttributes.getSafeString(DomainDef.DESCRIPTION);
  }

  public void setDescription(String value) {
    _bbAttributes.setString(DomainDef.DESCRIPTION, value);
  }

  public boolean getIsDefault() {
    return _bbAttributes.getBoolean(DomainDef.IS_DEFAULT);
  }

  public boolean isManual() {
    return _bbAttributes.getBoolean(DomainDef.IS_MANUAL);
  }

  public void setManual(Boolean isManual) {
    _bbAttributes.setBoolean(DomainDef.IS_MANUAL, isManual);
  }

  /**
   * Builds a new list on each call in a fixed order: course, organization, user, tab, module.
   * TabGroup has no collection on Domain, so it never appears here.
   */
  public List<DomainCollection> getCollections()
  {
    List<DomainCollection> list = new ArrayList<>();
    list.add(getCourseCollection());
    list.add(getOrgCollection());
    list.add(getUserCollection());
    list.add(getTabCollection());
    list.add(getModuleCollection());
    return (list);
  }

  /**
   * Maps a collection type to the matching getter. TabGroup and Other fall to the default branch
   * and yield null, so callers must handle a null result.
   */
  public DomainCollection getCollection(DomainCollection.Type type)
  {
    switch (type)
    {
      case User:
        return getUserCollection();

      case Course:
        return getCourseCollection();

      case Organization:
        return getOrgCollection();

      case Tab:
        return getTabCollection();

      case Module:
        return getModuleCollection();

      default:
        return null;
    }
  }

  /**
   * The domain is reset on every read, so the returned collection always points at this instance,
   * whatever it referenced before.
   */
  public CourseCollection getCourseCollection() {
    CourseCollection coll = (CourseCollection) _bbAttributes.getObject(DomainDef.COURSE_COLLECTION);
    coll.setDomain(this);
    return coll;
  }

  public CourseCollection getOrgCollection() {
    CourseCollection coll = (CourseCollection) _bbAttributes.getObject(DomainDef.ORG_COLLECTION);
    coll.setDomain(this);
    return coll;
  }

  public UserCollection getUserCollection() {
    UserCollection coll = (UserCollection) _bbAttributes.getObject(DomainDef.USER_COLLECTION);
    coll.setDomain(this);
    return coll;
  }

  public TabCollection getTabCollection() {
    TabCollection coll = (TabCollection) _bbAttributes.getObject(DomainDef.TAB_COLLECTION);
    coll.setDomain(this);
    return coll;
  }
  
  public ModuleCollection getModuleCollection() {
    ModuleCollection coll = (ModuleCollection) _bbAttributes.getObject(DomainDef.MODULE_COLLECTION);
    coll.setDomain(this);
    return coll;
  }
  
  /**
   * Manual domains return before any collection is touched. Otherwise each of the five collections
   * runs its own calculate, and a PersistenceException from any of them propagates and stops the
   * loop at that collection.
   */
  public void calculateCollections() throws PersistenceException {
    if (isManual())
    {
      return;
    }
    
    {
      final DomainCollection[] domainCollections = getCollections().toArray(new DomainCollection[]{});
      
      for (final DomainCollection coll : domainCollections)
      {
        coll.calculate();
      }
    }
  }

  @Override
  public void validate() throws ValidationException {
    List<ValidationWarning> warnings = new ArrayList<ValidationWarning>();
    if (StringUtil.isEmpty(getBatchUid())) {
      warnings.add(new ValidationWarning("null batch_uid"));
    }
    if (StringUtil.isEmpty(getName())) {
      warnings.add(new ValidationWarning("null name"));
    }
    super.validate();
  }

}
