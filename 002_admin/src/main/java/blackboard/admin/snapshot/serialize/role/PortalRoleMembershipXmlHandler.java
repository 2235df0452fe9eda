package blackboard.admin.snapshot.serialize.role;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.datasource.DataSource;
import blackboard.admin.data.role.PortalRoleMembership;
import blackboard.admin.data.role.PortalRoleMembershipXmlDef;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.serialize.XmlHandler;
import blackboard.data.BbAttributes;
import blackboard.persist.Id;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

/** Portal Role membership handling */
public class PortalRoleMembershipXmlHandler extends XmlHandler implements PortalRoleMembershipXmlDef {
    public static final String XML_REGISTRY_1 = "portal_role_membership";
    static final String CONTROLLED_SETTINGS = "portalrolemembership.bb.controlled.fields";
    /**
     * Reference to the Portal Role membership being read
     */
    private PortalRoleMembership _obj;
    /**
     * Contains the attributes that should not be marked as modified
     */
    private final Map<String, String> _ovrMap = new HashMap<>();
    /**
     * Simple XmlHandler Overrides
     */
    private String _activeElement;
    /**
     * Retain current values of Attributes
     */
    private Attributes _activeAttributes;
    private BbAttributes _bbAttribs;

    /*
    * (non-Javadoc)
    *
    * @see blackboard.admin.snapshot.serialize.XmlHandler#init (Authority)
    */
    @Override
    public void init(Authority authority) {
        super.init(authority);

        String tmp = authority.getConfigurationManager().getSetting(CONTROLLED_SETTINGS);

        if (StringUtil.isEmpty(tmp)) {
            return;
        }

        StringTokenizer tkn = new StringTokenizer(tmp, ",");

        while (tkn.hasMoreElements()) {
            String txt = (String) tkn.nextElement();
            // Stored lower-cased so lookups against lower-cased element names match.
            _ovrMap.put(txt.toLowerCase(), "ignore");
        }

        // Runs only when controlled fields are configured; with none, the map stays empty and
        // every attribute is marked dirty.
        initDelimitedXmlMapping();
    }

    /**
     * The purpose of the method is to map the PortalRoleMembership delimited object properties
     * to PortalRoleMembership xml mapping values.
     */

    private void initDelimitedXmlMapping() {
        handleDelimitedArrayXmlMapping(PortalRoleMembershipDelimitedParser._bbDataColumnList);
        handleDelimitedArrayXmlMapping(PortalRoleMembershipDelimitedParser._requiredFieldList);
    }

    /**
     * Method takes array passed and maps its values and determines the xml mapping value to
     * be place in the _ovrMap.
     *
     * @param delMap delimited field names, in column order
     */

