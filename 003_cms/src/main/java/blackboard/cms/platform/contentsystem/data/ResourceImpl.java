package blackboard.cms.platform.contentsystem.data;

import blackboard.cms.metadata.impl.MetadataManagerImpl;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.service.ContentSystemService;

import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * A content system resource read from a document server entry. The values are taken when the
 * resource is built, so it stays readable after the document server context is released.
 */
public abstract class ResourceImpl implements Resource
{
  /**
   * All values are copied from the entry here, so a BridelinException from the entry makes
   * construction fail rather than a later getter.
   */
  private final String _location;
  private final String _permanentId;
  private final Calendar _created;
  private final Calendar _modified;
  private final long _size;
  private final String _creator;

  protected ResourceImpl(FileSystemEntry entry) throws BridelinException
  {
    _location = entry.getName();
    _permanentId = entry.getEntryID();
    _created = toCalendar(entry.getCreationTimestamp());
    _modified = toCalendar(entry.getLastUpdateTimestamp());
    _size = entry.getEntrySize();
    _creator = entry.getCreatedByPrincipalID();
  }

  /**
   * @return the file or folder resource of the entry
   */
  public static Resource create(FileSystemEntry entry) throws BridelinException
  {
    // Any entry that is not a file must be a directory, or the cast throws ClassCastException.
    if (entry instanceof FileSystemFile)
    {
      return new ResourceFileImpl((FileSystemFile) entry);
    }
    return new ResourceFolderImpl((FileSystemDirectory) entry);
  }

  private static Calendar toCalendar(Timestamp ts)
  {
    if (ts == null)
    {
      return null;
    }
    // Each call builds a new Calendar in the default time zone and locale; only the instant in
    // milliseconds is carried over.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(ts.getTime());
    return cal;
  }

  @Override
  public Calendar getCreatedDate()
  {
    return _created;
  }

  @Override
  public Calendar getModifiedDate()
  {
    return _modified;
  }

  @Override
  public long getFileSize()
  {
    return _size;
  }

  @Override
  public String getPermanentURL()
  {
    return ContentSystemService.WEBDAV_SERVLET_PATH + ResourceURL.CONTENT_SYSTEM_UID_SERVLET_PATH + getPermanentId();
  }

  @Override
  public String getPermanentId()
  {
    return _permanentId;
  }

  @Override
  public String getViewURL()
  {
    return ContentSystemService.WEBDAV_SERVLET_PATH + ServletUtil.string2HttpSafe(_location);
  }

  @Override
  public String getBaseName()
  {
    // Returns everything after the last slash. A location with no slash is returned whole, since
    // lastIndexOf gives -1. A trailing slash gives "".
    return _location.substring(_location.lastIndexOf('/') + 1);
  }

  @Override
  public String getLocation()
  {
    return _location;
  }

  @Override
  public String getParentPath()
  {
    int slash = _location.lastIndexOf('/');
    // A last slash at index 0, or none at all, gives the root: "/a.txt" gives "/", and
    // "/courses/c1/a.txt" gives "/courses/c1".
    return slash <= 0 ? "/" : _location.substring(0, slash);
  }

  @Override
  public String getCreator()
  {
    return _creator;
  }

  @Override
  public boolean isValidEntry()
  {
    // An entry read without an id counts as invalid.
    return _permanentId != null;
  }

  /**
   * @return the id "_&lt;entry&gt;_&lt;store&gt;" made of the permanent id
   */
  @Override
  public Id getId() throws PersistenceException
  {
    // With permanent id "123_1" the id string is "_123_1".
    return Id.generateId(DATA_TYPE, "_" + _permanentId);
  }

  /**
   * @return the values of the resource's alignment metadata attributes, kept by its location or by
   *         its permanent id ("xid-" path)
   */
  @Override
  public List<String> getAlignments() throws PersistenceException
  {
    List<String> alignments = new ArrayList<String>();
    MetadataManagerImpl metadata = new MetadataManagerImpl();
    // Alignments may be stored under either key, so both are read, location first. A value kept
    // under both keys appears twice in the result.
    for (String path : new String[] { _location, ResourceURL.CONTENT_SYSTEM_UID_KEY + _permanentId })
    {
      for (Map.Entry<String, String> attribute : metadata.loadAttributes(path).entrySet())
      {
        if (attribute.getKey().startsWith(MetadataManagerImpl.SOG_ATTRIBUTE_PREFIX))
        {
          alignments.add(attribute.getValue());
        }
      }
    }
    return alignments;
  }

  @Override
  public String toString()
  {
    return getType() + " " + _location;
  }
}
