package blackboard.admin.cxutil;

import blackboard.persist.Id;
import blackboard.platform.contentsystem.data.ICSResourceLink.StorageType;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.StringUtil;

/**
 * Represents a content system resource. Keeps track of the course id CS resource belongs to,
 * the course content id (if it is attached) that may or may not be all reachable, bridelin id that is embeded
 * in the content, the status of the resource (link), and possibly the item (an attached file) name.
 *
 */
public class CSResource
{
  public static final String GENERIC_PARENT_TYPE_KEY = "cx.import.copy.link.component.name.course.item";
  private final Id _courseId;
  private final String _bridelinId;
  private final String _parentTitle;
  private final String _parentTypeKey;
  private final String _attachedResourceName;
  private final CSStatus _status;
  private final StorageType _storageType;
  private Id _parentId;
  

  /**
   * Sets the parent id, may be empty if this is just an embeded resource (does not belong to any table such as course content and is just
   * embedded in the description, html, or text files).
   *
   * @param courseId     the course id the resource belongs to
   * @param parentId     the course content id if it exists
   * @param parentTitle   the title of the item the content with this resource resides. e.g. referencing def content
   * @param parentTypeKey the resource bundle key for the item type the resource is located.
   * @param bridelinId     the bridelin id if allocated
   * @param attachedResourceName the item/file name that is attached
   * @param storageType  StorageType
   * @param status       the status of the resource (link)
   */
  protected CSResource(Id courseId,
                       Id parentId,
                       String parentTitle,
                       String parentTypeKey,
                       String bridelinId,
                       String attachedResourceName,
                       CSStatus status,
                       StorageType storageType)
  {
    // Course id and status are required because getStatusMessage dereferences the status and every
    // registered link needs a valid course; parent id, title and bridelin id may be null.
    if (!Id.isValid(courseId) || (status == null))
    {
      throw new IllegalArgumentException("Invalid course id and status passed in to CSResource.");
    }

    _courseId = courseId;
    _parentId = parentId;
    _bridelinId = bridelinId;
    _parentTitle = parentTitle;
    _parentTypeKey = parentTypeKey;
    // Storage type is stored as given; CSResultSet substitutes PUBLIC for null before building
    // resources.
    _storageType = storageType;
    _attachedResourceName = attachedResourceName;
    _status = status;
  }

  /**
   * Each status carries three bundle keys: a heading, a message for attached files and a message
   * for embedded links. The attached and embedded messages take three arguments: parent type name,
   * parent name and resource id.
   */
  public enum CSStatus
  {
    Succeeded("cx.import.copy.link.success.heading",
              "cx.import.copy.link.success.attached.item.report",
              "cx.import.copy.link.success.embedded.item.report"),
    FileNotFound("cx.import.copy.link.broken.file.not.exist.heading",
                 "cx.import.copy.link.broken.file.not.exist.attached.item.report",
                 "cx.import.copy.link.broken.file.not.exist.embedded.item.report"),
    InsufficientPermission("cx.import.copy.link.broken.invalid.permission.heading",
                           "cx.import.copy.link.broken.invalid.permission.attached.item.report",
                           "cx.import.copy.link.broken.invalid.permission.embedded.item.report"),
    /**
     * This heading key has no "cx.import." prefix, unlike every other key in this enum, so it
     * resolves against a different key in the bundle.
     */
    OtherException("copy.link.broken.other.exceptions.heading",
                   "cx.import.copy.link.broken.other.exceptions.attached.item.report",
                   "cx.import.copy.link.broken.other.exceptions.embedded.item.report");

    private String _titleResourceKey;
    private String _attachedItemStatusResourceKey;
    private String _embeddedItemStatusResourceKey;

    CSStatus(String titleResourceKey,
             String attachedItemStatusResourceKey,
             String embeddedItemStatusResourceKey)
    {
      _titleResourceKey = titleResourceKey;
      _attachedItemStatusResourceKey = attachedItemStatusResourceKey;
      _embeddedItemStatusResourceKey = embeddedItemStatusResourceKey;
    }

    public String getTitleResourceKey()
    {
      return _titleResourceKey;
    }

    public String getAttachedItemStatusResourceKey()
    {
      return _attachedItemStatusResourceKey;
    }

    public String getEmbeddedItemStatusResourceKey()
    {
      return _embeddedItemStatusResourceKey;
    }
  }

  /**
   * Builds the report line for this resource. A null bundle falls back to the content_exchange
   * bundle, so callers that format many resources should pass one in to avoid a lookup per call.
   */
  public String getStatusMessage(BbResourceBundle bundle)
  {

    if (bundle == null)
    {
      bundle = BundleManagerFactory.getInstance().getBundle("content_exchange");
    }

    String messageKey = _status.getEmbeddedItemStatusResourceKey();
    String csResourceId = _bridelinId;
    // A non-empty attached name switches to the attached-item message and shows the file name
    // instead of the bridelin id.
    if (StringUtil.notEmpty(_attachedResourceName))
    {
      messageKey = _status.getAttachedItemStatusResourceKey();
      csResourceId = _attachedResourceName;
    }

    String parentName = _parentTitle;
    // Parent name falls back from title to the external form of the parent id, then to an empty
    // string, so the message argument is never null.
    if(StringUtil.isEmpty(parentName))
    {
      if(Id.isValid(_parentId))
      {
        parentName = _parentId.toExternalString();  
      }
      else
      {
        parentName = "";
      }
    }
    
    // _parentTypeKey is used unchecked here; CSResultSet always supplies GENERIC_PARENT_TYPE_KEY
    // when its key is empty.
    String parentTypeName = bundle.getString(_parentTypeKey);
    
    String message = bundle.getString(messageKey, new String[] {parentTypeName, parentName, csResourceId});

    return message;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public Id getParentId()
  {
    return _parentId;
  }

  public String getBridelinId()
  {
    return _bridelinId;
  }

  public StorageType getStorageType()
  {
    return _storageType;
  }

  /**
   * Mutable so CSResultSet.setParentId can attach resources recorded before their parent item was
   * saved.
   */
  public void setParentId(Id id)
  {
    _parentId = id;
  }
}
