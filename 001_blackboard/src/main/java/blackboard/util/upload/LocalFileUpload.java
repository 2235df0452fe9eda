/*
 * Pairs the file name shown to callers with the file that holds the uploaded bytes; writeTo copies
 * that file to the given stream.
 */
package blackboard.util.upload;

import blackboard.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class LocalFileUpload implements FileUpload
{
  private final String _name;

  private final File _file;

  public LocalFileUpload(String name, File file)
  {
    _name = name;
    _file = file;
  }

  @Override
  public String getFileName()
  {
    return _name;
  }

  public File getFile()
  {
    return _file;
  }

  @Override
  public void writeTo(OutputStream out) throws IOException
  {
    FileUtil.writeFileToStream(_file, out);
  }
}
