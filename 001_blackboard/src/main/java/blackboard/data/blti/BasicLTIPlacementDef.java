package blackboard.data.blti;

import blackboard.data.IdentifiableDef;

/**
 * Property names for BasicLTIPlacement fields; each must equal the def value of the matching
 * column. allow_grading_ind has no def and so no constant here.
 */
public interface BasicLTIPlacementDef extends IdentifiableDef 
{
  /**
   * Constant identifying the Id of the <code>BasicLTIDomainConfig</code> mapped by this placement.
   */
  String BASIC_LTI_DOMAIN_CONFIG_ID = "domainConfigId";

  /**
   * Constant identifying the name to be associated with this placement.
   */
  String NAME = "name";
  
  /**
   * Constant identifying the description to be associated with this placement.
   */
  String DESCRIPTION = "description";
  
  /**
   * Constant identifying the icon file for this placement.
   */
  String ICON = "icon";
  
  /**
   * Constant identifying the handle to be associated with this placement.
   */
  String HANDLE = "handle";
  
  /**
   * Constant identifying the type of placement.
   */
  String TYPE = "type";

  /**
   * Constant identifying the url to be used by the remote tool provider.
   */
  String URL = "url";

  /**
   * Constant identifying the key to be used by the remote tool provider.
   */
  String KEY = "authKey";

  /**
   * Constant identifying the secret to be used by the remote tool provider.
   */
  String SECRET = "authSecret";

  /**
   * Constant identifying the custom parameters to be added to the request to the remote tool provider
   */
  public static final String CUSTOM_PARAMETERS = "customParameters";
}
