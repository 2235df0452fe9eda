/*
 * Produces display HTML from formatted text through a WysiwygText bound to a file location and
 * request. The artifact variant also sets an optional parent id, and then, when the enterprise
 * content system license is present, rewrites the text through the content system's artifact and
 * metadata managers.
 */
package blackboard.servlet.util;

import blackboard.base.FormattedText;
import blackboard.data.discussionboard.datamanager.DiscussionboardException;
import blackboard.persist.Id;
import blackboard.platform.LicenseComponent;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.servlet.data.FileLocation;
import blackboard.servlet.data.WysiwygText;
import blackboard.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

public class WysiwygTextUtil
{
  public static String getDisplayText(FormattedText fText, FileLocation fileLocation, HttpServletRequest request, boolean wrapHtml)
  {
    WysiwygText wt = new WysiwygText(fText, fileLocation, request);
    return wt.getDisplayText(wrapHtml);
  }
  
  public static String getArtifactTextForDisplay(FormattedText fText, FileLocation fileLocation, HttpServletRequest request, Id objId)
  {
    WysiwygText wt = new WysiwygText(fText, fileLocation, request);
    // The null check runs first, so isValid is only reached with a non-null id.
    if( null != objId && Id.isValid(objId) )
    {
      wt.setParentId(objId);
    }
    // Display text is always wrapped as HTML here before artifact processing.
    return getArtifactTextForDisplay(wt.getDisplayText(true));    
  }

  public static String getArtifactTextForDisplay(String text)
  {
    // Empty text, or text without the enterprise content system license, is returned unchanged.
    if (!StringUtil.isEmpty(text) && LicenseComponent.ENTERPRISE_CONTENT_SYSTEM.isAvailable())
    {
      ContentSystemServiceEx csSvc = ContentSystemServiceExFactory.getInstance();
      try
      {
        // The artifact pass runs first; its output is what the metadata pass then rewrites.
        text = csSvc.getArtifactDocumentManager().getArtifactTextForLearningObject(text, true);
        text = csSvc.getMetadataManager().getMetadataAttributesContent(text);
      }      
      catch (Exception e)
      {
        // Any content system failure reaches the caller as an unchecked DiscussionboardException.
        throw new DiscussionboardException(e);
      }
    }
    return text;
  }  
}
