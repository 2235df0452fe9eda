package blackboard.data.content;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.Id;
import blackboard.platform.validation.constraints.Length;

/**
 * Represents the base class for a ContentFile.
 */
public abstract class AbstractContentFile extends BbObject
{

  /**
   * Enum to indicate how the file is stored.
   *
   */
  public static final class StorageType extends BbEnum
  {
    public static final StorageType LOCAL = new StorageType("LOCAL");
    public static final StorageType CS = new StorageType("CS");
    /**
     * LOCAL is registered as the default through defineDefault, and the constructor below uses it
     * for new files.
     */
    public static final StorageType DEFAULT = (StorageType)defineDefault(LOCAL);

    /**
     * The constructor is private, so LOCAL and CS are the only instances.
     */
    private StorageType(final String enumFieldName)
    {
      super(enumFieldName);
    }

    /**
     * The name of the field holding this value, as toFieldName.
     */
    public String getFieldName()
    {
      return toFieldName();
    }

    public static StorageType[] getValues()
    {
      return (StorageType[])BbEnum.getValues(StorageType.class);
    }

    /**
     * Throws IllegalArgumentException when the string matches no defined value.
     */
    public static StorageType fromExternalString(final String externalString)
        throws IllegalArgumentException
    {
      return (StorageType)BbEnum.fromExternalString(externalString, StorageType.class);
    }

    public static StorageType fromFieldName(final String fieldName)
    {
      return (StorageType)BbEnum.fromFieldName(fieldName, StorageType.class);
    }
  }

  private static final long serialVersionUID = -1689559082813740039L;

  /**
   * Defaults give a zero-byte, non-recycled, locally stored file with no name and no content link.
   */
  public AbstractContentFile()
  {
    _bbAttributes.setBoolean("IsRecycled", false);

    // Size is in bytes and starts at 0; setSize does not check the value it is given.
    _bbAttributes.setLong("Size", 0L);
    _bbAttributes.setBbEnum("StorageType", StorageType.DEFAULT);
    // The Action default comes from ContentFile.Action, not from this class.
    _bbAttributes.setBbEnum("Action", ContentFile.Action.DEFAULT);
    _bbAttributes.setString("Name", null);
    _bbAttributes.setString("LinkName", null);
    _bbAttributes.setId("ContentId", Id.UNSET_ID);
  }

  /**
   * Returns the storage type.
   * 
   * @see StorageType
   */
  public StorageType getStorageType()
  {
    return (StorageType)_bbAttributes.getBbEnum("StorageType");
  }

  /**
   * Sets the storage type.
   * 
   * @see StorageType
   */
  public void setStorageType(final StorageType storageType)
  {
    _bbAttributes.setBbEnum("StorageType", storageType);
  }

  /**
   * Returns the size of the file in bytes.
   */
  public long getSize()
  {
    return _bbAttributes.getSafeLong("Size");
  }

  /**
   * Sets the size of the file in bytes.
   * 
   * @param size file size
   */
  public void setSize(final long size)
  {
    _bbAttributes.setLong("Size", size);
  }

  /**
   * Returns the name of the file.
   */
  @Length(max = 500, message = "content.file.filename.length")
  public String getName()
  {
    return _bbAttributes.getSafeString("Name");
  }

  /**
   * Sets the name of the file.
   */
  public void setName(final String strName)
  {
    _bbAttributes.setString("Name", strName);
  }

  /**
   * Returns the link name of the file.
   */
  @Length(max = 255, message = "content.file.linkname.length")
  public String getLinkName()
  {
    return _bbAttributes.getSafeString("LinkName");
  }

  /**
   * Sets the link name of the file.
   */
  public void setLinkName(final String strLinkName)
  {
    _bbAttributes.setString("LinkName", strLinkName);
  }
}
