package blackboard.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Loading and storing properties files.
 */
public class PropertiesUtil
{
  private PropertiesUtil()
  {
  }

  public static Properties loadFromFile( File file ) throws IOException
  {
    Properties props = new Properties();
    try ( InputStream in = new FileInputStream( file ) )
    {
      // load reads ISO-8859-1. Other characters must appear as Unicode escapes in the file.
      props.load( in );
    }
    return props;
  }

  /**
   * Stores the properties in the file, with the comment as header.
   */
  public static void writeToFile( Properties props, File file, String comment ) throws IOException
  {
    // The file is overwritten, not appended to.
    try ( OutputStream out = new FileOutputStream( file ) )
    {
      // store writes a timestamp comment after the header and escapes characters outside Latin-1.
      props.store( out, comment );
    }
  }
}
