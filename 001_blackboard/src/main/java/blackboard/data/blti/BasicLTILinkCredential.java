/*
 * Holds the key and secret that one course content item uses with a remote tool provider, in its
 * own table with a reference to the content row. The getters carry the 255-character limits that
 * validation checks. The setters store the values unchanged.
 */
package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.content.Content;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.validation.constraints.Length;

@Table(value = "blti_link_cred")
public class BasicLTILinkCredential extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(BasicLTILinkCredential.class);

  /**
   * Ties the credential to one course content row; the Content reference marks this column as
   * pointing at that table.
   */
  @Column(value = "course_contents_pk1", def = "contentId")
  @RefersTo(Content.class)
  private Id _contentId;

  @Column(value = "auth_key", def = "authKey", multiByte = true)
  private String _key;

  @Column(value = "auth_secret", def = "authSecret", multiByte = true)
  private String _secret;

  public Id getContentId()
  {
    return _contentId;
  }

  public void setContentId(Id contentId)
  {
    this._contentId = contentId;
  }

  @Length(max = 255, message = "validation.key.length", bundle = "blti")
  public String getKey()
  {
    return _key;
  }

  public void setKey(String key)
  {
    this._key = key;
  }

  @Length(max = 255, message = "validation.secret.length", bundle = "blti")
  public String getSecret()
  {
    return _secret;
  }

  public void setSecret(String secret)
  {
    this._secret = secret;
  }

}
