/*
 * Models one host name belonging to an LTI domain configuration, with a flag that marks the
 * configuration's primary host. The setter normalizes the domain before it is stored. The getter
 * carries the length rule of 1 to 255 characters that validation applies.
 */
package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.validation.constraints.Length;
import blackboard.util.StringUtil;

@Table(value = "blti_domain_host")
public class BasicLTIDomainHost extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(BasicLTIDomainHost.class);

  @Column(value = "blti_domain_config_pk1", def = "domainConfigId")
  @RefersTo(BasicLTIDomainConfig.class)
  private Id _basicLTIDomainConfigId;

  @Column(value = "domain_name", def = "domainName", multiByte = true)
  private String _domain;

  /**
   * Defaults to false, so isPrimary, which unboxes this field, has a value on a newly built
   * object.
   */
  @Column(value = "primary_ind", def = "primaryInd")
  private Boolean _primary = false;

  public Id getBasicLTIDomainConfigId()
  {
    return _basicLTIDomainConfigId;
  }

  public void setBasicLTIDomainConfigId(Id basicLTIDomainConfigId)
  {
    this._basicLTIDomainConfigId = basicLTIDomainConfigId;
  }

  @Length(min = 1, max = 255, message = "validation.domain.length", bundle = "blti")
  public String getDomain()
  {
    return _domain;
  }

  /**
   * For example, "  Example.COM " is stored as "example.com". Null or empty input stores null
   * rather than an empty string.
   */
  public void setDomain(String domain)
  {
    // ensure that the domain is stored lowercase with no white space
    this._domain = (StringUtil.notEmpty(domain) ? domain.trim().toLowerCase() : null);
  }

  public boolean isPrimary()
  {
    return _primary;
  }

  public void setPrimary(boolean primary)
  {
    this._primary = primary;
  }

}
