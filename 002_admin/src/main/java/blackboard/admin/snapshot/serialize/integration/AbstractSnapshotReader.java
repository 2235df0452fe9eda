/*
 * Turns dom4j elements from an LMS XML snapshot into admin beans: a Person from a person element,
 * a CourseSite from a group element, and a StaffAssignment from a member element. Each conversion
 * keys the bean on the id and source texts of a child sourcedid element and throws a
 * RuntimeException when that element is absent. Raw feed ids and sources are also kept as named Bb
 * attributes. unmarshallGroupNode reuses unmarshallSourcedId, and membership conversion reads both
 * the member element and its enclosing parent element.
 */
package blackboard.admin.snapshot.serialize.integration;

import blackboard.admin.data.course.CourseSite;
import blackboard.admin.data.course.Membership;
import blackboard.admin.data.course.StaffAssignment;
import blackboard.admin.data.user.Person;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.util.StringUtil;

import org.dom4j.Element;

/**
 * Base class for snapshot reader data transformation facilities
 * <p>
 * 
 */
public abstract class  AbstractSnapshotReader implements SnapshotReader
{
  
  /**
   * Serves both as the attribute read on the typevalue element and as the Bb attribute key under
   * which that value is stored.
   */
  static final String LEVEL = "level";

  protected ConversionUtility _cvUtility = new ConversionUtility();

  public Person unmarshallPersonNode(Element node)
  {
    Person obj = new Person();
    Element sourcedidNode = node.element("sourcedid");
    if (sourcedidNode == null)
    {
      throw new RuntimeException("Id node not found.");
    }
    String strId = sourcedidNode.elementText("id");
    obj.setBatchUid(strId);
    obj.setSourcedidSource(sourcedidNode.elementText("source"));
    obj.getBbAttributes().setString("sourcedid_id", strId);
    String txt;
    obj.setUserName(node.elementText("userid"));

    Element nameNode = node.element("name");
    if (nameNode != null)
    {
      Element nElement = nameNode.element("n");
      if (nElement != null)
      {
        obj.setFamilyName(nElement.elementText("family"));
        obj.setGivenName(nElement.elementText("given"));
        obj.setTitle(nElement.elementText("prefix"));
        obj.setMiddleName(nElement.elementText("other"));
        obj.setOtherName(nElement.elementText("other"));
        obj.setSuffix(nElement.elementText("suffix"));
      }
    }
    // make sure the user has some kind of last and first name
    if (StringUtil.isEmpty(obj.getFamilyName())) obj.setFamilyName("lastname");
    if (StringUtil.isEmpty(obj.getGivenName())) obj.setGivenName("firstname");

    txt = node.elementText("email");
    if (StringUtil.notEmpty(txt)) obj.setEmailAddress(txt);
    obj.setPassword("{empty}");
    // For id "u1" and user name "jdoe" this gives "u1(jdoe)"; if the feed has no userid element,
    // Java string concatenation gives "u1(null)".
    obj.getBbAttributes().setString("embed", strId + "(" + obj.getUserName() + ")");

    return obj;
  }

  protected String unmarshallSourcedId(Element node)
  {
    Element objNode = node.element("sourcedid");
    if (objNode == null)
    {
      throw new RuntimeException("Id node not found.");
    }

    // May return null when sourcedid has no id child, so callers must check for emptiness
    // themselves, as unmarshallGroupNode does.
    return objNode.elementText("id");
  }


  public CourseSite unmarshallGroupNode(Element node)
  {
    CourseSite course = new CourseSite();
    String strId = unmarshallSourcedId(node);
    if (StringUtil.isEmpty(strId))
    {
      throw new RuntimeException("Source id value not supplied.");
    }
    course.setBatchUid(strId);
    course.setCourseId(strId);
    // Cannot be null here, because unmarshallSourcedId has already thrown for a missing sourcedid.
    Element objNode = node.element("sourcedid");
    course.setSourcedidSource(objNode.elementText("source"));
    course.getBbAttributes().setString("sourcedid_id", strId);

    // mark every group read from the LMS snapshot as a proxy
    //
    course.getBbAttributes().setBoolean("XProxy", true);

    Element type = null;
    type = node.element("grouptype");
    if (type == null)
    {
      // An early return leaves the LEVEL and embed attributes unset, so callers reading LEVEL get
      // no type.
      return course; // no type information
    }
    type = type.element("typevalue");
    if (type == null)
    {
      return course; // no type information
    }
    // A typevalue element without a level attribute makes attribute() return null, so this line
    // throws a NullPointerException.
    String theType = type.attribute(LEVEL).getText();
    course.getBbAttributes().setString(LEVEL, theType);
    course.getBbAttributes().setString("embed", strId);
    return course;
  }

  protected Membership unmarshallMembershipItem(Element node)
  {
    StaffAssignment obj = new StaffAssignment();
    // The course id comes from the enclosing element's sourcedid and the person id from the
    // member's own sourcedid, so a detached member with no parent cannot be converted.
    Element parent = node.getParent();
    Element objNode = parent.element("sourcedid");
    if (objNode == null)
    {
      throw new RuntimeException("Id node not found.");
    }
    obj.setCourseSiteBatchUid(objNode.elementText("id"));
    obj.getBbAttributes().setString("GroupSourcedidSource", objNode.elementText("source"));
    obj.getBbAttributes().setString("GroupSourcedid", objNode.elementText("id"));

    objNode = node.element("sourcedid");
    if (objNode == null)
    {
      throw new RuntimeException("Id node not found.");
    }
    obj.setPersonBatchUid(objNode.elementText("id"));
    obj.getBbAttributes().setString("PersonSourcedidSource", objNode.elementText("source"));
    obj.getBbAttributes().setString("PersonSourcedid", objNode.elementText("id"));
    // Here embed holds only the person id, unlike the "id(user)" form used for persons.
    obj.getBbAttributes().setString("embed", obj.getPersonBatchUid());
    return obj;
  }

}
