/*
 * Person adds admin bookkeeping on top of User: row and record status, data-source and replacement
 * batch UIDs, a raw user name and a source string, all kept in the inherited _bbAttributes map
 * under string keys. The constructor seeds these defaults. setUserName stores both a raw and a
 * lower-cased name, and can fill in a placeholder password. The batch UID and data source id
 * setters each clear the other's dirty flag. validate checks every field against a length limit,
 * and a few fields against format rules, gathering warnings into one ValidationException thrown at
 * the end. The placeholder password comes from a lazily loaded nested holder that all instances
 * share.
 */
package blackboard.admin.data.user;

import blackboard.admin.data.FieldValidationUtility;
import blackboard.admin.data.IAdminObject;
import blackboard.admin.snapshot.config.ConfigurationManager;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.text.MessageFormat;
import java.util.regex.Pattern;

/**
 * <code>Person</code> represents an institution user. <code>Person</code>
 * extends the <code>User</code> class and adds several convenient properties.
 */
@PublicAPI
public class Person extends User implements IAdminObject
{
  /**
	 * A fixed 'serialVersionUID' keeps serialized instances of older versions readable.
	 */
	private static final long serialVersionUID = 5461116043053155776L;

	/**
	 * Seeds the admin defaults in the inherited attribute map: null batch UIDs, a null raw user
	 * name, and DEFAULT row and record status. It calls reset only after every default is in
	 * place.
	 */
	public Person()
  {
    // Removes any RowStatus attribute present after the User constructor ran, so the setBbEnum
    // call below adds it afresh holding an IAdminObject.RowStatus value that getRowStatus can
    // cast.
    _bbAttributes.removeBbAttribute("RowStatus");
    _bbAttributes.setString("DataSourceBatchUid", null);
    _bbAttributes.setString("ReplacementBatchUid", null);

    _bbAttributes.setBbEnum("RowStatus", IAdminObject.RowStatus.DEFAULT);
    _bbAttributes.setBbEnum("RecStatus", IAdminObject.RecStatus.DEFAULT);


    _bbAttributes.setString("RawUserName", null);
    _bbAttributes.reset();
  }

  /**
   * Stores the raw user name and its lower-cased form. If no password is set yet,
   * a placeholder password is assigned without marking it dirty.
   *
   *@param  strUserName  The new userName value
   */
  public void setUserName( String strUserName )
  {
    // RawUserName keeps the caller's case while UserName holds the lower-cased form, so "JSmith"
    // is stored as "JSmith" and "jsmith". toLowerCase uses the default locale, and a null name
    // sets both to null.
    _bbAttributes.setString("RawUserName", strUserName);
    _bbAttributes.setString("UserName", strUserName != null ? strUserName.toLowerCase() : null);

    // The placeholder is set only when a name is given and no password value exists yet, so this
    // method never replaces an existing password.
    if(strUserName != null && _bbAttributes.getBbAttribute("Password").getValue() == null) {
      _bbAttributes.setString("Password",  RandomPasswordHolder.PLACEHOLDER_PASSWORD);
      // Clears the Password dirty flag so the placeholder is not flagged as a changed value.
      _bbAttributes.getBbAttribute("Password").setIsDirty(false);
    }
  }

  // Interface methods
  public IAdminObject.RowStatus getRowStatus()
  {
    // Casts whatever enum is stored under RowStatus; the constructor seeds it with
    // RowStatus.DEFAULT, so a fresh Person returns that default.
    return (IAdminObject.RowStatus)_bbAttributes.getBbEnum("RowStatus");
  }

  public void setRowStatus( IAdminObject.RowStatus eRowStatus )
  {
    _bbAttributes.setBbEnum("RowStatus", eRowStatus);
  }

  public IAdminObject.RecStatus getRecStatus()
  {
    return (IAdminObject.RecStatus)_bbAttributes.getBbEnum("RecStatus");
  }

  public void setRecStatus( IAdminObject.RecStatus eRecStatus )
  {
    _bbAttributes.setBbEnum("RecStatus", eRecStatus);
  }

  public String getDataSourceBatchUid()
  {
    return(_bbAttributes.getSafeString("DataSourceBatchUid"));
  }

  public void setDataSourceBatchUid( String batchUid )
  {
    _bbAttributes.setString("DataSourceBatchUid", batchUid);
    // Setting the batch UID clears the DataSourceId dirty flag, and setDataSourceId does the
    // reverse, so each setter leaves the other field of the pair unflagged.
    _bbAttributes.getBbAttribute("DataSourceId").setIsDirty(false);
  }

  public void setDataSourceId(Id iDataSourceId)
  {
    _bbAttributes.setId("DataSourceId", iDataSourceId);
    _bbAttributes.getBbAttribute("DataSourceBatchUid").setIsDirty(false);
  }

  public String getReplacementBatchUid()
  {
    return(_bbAttributes.getSafeString("ReplacementBatchUid"));
  }

  public void setReplacementBatchUid( String batchUid )
  {
    _bbAttributes.setString("ReplacementBatchUid", batchUid);
  }

  /**
   * Sets the sourcedidSource attribute of the Person object.
   *
   * @param sourcedidSource The new sourcedidSource value
   */
  public void setSourcedidSource(String sourcedidSource)
  {
    // Stored under the attribute key "source", which getSourcedidSource reads back with getString.
    _bbAttributes.setString("source", sourcedidSource);
  }

  /**
   * Gets the sourcedidSource attribute of the Person object
   *
   * @return The sourcedidSource value
   */
  public String getSourcedidSource()
  {
    return(_bbAttributes.getString("source"));
  }

