package blackboard.cms.platform.contentsystem.data;

import blackboard.platform.contentsystem.data.artifact.ArtifactFile;

import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemFile;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An artifact: a content system file holding the text (HTML) of a learning object, read when the
 * artifact is loaded.
 */
public class ArtifactFileImpl extends ResourceFileImpl implements ArtifactFile
{
  private final String _content;

  public ArtifactFileImpl(FileSystemFile file) throws BridelinException
  {
    super(file);
    // The whole file is read into memory when the object is built. Malformed UTF-8 sequences
    // become replacement characters.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    file.getFileContent(out);
    _content = new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  @Override
  public String getContent()
  {
    return _content;
  }
}
