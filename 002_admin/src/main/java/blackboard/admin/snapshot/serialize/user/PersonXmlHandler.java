package blackboard.admin.snapshot.serialize.user;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.datasource.DataSource;
import blackboard.admin.data.user.Person;
import blackboard.admin.data.user.PersonXmlDef;
import blackboard.admin.integration.IntegrationImportContext;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.serialize.XmlHandler;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.admin.snapshot.util.TimeFormat;
import blackboard.data.BbAttributes;
import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

/**
 * This class is the XML handler class for the person xml.
 */
public class PersonXmlHandler extends XmlHandler implements PersonXmlDef
{
  public static final String XML_REGISTRY = "person";
  private static final String CONTROLLED_SETTINGS = "person.bb.controlled.fields";
  /**
   * Keys are lowercased XML element names; only presence matters. A listed element's value is
   * still copied onto the person, but its attribute is not flagged dirty, so an update leaves that
   * field alone.
   */
  private final Map<String, String> _ovrMap = new HashMap<String, String>();
  /**
   * Per-record parse state: the "street" key counts street elements seen so far, and the "adr" key
   * marks that an address element has closed. It is emptied in release().
   */
  private final Map<String, String> _encounteredElements = new HashMap<String, String>();
  private Person _obj;
  private String _activeElement;
  private Attributes _activeAttributes;
  private BbAttributes _bbAttribs;
  private boolean _bEncrypt;

  @Override
  public void init(Authority authority)
  {
    super.init(authority);
    // This is read before the early return below, so password hashing follows the setting even
    // when no controlled fields are configured.
    _bEncrypt = ConversionUtility.getBoolean(authority.getConfigurationManager().getSetting("encrypt.password"));
    String tmp = authority.getConfigurationManager().getSetting(CONTROLLED_SETTINGS);
    // With no controlled-fields setting, nothing is ignored and the delimited column mapping is
    // skipped.
    if(StringUtil.isEmpty(tmp))
      return;
    StringTokenizer tkn = new StringTokenizer(tmp, ",");
    while(tkn.hasMoreElements())
    {
      String txt = (String) tkn.nextElement();
      // Lowercased so lookups match _activeElement, which startElement also lowercases.
      _ovrMap.put(txt.toLowerCase(), "ignore");
    }

    initDelimitedXmlMapping();
  }

  /*
   * Processes the delimited xml mapping. Determines which fields to allow and which to
   * not allow during the import.
   */
  private void initDelimitedXmlMapping()
  {
    handleDelimitedArrayXmlMapping(PersonDelimitedParser.BB_DATA_COLUMN_LIST);
    handleDelimitedArrayXmlMapping(PersonDelimitedParser.EE_DATA_COLUMN_LIST);
  }

