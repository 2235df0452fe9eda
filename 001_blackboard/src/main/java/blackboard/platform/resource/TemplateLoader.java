/*
 * Velocity resource loader that reads template files from a directory on disk. That directory is a
 * base path resolved under a base directory, which defaults to the Blackboard directory when none
 * is given. init computes the directory and must run before any lookup. Every file access runs in
 * a privileged block.
 */
package blackboard.platform.resource;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

public class TemplateLoader extends ResourceLoader
{
  public TemplateLoader()
  {
    this("config/internal/renderers");
  }

  public TemplateLoader(String basePath)
  {
    _basePath = basePath;
  }

  public TemplateLoader(File baseDir, String basePath)
  {
    this(basePath);
    // A base directory set here is kept by init instead of the Blackboard directory.
    _baseDir = baseDir;
  }

  @Override
  public void init(ExtendedProperties ep)
  {
    if (null == _baseDir)
    {
      _baseDir = ConfigurationServiceFactory.getInstance().getBlackboardDir();
    }
    _baseTemplateDir = new File(_baseDir, _basePath);
  }

  @Override
  public InputStream getResourceStream(final String resourceName)
      throws ResourceNotFoundException
  {
    final String myResourceName = resourceName;
    try
    {
      // doPrivileged lets the file access succeed under a security manager even when
      // less-privileged callers are on the stack.
      return AccessController.doPrivileged(new PrivilegedExceptionAction<InputStream>()
      {
        @Override
        public InputStream run() throws Exception
        {
          final File file = getFile(myResourceName);
          // A missing or unreadable file raises ResourceNotFoundException inside the block; the
          // catch below replaces it with a new one that has a generic message.
          if (!file.canRead())
          {
            throw new ResourceNotFoundException("Template file not found.");
          }

          return new FileInputStream(file);
        }
      });

    }
    catch (final Exception exc)
    {
      LogService log = LogServiceFactory.getInstance();
      log.logDebug("privileged block failed", exc);
      // Every failure reaches Velocity as ResourceNotFoundException, and the cause appears only in
      // the debug log.
      throw new ResourceNotFoundException("The template file could not be loaded.");
    }
  }

  @Override
  public long getLastModified(final Resource resource)
  {
    final Resource myResource = resource;
    try
    {
      return AccessController.doPrivileged(new PrivilegedExceptionAction<Long>()
      {
        @Override
        public Long run() throws Exception
        {
          File file = getFile(myResource.getName());
          if (file.canRead())
          {
            return file.lastModified();
          }
          // A missing or unreadable file reports 0 as its modification time.
          return 0L;
        }
      }).longValue();
    }
    catch (Exception exc)
    {
      LogService log = LogServiceFactory.getInstance();
      log.logDebug("privileged block failed", exc);
      return 0;
    }
  }
  
  @Override
  public boolean isSourceModified(final Resource resource)
  {
    final Resource myResource = resource;
    try
    {
      return AccessController.doPrivileged(
          new PrivilegedExceptionAction<Boolean>()
          {
            @Override
            public Boolean run() throws Exception
            {
              File file = getFile(myResource.getName());
              if (file.canRead())
                return file.lastModified() != myResource.getLastModified();
              return true;
            }
          })
          .booleanValue();
    }
    catch (Exception exc)
    {
      LogService log = LogServiceFactory.getInstance();
      log.logDebug("privileged block failed", exc);
      // An unreadable file and any failure in the block are both reported as modified.
      return true;
    }
  }

  private File getFile(String resourceName)
  {
    // resourceName is joined to the template directory as given, so "a/b.vm" resolves to
    // {templateDir}/a/b.vm.
    return new File(_baseTemplateDir, resourceName);
  }

  private final String _basePath;
  private File _baseDir = null;
  private File _baseTemplateDir = null;
}
