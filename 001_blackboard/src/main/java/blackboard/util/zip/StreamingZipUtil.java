package blackboard.util.zip;

import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts archives by reading them as a stream, for archives that ZipFile cannot open.
 */
public class StreamingZipUtil extends UnzipUtil
{
  public static final StreamingZipUtil Default = new StreamingZipUtil();

  @Override
  public ZipResult unzip( File file, File targetDir ) throws IOException
  {
    ZipResult result = new ZipResult();
    byte[] byteBuf = new byte[ FILE_BUFFER_LENGTH ];
    // The canonical path gets a trailing separator, so the prefix check below cannot match a
    // sibling such as "/tmp/out2" for "/tmp/out".
    String targetDirPath = targetDir.getCanonicalPath();
    if ( !targetDirPath.endsWith( File.separator ) )
    {
      targetDirPath += File.separator;
    }
    ZipInputStream zis = new ZipInputStream( new BufferedInputStream( new FileInputStream( file ) ) );
    try
    {
      for ( ZipEntry zipEntry = zis.getNextEntry(); zipEntry != null; zipEntry = zis.getNextEntry() )
      {
        File targetFile = new File( targetDir, FileUtil.formatPath( zipEntry.getName() ) );
        String filePath = targetFile.getCanonicalPath();
        // This rejects entries whose canonical path leaves the target, such as "../x". The second
        // test lets through an entry that names the target directory itself.
        if ( !filePath.startsWith( targetDirPath ) && !( filePath + File.separator ).equals( targetDirPath ) )
        {
          throw new IOException( "Zip entry is outside of the target directory: " + zipEntry.getName() );
        }
        if ( zipEntry.isDirectory() )
        {
          FileUtilEx.mkdirs( targetFile );
        }
        else
        {
          // Overwrite is false, so an entry whose file already exists is recorded as an error and
          // not written.
          writeFile( zis, targetFile, byteBuf, false, result );
        }
        zis.closeEntry();
      }
    }
    finally
    {
      IOUtil.silentClose( zis );
    }
    return result;
  }
}
