package blackboard.cms.platform.contentsystem.data;

import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualSystemException;

import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A content system file. Its contents are read from the document server when asked for, by a
 * reader thread writing into the returned stream.
 */
public class ResourceFileImpl extends ResourceImpl implements ResourceFile
{
  private final String _mimeType;
  private final int _version;
  private final int _versionCount;
  private final int _fileVersion;

  public ResourceFileImpl(FileSystemFile file) throws BridelinException
  {
    super(file);
    _mimeType = file.getFileContentType();
    // _version is the position of the current version in the server's list, not its number. For
    // example, ids {3, 5, 8} with current 8 give version 2, count 3 and file version 8.
    if (file.isRevisionable())
    {
      int[] versions = file.getFileVersionIDs();
      int current = file.getFileVersion();
      // If the current version is not in the list, the file is treated as unversioned in
      // getPermanentVersionedId and getVersions.
      int index = NOT_VERSIONED;
      for (int i = 0; i < versions.length; i++)
      {
        if (versions[i] == current)
        {
          index = i;
        }
      }
      _version = index;
      _versionCount = versions.length;
      _fileVersion = current;
    }
    else
    {
      _version = NOT_VERSIONED;
      _versionCount = NOT_VERSIONED;
      _fileVersion = NOT_VERSIONED;
    }
  }

  @Override
  public Type getType()
  {
    return Type.FILE;
  }

  @Override
  public String getIconURL()
  {
    return "/images/ci/icons/generic_file.gif";
  }

  @Override
  public String getFileTypeDescription()
  {
    return _mimeType;
  }

  @Override
  public String getMimeType()
  {
    return _mimeType;
  }

  /**
   * @return a stream of the file's bytes, filled by a reader thread running as the current user
   */
  @Override
  public InputStream getContents()
  {
    try
    {
      PipedInputStream in = new PipedInputStream();
      PipedOutputStream out = new PipedOutputStream(in);
      // The context is taken on the calling thread because the reader thread has none of its own.
      final Context context = ContextManagerFactory.getInstance().getContext();
      final VirtualInstallation installation = context.getVirtualInstallation();
      CSFileReaderThread reader = new CSFileReaderThread(context, getLocation(), in, out)
      {
        /**
         * The reader runs in a platform context of its own, of the same installation.
         */
        @Override
        public void run()
        {
          ContextManager contextManager = ContextManagerFactory.getInstance();
          // The context is released in the finally block, so it is freed even when reading fails.
          contextManager.setContext(installation);
          try
          {
            super.run();
          }
          finally
          {
            contextManager.releaseContext();
          }
        }
      };
      reader.start();
      // The caller reads while the thread writes. A setup failure below is logged and gives null,
      // which callers must handle.
      return reader.getInputStream();
    }
    catch (IOException | BridelinException | VirtualSystemException e)
    {
      LogServiceFactory.getInstance().logError("Could not read " + getLocation(), e);
      return null;
    }
  }

  @Override
  public int getVersion()
  {
    return _version;
  }

  @Override
  public int getVersionCount()
  {
    return _versionCount;
  }

  /**
   * @return the permanent id followed by "-" and the document server's version number, e.g. "123_1-2"
   */
  @Override
  public String getPermanentVersionedId()
  {
    // The suffix is the server's version number, not the position kept in _version.
    return _version == NOT_VERSIONED ? getPermanentId() : getPermanentId() + "-" + _fileVersion;
  }

  @Override
  public List<ResourceFile> getVersions()
  {
    if (_version == NOT_VERSIONED)
    {
      return new ArrayList<ResourceFile>();
    }
    try
    {
      // A failure is logged and gives an empty list, the same result as an unversioned file.
      return ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().loadAllFileVersions(getLocation());
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Could not load the versions of " + getLocation(), e);
      return new ArrayList<ResourceFile>();
    }
  }
}
