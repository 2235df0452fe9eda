package blackboard.admin.snapshot.serialize.category;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.category.CategoryMembershipXmlDef;
import blackboard.admin.data.category.CourseCategory;
import blackboard.admin.data.category.CourseCategoryMembership;
import blackboard.admin.data.category.OrganizationCategory;
import blackboard.admin.data.category.OrganizationCategoryMembership;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.data.course.Organization;
import blackboard.admin.data.datasource.DataSource;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.serialize.XmlHandler;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.data.BbAttributes;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

/**
 * CategoryMembership XML handler
 */
public class CategoryMembershipXmlHandler extends XmlHandler implements CategoryMembershipXmlDef
{
  /**
   * XML Registry Name
   */
  public static final String XML_REGISTRY_1 = "category_membership";
  /**
   * Name of the inner element; each one of these produces a single membership object, while the
   * outer element only carries the type and the shared group id.
   */
  public static final String XML_REGISTRY_2 = "category_member";

  /**
   * controlled settings
   */
  static final String CONTROLLED_SETTINGS = "categorymembership.bb.controlled.fields";

  /**
   * Built fresh for every member element and handed back from endElement; all attribute writes in
   * the helpers assume it is non-null.
   */
  private BbObject          _obj;
  private final Map<String, String> _ovrMap = new HashMap<String, String>();
  private String            _activeElement;
  private String            _activeEntityElement;
  private BbAttributes      _bbAttribs;
  private String            _groupBatchUid;
  /**
   * Read from the first attribute of the outer element; 1 selects organization memberships, any
   * other value selects course memberships.
   */
  private int               _type           = 0;

  @Override
  public void init(Authority authority)
  {
    super.init(authority);

    // read the controlled fields; values for these fields are not marked dirty.
    String tmp = authority.getConfigurationManager().getSetting(CONTROLLED_SETTINGS);

    // With no controlled fields configured, every value is marked dirty and the delimited column
    // mapping is skipped entirely.
    if (StringUtil.isEmpty(tmp))
    {
      return;
    }

    StringTokenizer tkn = new StringTokenizer(tmp, ",");

    while (tkn.hasMoreElements())
    {
      String txt = (String) tkn.nextElement();

      // Keys are lower-cased so they match the lower-cased element name stored in startElement.
      _ovrMap.put(txt.toLowerCase(), "ignore");
    }

    // Runs after the map is filled, because it only adds element names whose delimited column
    // names are already present as keys.
    initDelimitedXmlMapping();
  }

  private void initDelimitedXmlMapping()
  {
    // go through each of the columns again, but this time, check to see if we're overriding them, and if we are, then mark the matching xml nodes as controlled too.
    handleDelimitedArrayXmlMapping(CategoryMembershipDelimitedParser._bbCrsDataColumnList);
    handleDelimitedArrayXmlMapping(CategoryMembershipDelimitedParser._bbOrgDataColumnList);
    handleDelimitedArrayXmlMapping(CategoryMembershipDelimitedParser._crsRequiredFieldList);
    handleDelimitedArrayXmlMapping(CategoryMembershipDelimitedParser._orgRequiredFieldList);
  }

  private void handleDelimitedArrayXmlMapping(String[] elementList)
  {
    String value = null;

    for (int cnt = 0; cnt < elementList.length; cnt++)
    {
      value = elementList[cnt];

      if ((value == null) || (value.length() == 0))
      {
        continue;
      }

      // The switch goes by position in the list, so reordering the delimited column arrays changes
      // which element is made controlled. Position 0 is never mapped here.
      if (_ovrMap.containsKey(value.toLowerCase()))
      {
        switch (cnt)
        {
        // required fields.
          case 1:
            _ovrMap.put("id", "ignore");
            break;

          case 2:
            _ovrMap.put("x_bb_row_status", "ignore");
            break;

          case 3:
            _ovrMap.put("x_bb_available_indicator", "ignore");
            break;

          case 4:
            _ovrMap.put("x_bb_datasource_key", "ignore");
            break;

          default:
            break;
        }
      }
    }
  }

