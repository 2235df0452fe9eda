package blackboard.cms.platform.contentsystem.data;

import blackboard.platform.contentsystem.data.ResourceFolder;

import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * A content system folder; its listing holds the names of the children the user may read.
 */
public class ResourceFolderImpl extends ResourceImpl implements ResourceFolder
{
  private final long _quota;
  private final List<String> _listing = new ArrayList<String>();

  public ResourceFolderImpl(FileSystemDirectory dir) throws BridelinException
  {
    super(dir);
    _quota = dir.getDirectoryQuota();
    for (FileSystemEntry child : dir.getReadableDirectoryContents(false))
    {
      String name = child.getName();
      // Only the text after the last '/' is kept, e.g. "/a/b/notes.txt" becomes "notes.txt". A
      // name with no slash is kept whole.
      _listing.add(name.substring(name.lastIndexOf('/') + 1));
    }
  }

  @Override
  public Type getType()
  {
    return Type.FOLDER;
  }

  @Override
  public String getIconURL()
  {
    return "/images/ci/icons/folder_ti.gif";
  }

  @Override
  public String getFileTypeDescription()
  {
    return "Folder";
  }

  /**
   * @return the quota in bytes; 0 when the folder has none
   */
  @Override
  public long getDirectoryQuota()
  {
    // NO_QUOTA is reported as 0, so 0 also means no quota.
    return _quota == FileSystemDirectory.NO_QUOTA ? 0 : _quota;
  }

  @Override
  public List<String> getDirectoryListing()
  {
    return _listing;
  }
}