  /*
   * Processes the delimited array for xml mapping. Determines which fields to allow and which to
   * not allow during the import.
   */
  private void handleDelimitedArrayXmlMapping(String[] elementList)
  {
    for(int cnt = 0; cnt < elementList.length; cnt++)
    {
      String value = elementList[cnt];
      if(null == value || (value.length() == 0))
        continue;
      // Only a column whose name appears in the controlled-fields setting is translated into the
      // XML element it feeds.
      if(!_ovrMap.containsKey(value.toLowerCase()))
        continue;

      // The column's position, not its name, picks the XML element. Several positions share one
      // element: 8, 9, 10, 25, 26, 33 and 34 all map to "tel", so controlling any one phone column
      // ignores every tel element. Positions 41, 42 and anything past 44 add nothing.
      switch (cnt)
      {
        case 0: _ovrMap.put("systemrole", "ignore");break;
        case 1: _ovrMap.put("id", "ignore");break;
        case 2: _ovrMap.put("userid", "ignore");break;
        case 3: _ovrMap.put("password", "ignore");break;
        case 4: _ovrMap.put("prefix", "ignore");break;
        case 5: _ovrMap.put("given", "ignore");break;
        case 6: _ovrMap.put("other", "ignore");break;
        case 7: _ovrMap.put("family", "ignore");break;
        case 8: _ovrMap.put("tel", "ignore");break;
        case 9: _ovrMap.put("tel", "ignore");break;
        case 10: _ovrMap.put("tel", "ignore");break;
        case 11: _ovrMap.put("x_bb_contact_indicator", "ignore");break;
        case 12: _ovrMap.put("email", "ignore");break;
        case 13: _ovrMap.put("x_bb_email_indicator", "ignore");break;
        case 14: _ovrMap.put("bday", "ignore");break;
        case 15: _ovrMap.put("street", "ignore");break;
        case 16: _ovrMap.put("street", "ignore");break;
        case 17: _ovrMap.put("locality", "ignore");break;
        case 18: _ovrMap.put("region", "ignore");break;
        case 19: _ovrMap.put("pcode", "ignore");break;
        case 20: _ovrMap.put("country", "ignore");break;
        case 21: _ovrMap.put("x_bb_address_indicator", "ignore");break;
        case 22: _ovrMap.put("x_bb_company", "ignore");break;
        case 23: _ovrMap.put("x_bb_company_department", "ignore");break;
        case 24: _ovrMap.put("x_bb_job_title", "ignore");break;
        case 25: _ovrMap.put("tel", "ignore");break;
        case 26: _ovrMap.put("tel", "ignore");break;
        case 27: _ovrMap.put("x_bb_work_indicator", "ignore");break;
        case 28: _ovrMap.put("x_bb_public_indicator", "ignore");break;
        case 29: _ovrMap.put("x_bb_studentid", "ignore");break;
        case 30: _ovrMap.put("institutionrole", "ignore");break;
        case 31: _ovrMap.put("x_bb_row_status", "ignore");break;
        case 32: _ovrMap.put("gender", "ignore");break;
        case 33: _ovrMap.put("tel", "ignore");break;
        case 34: _ovrMap.put("tel", "ignore");break;
        case 35: _ovrMap.put("x_bb_webpage", "ignore");break;
        case 36: _ovrMap.put("x_bb_education_level", "ignore");break;
        case 37: _ovrMap.put("x_bb_available", "ignore");break;
        case 38: _ovrMap.put("x_bb_datasource_key", "ignore");break;
        case 39: _ovrMap.put("x_bb_settings", "ignore");break;
        case 40: _ovrMap.put("x_bb_replacementkey", "ignore");break;
        case 43: _ovrMap.put("other", "ignore");break;
        case 44: _ovrMap.put("suffix", "ignore");break;
        default:
      }
    }

  }

  /**
   * This method is used to start the processing of the top level element.
   *
   * @param uri     URI
   * @param localName local name
   * @param name    element
   * @param atts    Attributes for the element
   */
  @Override
  public void startElement(String uri, String localName, String name, Attributes atts)
  {
    // A person element begins a new record. With no recstatus attribute, the status field name "4"
    // is used.
    if(name.equalsIgnoreCase(XML_REGISTRY))
    {
      _obj = new Person();
      _bbAttribs = _obj.getBbAttributes();
      String recStatus = XmlUtil.getAttributeValue(atts, "recstatus", "4");
      _obj.setRecStatus(IAdminObject.RecStatus.fromFieldName(recStatus, IAdminObject.RecStatus.class));
      return;
    }
    // Every non-person element becomes the target for the following character data and its
    // attributes.
    _activeElement = name.toLowerCase();
    _activeAttributes = atts;
    // The system role takes its dirty flag from the "systemrole" key and the institution role
    // from the "institutionrole" key.
    boolean roleDirtyFlag = !_ovrMap.containsKey("systemrole");
    // These elements carry their data in attributes, so they are handled here at element start
    // rather than in characters().
    if(unMarshallSystemRoleNode(roleDirtyFlag))
      return;
    if(unMarshallInstitutionRoleNode(!_ovrMap.containsKey("institutionrole")))
      return;
    boolean passwordDirtyFlag = !_ovrMap.containsKey("password");
    // "userid" is handled here for its password attribute and again in characters() for its text.
    if(unMarshallUserIdAttributes(passwordDirtyFlag))
      return;
  }

