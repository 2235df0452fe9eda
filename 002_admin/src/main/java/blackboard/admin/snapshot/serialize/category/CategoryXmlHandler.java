package blackboard.admin.snapshot.serialize.category;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.category.AdminCategory;
import blackboard.admin.data.category.CategoryXmlDef;
import blackboard.admin.data.category.CourseCategory;
import blackboard.admin.data.category.OrganizationCategory;
import blackboard.admin.data.datasource.DataSource;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.serialize.XmlHandler;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.data.BbAttributes;
import blackboard.persist.Id;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

/**
 * XML parsing driver for Category object
 */
public class CategoryXmlHandler extends XmlHandler implements CategoryXmlDef
{
  /**
   * XML Registry Name
   */
  public static final String XML_REGISTRY = "category";

  /**
   * controlled settings
   */
  static final String CONTROLLED_SETTINGS = "category.bb.controlled.fields";

  /**
   * Recreated on every category element and returned when that element ends.
   */
  private AdminCategory     _obj;
  private final Map<String, String> _ovrMap = new HashMap<String, String>();
  private String            _activeElement;
  private BbAttributes      _bbAttribs;
  /**
   * Taken from the first attribute of the category element; 1 means organization, anything else
   * means course.
   */
  private int               _type           = 0;

  @Override
  public void init(Authority authority)
  {
    super.init(authority);

    // read the controlled fields; values for these fields are not marked dirty.
    String tmp = authority.getConfigurationManager().getSetting(CONTROLLED_SETTINGS);

    // With no controlled fields, every value is marked dirty and the column mapping is skipped.
    if (StringUtil.isEmpty(tmp))
    {
      return;
    }

    StringTokenizer tkn = new StringTokenizer(tmp, ",");

    while (tkn.hasMoreElements())
    {
      String txt = (String) tkn.nextElement();

      _ovrMap.put(txt.toLowerCase(), "ignore");
    }

    // Must run after the map is filled, since it only looks up keys that are already present.
    initDelimitedXmlMapping();
  }

