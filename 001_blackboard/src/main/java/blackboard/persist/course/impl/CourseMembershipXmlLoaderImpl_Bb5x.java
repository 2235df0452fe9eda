/*
 * Builds CourseMembership objects from USER XML. load(Element) reads one USER element's id,
 * personal page, dropbox files and membership role. loadList(Element) runs it on each USER child
 * of a USERS element. The InputStream overloads parse the stream into a DOM document, pass its
 * root element to the Element versions, and wrap any exception in a PersistenceException with a
 * localized message. loadDigitalDropbox turns one FILE element into a CourseUpload, and load
 * stores the uploads it collects on the membership's attributes.
 */
package blackboard.persist.course.impl;

import blackboard.data.BbFile;
import blackboard.data.BbLink;
import blackboard.data.content.CourseUpload;
import blackboard.data.content.UploadedFile;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility to load the XML into the appropriate metadata persistence objects.
 */
public class CourseMembershipXmlLoaderImpl_Bb5x
	extends
		BaseXmlLoader
	implements
		CourseMembershipXmlLoader, CourseMembershipXmlDef_Bb5x
{

	/** Constructor */
	public CourseMembershipXmlLoaderImpl_Bb5x()
	{
		super();
	}

	/**
	 * Convert an XML Element into the appropriate XMLPersistent object.
	 * @param rootElement Element - The root node containing the attributes for the object.
	 * @return XMLPersistent - The created object.
	 */
	@Override
	public CourseMembership load(Element rootElement)
							throws
								IllegalArgumentException,
								PersistenceException
	{
		// Only an element named exactly USER is accepted; any other root raises an
		// IllegalArgumentException with no message.
		if(!rootElement.getNodeName().equals("USER"))
			throw new IllegalArgumentException();
		CourseMembership obj = new CourseMembership();
		obj.setId(loadId(obj.getDataType(), rootElement));
		// The user id is parsed under the User data type from the external string of the
		// membership id just loaded, so the two share the same external value.
		obj.setUserId(XmlUtil.parseId(_pm.getContainer(), User.DATA_TYPE, obj.getId().toExternalString()));
		// PERSONALPAGE is optional; when it is absent, the introduction, personal info, image and
		// favorite links are left unset.
		Element pageElement = XmlUtil.getFirstNamedElement(rootElement, "PERSONALPAGE", false);
		if (pageElement != null)
		{
			obj.setIntroduction(XmlUtil.getElementValue(pageElement,"TITLE"));
			obj.setPersonalInfo(XmlUtil.getElementValue(pageElement,"DESCRIPTION"));
			// The image path is the value of the IMAGE element, wrapped as a BbFile whatever that
			// value is.
			obj.setImageFile(new BbFile(XmlUtil.getValueElementValue(pageElement, "IMAGE")));
			
			Element linksElement = XmlUtil.getFirstNamedElement(pageElement, "LINKLIST", false);
			if (linksElement != null)
			{
				int nLoop = 0;
				Element linkElement = null;
				String strName = null;
				String strUrl = null;
				String strDesc = null;
				// getElementsByTagName searches all descendants, so LINK elements nested below
				// LINKLIST at any depth are collected, in document order.
				NodeList linkList = linksElement.getElementsByTagName("LINK");
				// NodeList.item returns null past the last index, which ends the loop; the
				// post-increment reads indices 0, 1, 2 and so on. Each LINK appends one favorite
				// link.
				while((linkElement = (Element)linkList.item(nLoop++)) != null)
				{
					// In DOM, getAttribute returns an empty string for a missing attribute, so a
					// LINK without href gets an empty URL.
					strUrl = linkElement.getAttribute("href");
					strName = XmlUtil.getElementValue(linkElement,"TITLE");
					strDesc = XmlUtil.getElementValue(linkElement,"TEXT");
		
					obj.appendFavoriteLink(new BbLink(strName, strUrl, strDesc));
				}
			} 
		}
		
		Element fileElement = XmlUtil.getFirstNamedElement(rootElement,"FILES",false);
		if (fileElement!= null) {
			NodeList file_nodes = fileElement.getChildNodes();
			List<CourseUpload> course_files = new ArrayList<CourseUpload>();		
			// Only direct FILE element children are read; text nodes and other elements are
			// skipped.
			for(int i=0;i<file_nodes.getLength();i++){
				Node node = file_nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("FILE")){
					CourseUpload cf = loadDigitalDropbox((Element)node);
					if(cf != null)
						course_files.add(cf);
				}
					
			}
			// The "digital_dropbox" attribute is set only when at least one upload was built, so
			// an empty FILES element leaves it absent.
			if(course_files != null && course_files.size() > 0)
				obj.getBbAttributes().setObject("digital_dropbox", course_files);
		}

		Element membersElement = XmlUtil.getFirstNamedElement(rootElement,"MEMBERSHIPS",false);
		if (membersElement != null)
		{
			// The role defaults to STUDENT when ROLE is missing, empty or unrecognized. Matching
			// ignores case: "instructor" gives INSTRUCTOR, "CourseManager" gives COURSE_BUILDER,
			// and "Undefined" gives GUEST. No role is set at all without MEMBERSHIPS.
			CourseMembership.Role eRole = CourseMembership.Role.STUDENT;
			String strRole = XmlUtil.getValueElementValue(membersElement,"ROLE");
			if(strRole != null && strRole.length() != 0)
			{
				if(strRole.equalsIgnoreCase("Student"))
					eRole = CourseMembership.Role.STUDENT;
				else if(strRole.equalsIgnoreCase("Instructor"))
					eRole = CourseMembership.Role.INSTRUCTOR;
				else if(strRole.equalsIgnoreCase("TeachingAssistant"))
					eRole = CourseMembership.Role.TEACHING_ASSISTANT;
				else if(strRole.equalsIgnoreCase("Grader"))
					eRole = CourseMembership.Role.GRADER;
				else if(strRole.equalsIgnoreCase("CourseManager"))
					eRole = CourseMembership.Role.COURSE_BUILDER;
				else if(strRole.equalsIgnoreCase("Undefined"))
					eRole = CourseMembership.Role.GUEST;
			}
			obj.setRole(eRole);	
		}

		return obj;
	}

	/**
	 * Convert an XML InputStream into the appropriate XMLPersistent object.
	 * @param is InputStream - The InputStream containing the attributes for the object.
	 * @return XMLPersistent - The created object.
	 */
	@Override
	public CourseMembership load(InputStream is)
							throws
								IllegalArgumentException,
								PersistenceException
	{
		try
		{
			// Any exception from parsing or from load(Element), including the
			// IllegalArgumentException for a non-USER root, is rethrown as a PersistenceException.
			return load(XmlUtil.createDocFromInputStream(is).getDocumentElement());
		}
		catch(Exception e)
		{
			BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
			throw new PersistenceException(bundle.getString("common.error.parse.input.stream"),e);
		}
	}

	/**
	 * Convert an XML Element into a list of XMLPersistent objects.
	 * @param rootElement Element - The root node containing the objects.
	 * @return List - The created objects.
	 */
	@Override
	public List<CourseMembership> loadList(Element rootElement)
							throws
								IllegalArgumentException,
								PersistenceException
	{
		// Only an element named exactly USERS is accepted as the list root.
		if(!rootElement.getNodeName().equals("USERS"))
			throw new IllegalArgumentException();
		List<CourseMembership> list = new ArrayList<CourseMembership>();
		NodeList childList = rootElement.getChildNodes();
		// Only direct USER element children are loaded; other children are ignored. An exception
		// from any child ends the call, so no partial list is returned.
		for(int nLoop = 0;nLoop<childList.getLength();nLoop++)
		{
			Node childNode = childList.item(nLoop);
			if(childNode instanceof Element)
			{
				if(childNode.getNodeName().equals("USER"))
					list.add(load((Element)childNode));
			}
		}
		return list;
	}

	/**
	 * Convert an XML InputStream into a list of XMLPersistent objects.
	 * @param is InputStream - The InputStream containing the objects.
	 * @return List - The created objects.
	 */
	@Override
	public List<CourseMembership> loadList(InputStream is)
							throws
								IllegalArgumentException,
								PersistenceException
	{
		try
		{
			return loadList(XmlUtil.createDocFromInputStream(is).getDocumentElement());
		}
		catch(Exception e)
		{
			BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
			throw new PersistenceException(bundle.getString("common.error.parse.input.stream"),e);
		}
	}
	
	/**
	 * Maps a FILE element to a CourseUpload. Its value, source and title attributes become the
	 * file uid, file name and link name; its STATUS child picks the status; COMMENT gives the
	 * comments; and DATES supplies the upload and modified dates.
	 */
	public CourseUpload loadDigitalDropbox(Element file_node){
			
		CourseUpload obj = new CourseUpload();
		UploadedFile uploaded_file = new UploadedFile();
		
		String file_uid = file_node.getAttribute("value");
		// A missing value attribute comes back from getAttribute as an empty string, which is
		// still stored as file_uid.
		if(file_uid != null)
			uploaded_file.getBbAttributes().setObject("file_uid",file_uid);
		
		uploaded_file.setFileName(file_node.getAttribute("source"));
		uploaded_file.setLinkName(file_node.getAttribute("title"));
		// Every loaded file is marked as not recycled.
		uploaded_file.setRecycled(false);

		obj.setFile(uploaded_file);

		String status = XmlUtil.getFirstNamedElement(file_node, "STATUS").getAttribute("value");												
		if (status != null) {
			// Status matching is case-sensitive: "returned" maps to RECEIVED, "sent" to SENT,
			// "added" to ADDED, and any other value to DEFAULT.
			if (status.equals("returned"))
				obj.setStatus(CourseUpload.Status.RECEIVED);
			else if (status.equals("sent"))
				obj.setStatus(CourseUpload.Status.SENT);
			else if (status.equals("added"))
				obj.setStatus(CourseUpload.Status.ADDED);
			else 
				obj.setStatus(CourseUpload.Status.DEFAULT);
		} else
			obj.setStatus(CourseUpload.Status.DEFAULT);						
					
		obj.setComments(XmlUtil.getElementValue(file_node, "COMMENT"));
		
		Element datesElement = XmlUtil.getFirstNamedElement(file_node,"DATES",false);
		// Upload and modified dates are set only when a DATES child exists.
		if (datesElement!= null) {
			obj.setUploadDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(datesElement,"CREATED")));
			obj.setModifiedDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(datesElement,"UPDATED")));
		}
		
		return obj;
	}
}
