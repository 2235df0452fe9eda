package blackboard.util.filter;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files whose name ends in ".jar" (any case).
 */
public class JarFileFilter implements FileFilter
{
  public boolean accept( File file )
  {
    // Only regular files pass, so a directory named like "x.jar" is rejected.
    return file.isFile() && file.getName().toLowerCase().endsWith( ".jar" );
  }
}
