package blackboard.util.zip;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtilEx;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the zip utilities that can also extract archives.
 */
public abstract class UnzipUtil extends BaseZipUtil
{
  /**
   * Extracts the archive into the target directory.
   *
   * @return the entries that failed to extract; the others are extracted.
   */
  public abstract ZipResult unzip( File file, File targetDir ) throws IOException;

  /**
   * Writes one extracted entry. A failure to write is logged and recorded in the result rather
   * than thrown, so the other entries are still extracted.
   *
   * @param overwrite false to leave an existing file alone (recorded as an error)
   */
  protected void writeFile( InputStream is, File targetFile, byte[] buf, boolean overwrite, ZipResult result )
  {
    if ( targetFile.exists() && !overwrite )
    {
      result.addError( "File already exists: " + targetFile.getPath() );
      return;
    }
    OutputStream os = null;
    try
    {
      File parent = targetFile.getParentFile();
      if ( parent != null )
      {
        // This creates missing parents, so a file entry does not depend on its directory entry
        // coming first.
        FileUtilEx.mkdirs( parent );
      }
      os = new BufferedOutputStream( new FileOutputStream( targetFile ) );
      // Reads until read returns -1. For a ZipInputStream that is the end of the current entry.
      for ( int n = is.read( buf ); n >= 0; n = is.read( buf ) )
      {
        os.write( buf, 0, n );
      }
      flushAndClose( os );
      // Clearing os after a successful close stops the finally block from closing it a second
      // time.
      os = null;
    }
    catch ( IOException e )
    {
      LogServiceFactory.getInstance().logError( "Unable to extract " + targetFile.getPath(), e );
      result.addError( targetFile.getPath() + ": " + e.getMessage() );
    }
    finally
    {
      // os is still set only when writing failed. A close error is then dropped because the
      // failure is already recorded.
      if ( os != null )
      {
        try
        {
          os.close();
        }
        catch ( IOException e )
        {
          // the write failed already and is recorded
        }
      }
    }
  }
}
