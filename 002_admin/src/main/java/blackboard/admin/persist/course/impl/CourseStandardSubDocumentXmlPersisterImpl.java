/*
 * Writes CourseStandardSubDocument associations into a DOM Document as an "enterprise" root
 * holding one "group" per course batch uid. Each group carries a sourcedid with source "Bb
 * Platform" and the course id, plus an extension listing every sub_doc_batch_uid for that course.
 * mapByCourse validates and groups all entries before any group element is added.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.course.CourseStandardSubDocument;
import blackboard.admin.persist.course.CourseStandardSubDocumentXmlPersister;
import blackboard.admin.persist.impl.AdminPersister;
import blackboard.data.ValidationException;
import blackboard.xml.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of persister.
 * 
 */
public class CourseStandardSubDocumentXmlPersisterImpl
	extends AdminPersister
	implements CourseStandardSubDocumentXmlPersister
{

	public CourseStandardSubDocumentXmlPersisterImpl() { }
	
	
	//////////////////////////////////////////////////////
	//	public methods
	//////////////////////////////////////////////////////

	/**
	 * @see blackboard.admin.persist.course.CourseStandardSubDocumentXmlPersister#persist(List, Document)
	 */
	public void persist( List<CourseStandardSubDocument> masterList, Document doc )
		throws ValidationException
	{
		Element root = doc.createElement( "enterprise" );
		// The root becomes the document element, so doc must not have one yet; DOM rejects a
		// second with a DOMException. With an empty list only this empty root is written.
		doc.appendChild( root );
		
		// Groups come from a HashMap, so their order in the output is not fixed; within a group,
		// entries keep their input order.
		for( List<CourseStandardSubDocument> c : mapByCourse(masterList).values() )
		{
			// group
			Element course = doc.createElement( "group" );
			root.appendChild( course );
			
			Element sourcedId = doc.createElement( "sourcedid" );
			XmlUtil.buildChildElement( doc, sourcedId, "source", "Bb Platform" );
			// Every list in the map holds at least one entry, so get(0) is safe, and all its
			// entries share this course batch uid.
			XmlUtil.buildChildElement( doc, sourcedId, "id", c.get(0).getCourseBatchUid() );
			course.appendChild( sourcedId );
			
			Element extension = doc.createElement( "extension" );
			course.appendChild( extension );
			
			Element associations = doc.createElement( "course_std_sub_doc_associations" );
			extension.appendChild( associations );
			
			for( CourseStandardSubDocument a : c )
				XmlUtil.buildChildElement( doc, associations, "sub_doc_batch_uid", a.getSubDocBatchUid() );
		}
	}
	
	
	//////////////////////////////////////////////////////
	//	private methods
	//////////////////////////////////////////////////////
	
	private Map<String,List<CourseStandardSubDocument>> mapByCourse( List<CourseStandardSubDocument> masterList )
		throws ValidationException
	{
		Map<String,List<CourseStandardSubDocument>> map =
			new HashMap<String,List<CourseStandardSubDocument>>();
		
		for( CourseStandardSubDocument c : masterList )
		{
			// One invalid entry throws ValidationException and stops the whole persist, after the
			// root has already been appended to doc.
			c.validate();
			List<CourseStandardSubDocument> list = map.get( c.getCourseBatchUid() );
			
			// The first entry seen for a course creates its list; for example, inputs for courses
			// A, B, A give A with the first and third entries and B with the second.
			if( list == null )
				map.put( c.getCourseBatchUid(), list = new ArrayList<CourseStandardSubDocument>() );
			
			list.add( c );
		}
		
		return map;
	}
	
}
