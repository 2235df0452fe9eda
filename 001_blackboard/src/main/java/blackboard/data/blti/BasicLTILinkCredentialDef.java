package blackboard.data.blti;

import blackboard.data.IdentifiableDef;

/**
 * Property names for BasicLTILinkCredential fields; each must equal the def value of the matching
 * column.
 */
public interface BasicLTILinkCredentialDef extends IdentifiableDef 
{
  /**
   * Constant identifying the Id of the <code>Content</code> tagged by this credential.
   */
  String CONTENT_ID = "contentId";

  /**
   * Constant identifying the key to be used by the remote tool provider.
   */
  String KEY = "authKey";

  /**
   * Constant identifying the secret to be used by the remote tool provider.
   */
  String SECRET = "authSecret";
}
