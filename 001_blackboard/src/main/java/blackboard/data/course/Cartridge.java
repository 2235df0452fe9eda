/*
 * Describes a content cartridge, with identifier, publisher, title, license text, request URL,
 * serial number, numeric institution and organization ids, and a cartridge-or-epack type, all kept
 * in the inherited attribute map. Several getters carry @Length limits. validate reads these
 * through the validator service and combines them with required-field checks on the identifier and
 * publisher name. validate throws a single ValidationException holding every problem it found, so
 * one call reports all errors together.
 */
package blackboard.data.course;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.service.ValidatorFactory;

@PublicAPI
public class Cartridge
  extends BbObject
{
  private static final long serialVersionUID = -6267827899050255757L;
  public static final DataType DATA_TYPE = new DataType(Cartridge.class);
  
  public Cartridge()
  {
    this._bbAttributes.setString("Identifier", null);
    this._bbAttributes.setString("PublisherName", null);
    this._bbAttributes.setString("Title", null);
    this._bbAttributes.setString("Description", null);
    // New cartridges start as CARTRIDGE, through Type.DEFAULT.
    this._bbAttributes.setBbEnum("Type", Type.DEFAULT);
    this._bbAttributes.setString("LicenseText", null);
    // Both numeric ids start at 0.
    this._bbAttributes.setLong("InstId", 0L);
    this._bbAttributes.setLong("OrgId", 0L);
    this._bbAttributes.setString("RequestUrl", null);
    this._bbAttributes.setString("Secret", null);
    this._bbAttributes.setString("SerialNo", null);
  }
  
  /**
   * This max length is not applied by the setter. It is enforced only when validate runs the
   * validator, which reads these getter annotations, so an over-long value is accepted until then.
   */
  @Length(max=50, message="course.cartridge.validation.column.identifier.length")
  public String getIdentifier()
  {
    return this._bbAttributes.getSafeString("Identifier");
  }
  
  public void setIdentifier(String strIdentifier)
  {
    this._bbAttributes.setString("Identifier", strIdentifier);
  }
  
  @Length(max=333, message="course.cartridge.validation.column.publishername.length")
  public String getPublisherName()
  {
    return this._bbAttributes.getSafeString("PublisherName");
  }
  
  public void setPublisherName(String strPublisherName)
  {
    this._bbAttributes.setString("PublisherName", strPublisherName);
  }
  
  @Length(max=255, message="course.cartridge.validation.column.title.length")
  public String getTitle()
  {
    return this._bbAttributes.getSafeString("Title");
  }
  
  public void setTitle(String strTitle)
  {
    this._bbAttributes.setString("Title", strTitle);
  }
  
  public String getDescription()
  {
    return this._bbAttributes.getSafeString("Description");
  }
  
  public void setDescription(String strDescription)
  {
    this._bbAttributes.setString("Description", strDescription);
  }
  
  public String getLicenseText()
  {
    return this._bbAttributes.getSafeString("LicenseText");
  }
  
  public void setLicenseText(String oLicense)
  {
    this._bbAttributes.setString("LicenseText", oLicense);
  }
  
  public long getInstId()
  {
    return this._bbAttributes.getSafeLong("InstId");
  }
  
  public void setInstId(long longInstId)
  {
    this._bbAttributes.setLong("InstId", longInstId);
  }
  
  public long getOrgId()
  {
    return this._bbAttributes.getSafeLong("OrgId");
  }
  
  public void setOrgId(long longOrgId)
  {
    this._bbAttributes.setLong("OrgId", longOrgId);
  }
  
  @Length(max=1000, message="course.cartridge.validation.column.requesturl.length")
  public String getRequestUrl()
  {
    return this._bbAttributes.getSafeString("RequestUrl");
  }
  
  public void setRequestUrl(String strRequestUrl)
  {
    this._bbAttributes.setString("RequestUrl", strRequestUrl);
  }
  
  @Length(max=333, message="course.cartridge.validation.column.secret.length")
  public String getSecret()
  {
    return this._bbAttributes.getSafeString("Secret");
  }
  
  public void setSecret(String strSecret)
  {
    this._bbAttributes.setString("Secret", strSecret);
  }
  
  @Length(max=40, message="course.cartridge.validation.column.serialno.length")
  public String getSerialNo()
  {
    return this._bbAttributes.getSafeString("SerialNo");
  }
  
  public void setSerialNo(String strSerialNo)
  {
    this._bbAttributes.setString("SerialNo", strSerialNo);
  }
  
  public Type getType()
  {
    return (Type)this._bbAttributes.getBbEnum("Type");
  }
  
  public void setType(Type eType)
  {
    this._bbAttributes.setBbEnum("Type", eType);
  }
  
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
  
  /**
   * Builds up warnings in a single exception instead of stopping at the first problem, then throws
   * only if anything was added. For example, an empty identifier and a 60-character publisher name
   * produce a required-field warning plus a max-length violation, both thrown together.
   */
  public void validate()
    throws ValidationException
  {
    ValidationException ve = new ValidationException();
    
    String strCartridgeId = getIdentifier();
    String strPublisherName = getPublisherName();
    // Checks both null and empty, so a value that was never set and one set to "" are reported the
    // same way.
    if ((strCartridgeId == null) || (strCartridgeId.length() == 0)) {
      ve.addWarning(new ValidationWarning("Required field not set", 
        "Cartridge Identifier value must be set."));
    }
    if ((strPublisherName == null) || (strPublisherName.length() == 0)) {
      ve.addWarning(new ValidationWarning("Required field not set", 
        "Publisher Name value must be set."));
    }
    // Runs the annotation-driven checks over this object. The resulting violations are added under
    // the maxlength category, with messages from the data_validation bundle.
    ConstraintViolation[] violations = 
      ValidatorFactory.getInstance().validate(this);
    ve.addConstraintViolations("maxlength", violations, 
      BundleManagerFactory.getInstance().getBundle("data_validation"));
    // The exception object is discarded when it holds no warnings, so a valid cartridge returns
    // normally.
    if (ve.getWarnings().size() > 0) {
      throw ve;
    }
  }
  
  public static final class Type
    extends BbEnum
  {
    private static final long serialVersionUID = -3674114633026805923L;
    /**
     * The enum names are short codes. fromExternalString resolves these codes back to constants
     * and throws IllegalArgumentException on an unknown string.
     */
    public static final Type EPACK = new Type("E");
    public static final Type CARTRIDGE = new Type("C");
    /**
     * Must come after CARTRIDGE, because static fields initialize in textual order.
     */
    public static final Type DEFAULT = (Type)defineDefault(CARTRIDGE);
    
    private Type(String enumFieldName)
    {
      super(enumFieldName);
    }
    
    public static Type[] getValues()
    {
      return (Type[])BbEnum.getValues(Type.class);
    }
    
    public static Type fromExternalString(String externalString)
      throws IllegalArgumentException
    {
      return (Type)BbEnum.fromExternalString(externalString, Type.class);
    }
  }
}
