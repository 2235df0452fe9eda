/*
 * Serializes a CourseMembership into a COURSEMEMBERSHIP element created from the caller's DOM
 * Document. It writes the id, mapped user id, optional child course id, role, favorite links,
 * image path, text fields, flags and dates. The returned element is created but not appended, so
 * the caller must attach it. persistList builds one such element per membership under a
 * COURSEMEMBERSHIPS element.
 */
package blackboard.persist.course.impl;

import blackboard.data.BbLink;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.xml.XmlUtil;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility to persist the CourseMembership object as XML.
 */
public class CourseMembershipXmlPersisterImpl
extends
		BaseXmlPersister
implements
		CourseMembershipXmlPersister, CourseMembershipXmlDef
{

	/** Constructor */
	public CourseMembershipXmlPersisterImpl()
	{
		super();
	}

	@Override
	public Element persist(CourseMembership obj, Document doc)
			throws PersistenceException
	{
		Element rootElement = doc.createElement("COURSEMEMBERSHIP");

		persistId(obj, rootElement);

		Element userElement = XmlUtil.buildChildElement(doc,rootElement,"USERID",null);
		// The id returned by persistMappedId replaces the membership's user id, so persisting
		// changes the object passed in.
		obj.setUserId(persistMappedId(obj.getUserId(),userElement,"value"));


		if (Id.isValid(obj.getChildCourseId())) // if a child course id is set, persist the object for child course
		{
			// is a course membership in a child course

			Element childCrsId = XmlUtil.buildChildElement(doc,rootElement,"CHILDCOURSEID",null);
			// As with the user id, the mapped child course id is written back onto the membership.
			obj.setChildCourseId(persistMappedId(obj.getChildCourseId(), childCrsId, "value"));
		}
		// ROLE is written from the role's string form.
		XmlUtil.buildChildValueElement(doc, rootElement, "ROLE", obj.getRoleAsString());

		// FAVORITELINKS is always written and stays empty when there are no links.
		Element favLinksElement = XmlUtil.buildChildElement(doc, rootElement, "FAVORITELINKS", null);

	 List<BbLink> list = obj.getFavoriteLinks();

	 if(list!=null && list.size()>0){

		 BbLink link = null;
		 Element linkElement = null;

		 Iterator<BbLink> i = list.iterator();
	 		while(i.hasNext()){
				link = i.next();

		 		// Each link becomes a LINK element whose value is the link name, with url and
		 		// description attributes.
		 		linkElement = XmlUtil.buildChildValueElement(doc, favLinksElement, "LINK", link.getName());

				XmlUtil.setAttribute(linkElement, "url", link.getUrl());
				XmlUtil.setAttribute(linkElement, "description", link.getDescription());
	 			}
	 	}

		// IMAGE is always written; it holds an empty string when there is no image file.
		if(obj.getImageFile() != null){

			XmlUtil.buildChildValueElement(doc,rootElement,"IMAGE",obj.getImageFile().getPath());
		}
		else
			XmlUtil.buildChildValueElement(doc,rootElement,"IMAGE","");

		XmlUtil.buildChildElement(doc,rootElement,"INTRODUCTION",obj.getIntroduction());
		XmlUtil.buildChildElement(doc,rootElement,"NOTES", obj.getNotes());
		XmlUtil.buildChildElement(doc,rootElement,"PERSONALINFO",obj.getPersonalInfo());

		Element flagsElement = XmlUtil.buildChildElement(doc,rootElement,"FLAGS",null);
		// Flags are written as "true" or "false" through String.valueOf.
		XmlUtil.buildChildValueElement(doc,flagsElement,"ISAVAILABLE",String.valueOf(obj.getIsAvailable()));
		XmlUtil.buildChildValueElement(doc,flagsElement,"HASCARTRIDGEACCESS",String.valueOf(obj.getHasCartridgeAccess()));
		XmlUtil.buildChildValueElement(doc,flagsElement,"RECEIVEEMAIL",String.valueOf(obj.getReceiveEmail()));
		XmlUtil.buildChildValueElement(doc,flagsElement,"INCLUDEDINROSTER",String.valueOf(obj.getIncludedInRoster()));
		XmlUtil.buildChildValueElement(doc,flagsElement,"LIMITEDGRADER",String.valueOf(obj.getIsLimitedGrader()));

		// persistDates returns the dates element, and ENROLLMENT and LASTACCESS are added under
		// it.
		Element datesElement = persistDates(obj,doc,rootElement);
		XmlUtil.buildChildValueElement(doc,datesElement,"ENROLLMENT",XmlUtil.formatDate(obj.getEnrollmentDate()));
		XmlUtil.buildChildValueElement(doc,datesElement,"LASTACCESS",XmlUtil.formatDate(obj.getLastAccessDate()));

		return rootElement;
	}

	@Override
	public Element persistList(List<CourseMembership> list, Document doc)
								throws PersistenceException
	{
		Element rootElement = doc.createElement("COURSEMEMBERSHIPS");
		Iterator<CourseMembership> i = list.iterator();
		// Children are appended in the list's iteration order.
		while(i.hasNext())
			rootElement.appendChild(persist(i.next(),doc));
		return rootElement;
	}

}