  @Override
  public void startElement(String uri, String localName, String name, Attributes atts)
  {
    // store the active element so that we can check it during character reads.
    if (name.equalsIgnoreCase(XML_REGISTRY_1))
    {
      _activeEntityElement = name;

      // Only the first attribute is read, whatever its name, so the type attribute has to come
      // first on the outer element.
      _type = XmlUtil.parseInteger(atts.getValue(0));
    }
    else
    {
      if (name.equalsIgnoreCase(XML_REGISTRY_2))
      {
        if (_type == 1)
        {
          _obj = new OrganizationCategoryMembership();
        }
        else
        {
          // Course is the fallback, so a missing or unknown type still yields a course membership.
          _obj = new CourseCategoryMembership();
        }

        _bbAttribs = _obj.getBbAttributes();

        _activeEntityElement = name;

        // The group id comes from the outer element's id, which must be read before any member
        // starts; a member that appears first gets a null group id.
        _bbAttribs.setString("GroupBatchUid", _groupBatchUid);

        // Only a group id that was actually read is marked dirty; a null one stays clean.
        if (_groupBatchUid != null)
        {
          _bbAttribs.getBbAttribute("GroupBatchUid").setIsDirty(true);
        }

        // and set the recstatus attribute to the new/update value.
        String recStatus = XmlUtil.getAttributeValue(atts, "recstatus", "4");
        // A missing recstatus attribute falls back to "4", which stands for new or update.
        _obj.getBbAttributes().setBbEnum("RecStatus", IAdminObject.RecStatus.fromFieldName(recStatus, IAdminObject.RecStatus.class));
      }
      else
      {
        // Other element names are stored lower-cased so they match the keys of the
        // controlled-field map.
        _activeElement = name.toLowerCase();
      }
    }
  }

  @Override
  public void characters(char[] ch, int start, int length)
  {
    // Text that comes before any field element is ignored.
    if (_activeElement == null)
    {
      return;
    }

    // get the data out of the character buffer.
    String value = super.updateCharacterBuffer(ch, start, length).trim();

    // flag if the value should be marked dirty
    boolean bDirtyFlag = !_ovrMap.containsKey(_activeElement);

    // While still inside the outer element, only the id matters, and it is taken as the group id
    // instead of a member field.
    if (_activeEntityElement.equalsIgnoreCase(XML_REGISTRY_1))
    {
      unMarshallMembershipSourceIdNode(value, bDirtyFlag);
      return;
    }

    // check for the SourceId Node first
    if (unMarshallMemberSourceIdNode(value, bDirtyFlag))
    {
      return;
    }

    // then check for extension elements
    if (unMarshallExtensionNode(value, bDirtyFlag))
    {
      return;
    }
  }

  @Override
  public IAdminObject endElement(String uri, String local, String name)
  {
    super.endElement(uri, local, name);

    // check to see if this is the element that this service is expecting to be ending so that it knows to return an object.
    if (name.equalsIgnoreCase(XML_REGISTRY_2))
    {
      // The same object stays in _obj until the next member element or release replaces it.
      return (IAdminObject) _obj;
    }

    return null;
  }

  @Override
  public void release()
  {
    _obj = null;
  }

  /********************** helper methods **********************/

  /**
   * Unmarshalls the category membership source id node. This is the id for the group batch uid.
   *
   * @param value
   * @param bFlagDirty
   * @return True if the activeElement matched the specified entity type
   */
  protected boolean unMarshallMembershipSourceIdNode(String value, boolean bFlagDirty)
  {
    // The dirty flag is not used here; each member marks the group id dirty on its own when it is
    // created.
    if (_activeElement.equalsIgnoreCase("id"))
    {
      // kept here until each member object is created, which then receives it.
      _groupBatchUid = value;

      return true;
    }

    return false;
  }

  /**
   * Unmarshalls the source id node. This will assign the value to the CategoryBatchUid for the category membership object.
   *
   * @param value
   * @param bFlagDirty If true, the resulting attribute will be marked dirty.
   * @return True if the activeElement matched the specified entity type
   */
  protected boolean unMarshallMemberSourceIdNode(String value, boolean bFlagDirty)
  {
    if (_activeElement.equalsIgnoreCase("id"))
    {
      // put into it's own attribute.
      _obj.getBbAttributes().setString("CategoryBatchUid", value);

      _bbAttribs.getBbAttribute("CategoryBatchUid").setIsDirty(bFlagDirty);

      return true;
    }

    return false;
  }

