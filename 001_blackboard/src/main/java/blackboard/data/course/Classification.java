package blackboard.data.course;

import blackboard.data.BbObject;
import blackboard.data.Immutable;
import blackboard.data.ImmutableException;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.intl.LocalizationUtil;

/**
 * A representation of a course classification.
 *
 */
public class Classification extends BbObject implements Immutable
{
  /**
   * Serial version UID
   */
  private static final long serialVersionUID = 5291574488254217714L;

  /**
   * DataType for this object
   */
  public static final DataType DATA_TYPE = new DataType(Classification.class);

  /**
   * message bundle
   */
  public static final String RESOURCE_BUNDLE = "classifications";
  
  /**
   * Flag to indicate whether this object has been set to complete,
   * after which it can no longer be changed.
   */
  boolean _bIsComplete = false;

  /**
   * Creates a new Classification object. All Blackboard data objects should have a public zero-argument
   * constructor.
   */
  public Classification()
  {
    // Every attribute is registered here with a default, so the safe getters return the unset id,
    // an empty string or 0 instead of failing on a fresh object.
    super();
    _bbAttributes.setId(ClassificationDef.DATA_SOURCE_ID, Id.UNSET_ID);
    _bbAttributes.setString(ClassificationDef.TITLE, null);
    _bbAttributes.setString(ClassificationDef.BATCH_UID, null);
    _bbAttributes.setInteger(ClassificationDef.ROW_STATUS, 0);
    _bbAttributes.setId(ClassificationDef.PARENT_ID, Id.UNSET_ID);
    // The parent object starts unset; getParent returns whatever was last stored through
    // setParent.
    _bbAttributes.setBbObject(ClassificationDef.PARENT);
  }

  /**
   * Gets the batch uid. This is the logical key for the Classification.
   * @return Batch uid.
   */
  public String getBatchUid()
  {
    return _bbAttributes.getSafeString(ClassificationDef.BATCH_UID);
  }

  /**
   * Sets the batch uid.
   * @param strBatchUid Batch uid.
   */
  public void setBatchUid(String strBatchUid)
  {
    // Once setComplete has been called, every setter throws ImmutableException, and the attribute
    // is left unchanged.
    assertIsNotComplete();
    _bbAttributes.setString(ClassificationDef.BATCH_UID, strBatchUid);
  }

  /**
   * Gets the data source.
   * @return Data source.
   */
  public Id getDataSourceId()
  {
    return _bbAttributes.getSafeId(ClassificationDef.DATA_SOURCE_ID);
  }

  /**
   * Sets the data source.
   * @param iDataSourceId Data source.
   */
  public void setDataSourceId(Id iDataSourceId)
  {
    assertIsNotComplete();
    _bbAttributes.setId(ClassificationDef.DATA_SOURCE_ID, iDataSourceId);
  }

  /**
   * Gets the id of the parent Classification object.
   */  
  public Id getParentId()
  {
    return _bbAttributes.getSafeId(ClassificationDef.PARENT_ID);
  }
  
  /**
   * Sets the id of the parent Classification object.
   */  
  public void setParentId(Id iParentId)
  {
    assertIsNotComplete();
    _bbAttributes.setId(ClassificationDef.PARENT_ID, iParentId);
  }
  
  /**
   * Gets the unlocalized title of this classification.
   * @return Title of this classification
   */
  public String getPersistentTitle()
  {
    return _bbAttributes.getSafeString(ClassificationDef.TITLE);
  }
  
  /**
   * Gets the title of this classification localized for the user's current locale.
   * @return Title of this classification
   */
  public String getTitle()
  {
    // The stored title is used as a key into the classifications bundle, so the persistent title
    // must be a bundle key and not display text.
    return LocalizationUtil.getBundleString(
      RESOURCE_BUNDLE,
      getPersistentTitle());
  }  
  
  /**
   * Sets the unlocalized title of this classification.
   * @param strTitle Unlocalized title for this classification
   */  
  public void setTitle(String strTitle)
  {
    assertIsNotComplete();
    _bbAttributes.setString(ClassificationDef.TITLE, strTitle);
  }
  
  /**
   * Gets the parent Classification of this one. 
   * @return parent Classification
   */
  public Classification getParent()
  {
    return (Classification) _bbAttributes.getBbObject(ClassificationDef.PARENT);
  }

  /**
   * Sets the parent Classification object and the parent id to match it.
   * @param parent New parent.
   */
  public void setParent(Classification parent)
  {
    // The completeness check runs first, so a completed object keeps both the parent id and the
    // parent object unchanged.
    assertIsNotComplete();
    // The parent id is kept in step with the parent object; a null parent resets the id to the
    // unset id, not to null.
    if (parent != null)
      setParentId(parent.getId());
    else 
      setParentId(Id.UNSET_ID);
    _bbAttributes.setBbObject(ClassificationDef.PARENT, parent);
  }

  @Override
  public DataType getDataType() {
    return DATA_TYPE;
  }

  @Override
  public void setComplete() {
    // There is no way to clear this flag again; the object stays read-only for the rest of its
    // life.
    _bIsComplete = true;
  }

  private final void assertIsNotComplete() throws ImmutableException
  {
    if (_bIsComplete)
      throw new ImmutableException();
  }
}