  @Override
  public void validate() throws ValidationException
  {
    // Each failing field adds one warning to ve instead of throwing, so a single call reports
    // every bad field at once.
    ValidationException ve = new ValidationException();
    String colName = "";
    // args holds a reference to the String, not to the variable, so each check below must assign
    // args[0] itself. Changing colName alone would leave the message naming the previous field.
    Object[] args = {colName};

    //database constraint high level phrase
    String cstr = ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.constraint");

    //generic field phrase
    MessageFormat mf = new MessageFormat(ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.field"));

    colName = "DataSourceBatchUid";
    args[0] = colName;
    // The middle argument to isValidString differs per field: true here and for MiddleName,
    // Password and most contact fields, false for ReplacementBatchUid, BatchUid, UserName,
    // GivenName and FamilyName. The last argument is the length limit, 256 here.
    if(!FieldValidationUtility.isValidString(getDataSourceBatchUid(), true, 256))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    // Replacement Batch UID is only checked if it has been set (marked dirty).
    if (getBbAttributes().getBbAttribute("ReplacementBatchUid").getIsDirty())
    {
    colName = "ReplacementBatchUid";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getReplacementBatchUid(), false, 256))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }
    }

    colName = "BatchUid";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getBatchUid(), false, 256))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "UserName";
    args[0] = colName;
    String userName = getUserName();
    // The pattern matches any one of space, &, #, +, <, >, %, =, backslash or slash. It is handed
    // to containsInvalidCharacters, and either that result or the 50-character check adds a single
    // warning for UserName.
    Pattern p = Pattern.compile("[ &#+<>%=\\\\/]");
    if(!FieldValidationUtility.isValidString(userName, false, 50) || FieldValidationUtility.containsInvalidCharacters(userName, p))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "Password";
    args[0] = colName;
    // Password allows up to 400 characters, the widest limit in this method; a placeholder set by
    // setUserName is checked like any other value.
    if(!FieldValidationUtility.isValidString(getPassword(), true, 400))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "GivenName";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getGivenName(), false, 100))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "MiddleName";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getMiddleName(), true, 100))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "FamilyName";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getFamilyName(), false, 100))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "Title";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getTitle(), true, 100))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "OtherName";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getOtherName(), true, 100))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "Suffix";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getSuffix(), true, 100))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "Street1";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getStreet1(), true, 100))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "Street2";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getStreet2(), true, 100))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "City";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getCity(), true, 50))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "State";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getState(), true, 50))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "ZipCode";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getZipCode(), true, 50))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "Country";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getCountry(), true, 50))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "HomePhone1";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getHomePhone1(), true, 50))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "HomeFax";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getHomeFax(), true, 50))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "MobilePhone";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getMobilePhone(), true, 50))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "Email";
    args[0] = colName;
    // Format checks run only when the length check passed, the address is non-null and non-empty,
    // and the Email attribute is dirty. An address whose attribute is not dirty is only
    // length-checked.
    if (!FieldValidationUtility.isValidString(getEmailAddress(), true, 100))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }
    else if (getEmailAddress() != null && StringUtil.notEmpty(getEmailAddress()))
    {
      if (getBbAttributes().getBbAttribute("Email").getIsDirty())
      {
        String email = getEmailAddress();
        char[] charBuffer = email.toCharArray();
        // An address without "@", such as "jsmith", gets one warning and skips the ASCII check,
        // while "j@x" moves on to it.
        if (getEmailAddress().indexOf("@") == -1)
        {
          ve.addWarning(new ValidationWarning(mf.format(args), cstr));
        }
        else
        {
          for (int i=0;i<charBuffer.length;i++)
          {
            if (!FieldValidationUtility.isAscii(getEmailAddress()))
            {
              ve.addWarning(new ValidationWarning(mf.format(args), cstr));
              // The break stops after the first warning, so a non-ASCII address adds exactly one
              // warning however long it is.
              break;
            }
          }
        }
      }
    }

    colName = "Company";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getCompany(), true, 100))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "Department";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getDepartment(), true, 100))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "JobTitle";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getJobTitle(), true, 100))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "BusinessPhone1";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getBusinessPhone1(), true, 50))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "BusinessFax";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getBusinessFax(), true, 50))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "HomePhone2";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getHomePhone2(), true, 50))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "BusinessPhone2";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getBusinessPhone2(), true, 50))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "WebPage";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getWebPage(), true, 100))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "CDRomDriveMac";
    args[0] = colName;
    if(!FieldValidationUtility.isValidString(getCDRomDriveMac(), true, 20))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    colName = "CDRomDrivePC";
    args[0] = colName;
    // CDRomDrivePC is limited to a single character.
    if(!FieldValidationUtility.isValidString(getCDRomDrivePC(), true, 1))
    {
      ve.addWarning(new ValidationWarning(mf.format(args), cstr));
    }

    // Thrown only when at least one warning was collected; a Person with no failing field returns
    // normally.
    if(ve.getWarnings().size() > 0) throw(ve);
  }

  /**
   * Initialization-on-demand holder idiom
   */
  private static final class RandomPasswordHolder
  {
    /**
     * The JVM initializes this holder on first access to one of its fields. The UUID and its hash
     * are therefore made once, on the first setUserName call that needs the placeholder, and every
     * Person shares them afterwards.
     */
    private static final String RANDOM_PASSWORD = UuidFactory.createFormattedUuid();
    /**
     * PLACEHOLDER_PASSWORD is the SecurityUtil.getHashValue result for the random UUID, so the
     * stored placeholder is that result rather than the UUID itself.
     */
    private static final String PLACEHOLDER_PASSWORD = SecurityUtil.getHashValue(RANDOM_PASSWORD);
  }
}
