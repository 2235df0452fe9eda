/*
 * Resolves "review" tokens to the reviewer's name. The methods crumb_id, id, name and
 * reviewer_name, matched case-insensitively, all return the name formatted for the current locale.
 * When the review has no reviewer, they return the "deleted_author" text from the clp_evidencearea
 * bundle. Other methods return null.
 */
package blackboard.util.resolver;

import blackboard.base.NestedRuntimeException;
import blackboard.data.user.User;
import blackboard.platform.contentarea.Review;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;

public class ReviewResolver implements ResolverComponent
{
  private final Review _review;
  

  public ReviewResolver(Review p_review)
  {
    _review = p_review;
  }
  
  
  public String[] getKeys()
  {
    return new String[] { "review" };
  }

  
  public String resolve(String p_method, String[] p_attributes)
  {
    try
    {
      if("crumb_id".equalsIgnoreCase(p_method) || "id".equalsIgnoreCase(p_method)
          || "name".equalsIgnoreCase(p_method) || "reviewer_name".equalsIgnoreCase(p_method))
      {
        User user = _review.getReviewer();
        if(user != null)
        {
          return LocaleManagerFactory.getInstance().getLocale().formatName(
              user, BbLocale.Name.DEFAULT);
        }
        else
        {
          return BundleManagerFactory.getInstance().getBundle(
              "clp_evidencearea").getString("deleted_author");
        }
      }
      else
      {
        return null;
      }
    }
    catch(Exception e)
    {
      // Any exception, such as one from a null review, is wrapped unchecked and ends the whole
      // resolve call.
      throw new NestedRuntimeException(e);
    }
  }
  
}