  /**
   * This method is called when characters need to be processed for the XML.
   *
   * @param ch     array of character
   * @param start    Start index
   * @param length   Length to read
   */
  @Override
  public void characters(char ch[], int start, int length)
  {
    // Text before any child element of a person has nothing to be assigned to.
    if(null == _activeElement)
      return;
    String value;
    value = updateCharacterBuffer(ch, start, length).trim();
    // False when the element is controlled. The value is still stored, but it is not marked for
    // update.
    boolean bDirtyFlag = !_ovrMap.containsKey(_activeElement);
    // The first handler that claims the element wins, and the rest are skipped.
    if(unMarshallSourceIdNode(value, bDirtyFlag))
      return;
    if(unMarshallUserIdNode(value, bDirtyFlag))
      return;
    if(unMarshallNameNode(value, bDirtyFlag))
      return;
    if(unMarshallDemographicsNode(value, bDirtyFlag))
      return;
    if(unMarshallEmailNode(value, bDirtyFlag))
      return;
    if(unMarshallTelephoneNodes(value, bDirtyFlag))
      return;
    if(unMarshallAddressNode(value, bDirtyFlag))
      return;
    if(unMarshallExtensionNode(value, bDirtyFlag))
      return;
  }

  /**
   * This method signals the end of processing the top level element.
   *
   * @param uri the uri
   * @param local  local name
   * @param name  name of the element
   */
  @Override
  public IAdminObject endElement(String uri, String local, String name)
  {
    super.endElement(uri, local, name);
    // Once the first adr element closes, later locality, region, pcode and country values are no
    // longer applied, so only the first address fills those fields.
    if(name.equalsIgnoreCase("adr"))
    {
      _encounteredElements.put(name, "1");
    }
    // Only the closing person element hands back the finished record; every other end tag yields
    // null.
    if(name.equalsIgnoreCase(XML_REGISTRY))
      return _obj;
    else
      return null;
  }

  /**
   * This method is used to release the processing of XML and is called when the XML processing
   * ends.
   *
   */
  @Override
  public void release()
  {
    // Clears the street count and the adr marker so the next record starts fresh.
    _obj = null;
    _encounteredElements.clear();
  }

  /**
   * This node is used process the Source ID XML node for the person XML.
   *
   * @param value String value of the xml node
   * @param bFlagDirty boolean value to decide on the state (new/updated)
   */
  protected boolean unMarshallSourceIdNode(String value, boolean bFlagDirty)
  {
    if(_activeElement.equalsIgnoreCase("id"))
    {
      // The batch uid is also kept as the plain "sourcedid_id" attribute.
      _obj.setBatchUid(value);
      _bbAttribs.getBbAttribute("BatchUid").setIsDirty(bFlagDirty);
      _bbAttribs.setString("sourcedid_id", value);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("source"))
    {
      _obj.setSourcedidSource(value);
      _bbAttribs.getBbAttribute("source").setIsDirty(bFlagDirty);
      return true;
    }
    return false;
  }

  /**
   * This node is used process the UserID XML node for the person XML.
   *
   * @param value String value of the xml node
   * @param bFlagDirty boolean value to decide on the state (new/updated)
   */
  protected boolean unMarshallUserIdNode(String value, boolean bFlagDirty)
  {
    if(_activeElement.equalsIgnoreCase("userid"))
    {
      // An empty userid is still claimed but leaves the user name and its dirty flag untouched.
      if(null != value && (value.length() > 0))
      {
        _obj.setUserName(value);
        _bbAttribs.getBbAttribute("UserName").setIsDirty(bFlagDirty);
      }
      // handled
      return true;
    }
    return false;

  }

  /**
   * This node is used process the UserID node for the person XML.
   *
   *
   * @param bDirtyFlag boolean value to decide on the state (new/updated)
   */
  protected boolean unMarshallUserIdAttributes(boolean bDirtyFlag)
  {
    if(_activeElement.equalsIgnoreCase("userid"))
    {
      String password = XmlUtil.getAttributeValue(_activeAttributes, "password", "");
      // An empty or missing password attribute leaves the password unchanged.
      if(password.length() > 0)
      {
        // check the encryption type and then write
        String encrypt = XmlUtil.getAttributeValue(_activeAttributes, "pwencryptiontype", "");
        // A "clear" password is hashed before it is stored. Any other or missing type is stored
        // exactly as supplied.
        if(encrypt.equalsIgnoreCase("clear"))
          _obj.setPassword(ConversionUtility.getHashValue(password));
        else
          _obj.setPassword(password);
        _bbAttribs.getBbAttribute("Password").setIsDirty(bDirtyFlag);
      }
      return true;
    }
    return false;

  }