    private void handleDelimitedArrayXmlMapping(String delMap[]) {
        for (int cnt = 0; cnt < delMap.length; cnt++) {
            String value = delMap[cnt];
            if (value != null && value.length() != 0 && _ovrMap.containsKey(value.toLowerCase())) {
                // cnt is the column index in the delimited list, so each delimited field name is
                // translated to its XML element; the required list shares the same first two
                // positions.
                switch (cnt) {
                    case 0:
                        _ovrMap.put("role", "ignore");
                        break;
                    case 1:
                        _ovrMap.put("sourcedid", "ignore");
                        break;
                    case 2:
                        _ovrMap.put("x_bb_row_status", "ignore");
                        break;
                    case 3:
                        _ovrMap.put("x_bb_datasource_key", "ignore");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /*
    * (non-Javadoc)
    *
    * @see blackboard.admin.snapshot.serialize.XmlHandler#startElement (String,
    * String, String)
    */
    @Override
    public void startElement(String uri, String localName, String name, Attributes atts) {
        if (name.equalsIgnoreCase(XML_REGISTRY_1)) {
            // Each portal_role_membership element starts a fresh object; child elements before one
            // would hit a null _obj.
            _obj = new PortalRoleMembership();
            _bbAttribs = _obj.getBbAttributes();

            // A missing recstatus defaults to "4".
            String recStatus = XmlUtil.getAttributeValue(atts, "recstatus", "4");

            _obj.setRecStatus(IAdminObject.RecStatus.fromFieldName(recStatus,
                    IAdminObject.RecStatus.class));

            return;
        }

        /* Retain the element being worked on, and the attributes on the line. */
        _activeElement = name.toLowerCase();
        _activeAttributes = atts;
        // The role element carries its value in the roletype attribute, so it is handled at start
        // time rather than in characters().
        boolean bDirtyFlag = !_ovrMap.containsKey("role");

        if (unMarshallPortalRoleNode(
                bDirtyFlag)) { // non-root element portal role
            return;
        }
    }

    /**
     * Marshals every element to a string, and that will be unmarshalled based on
     * their content value.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        if (_activeElement == null) {
            return;
        }

    /* Further Buffer the characters */
        String value = super.updateCharacterBuffer(ch, start, length).trim();

        // The dirty flag is false when the current element was configured as a controlled field.
        boolean bDirtyFlag = !_ovrMap.containsKey(_activeElement);

        if (unMarshallPersonSourceIdNode(value, bDirtyFlag)) {
            return;
        }

    /* Portal Role Extension data usually exported as Elements */
        if (unMarshallExtensionNode(value, bDirtyFlag)) {
            return;
        }
    }

    /*
    * (non-Javadoc)
    *
    * @see blackboard.admin.snapshot.serialize.XmlHandler#endElement (String,
    * String, String)
    */
    @Override
    public IAdminObject endElement(String uri, String local, String name) {
        super.endElement(uri, local, name);

        if (name.equalsIgnoreCase(XML_REGISTRY_1)) {
            // Only the closing membership element returns the finished object; all other end tags
            // return null.
            return _obj;
        }

        return null;
    }

    @Override
    public void release() {
        // memory deallocation, especially in _obj.
        _obj = null;
    }

    /**
     * Unmarshalls person sourcedid id node, according to XmlHandler.<br>
     * <br>
     * Every xml element here is read in as a string, so the type of value
     * should always be the same for this method.
     */
    protected boolean unMarshallPersonSourceIdNode(String value, boolean bFlagDirty) {
        if (_activeElement.equalsIgnoreCase("id")) {
            boolean bDirtyFlag = !_ovrMap.containsKey("sourcedid");

            _obj.setPersonBatchUid(value);
            // Dirty only if neither the element itself nor the sourcedid group is controlled.
            _bbAttribs.getBbAttribute("PersonBatchUid").setIsDirty(bFlagDirty && bDirtyFlag);
            return true;
        }

        return false;
    }

    /**
     * Flags all the data required to retrieve the correct PortalRole associated
     * with the PortalRoleMembership Object.
     */
    protected boolean unMarshallPortalRoleNode(boolean bFlagDirty) {
        if (_activeElement.equalsIgnoreCase("role")) {
            String value = XmlUtil.getAttributeValue(_activeAttributes, "roletype", "");

            // An empty roletype leaves the role batch uid unset but still claims the element.
            if (value.length() > 0) {
                boolean bDirtyFlag = !_ovrMap.containsKey("role");

                _obj.setPortalRoleBatchUid(value);
                _bbAttribs.getBbAttribute("PortalRoleBatchUid").setIsDirty(bFlagDirty && bDirtyFlag);
            }

            return true;
        }

        return false;
    }

    /**
     * Default handling for the Blackboard extension element nodes.
     */
    protected boolean unMarshallExtensionNode(String value, boolean bFlagDirty) {
        if (_activeElement.equalsIgnoreCase("x_bb_row_status")) {
            _obj.setRowStatus(_cvUtility.intToRowStatus(XmlUtil.parseInteger(value)));
            _bbAttribs.getBbAttribute("RowStatus").setIsDirty(bFlagDirty);
            return true;
        }

        if (_activeElement.equalsIgnoreCase("x_bb_datasource_key")) {
            _obj.setDataSourceBatchUid(value);
            _bbAttribs.getBbAttribute("DataSourceBatchUid").setIsDirty(bFlagDirty);

            return true;
        }

        if (_activeElement.equalsIgnoreCase("x_bb_embedded_source")) {
            _obj.getBbAttributes().setString("embed", value);
            return true;
        }

        if (_activeElement.equalsIgnoreCase("x_bb_data_source_id")) {
            try { // any invalid id inadvertenly read in.
                _obj.setDataSourceId(Id.generateId(DataSource.DATA_TYPE, value));
                _bbAttribs.getBbAttribute("DataSourceId").setIsDirty(bFlagDirty);
            } catch (Exception exc) {
                // An unparseable data source id is reset to the unset id instead of failing the
                // record.
                _bbAttribs.setId("DataSourceId", Id.UNSET_ID);
            }

            return true;
        }

        if (_activeElement.equalsIgnoreCase("x_bb_internal_id")) {
            try { // any invalid id inadvertenly read in.
                // An unparseable internal id is logged and the object's id is left unchanged.
                _obj.setId(Id.generateId(DataSource.DATA_TYPE, value));
            } catch (Exception exc) {
                LogServiceFactory.getInstance().logWarning("Unable to generate DataSource id. value is " + value,
                        exc);
            }

            return true;
        }

        return false;
    }
}
