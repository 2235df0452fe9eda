package blackboard.util.resolver;

import blackboard.platform.contentsystem.data.artifact.ArtifactFile;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Handles resolution of all artifact storage.
 *
 * The resolved placeholder is @X@artifact_[id]@X@, where [id] is the method name.
 * An attribute matching the parent id pattern is used as the parent id of the artifact.
 *
 */
public class ArtifactResolver implements ResolverComponent
{
  static final String ARTIFACT_KEY = "artifact";
    
	public ArtifactResolver()
	{
		
	}

  public String[] getKeys()
  {
    return new String[]{ARTIFACT_KEY};
  }

  public String resolve(String method, String[] attributes)
  {
    StringBuilder sb = new StringBuilder("@X@");
    sb.append(ARTIFACT_KEY);
    sb.append("_");
    sb.append(method);
    sb.append("@X@");
    
    String strHTMLData = sb.toString();
    
    String strResult = strHTMLData;  //default value to return if not properly handled or storage not found
    
    // The placeholder always has text, so the emptiness check is always true; the stored-artifact
    // lookup is what actually decides.
    if (!StringUtil.isEmpty(strHTMLData) && ContentSystemServiceExFactory.getInstance().getArtifactDocumentManager()
        .getIsStoredAsArtifact(strHTMLData))
    {
      try
      {
        //Get content using rule defined by Learning Object Service
        String parentId = null;
        if (attributes != null && attributes.length > 0)
        {
          // The first attribute shaped like pid-<digits>-dt-<word>-rid-<digits>_<digits>, with an
          // optional -<digits> suffix, becomes the parent id. find() allows a match anywhere
          // inside the attribute, and the whole attribute is used as the id.
          Pattern pidPattern = Pattern.compile("(pid-)(\\d+)(-dt-)(\\w+)(-rid-)(\\d+_\\d+)-?(\\d*)?");
          
          for (String attr : attributes)
          {
            Matcher pidMatcher = pidPattern.matcher(attr);
            if (pidMatcher.find())
            {
              parentId = attr;
              break;
            }
          }
        }
        
        ArtifactFile af = ContentSystemServiceExFactory.getInstance().getArtifactDocumentManager()
            .getArtifactContentForLearningObject(strHTMLData, true, parentId);
        
        if (af != null)
        {
          strResult = af.getContent();
        }
      }
      catch (Exception e)
      {
        //On failure we go with the @X@artifact_[id]@X@ string built at the start of this method
        LogServiceFactory.getInstance().log("Error in loading Content Artifact file " +
                                    "associated with Learning Object with content " + strHTMLData +
                                    ", and exception message: " + e.getMessage(), LogService.Verbosity.WARNING);
      }
    }
    return strResult;
  }
}