  /**
   * This node is used process the Name node for the person XML.
   *
   * @param value String value of the name node
   * @param bFlagDirty boolean value to decide on the state (new/updated)
   */
  protected boolean unMarshallNameNode(String value, boolean bFlagDirty)
  {

    // "family" is checked before "other" and "prefix", and the first match ends the search.
    if(_activeElement.equalsIgnoreCase("family"))
    {
      _obj.setFamilyName(value);
      _bbAttribs.getBbAttribute("FamilyName").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("given"))
    {
      _obj.setGivenName(value);
      _bbAttribs.getBbAttribute("GivenName").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("other"))
    {
      _obj.setMiddleName(value);
      _bbAttribs.getBbAttribute("MiddleName").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("prefix"))
    {
      _obj.setTitle(value);
      _bbAttribs.getBbAttribute("Title").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("other"))
      {
        _obj.setOtherName(value);
        _bbAttribs.getBbAttribute("OtherName").setIsDirty(bFlagDirty);
      } else if (_activeElement.equalsIgnoreCase("suffix"))
    {
      _obj.setSuffix(value);
      _bbAttribs.getBbAttribute("Suffix").setIsDirty(bFlagDirty);
    }
    return false;
  }

  /**
   * This node is used process the Demographics node for the person XML.
   *
   * @param value String value of the demographics node
   * @param bFlagDirty boolean value to decide on the state (new/updated)
   */
  protected boolean unMarshallDemographicsNode(String value, boolean bFlagDirty)
  {
    if(_activeElement.equalsIgnoreCase("gender"))
    {
      // The text is parsed as an integer and mapped to a gender value.
      _obj.setGender(_cvUtility.intToGender(XmlUtil.parseInteger(value)));
      _bbAttribs.getBbAttribute("Gender").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("bday"))
    {
      // The birth date text is converted by TimeFormat.stringToCalendar.
      _obj.setBirthDate(TimeFormat.stringToCalendar(value));
      _bbAttribs.getBbAttribute("BirthDate").setIsDirty(bFlagDirty);
      return true;
    }
    return false;
  }

  /**
   * This node is used process the Email node for the person XML.
   *
   * @param value String value of the name node
   * @param bFlagDirty boolean value to decide on the state (new/updated)
   */
  protected boolean unMarshallEmailNode(String value, boolean bFlagDirty)
  {
    if(_activeElement.equalsIgnoreCase("email"))
    {
      _obj.setEmailAddress(value);
      _bbAttribs.getBbAttribute("Email").setIsDirty(bFlagDirty);
      return true;
    }
    return false;
  }

  /**
   * This node is used process the Telephone nodes for the person XML.
   *
   * @param value String value of the node
   * @param bFlagDirty boolean value to decide on the state (new/updated)
   */
  protected boolean unMarshallTelephoneNodes(String value, boolean bFlagDirty)
  {
    // Returning false lets characters() move on to the address handler.
    if(!_activeElement.equalsIgnoreCase("tel"))
      return false;
    // the first attribute holds the telephone type
    if((null == _activeAttributes) || (_activeAttributes.getLength() == 0))
      return true;
    // The phone type is read from the first attribute by position, whatever its name. Types 0 to 6
    // are stored; any other value is silently ignored.
    unMarshallTelephoneNode(value, XmlUtil.parseInteger(_activeAttributes.getValue(0)), bFlagDirty);
    return true;
  }

