/*
 * Turns artifact content into display strings for remote calls by delegating to the content
 * system's artifact document manager. Each method returns an empty string for empty input and, on
 * any exception, returns a localized error title plus the exception message instead of throwing.
 * replaceArtifactTagsWithArtifactContent resolves file content first, then passes a non-empty
 * result through the metadata step.
 */
package blackboard.servlet.tags.ajax.facade.contentsystem;

import blackboard.platform.contentsystem.manager.ArtifactDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.StringUtil;

/**
 * DWR Content replacer.
 * 
 *
 */
public class ArtifactContentGetter
{

  /**
   * Builds a new object on every call; the class has no fields, so instances are interchangeable.
   */
  public static ArtifactContentGetter getInstance()
  {
    return new ArtifactContentGetter();
  }
  
  /**
   * Returns the string content for the artifact file replaced with actual artifact file paths
   * @param strContent
   * @param currentFileId
   * @return String
   */
  public String replaceArtifactTagsWithArtifactContent(String strContent, String currentFileId)
  {
    String result = "";
    ArtifactDocumentManager aMgr = ContentSystemServiceExFactory.getInstance().getArtifactDocumentManager();
    if (StringUtil.notEmpty(strContent))
    {
      try
      {
        result = aMgr.getResolvedFileContent(strContent, currentFileId);
        
        // An empty result skips the metadata step, which would only return an empty string anyway.
        if (StringUtil.notEmpty(result))
        {
          // That method catches its own failures, so a metadata error replaces the whole resolved
          // content with error text instead of reaching the catch below.
          result = replaceMetadataArtifactTagsWithContent(result);
        }
      }
      catch(Exception e)
      {
        // The message is markup: the cs_errors bundle's error string, then a colon and an HTML
        // line break, then the exception message.
        String eTitle = BundleManagerFactory.getInstance().getBundle(
            "cs_errors").getString("error")+ ": <br/>";

        result = eTitle + e.getMessage();
      }
    }
    return result;
  }
  
  
  
  public String getResolvedFileContentForArtifact(String strFilePath)
  {
    String result = "";
    ArtifactDocumentManager aMgr = ContentSystemServiceExFactory.getInstance().getArtifactDocumentManager();
    if (!StringUtil.isEmpty(strFilePath))
    {
      try
      {
        // Uses the single-argument overload with no current file id, and no metadata step follows.
        result = aMgr.getResolvedFileContent(strFilePath);
      }
      catch(Exception e)
      {
        String eTitle = BundleManagerFactory.getInstance().getBundle(
            "cs_errors").getString("error")+ ": <br/>";

        result = eTitle + e.getMessage();
      }
    }
    return result;
  }
  
  
  public String replaceMetadataArtifactTagsWithContent(String strContent)
  {
    String result = "";
    ArtifactDocumentManager aMgr = ContentSystemServiceExFactory.getInstance().getArtifactDocumentManager();
    if (!StringUtil.isEmpty(strContent))
    {
      try
      {
        result = aMgr.getMetadataAttributesContent(strContent);
      }
      catch(Exception e)
      {
        String eTitle = BundleManagerFactory.getInstance().getBundle(
            "cs_errors").getString("error")+ ": <br/>";

        result = eTitle + e.getMessage();
      }
    }
    return result;
  }
 

}