  /**
   * Unmarshalls the category membership specific extension nodes
   *
   * @param value
   * @param bFlagDirty
   * @return True if the xml node was recognized and parsed or set
   */
  protected boolean unMarshallExtensionNode(String value, boolean bFlagDirty)
  {
    if (_activeElement.equalsIgnoreCase("x_bb_row_status"))
    {
      // The number is converted through the shared conversion utility; how it handles text that is
      // not a number depends on XmlUtil.parseInteger.
      _obj.getBbAttributes().setBbEnum("RowStatus", _cvUtility.intToRowStatus(XmlUtil.parseInteger(value)));

      _bbAttribs.getBbAttribute("RowStatus").setIsDirty(bFlagDirty);

      return true;
    }
    else if (_activeElement.equalsIgnoreCase("x_bb_available_indicator"))
    {
      _obj.getBbAttributes().setBoolean("IsAvailable", ConversionUtility.getBoolean(value));

      _bbAttribs.getBbAttribute("IsAvailable").setIsDirty(bFlagDirty);

      return true;
    }
    else if (_activeElement.equalsIgnoreCase("x_bb_datasource_key"))
    {
      _obj.getBbAttributes().setString("DataSourceBatchUid", value);

      _bbAttribs.getBbAttribute("DataSourceBatchUid").setIsDirty(bFlagDirty);

      return true;
    }
    else if (_activeElement.equalsIgnoreCase("x_bb_embedded_source"))
    {
      // keep the embedded source as a plain attribute.
      _obj.getBbAttributes().setString("embed", value);

      return true;
    }
    else if (_activeElement.equalsIgnoreCase("x_bb_data_source_id"))
    {
      try
      {
        _bbAttribs.setId("DataSourceId", Id.generateId(DataSource.DATA_TYPE, value));
      }
      catch (Exception exc)
      {
        // sink it and fall back to an unset id.
        _bbAttribs.setId("DataSourceId", Id.UNSET_ID);
      }

      return true;
    }
    else if (_activeElement.equalsIgnoreCase("x_bb_internal_id"))
    {
      try
      {
        // The id is built with the DataSource data type, not a membership type.
        _obj.setId(Id.generateId(DataSource.DATA_TYPE, value));
      }
      catch (Exception exc)
      {
        // log it and go on.
        LogServiceFactory.getInstance().logWarning("Unable to generate DataSource id. value is " + value, exc);
      }

      return true;
    }
    else if (_activeElement.equalsIgnoreCase("x_group_id"))
    {
      DataType dType = null;
      // The id type follows the concrete membership class, which was chosen from _type when the
      // member began.
      if (_obj instanceof OrganizationCategoryMembership)
      {
        dType = Organization.DATA_TYPE;
      }
      else
      {
        dType = CourseSite.DATA_TYPE;
      }

      try
      {
        // If this fails, the warning is logged and CourseId keeps whatever it held before.
        _obj.getBbAttributes().setId("CourseId", Id.generateId(dType, value));
      }
      catch (Exception exc)
      {
        // log it and go on.
        LogServiceFactory.getInstance().logWarning("Unable to generate Category Membership course id. value is " + value, exc);
      }

      return true;
    }
    else if (_activeElement.equalsIgnoreCase("x_bb_category_id"))
    {
      DataType dType = null;
      // Uses the same course-or-organization split as x_group_id.
      if (_obj instanceof OrganizationCategoryMembership)
      {
        dType = OrganizationCategory.DATA_TYPE;
      }
      else
      {
        dType = CourseCategory.DATA_TYPE;
      }

      try
      {
        _obj.getBbAttributes().setId("CategoryId", Id.generateId(dType, value));
      }
      catch (Exception exc)
      {
        // log it and go on.
        LogServiceFactory.getInstance().logWarning("Unable to generate Category Membership category id. value is " + value, exc);
      }

      return true;
    }

    return false;
  }
}