  /**
   * This method processes the system role XML node and updates the person object.
   *
   * @param bFlagDirty - flag is the attribute is new/update
   */
  protected boolean unMarshallSystemRoleNode(boolean bFlagDirty)
  {
    // Role elements that appear before any person element are not processed.
    if(null == _obj)
      return false;
    if(_activeElement.equalsIgnoreCase("systemrole"))
    {
      String value = XmlUtil.getAttributeValue(_activeAttributes, "systemroletype", "");
      // A missing or empty systemroletype leaves the role and its dirty flag untouched.
      if(value.length() > 0)
      {
        User.SystemRole role = _cvUtility.stringToSystemRole(value);
        if(null != role)
        {
          _obj.setSystemRole(role);
        }
        else
        {
          // A role string that does not convert to a known SystemRole is kept as a raw identifier.
          _obj.setSystemRoleIdentifier(value);
        }
        _bbAttribs.getBbAttribute("SystemRole").setIsDirty(bFlagDirty);
      }
      return true;
    }
    return false;
  }

  /*
   * This method processes the Portal Role i.e. the functional role node.
   */
  protected boolean unMarshallInstitutionRoleNode(boolean bFlagDirty)
  {
    if(null == _obj)
      return false;
    if(_activeElement.equalsIgnoreCase("institutionrole"))
    {
      String value = XmlUtil.getAttributeValue(_activeAttributes, "primaryrole", "");
      // An empty primaryrole changes no role, yet both portal role attributes still get their
      // dirty flag.
      updateInstitutionRole(value);
      _bbAttribs.getBbAttribute("PortalRoleId").setIsDirty(bFlagDirty);
      _bbAttribs.getBbAttribute("PortalRole").setIsDirty(bFlagDirty);

      return true;
    }
    return false;
  }

  private void updateInstitutionRole(String szRole)
  {
    if(null == _obj || StringUtil.isEmpty(szRole))
      return;
    // With SOAP enabled, the raw role string is stored for later resolution and no database lookup
    // happens.
    if(_authority.getConfigurationManager().isSOAPEnabled())
    {
      _obj.getBbAttributes().setString("StringPortalRole", szRole);
      return;
    }
    PortalRole role = null;
    try
    {
      role = _cvUtility.stringToInstitutionRole(szRole);
    }
    catch (ValidationException ve)
    {
      // An unrecognised role falls back to the default portal role.
      try
      {
        role = PortalRoleDbLoader.Default.getInstance().loadDefault();
      }
      catch (Exception e)
      {
        // If loading the default also fails, the warning is logged and a null role is set below.
        _authority.getLogger().logWarning("", e);
      }
    }
    _obj.setPortalRole(role);
  }

  /**
   * This method unmarshalls the Telephone node to update in person object.
   *
   * @param value String value of the node
   * @param att attribute value
   * @param bFlagDirty boolean flag
   */
  private void unMarshallTelephoneNode(String value, int att, boolean bFlagDirty)
  {
    switch (att)
    {
      case 0: _obj.setHomePhone1(value); _bbAttribs.getBbAttribute("HomePhone1").setIsDirty(bFlagDirty); break;
      case 1: _obj.setHomeFax(value);_bbAttribs.getBbAttribute("HomeFax").setIsDirty(bFlagDirty); break;
      case 2: _obj.setBusinessPhone1(value); _bbAttribs.getBbAttribute("BusinessPhone1").setIsDirty(bFlagDirty);break;
      case 3: _obj.setBusinessFax(value); _bbAttribs.getBbAttribute("BusinessFax").setIsDirty(bFlagDirty);break;
      case 4: _obj.setMobilePhone(value); _bbAttribs.getBbAttribute("MobilePhone").setIsDirty(bFlagDirty);break;
      case 5: _obj.setHomePhone2(value); _bbAttribs.getBbAttribute("HomePhone2").setIsDirty(bFlagDirty);break;
      case 6: _obj.setBusinessPhone2(value); _bbAttribs.getBbAttribute("BusinessPhone2").setIsDirty(bFlagDirty);break;
    }
  }

