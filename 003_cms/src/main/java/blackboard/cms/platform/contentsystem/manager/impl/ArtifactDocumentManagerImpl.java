package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.cms.artifact.SaveArtifactException;
import blackboard.cms.platform.contentsystem.data.ArtifactFileImpl;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.data.artifact.ArtifactFile;
import blackboard.platform.contentsystem.manager.ArtifactDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The document manager with the Artifact Storage: the text of a learning object saved as an HTML
 * file of the content system and referred to from the object's text by the placeholder
 * "@X@artifact_&lt;permanent id&gt;@X@".
 */
public class ArtifactDocumentManagerImpl extends DocumentManagerImpl implements ArtifactDocumentManager
{
  public static final String PLACEHOLDER_PREFIX = "@X@artifact_";
  public static final String PLACEHOLDER_SUFFIX = "@X@";
  private static final Pattern PLACEHOLDER = Pattern.compile("@X@artifact_([^@]+)@X@");

  /** System registry keys switching the Artifact Storage and its browsing on. */
  public static final String ARTIFACT_AVAILABLE_KEY = "cs_artifact_available";
  public static final String ARTIFACT_DISCOVERY_AVAILABLE_KEY = "cs_artifact_discovery_available";

  public static String toPlaceholder(String permanentId)
  {
    return PLACEHOLDER_PREFIX + permanentId + PLACEHOLDER_SUFFIX;
  }

  /**
   * @return the artifact of the permanent id, or null when there is none (or it may not be read)
   */
  protected ArtifactFile loadArtifact(final String permanentId, boolean checkPermissions)
  {
    try
    {
      // Without the permission check, the lookup runs with the admin security manager. A found
      // entry that is not a file gives null, the same as a missing one.
      return withContext(!checkPermissions, new ContextAction<ArtifactFile>()
      {
        public ArtifactFile run(Context ctx) throws Exception
        {
          FileSystemEntry entry = findOrNull(ResourceURL.CONTENT_SYSTEM_UID_KEY + permanentId, ctx);
          return entry instanceof FileSystemFile ? new ArtifactFileImpl((FileSystemFile) entry) : null;
        }
      });
    }
    catch (FileSystemException e)
    {
      // Failures are logged at debug level and read as "no artifact", so callers cannot tell a
      // missing artifact from an unreadable one.
      LogServiceFactory.getInstance().logDebug("Could not load artifact " + permanentId, e);
      return null;
    }
  }

  @Override
  public boolean getIsStoredAsArtifact(String text)
  {
    if (StringUtil.isEmpty(text))
    {
      return false;
    }
    Matcher matcher = PLACEHOLDER.matcher(text);
    // Only the first placeholder in the text counts, and it is looked up with the admin security
    // manager.
    return matcher.find() && loadArtifact(matcher.group(1), false) != null;
  }

  @Override
  public ArtifactFile getArtifactContentForLearningObject(String text, boolean checkPermissions, String parentId)
  {
    if (StringUtil.isEmpty(text))
    {
      return null;
    }
    Matcher matcher = PLACEHOLDER.matcher(text);
    return matcher.find() ? loadArtifact(matcher.group(1), checkPermissions) : null;
  }

  @Override
  public String getArtifactTextForLearningObject(String text, boolean checkPermissions)
  {
    return resolve(text, null, checkPermissions);
  }

  /**
   * Replaces each placeholder by its artifact's content, except the one of the skipped id;
   * placeholders of missing artifacts stay.
   */
  private String resolve(String text, String skippedId, boolean checkPermissions)
  {
    if (StringUtil.isEmpty(text))
    {
      return text;
    }
    Matcher matcher = PLACEHOLDER.matcher(text);
    StringBuffer result = new StringBuffer();
    while (matcher.find())
    {
      String id = matcher.group(1);
      // The skipped id keeps its placeholder, so a file does not inline itself. Placeholders
      // inside an inserted content are not resolved, because the matcher runs over the original
      // text only.
      ArtifactFile artifact = id.equals(skippedId) ? null : loadArtifact(id, checkPermissions);
      // quoteReplacement keeps '$' and '\' in the content literal; unquoted, appendReplacement
      // would read them as group references.
      matcher.appendReplacement(result, Matcher.quoteReplacement(artifact == null ? matcher.group() : artifact.getContent()));
    }
    matcher.appendTail(result);
    return result.toString();
  }

