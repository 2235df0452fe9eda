/*
 * Builds membership records from a SAX stream of snapshot XML, one object per member element, and
 * hands each back from endElement. init must run first: it picks the member object type from
 * configuration and fills a set of controlled element names whose values are still loaded but not
 * flagged dirty. A membership or x_bb_inheritedmembership wrapper supplies a group id and source,
 * which are held in fields and copied into every member object started after it. Inside a member,
 * startElement records the current element and resolves the role from its attributes, characters
 * routes text through a chain of unMarshall methods where the first match wins, and endElement
 * returns the finished object or a course-to-course record built from it.
 */
package blackboard.admin.snapshot.serialize.course;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.AdminCourseCourse;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.data.course.IMembership;
import blackboard.admin.data.course.Membership;
import blackboard.admin.data.course.MembershipXmlDef;
import blackboard.admin.data.course.Organization;
import blackboard.admin.data.course.OrganizationMembership;
import blackboard.admin.data.course.StaffAssignment;
import blackboard.admin.data.datasource.DataSource;
import blackboard.admin.data.user.Person;
import blackboard.admin.integration.IntegrationImportContext;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.serialize.XmlHandler;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.admin.snapshot.util.TimeFormat;
import blackboard.data.BbAttributes;
import blackboard.data.BbLink;
import blackboard.data.course.CourseMembership;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.integration.LmsCourseRoleMapping;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

