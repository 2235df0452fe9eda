/*
 * Serves Velocity template streams by reading files from the renderers directory under a root set
 * through the static setRootDir. Every loader instance shares that one directory, and setRootDir
 * must run before any lookup.
 */
package blackboard.db.schema.taskdefs;

import blackboard.platform.resource.TemplateLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;

public class SchemaTemplateLoader extends TemplateLoader
{
  private static File _dir = null;
  
  
  /* (non-Javadoc)
   * @see blackboard.platform.resource.TemplateLoader#init(org.apache.commons.collections.ExtendedProperties)
   */
  @Override
  public void init(ExtendedProperties configuration)
  {
  }

  
  public static void setRootDir(File dir)
  {
    _dir = new File(dir, "base/config/internal/renderers");
  }
  
  
  /* (non-Javadoc)
   * @see blackboard.platform.resource.TemplateLoader#getResourceStream(java.lang.String)
   */
  @Override
  public InputStream getResourceStream(String resourceName) throws ResourceNotFoundException
  {
    File file = new File(_dir, resourceName);
    // canRead is false for both missing and unreadable files, so both cases are reported as not
    // found; the catch below covers a file that disappears after this check.
    if(!file.canRead())
      throw new ResourceNotFoundException("Template file not found.");
    
    try
    {
      return(new FileInputStream(file));
    }
    catch(FileNotFoundException e)
    {
      throw new ResourceNotFoundException(e);
    }
  }
}
