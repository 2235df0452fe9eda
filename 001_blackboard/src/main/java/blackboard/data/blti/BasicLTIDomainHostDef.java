package blackboard.data.blti;

import blackboard.data.IdentifiableDef;

/**
 * Property names used to refer to BasicLTIDomainHost fields; each must equal the def value of the
 * matching column.
 */
public interface BasicLTIDomainHostDef extends IdentifiableDef 
{
  /**
   * Constant identifying the Id of the <code>BasicLTIDomainConfig</code> mapped by this host.
   */
  String BASIC_LTI_DOMAIN_CONFIG_ID ="domainConfigId";

  /**
   * Constant identifying the fully qualified domain name to be associated with this configuration.
   */
  String DOMAIN = "domainName";

  /**
   * Matches the def of the primary_ind column.
   */
  String PRIMARY = "primaryInd";
}