public class MembershipXmlHandler
	extends XmlHandler
	implements MembershipXmlDef
{
	/**     The name of the element that will be used to identify the entity in the snapshot registry.
 */
	public static final String XML_REGISTRY_1 = "membership";

    /**
     * Configuration key holding a comma-separated list of names; each listed name, lower-cased,
     * goes into _ovrMap so the matching values are read without being flagged dirty.
     */
    static final String CONTROLLED_SETTINGS = "membership.bb.controlled.fields";

    /**
     * Member object under construction; replaced at each member start and returned from
     * endElement.
     */
    private IMembership _obj;

    /**
     * Role codes already seen for the current member, kept sorted to form the lookup key for
     * combined role mappings; cleared when the member element ends.
     */
    private List<Integer> _requestedRoles;

    /**
     * Lower-cased names of controlled elements; only the keys are consulted, the value is always
     * "ignore". A name present here makes the dirty flag false for that element.
     */
    private final Map<String, String>  _ovrMap = new HashMap<String, String>();

    /**
     * Lower-cased name of the latest element that is not a membership, inherited membership or
     * member wrapper; selects the handler in characters.
     */
    private String          _activeElement;
    /**
     * Last opened wrapper element, which decides whether id and source text belongs to the group,
     * the inherited-from group or the member.
     */
    private String          _activeEntityElement;

    /**
     * Attributes of the current leaf element, read by the role handling.
     */
    private Attributes      _activeAttributes;

    private BbAttributes    _bbAttribs;

    /**
     * Group id and source read from the membership wrapper; they persist across members and are
     * copied into each new member object at its start.
     */
    private String  _groupBatchUid;
    private String  _groupSourcedidSource;
    /**
     * Member object type chosen in init.
     */
    private DataType _dataType;
    /**
     * Set for an x_bb_inheritedmembership wrapper and cleared by a membership wrapper; endElement
     * uses it to attach the inherited-from group.
     */
    private boolean  _isInherited = false;
    private String _inheritedFromGroupBatchUid;
    private String _inheritedFromGroupSourcedidSource;
    /**
     * True only when the most recent role element changed the member's role; status values are
     * applied only while it holds.
     */
    private boolean  _validRole = false;

    public MembershipXmlHandler()
    {
    }

    /* (non-Javadoc)
     * @see blackboard.admin.snapshot.serialize.XmlHandler#init(blackboard.admin.snapshot.authority.Authority)
     */
    @Override
    public void init(Authority authority)
    {
        super.init(authority);
        
        // Get the Toggle for Data Type of member staff or student
        try
        {
            // The setting is expected to name a class; any exception, such as a missing setting or
            // an unknown class, falls back to the staff-assignment type.
            _dataType = new DataType( Class.forName(authority.getConfigurationManager().getSetting("DATA_TYPE_TOGGLE")));
        }
        catch (Exception exc)
        {
            _dataType = StaffAssignment.DATA_TYPE;
        }

        String tmp = authority.getConfigurationManager().getSetting(CONTROLLED_SETTINGS);

        // With no controlled setting the map stays empty, every value is flagged dirty, and the
        // column mapping is skipped since it could add nothing.
        if (StringUtil.isEmpty(tmp)) return;

        StringTokenizer tkn = new StringTokenizer(tmp, ",");

        while (tkn.hasMoreElements())
        {
            String txt = (String)tkn.nextElement();

            // Keys are lower-cased because element names are lower-cased in startElement, which
            // makes the match case-insensitive.
            _ovrMap.put(txt.toLowerCase(), "ignore");
        }

        initDelimitedXmlMapping();
    }

    /**
     * Translates controlled delimited column names into the XML element names at the same
     * positions, so controlling a column also controls that field in XML input.
     */
    private void initDelimitedXmlMapping()
    {
        handleDelimitedArrayXmlMapping(MembershipDelimitedParser._eeDataColumnList);
        handleDelimitedArrayXmlMapping(MembershipDelimitedParser._bbCrsDataColumnList);
        handleDelimitedArrayXmlMapping(MembershipDelimitedParser._bbOrgDataColumnList);
    }

    /**
     * These accessors expose the current element state and member object to subclasses.
     */
    protected Attributes getActiveAttributes()
    {
        return _activeAttributes;
    }

    protected String getActiveElement()
    {
        return _activeElement;
    }

    protected IMembership getObject()
    {
        return _obj;
    }

    private void handleDelimitedArrayXmlMapping(String[] elementList)
    {
        // The position of a controlled name in a column list picks the XML element to control; for
        // example, a configured name found at index 2 adds "role", so role values stop being
        // flagged dirty. Indices 0, 1 and above 18 add nothing, and the same index table is
        // applied to all three lists.
        for (int cnt = 0; cnt < elementList.length; cnt++)
        {
            String value = elementList[cnt];

            if ((value == null) ||
                (value.length() == 0))
            {
                continue;
            }

            if (! _ovrMap.containsKey(value.toLowerCase()))
            {
                continue;
            }

            switch (cnt)
            {
                case 2:
                    _ovrMap.put("role", "ignore");
                break;

                case 3:
                    _ovrMap.put("x_bb_row_status", "ignore");
                    break;
                case 4:
                    _ovrMap.put("status", "ignore");
                    break;
                case 5:
                    _ovrMap.put("x_bb_link_name_1", "ignore");
                    break;
                case 6:
                    _ovrMap.put("x_bb_link_url_1", "ignore");
                    break;
                case 7:
                    _ovrMap.put("x_bb_link_desc_1", "ignore");
                    break;
                case 8:
                    _ovrMap.put("x_bb_link_name_2", "ignore");
                    break;
                case 9:
                    _ovrMap.put("x_bb_link_url_2", "ignore");
                    break;
                case 10:
                    _ovrMap.put("x_bb_link_desc_2", "ignore");
                    break;
                case 11:
                    _ovrMap.put("x_bb_link_name_3", "ignore");
                    break;
                case 12:
                    _ovrMap.put("x_bb_link_url_3", "ignore");
                    break;
                case 13:
                    _ovrMap.put("x_bb_link_desc_3", "ignore");
                    break;
                case 14:
                    _ovrMap.put("x_bb_introduction", "ignore");
                    break;
                case 15:
                    _ovrMap.put("x_bb_private_information", "ignore");
                    break;
                case 16:
                    _ovrMap.put("x_bb_datasource_key", "ignore");
                    break;
                case 17:
                    _ovrMap.put("x_bb_notes", "ignore");
                    break;
                case 18:
                    _ovrMap.put("x_bb_has_cartridge_access", "ignore");
                    break;
                default:
                break;

            }
        }
    }

    @Override
    public void startElement(String uri,
                             String localName,
                             String name,
                             Attributes atts)
    {
        // Wrapper elements only switch routing; they return before _activeElement is updated, and
        // a new membership wrapper clears the inherited flag.
        if (name.equalsIgnoreCase(XML_REGISTRY_1))
        {
            _activeEntityElement = name;
            _isInherited = false;
            return;
        }
        else if (name.equalsIgnoreCase("x_bb_inheritedmembership"))
        {
            _activeEntityElement = name;
            _isInherited = true;
            return;
        }

        // A member element starts a fresh object whose class follows the type chosen in init; any
        // type other than AdminCourseCourse yields a StaffAssignment.
        if (name.equalsIgnoreCase("member"))
        {
            // Create data type object based on the configured data type.
            if(_dataType.equals(StaffAssignment.DATA_TYPE))
            {
                _obj = new StaffAssignment();
            }
            else if(_dataType.equals(AdminCourseCourse.DATA_TYPE))
            {
                _obj = new AdminCourseCourse();
            }
            else /* Otherwise default to staff assignment */
            {
                _obj = new StaffAssignment();
            }

            _bbAttribs = _obj.getBbAttributes();

            _activeEntityElement = name;

            // The group id serves as both GroupBatchUid and GroupSourcedid; the batch uid is
            // flagged dirty only once a group id has been read, so it stays clean while none has.
            _bbAttribs.setString("GroupBatchUid", _groupBatchUid);
            _bbAttribs.setString("GroupSourcedid", _groupBatchUid);
            _bbAttribs.setString("GroupSourcedidSource", _groupSourcedidSource);
            if (_groupBatchUid != null)
            {
                _bbAttribs.getBbAttribute("GroupBatchUid").setIsDirty(true);
            }
            return;
        }

        // Lower-casing here lets _ovrMap lookups use one spelling, and the attributes are kept for
        // unMarshallRoleNode.
        _activeElement = name.toLowerCase();
        _activeAttributes = atts;

        // Role data is carried in attributes rather than text, so it is handled at element start,
        // with the dirty flag cleared when "role" is controlled.
        if (_activeElement.equalsIgnoreCase("role"))
        {
            unMarshallRoleNode(!_ovrMap.containsKey(_activeElement));
        }
    }

    @Override
    public void characters(char[] ch,
                           int start,
                           int length)
    {
        // Text arriving before any leaf element has been seen is ignored.
        if (_activeElement == null) { return; }
        // The superclass accumulates the characters; the trimmed buffer is then dispatched, so
        // leading and trailing whitespace never reaches the object.
        String value = super.updateCharacterBuffer(ch, start, length).trim();

        // A value is flagged dirty unless its element is controlled through the configuration.
        boolean bDirtyFlag = !_ovrMap.containsKey(_activeElement);

        // Inside a wrapper the id and source go to group fields; otherwise the member handlers are
        // tried in order and the first that claims the element stops the chain.
        if (_activeEntityElement.equalsIgnoreCase(XML_REGISTRY_1))
        {
            unMarshallMembershipSourceIdNode(value, bDirtyFlag);
            return;
        }
        else if (_activeEntityElement.equalsIgnoreCase("x_bb_inheritedmembership"))
        {
        	unMarshallInheritedMembershipSourceIdNode(value, bDirtyFlag);
        	return;
        }
        else if (unMarshallMemberSourceIdNode(value, bDirtyFlag)) { return; }
        else if (unMarshallMemberIdTypeNode(value, bDirtyFlag)) { return; }
        //role is handled in start element
        else if (unMarshallStatusNode(value, bDirtyFlag)) { return; }
        else if (unMarshallExtensionNode(value, bDirtyFlag)) { return; }
    }

    @Override
    public IAdminObject endElement(String uri,
                               String local,
                               String name)
    {
        super.endElement(uri, local, name);

        // Only a closing member element produces a result; every other element returns null.
        if (name.equalsIgnoreCase("member"))
        {
            // Clearing the role list here keeps role combinations from carrying over into the next
            // member.
            _requestedRoles = null;
            
            if(!(_obj instanceof AdminCourseCourse))
            {
                IMembership.IdType idType = _obj.getIdType();
            
                // A member whose idtype denotes a course-to-course link is re-expressed as an
                // AdminCourseCourse: the group becomes the parent and the member's own id and
                // source become the child.
                if(idType == IMembership.IdType.CourseCourse)
                {
                	AdminCourseCourse obj = new AdminCourseCourse();
                    obj.setParentGroupBatchUid(_obj.getParentBatchUid());
                    obj.getBbAttributes().setString("GroupSourcedidSource", _obj.getBbAttributes().getString("GroupSourcedidSource"));
                    obj.getBbAttributes().setString("GroupSourcedid", _obj.getParentBatchUid());
                    obj.setChildGroupBatchUid(_obj.getChildBatchUid());
                    // The child source comes from PersonSourcedidSource because the member's
                    // source text was stored under that name in unMarshallMemberSourceIdNode.
                    obj.getBbAttributes().setString("ChildGroupSourcedidSource", _obj.getBbAttributes().getString("PersonSourcedidSource"));
                    obj.getBbAttributes().setString("ChildGroupSourcedid", _obj.getChildBatchUid());
                    obj.setRecStatus(_obj.getRecStatus());
                    obj.setRowStatus(_obj.getRowStatus());
                    return obj;
                }
                else
                {
                	// For a member inside an x_bb_inheritedmembership wrapper, the inherited-from
                	// group id and source read from that wrapper are attached before returning.
                	if (_isInherited)
                	{
                		Membership mem = (Membership)_obj;
                		mem.setInheritedFromGroupBatchUid(_inheritedFromGroupBatchUid);
                		_obj.getBbAttributes().setString("InheritedFromGroupSourcedid", _inheritedFromGroupBatchUid);
                		_obj.getBbAttributes().setString("InheritedFromGroupSourcedidSource", _inheritedFromGroupSourcedidSource);
                	}
                    return _obj;
                }
            }
        }
        return null;
    }

    @Override
    public void release()
    {
        // Only the member object is dropped; group fields and flags remain for later records.
        _obj = null;
    }

    /**
     * This is the group the user is a member of.
     */
    protected boolean unMarshallMembershipSourceIdNode(String value, boolean bFlagDirty)
    {
        // Group id and source are kept in fields rather than on an object, since they arrive
        // before any member object exists; the dirty flag is unused here.
        if (_activeElement.equalsIgnoreCase("id"))
        {
            _groupBatchUid = value;
            return true;
		}
		else if (_activeElement.equalsIgnoreCase("source"))
		{
			_groupSourcedidSource = value;
			return true;
		}
		return false;
    }
    
    private boolean unMarshallInheritedMembershipSourceIdNode(String value,
			boolean dirtyFlag)
    {
    	// Same handling for the inherited-from group; the values stay until the next inherited
    	// wrapper overwrites them.
    	if (_activeElement.equalsIgnoreCase("id"))
        {
            _inheritedFromGroupBatchUid = value;
            return true;
		}
		else if (_activeElement.equalsIgnoreCase("source"))
		{
			_inheritedFromGroupSourcedidSource = value;
			return true;
		}
		return false;
	}

	/**
     * This is the member's source id.
     */
    protected boolean unMarshallMemberSourceIdNode(String value, boolean bFlagDirty)
    {
        if (_activeElement.equalsIgnoreCase("id"))
        {
            // The member id is written both as the child batch uid, with its dirty flag, and as
            // the PersonSourcedid attribute.
            _obj.setChildBatchUid(value);

            _obj.setChildBatchUidDirty(bFlagDirty);

            _obj.getBbAttributes().setString("PersonSourcedid", value);

            return true;
        }
        else if (_activeElement.equalsIgnoreCase("source"))
        {
            // The member source is recorded only as an attribute and is never flagged dirty here.
            BbAttributes bbAttribs = _obj.getBbAttributes();

            bbAttribs.setString("PersonSourcedidSource", value);

            return true;
        }

        return false;
    }

    protected boolean unMarshallMemberIdTypeNode(String value, boolean bFlagDirty)
    {
        if (_activeElement.equalsIgnoreCase("idtype"))
        {
            // Integer.valueOf throws NumberFormatException on non-numeric text, and nothing here
            // catches it.
            _obj.setIdType(Integer.valueOf(value));

            _bbAttribs.getBbAttribute("idtype").setIsDirty(bFlagDirty);

            return true;
        }
    
        return false;
    }

    protected boolean unMarshallRoleNode(boolean bFlagDirty)
    {
        if (getActiveElement().equalsIgnoreCase("role"))
        {
            String sRole = getActiveAttributes().getValue("roletype");

            int iRole = 0;
            String roleId = null;
            try
            {
                // When roletype is not an integer, including when it is absent, code 10 is used
                // and the raw text is kept as a custom role identifier; for example, roletype "TA"
                // gives iRole 10 and roleId "TA".
                iRole = Integer.parseInt(sRole);
            }
            catch (Exception e)
            {
                iRole = 10;
                roleId = sRole; // set the custom roleId to be converted later
            }

            // Reset for each role element so a rejected role also blocks the status that follows
            // it.
            _validRole = false;
            
            // recstatus falls back to DEFAULT when the attribute is absent.
            String recStatusStr =
                XmlUtil.getAttributeValue(_activeAttributes, "recstatus", IAdminObject.RecStatus.DEFAULT.toFieldName());

            IAdminObject.RecStatus recStatus =
                IAdminObject.RecStatus.fromFieldName(recStatusStr, IAdminObject.RecStatus.class);

            if (_obj instanceof Membership)
            {
            	Membership mem = (Membership)_obj;

                CourseMembership.Role role = null;
                boolean explicitMap = false;
                
                //Map multiple external roles to a single Blackboard role
                Map<String, LmsCourseRoleMapping> courseRoleMaps = IntegrationImportContext.getInstance().getCourseRoleMapping();
                // When combined role mappings exist, every role code seen for this member is
                // accumulated, sorted and joined; for example, codes 2 then 1 produce keys "2" and
                // then "1,2", so a mapping for the pair applies once both are read.
                if(courseRoleMaps != null){
                    
                    //Want to keep track of multiple roles.
                    if(_requestedRoles == null){
                        _requestedRoles = new ArrayList<Integer>();
                    }
                    _requestedRoles.add(iRole);
                    Collections.sort(_requestedRoles);
                    String allRoles = StringUtil.join(_requestedRoles, ",");
                    
                    //See if we match a new mapping
                    LmsCourseRoleMapping map = courseRoleMaps.get(allRoles);
                    // A mapping that resolves to a known role wins outright through explicitMap.
                    if (map != null)
                    {
                        role =  CourseMembership.Role.fromIdentifier(map.getCourseRolesRole());
                        if (role != null)
                        {
                            explicitMap = true;
                        }
                    }
                }
                
                //Check the old rolemapping
                if (role == null)
                {
                	//Check for custom roleId
                	roleId = StringUtil.notEmpty(roleId) ? roleId : getActiveAttributes().getValue("x_bb_roleidentifier");
                    // Fallback to the per-code conversion, using the custom identifier from
                    // roletype or else the x_bb_roleidentifier attribute.
                    role = _cvUtility.intToCourseMembershipRole(iRole,roleId);
                }

                // The role is applied when none is set yet, when a combined mapping matched, when
                // it outranks the current role (comparePrecedence below zero) and this record is
                // not a delete, or when a non-delete record arrives for a member whose status is
                // DELETE.
                if (role != null &&
                    (!mem.getBbAttributes().getBbAttribute("Role").getIsSet() 
                    		|| explicitMap 
                    		|| (role.comparePrecedence(mem.getRole()) < 0 && !recStatus.equals(IAdminObject.RecStatus.DELETE))
                    		|| (!recStatus.equals(IAdminObject.RecStatus.DELETE) && mem.getRecStatus().equals(IAdminObject.RecStatus.DELETE))))
                {
                    mem.setRole(role);
                    // Code -1 never flags the role dirty; otherwise the controlled-setting flag
                    // decides.
                    mem.getBbAttributes().getBbAttribute("Role").setIsDirty(iRole == -1 ? false : bFlagDirty);
                    mem.setRecStatus(recStatus);
                	_validRole = true;
                }
            }
            else
            {
                // Objects that are not a Membership take only the record status from the role
                // element.
                _obj.setRecStatus(recStatus);
            }

            return true;
        }

        return false;
    }
    /**
     * The status is only applied once a valid role has been read,
     * so the role element must occur before the status element.
     */
    private boolean unMarshallStatusNode(String value, boolean bFlagDirty)
    {
       
        if (_activeElement.equalsIgnoreCase("status"))
        {
           
        	// Without a valid role the method returns false and, since no extension element is
        	// named status, the value is dropped.
        	if(_validRole)
		{
            ((Membership)_obj).setIsAvailable(ConversionUtility.getBoolean(value));

            _bbAttribs.getBbAttribute("IsAvailable").setIsDirty(bFlagDirty);

            return true;
		}
        }

        return false;
    }

    protected boolean unMarshallExtensionNode(String value, boolean bFlagDirty)
    {
        // Each branch sets one field and flags its attribute by the dirty flag, returning true so
        // the chain stops; an element matched by no branch returns false and its text is
        // discarded.
        if (_activeElement.equalsIgnoreCase("x_bb_row_status"))
        {
            // XmlUtil.parseInteger converts the text before intToRowStatus maps the code.
            _obj.setRowStatus(_cvUtility.intToRowStatus(XmlUtil.parseInteger(value)));
            _bbAttribs.getBbAttribute("RowStatus").setIsDirty(bFlagDirty);
            return true;
        }
        if (_activeElement.equalsIgnoreCase("x_bb_introduction"))
        {
            ((Membership)_obj).setIntroduction(value);
            _bbAttribs.getBbAttribute("Introduction").setIsDirty(bFlagDirty);
            return true;
        }
        else if (_activeElement.equalsIgnoreCase("x_bb_private_information"))
        {
            ((Membership)_obj).setPersonalInfo(value);
            _bbAttribs.getBbAttribute("PersonalInfo").setIsDirty(bFlagDirty);
            return true;
        }
        else if (_activeElement.equalsIgnoreCase("x_bb_datasource_key"))
        {
            _obj.setDataSourceBatchUid(value);
            _bbAttribs.getBbAttribute("DataSourceBatchUid").setIsDirty(bFlagDirty);
            return true;
        }
        else if (_activeElement.equalsIgnoreCase("x_bb_notes"))
        {
            ((Membership)_obj).setNotes(value);
            _bbAttribs.getBbAttribute("Notes").setIsDirty(bFlagDirty);
            return true;
        }
      
        else if (_activeElement.equalsIgnoreCase("x_bb_has_cartridge_access"))
        {
        	((Membership)_obj).setHasCartridgeAccess(ConversionUtility.getBoolean(value));
            _bbAttribs.getBbAttribute("HasCartridgeAccess").setIsDirty(bFlagDirty);
            return true;
        }
        else if (_activeElement.equalsIgnoreCase("x_bb_link_name_1"))
        {
            ((Membership)_obj).setLinkName1(value);
            // Link fields map to positions 1 to 3; the dirty flag goes on the link's own attribute
            // rather than on the member's.
            resetLinkAttribute("Name", 1,bFlagDirty);
            return true;
        }
        else if (_activeElement.equalsIgnoreCase("x_bb_link_desc_1"))
        {
            ((Membership)_obj).setLinkDescription1(value);
            resetLinkAttribute("Description", 1,bFlagDirty);
            return true;
        }
        else if (_activeElement.equalsIgnoreCase("x_bb_link_url_1"))
        {
            ((Membership)_obj).setLinkUrl1(value);
            resetLinkAttribute("Url", 1,bFlagDirty);
            return true;
        }
        else if (_activeElement.equalsIgnoreCase("x_bb_link_name_2"))
        {
            ((Membership)_obj).setLinkName2(value);
            resetLinkAttribute("Name", 2,bFlagDirty);
            return true;
        }
        else if (_activeElement.equalsIgnoreCase("x_bb_link_desc_2"))
        {
            ((Membership)_obj).setLinkDescription2(value);
            resetLinkAttribute("Description", 2,bFlagDirty);
            return true;
        }
        else if (_activeElement.equalsIgnoreCase("x_bb_link_url_2"))
        {
            ((Membership)_obj).setLinkUrl2(value);
            resetLinkAttribute("Url", 2,bFlagDirty);
            return true;
        }
        else if (_activeElement.equalsIgnoreCase("x_bb_link_name_3"))
        {
            ((Membership)_obj).setLinkName3(value);
            resetLinkAttribute("Name", 3,bFlagDirty);
            return true;
        }
        else if (_activeElement.equalsIgnoreCase("x_bb_link_desc_3"))
        {
            ((Membership)_obj).setLinkDescription3(value);
            resetLinkAttribute("Description", 3,bFlagDirty);
            return true;
        }
        else if (_activeElement.equalsIgnoreCase("x_bb_link_url_3"))
        {
            ((Membership)_obj).setLinkUrl3(value);
            resetLinkAttribute("Url", 3,bFlagDirty);
            return true;
        }
        else if (_activeElement.equalsIgnoreCase("x_bb_enrollment_date"))
        {
            ((Membership)_obj).setEnrollmentDate(TimeFormat.stringToCalendar(value));
            // Dates are parsed by TimeFormat.stringToCalendar.
            _bbAttribs.getBbAttribute("EnrollmentDate").setIsDirty(bFlagDirty);
            return true;
        }
        else if (_activeElement.equalsIgnoreCase("x_bb_last_access_date"))
        {
            ((Membership)_obj).setLastAccessDate(TimeFormat.stringToCalendar(value));
            _bbAttribs.getBbAttribute("LastAccessDate").setIsDirty(bFlagDirty);
            return true;
        }
        else if (_activeElement.equalsIgnoreCase("x_bb_embedded_source"))
        {
            // The embedded source is stored as a plain attribute with no dirty flag.
            _obj.getBbAttributes().setString("embed",value);

            return true;
        }
        else if(_activeElement.equalsIgnoreCase("x_bb_data_source_id"))
        {
            try
            {
                // A data source id that cannot be generated becomes Id.UNSET_ID rather than
                // failing the record.
                _bbAttribs.setId("DataSourceId", Id.generateId(DataSource.DATA_TYPE, value));
            }
            catch(Exception exc)
            {
                _bbAttribs.setId("DataSourceId", Id.UNSET_ID);
            }

            return true;
        }
        else if(_activeElement.equalsIgnoreCase("x_bb_internal_id"))
        {
            try
            {
                // Failure to build the internal id is only logged; the object keeps whatever id it
                // had.
                _obj.setId(Id.generateId(_obj.getDataType(), value));
            }
            catch (Exception exc)
            {
                LogServiceFactory.getInstance().logWarning("Unable to generate id. value is " + value, exc);
            }

            return true;
        }
        else if(_activeElement.equalsIgnoreCase("x_bb_internal_group_id"))
        {
            // The group id type follows the object: Organization for organization memberships,
            // otherwise CourseSite, stored under CourseId either way.
            DataType dType = null;

            if(_obj instanceof OrganizationMembership)
            {
                dType = Organization.DATA_TYPE;
            }
            else
            {
                dType = CourseSite.DATA_TYPE;
            }

            try
            {
                _obj.getBbAttributes().setId("CourseId", Id.generateId(dType, value));
            }
            catch (Exception exc)
            {
                LogServiceFactory.getInstance().logWarning("Unable to generate course id. value is " + value, exc);
            }

            return true;
        }
        else if(_activeElement.equalsIgnoreCase("x_bb_internal_person_id"))
        {
            try
            {
                ((Membership)_obj).setUserId(Id.generateId(Person.DATA_TYPE, value));
            }
            catch (Exception exc)
            {
                LogServiceFactory.getInstance().logWarning("Unable to generate person id. value is " + value, exc);
            }

            return true;
        }
        else if(_activeElement.equalsIgnoreCase("x_bb_receive_email"))
        {
            // The dirty flag is set only if the setter succeeds; a failure is logged and the
            // element still counts as handled.
            try
            {
                ((Membership)_obj).setReceiveEmail(ConversionUtility.getBoolean(value));
                _bbAttribs.getBbAttribute("ReceiveEmail").setIsDirty(bFlagDirty);
            }
            catch (Exception exc)
            {
                LogServiceFactory.getInstance().logWarning("Unable to setReceiveEmail. value is " + value, exc);
            }
            return true;
        }
        else if(_activeElement.equalsIgnoreCase("x_bb_included_in_roster"))
        {
            try
            {
                ((Membership)_obj).setIncludedInRoster(ConversionUtility.getBoolean(value));
                _bbAttribs.getBbAttribute("IncludedInRoster").setIsDirty(bFlagDirty);
            }
            catch (Exception exc)
            {
                LogServiceFactory.getInstance().logWarning("Unable to setIncludedInRoster. value is " + value, exc);
            }

            return true;
        }

        return false;
    }

    /**
     * Applies the given flag as the dirty value of one named attribute of the link at pos.
     */
    private void resetLinkAttribute (String name, int pos, boolean bFlagNotDirty)
    {
    	BbLink link = ((Membership)_obj).getBbLinkAtPos(pos);
        BbAttributes attribs = link.getBbAttributes();
        attribs.getBbAttribute(name).setIsDirty(bFlagNotDirty);
    }
}