  @Override
  public boolean isContentArtifactEnabled()
  {
    return SystemRegistryUtil.getBoolean(ARTIFACT_AVAILABLE_KEY, false);
  }

  @Override
  public boolean isContentArtifactDiscoveryEnabled()
  {
    // Discovery counts only when the Artifact Storage itself is on; both keys default to false.
    return isContentArtifactEnabled() && SystemRegistryUtil.getBoolean(ARTIFACT_DISCOVERY_AVAILABLE_KEY, false);
  }

  /**
   * Saves the text as "&lt;title&gt;.html" in the folder; an existing artifact of that name is
   * replaced only with overwrite, otherwise saving fails with a SaveArtifactException as cause.
   */
  @Override
  public String saveArtifactForTools(final String title, final String path, String type, final String text,
                                     final Boolean overwrite, String entryId) throws FileSystemException
  {
    return withContext(false, new ContextAction<String>()
    {
      public String run(Context ctx) throws Exception
      {
        FileSystemDirectory folder = findDirectory(path, ctx);
        String name = removeInvalidEntryNameCharacters(title) + ".html";
        // A null overwrite counts as false.
        boolean replace = Boolean.TRUE.equals(overwrite);
        // The name is checked before creating, so the caller gets the SaveArtifactException as
        // cause. withContext rolls back and rethrows this FileSystemException unchanged.
        if (!replace && findOrNull(join(folder.getName(), name), ctx) != null)
        {
          throw new FileSystemException("Could not save the artifact",
                                        new SaveArtifactException("An artifact named " + name + " exists in " + path));
        }
        FileSystemFile file = createFile(ctx, folder, name, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)),
                                         replace);
        // The placeholder carries the id of the newly stored file.
        return toPlaceholder(file.getEntryID());
      }
    });
  }

  @Override
  public String getResolvedFileContent(String content, String currentFileId) throws Exception
  {
    return resolve(content, currentFileId, true);
  }

  @Override
  public String getResolvedFileContent(final String filePath) throws Exception
  {
    ArtifactFile artifact = withContext(false, new ContextAction<ArtifactFile>()
    {
      public ArtifactFile run(Context ctx) throws Exception
      {
        return new ArtifactFileImpl(findFile(filePath, ctx));
      }
    });
    // The file's own id is skipped so that a placeholder of itself stays in its content.
    return resolve(artifact.getContent(), artifact.getPermanentId(), true);
  }

  /**
   * @return the text followed by the metadata of each artifact it refers to
   */
  @Override
  public String getMetadataAttributesContent(String content) throws Exception
  {
    if (StringUtil.isEmpty(content))
    {
      return content;
    }
    StringBuilder result = new StringBuilder(content);
    Matcher matcher = PLACEHOLDER.matcher(content);
    // An artifact referred to twice has its metadata appended twice.
    while (matcher.find())
    {
      // Unreadable artifacts add nothing. A metadata failure for one artifact is logged and the
      // others are still appended.
      ArtifactFile artifact = loadArtifact(matcher.group(1), true);
      if (artifact != null)
      {
        try
        {
          result.append(ContentSystemServiceExFactory.getInstance().getMetadataManager()
              .getMetadataAttributesContent(artifact.getLocation()));
        }
        catch (PersistenceException e)
        {
          LogServiceFactory.getInstance().logDebug("No metadata for " + artifact.getLocation(), e);
        }
      }
    }
    return result.toString();
  }
}