  /**
   * These nodes are used to build the local address XML node and update the person object.
   *
   * @param value String value of the node
   * @param bFlagDirty boolean
   */
  protected boolean unMarshallAddressNode(String value, boolean bFlagDirty)
  {

    if(_activeElement.equalsIgnoreCase("street"))
    {
      String streets = _encounteredElements.get("street");
      // The counter starts at 1. The first street goes to Street1 and the second to Street2. Later
      // streets are counted but dropped. For example, three street elements leave the count at
      // "4".
      int numStreets = null == streets ? 1 : Integer.parseInt(streets);
      if(numStreets == 1)
      {
        _obj.setStreet1(value);
        _bbAttribs.getBbAttribute("Street1").setIsDirty(bFlagDirty);
      }
      else if(numStreets == 2)
      {
        _obj.setStreet2(value);
        _bbAttribs.getBbAttribute("Street2").setIsDirty(bFlagDirty);
      }
      _encounteredElements.put("street", String.valueOf((numStreets + 1)));
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("locality"))
    {
      // Same guard as the other address parts: only values seen before the first adr closes are
      // applied.
      if(!_encounteredElements.containsKey("adr"))
      {
        _obj.setCity(value);
        _bbAttribs.getBbAttribute("City").setIsDirty(bFlagDirty);
      }
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("region"))
    {
      if(!_encounteredElements.containsKey("adr"))
      {
        _obj.setState(value);
        _bbAttribs.getBbAttribute("State").setIsDirty(bFlagDirty);
      }
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("pcode"))
    {
      if(!_encounteredElements.containsKey("adr"))
      {
        _obj.setZipCode(value);
        _bbAttribs.getBbAttribute("ZipCode").setIsDirty(bFlagDirty);
      }
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("country"))
    {
      if(!_encounteredElements.containsKey("adr"))
      {
        _obj.setCountry(value);
        _bbAttribs.getBbAttribute("Country").setIsDirty(bFlagDirty);
      }
      return true;
    }
    else
      return false;
  }