  private void initDelimitedXmlMapping()
  {
    // go through each of the columns again, but this time, check to see if we're overriding them, and if we are, then mark the matching xml nodes as controlled too.
    handleDelimitedArrayXmlMapping(CategoryDelimitedParser._dataColumnList);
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

      if (_ovrMap.containsKey(value.toLowerCase()))
      {
        // Positions 0 to 7 of the delimited column list map to XML elements by index, so this
        // switch must follow any reordering of that list.
        switch (cnt)
        {
        // required fields.
          case 0:
            _ovrMap.put("id", "ignore");
            break;

          case 1:
            _ovrMap.put("x_bb_row_status", "ignore");
            break;

          case 2:
            _ovrMap.put("x_bb_available_indicator", "ignore");
            break;

          case 3:
            _ovrMap.put("x_bb_title", "ignore");
            break;

          case 4:
            _ovrMap.put("x_bb_frontpage_indicator", "ignore");
            break;

          case 5:
            _ovrMap.put("x_bb_datasource_key", "ignore");
            break;

          case 6:
            _ovrMap.put("x_bb_parent_key", "ignore");
            break;

          case 7:
            _ovrMap.put("x_bb_replacementkey", "ignore");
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
    if (name.equalsIgnoreCase(XML_REGISTRY))
    {
      // capture the type attribute (course or org)
      _type = XmlUtil.parseInteger(atts.getValue(0));

      if (_type == 1)
      {
        _obj = new OrganizationCategory();
      }
      else
      {
        _obj = new CourseCategory();
      }

      _bbAttribs = _obj.getBbAttributes();

      // and set the recstatus attribute to the new/update value.
      String recStatus = XmlUtil.getAttributeValue(atts, "recstatus", "4");
      _obj.setRecStatus(IAdminObject.RecStatus.fromFieldName(recStatus, IAdminObject.RecStatus.class));
    }
    else
    {
      // Lower-cased so it matches the keys of the controlled-field map.
      _activeElement = name.toLowerCase();
    }
  }

  @Override
  public void characters(char[] ch, int start, int length)
  {
    // Text that comes before any child element is dropped.
    if (_activeElement == null)
    {
      return;
    }

    // get the data out of the character buffer.
    String value = super.updateCharacterBuffer(ch, start, length).trim();

    // flag if the value should be marked dirty
    boolean bDirtyFlag = !_ovrMap.containsKey(_activeElement);

    // check for the SourceId Node first
    if (unMarshallSourceIdNode(value, bDirtyFlag))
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
    if (name.equalsIgnoreCase(XML_REGISTRY))
    {
      // Returned only at the close of the category element; the closing tags of its fields return
      // null.
      return _obj;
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
   * Unmarshalls the source id node.
   *
   * @param value
   * @param bFlagDirty If true, the resulting attribute will be marked dirty.
   * @return True if the activeElement matched the specified entity type
   */
  protected boolean unMarshallSourceIdNode(String value, boolean bFlagDirty)
  {
    if (_activeElement.equalsIgnoreCase("id"))
    {
      _obj.setBatchUid( value );

      _bbAttribs.getBbAttribute("BatchUid").setIsDirty(bFlagDirty);

      return true;
    }

    return false;
  }

  /**
   * Unmarshalls the category specific extension nodes
   *
   * @param value
   * @param bFlagDirty
   * @return True if the xml node was recognized and parsed or set
   */
  protected boolean unMarshallExtensionNode(String value, boolean bFlagDirty)
  {
    if (_activeElement.equalsIgnoreCase("x_bb_row_status"))
    {
      _obj.setRowStatus( _cvUtility.intToRowStatus(XmlUtil.parseInteger(value)) );

      _bbAttribs.getBbAttribute("RowStatus").setIsDirty(bFlagDirty);

      return true;
    }
    else if (_activeElement.equalsIgnoreCase("x_bb_frontpage_indicator"))
    {
      _obj.setFrontPageInd( ConversionUtility.getBoolean(value) );

      _bbAttribs.getBbAttribute("FrontPageInd").setIsDirty(bFlagDirty);

      return true;
    }
    else if (_activeElement.equalsIgnoreCase("x_bb_available_indicator"))
    {
      _obj.setIsAvailable( ConversionUtility.getBoolean(value) );

      _bbAttribs.getBbAttribute("IsAvailable").setIsDirty(bFlagDirty);

      return true;
    }
    else if (_activeElement.equalsIgnoreCase("x_bb_restrict_indicator"))
    {
      _obj.setIsRestricted( ConversionUtility.getBoolean(value) );

      _bbAttribs.getBbAttribute("IsRestricted").setIsDirty(bFlagDirty);

      return true;
    }
    else if (_activeElement.equalsIgnoreCase("x_bb_parent_key"))
    {
      _obj.setParentBatchUid( value );

      _bbAttribs.getBbAttribute("ParentBatchUid").setIsDirty(bFlagDirty);

      return true;
    }
    else if (_activeElement.equalsIgnoreCase("x_bb_replacementkey"))
    {
      _obj.setReplacementBatchUid( value );

      _bbAttribs.getBbAttribute("ReplacementBatchUid").setIsDirty(bFlagDirty);

      return true;
    }
    else if (_activeElement.equalsIgnoreCase("x_bb_title"))
    {
      _obj.setTitle( value );

      _bbAttribs.getBbAttribute("Title").setIsDirty(bFlagDirty);

      return true;
    }
    else if (_activeElement.equalsIgnoreCase("x_bb_description"))
    {
      _obj.setDescription( value );

      _bbAttribs.getBbAttribute("Description").setIsDirty(bFlagDirty);

      return true;
    }
    else if (_activeElement.equalsIgnoreCase("x_bb_datasource_key"))
    {
      _obj.setDataSourceBatchUid( value );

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
        // A value that fails to convert falls back to an unset id.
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
        // The concrete class picked from _type decides the id's data type, so course and
        // organization ids stay separate.
        _obj.setId(Id.generateId(_obj.getDataType(), value));
      }
      catch (Exception exc)
      {
        // log it and go on.
        LogServiceFactory.getInstance().logWarning("Unable to generate id for specified data type. value is " + value, exc);
      }

      return true;
    }
    else if (_activeElement.equalsIgnoreCase("x_bb_internal_parent_id"))
    {
      try
      {
        // Parent ids use the same data type as the category itself.
        _obj.setParentId(Id.generateId(_obj.getDataType(), value));
      }
      catch (Exception exc)
      {
        // log it and go on.
        LogServiceFactory.getInstance().logWarning("Unable to generate parent id for specified data type. value is " + value, exc);
      }

      return true;
    }

    return false;
  }
}
