/*
 * Answers roster requests by loading every user of a course through RosterDAO and then narrowing
 * the list in memory when a filter is given. The course id string becomes a course Id for the DAO.
 * A non-null RosterFilter is then applied user by user: FIRSTNAME matches on first name, and any
 * other FilterBy matches on last name, through the private filter method.
 */
package blackboard.platform.roster.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.roster.RosterFilter;
import blackboard.platform.roster.RosterManager;
import blackboard.platform.roster.dao.RosterDAO;
import blackboard.platform.roster.dao.RosterUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RosterManagerImpl implements RosterManager {

	/**{@inheritDoc}
	@see blackboard.platform.roster.RosterManager#loadCourseRoster(String, RosterFilter)
	 */
	@Override
	public List<RosterUser> loadCourseRoster(String  courseId,RosterFilter rosterFilter) throws PersistenceException{
		
		RosterDAO rosterDAO = new RosterDAO();
		
		Id cid = null;
		List<RosterUser> rosterUsers = null;
	    
		// The string is turned into a course Id, which RosterDAO binds as course_id.
		cid =  Id.generateId(Course.DATA_TYPE, courseId);
	    rosterUsers = rosterDAO.loadRoster(cid);

	    
	    // A null DAO result becomes an empty list, so this method never returns null.
	    if (null == rosterUsers) {
	    	return new ArrayList<RosterUser>();
	    }
	    if(rosterFilter == null)
	    {
		    return rosterUsers;
	    }
	    else
	    {
	    	// Matching users are copied into a new list in the DAO's order; the loaded list is
	    	// left unchanged.
	    	List<RosterUser> filteredList = new ArrayList<RosterUser>();
	    	Iterator<RosterUser> it = rosterUsers.iterator();
	    	while(it.hasNext())
	    	{
	    		RosterUser ru = it.next();
	    		if(rosterFilter.getFilterBy().equals(RosterFilter.FilterBy.FIRSTNAME))
	    		{
	    			if(filter(ru.getUserFirstName(),rosterFilter.getFilterText(),rosterFilter.getFilterType()))
	    				filteredList.add(ru);
	    		}
	    		else
	    		{
		    		if(filter(ru.getUserLastName(),rosterFilter.getFilterText(),rosterFilter.getFilterType()))
		    			filteredList.add(ru);
	    		}
	    	}
	    	return filteredList;
	    }
	    
	}
	/**
	 * Matching ignores case by lowercasing both sides. A null name matches nothing, and null
	 * filter text is treated as empty. An unknown filter type
	 * matches nothing.
	 */
	private boolean filter(String nameStr, String filterTextStr, RosterFilter.FilterType filterType)
	{
		if (nameStr == null) {
			return false;
		}
		String name = nameStr.toLowerCase();
		String filterText = filterTextStr == null ? "" : filterTextStr.toLowerCase();
		// filterType must not be null, since equals is called on it. For the name Smith and filter
		// text MI, both sides are lowercased: CONTAINS matches, while EQUALS and STARTSWITH do
		// not. Empty filter text matches every non-null name under CONTAINS and STARTSWITH.
		if(filterType.equals(RosterFilter.FilterType.CONTAINS))
		{
			if(name.contains(filterText))
			{
				return true;
			}
		}
		else if(filterType.equals(RosterFilter.FilterType.EQUALS))
		{
			if(name.equals(filterText))
			{
				return true;
			}
		}
		else if(filterType.equals(RosterFilter.FilterType.NOTBLANK))
		{
			// NOTBLANK ignores the filter text and passes any name that has a non-whitespace
			// character.
			if (name.trim().length()>0)
			{
				return true;
			}
		}
		else if(filterType.equals(RosterFilter.FilterType.STARTSWITH))
		{
			if(name.startsWith(filterText))
			{
				return true;
			}
		}
		return false;
	}
}