  /**
   * This node is used to unmarshall all the extended nodes for Person. The nodes begin with
   * <x_bb_.../>
   *
   * @param value String value of node
   * @param bFlagDirty boolean value to decide on the state (new/updated)
   */
  protected boolean unMarshallExtensionNode(String value, boolean bFlagDirty)
  {
    if(_activeElement.equalsIgnoreCase("x_bb_address_indicator"))
    {
      // Indicator values are converted to booleans by ConversionUtility.getBoolean.
      _obj.setShowAddressInfo(ConversionUtility.getBoolean(value));
      _bbAttribs.getBbAttribute("ShowAddressInfo").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_available"))
    {
      _obj.setIsAvailable(ConversionUtility.getBoolean(value));
      _bbAttribs.getBbAttribute("IsAvailable").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_company"))
    {
      _obj.setCompany(value);
      _bbAttribs.getBbAttribute("Company").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_contact_indicator"))
    {
      _obj.setShowAddContactInfo(ConversionUtility.getBoolean(value));
      _bbAttribs.getBbAttribute("ShowAddContactInfo").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_company_department"))
    {
      _obj.setDepartment(value);
      _bbAttribs.getBbAttribute("Department").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_datasource_key"))
    {
      _obj.setDataSourceBatchUid(value);
      _bbAttribs.getBbAttribute("DataSourceBatchUid").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_education_level"))
    {
      try
      {
        _obj.setEducationLevel(_cvUtility.stringToEducationLevel(value));
      }
      catch (ValidationException ve)
      {
        // An education level that fails validation is stored as DEFAULT rather than aborting the
        // record.
        _obj.setEducationLevel(User.EducationLevel.DEFAULT);
      }
      _bbAttribs.getBbAttribute("EducationLevel").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_email_indicator"))
    {
      _obj.setShowEmailInfo(ConversionUtility.getBoolean(value));
      _bbAttribs.getBbAttribute("ShowEmailInfo").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_institution_role"))
    {
      // The numeric role is turned into a role string and then handled like primaryrole.
      String szRole = _cvUtility.intToInstitutionRoleSz(XmlUtil.parseInteger(value));
      updateInstitutionRole(szRole);
      _bbAttribs.getBbAttribute("PortalRoleId").setIsDirty(bFlagDirty);
      _bbAttribs.getBbAttribute("PortalRole").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_job_title"))
    {
      _obj.setJobTitle(value);
      _bbAttribs.getBbAttribute("JobTitle").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_password"))
    {
      // This may hash the value; see preparePasswordValue.
      String password = preparePasswordValue(value);
      _obj.setPassword(password);
      _bbAttribs.getBbAttribute("Password").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_public_indicator"))
    {
      _obj.setIsInfoPublic(ConversionUtility.getBoolean(value));
      _bbAttribs.getBbAttribute("IsInfoPublic").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_replacementkey"))
    {
      _obj.setReplacementBatchUid(value);
      _bbAttribs.getBbAttribute("ReplacementBatchUid").setIsDirty(bFlagDirty);
      return true;
    }
    else if (_activeElement.equalsIgnoreCase("x_bb_replacement_source"))
    {
      // Stored only as an attribute, with no setter on the person.
      _bbAttribs.setString("ReplacementSource", value);
      _bbAttribs.getBbAttribute("ReplacementSource").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_row_status"))
    {
      _obj.setRowStatus(_cvUtility.intToRowStatus(XmlUtil.parseInteger(value)));
      _bbAttribs.getBbAttribute("RowStatus").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_settings"))
    {
      _obj.setSettings(value);
      _bbAttribs.getBbAttribute("Settings").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_systemrole"))
    {
      _obj.setSystemRole(_cvUtility.intToSystemRole(XmlUtil.parseInteger(value)));
      _bbAttribs.getBbAttribute("SystemRole").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_studentid"))
    {
      _obj.setStudentId(value);
      _bbAttribs.getBbAttribute("StudentId").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_webpage"))
    {
      _obj.setWebPage(value);
      _bbAttribs.getBbAttribute("WebPage").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_embedded_source"))
    {
      // Stored as the "embed" attribute and never flagged dirty.
      _obj.getBbAttributes().setString("embed", value);
      return true;
    }
    else if (_activeElement.equalsIgnoreCase("x_bb_portalrole"))
    {
      // In SOAP mode, only the raw string is kept, and the portal role dirty flags are not set.
      if (_authority.getConfigurationManager().isSOAPEnabled())
      {
        _obj.getBbAttributes().setString("StringPortalRole", value);
      }
      else
      {
        updateInstitutionRole(value);
        _bbAttribs.getBbAttribute("PortalRoleId").setIsDirty(bFlagDirty);
        _bbAttribs.getBbAttribute("PortalRole").setIsDirty(bFlagDirty);
      }

      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_work_indicator"))
    {
      _obj.setShowWorkInfo(ConversionUtility.getBoolean(value));
      _bbAttribs.getBbAttribute("ShowWorkInfo").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_locale"))
    {
      _obj.setLocale(value);
      _bbAttribs.getBbAttribute("Locale").setIsDirty(bFlagDirty);
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_card_number"))
    {
      // the card number is accepted but ignored
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_data_source_id"))
    {
      try
      {
        // A value that cannot form an id leaves DataSourceId as UNSET_ID instead of failing the
        // record.
        _bbAttribs.setId("DataSourceId", Id.generateId(DataSource.DATA_TYPE, value));
      }
      catch (Exception exc)
      {
        _bbAttribs.setId("DataSourceId", Id.UNSET_ID);
      }
      return true;
    }
    else if(_activeElement.equalsIgnoreCase("x_bb_internal_id"))
    {
      try
      {
        // If this fails, the warning is logged and the person keeps whatever id it had.
        _obj.setId(Id.generateId(_obj.getDataType(), value));
      }
      catch (Exception exc)
      {
        LogServiceFactory.getInstance().logWarning("Unable to generate id for: " + value, exc);
      }
      return true;
    }
    else if (_activeElement.equalsIgnoreCase("x_bb_lmsintegration_role"))
    {
      // The integer is mapped to a system role, and only its identifier string is kept.
      _bbAttribs.setString("LmsIntegrationRole", _cvUtility.intToSystemRole(XmlUtil.parseInteger(value)).getIdentifier());
      return true;
    }
    return false;
  }

  /**
   * Hashes x_bb_password text only when "encrypt.password" is on and the current import context
   * has no integration. In every other case the value passes through unchanged.
   */
  private String preparePasswordValue(String password)
  {
    // Empty or null passwords are returned unchanged and never hashed.
    if(StringUtil.isEmpty(password))
      return password;

    if(_bEncrypt && null == IntegrationImportContext.getInstance().getIntegration())
    {
      return ConversionUtility.getHashValue(password);
    }
    return password;
  }

}
