/*
 * Describes a file attached to a blog entry, read from the blog_entry_files_vw view with its name,
 * optional link name, byte size, modification time and file record id. getSizeKB turns the byte
 * count into tenths of a kilobyte. getDisplayName prefers the link name. getUrl builds an encoded
 * path under the blog's web root for the current course, using the owning entry's blog id, which
 * getEntry loads through the entry DAO.
 */
package blackboard.platform.blog;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.content.ContentFile;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.blog.impl.BlogEntryDAO;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.BlogFileManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.UrlUtil;

import java.util.Calendar;

@Table("blog_entry_files_vw")
public class BlogEntryFile extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(BlogEntryFile.class);

  public Id getBlogEntryId()
  {
    return _blogEntryId;
  }

  public void setBlogEntryId(Id blogEntryId)
  {
    _blogEntryId = blogEntryId;
  }

  public Id getFileId()
  {
    return _fileId;
  }

  public void setFileId(Id fileId)
  {
    _fileId = fileId;
  }

  public Calendar getModifiedDate()
  {
    return _modifiedDate;
  }

  public void setModifiedDate(Calendar modifiedDate)
  {
    _modifiedDate = modifiedDate;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public long getSize()
  {
    return _size;
  }

  public void setSize(long size)
  {
    _size = size;
  }

  public float getSizeKB()
  {
    // size in KB rounded to one decimal place, never less than 0.1
    float kbSize = (float)(_size / 102.4);
    // Dividing by 102.4 gives tenths of a KB, so rounding and then dividing by ten leaves one
    // decimal place; e.g. 1536 bytes gives 15.0, rounds to 15, and is returned as 1.5.
    kbSize = Math.round(kbSize);
    // Sizes of 51 bytes or fewer, including zero, round to no tenths and are shown as 0.1; e.g. 40
    // bytes gives 0.39, which rounds to 0.
    if (kbSize == 0f)
    {
      return 0.1f;
    }
    else
    {
      return kbSize / 10f;
    }
  }

  public String getLinkName()
  {
    return _linkName;
  }

  public void setLinkName(String linkName)
  {
    _linkName = linkName;
  }

  //if a link name has been set, that must be displayed
  //otherwise, display the file name
  public String getDisplayName()
  {
    // A link name made only of whitespace counts as unset, so the file name is used.
    if (_linkName != null && _linkName.trim().length() > 0)
    {
      return _linkName;
    }
    else
    {
      return _name;
    }
  }

  //path must be fully encoded, since we are sending this in a url
  public String getUrl()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    try
    {
      BlogFileManager bMgr = (BlogFileManager)FileSystemServiceFactory.getInstance()
          .getFileManager(Blog.DATA_TYPE);

      // The path is the blog's web root for the current course, then the literal post segment, the
      // entry's external id and the file name. The whole path is encoded afterwards for use in a
      // URL.
      String path = bMgr.getWebRootDirectory(ctx.getCourseId(), getEntry().getBlogId()) + "post";
      path += "/" + getBlogEntryId().toExternalString() + "/" + _name;
      return UrlUtil.encodePathSafeUrl(path);
    }
    catch (FileSystemException e)
    {
      LogServiceFactory.getInstance().logError("could not create ur;"
          + " path for blog entry file id:" + getId().toExternalString(), e);
    }
    // A file system failure is logged and yields an empty string in place of a URL.
    return "";
  }

  private BlogEntry getEntry()
  {
    if(_entry != null)
    {
      return _entry;
    }
    // A missing entry yields null, and a persistence runtime failure is rethrown wrapped in an
    // unchecked RuntimeException.
    try
    {
      return BlogEntryDAO.get().loadById(_blogEntryId);
    }
    catch (KeyNotFoundException knfe)
    {
      return null;
    }
    catch (PersistenceRuntimeException pre)
    {
      throw new RuntimeException(pre);
    }
  }

  @Column("blog_entry_pk1")
  @RefersTo(BlogEntry.class)
  private Id _blogEntryId;

  @Column("file_name")
  private String _name;

  @Column("link_name")
  private String _linkName;

  @Column("file_size")
  private long _size;

  @Column("dtmodified")
  private Calendar _modifiedDate;

  @Column("files_pk1")
  @RefersTo(ContentFile.class)
  private Id _fileId;
  
  private BlogEntry _entry;
}
