package com.bridelin.workflow.jetengine.search;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Class UserActorCriterion
 * <br>
 * Extends given parameter with userActor.
 * This criterion enable to limit search to processible by given user actor
 * or any process where this user appear in any dynamic role.
 * Simple comparasion of user varibele and processor not cover all special cases e.g.
 * eskalation etc.
 */
public class UserActorCriterion extends SearchCriterionBase
{
	
	private int m_userActor;
	private boolean m_expandUser;
	
	/**
	 * Nothing is validated; the user actor id is stored as given.
	 */
	public UserActorCriterion(int p_userActor, boolean p_expandUser)
	{
		m_userActor = p_userActor;
		// When true, the search also covers processes where this user appears in a dynamic role,
		// not only as processor.
		m_expandUser = p_expandUser;
	}

	public int getUserActor()
	{
		return m_userActor;
	}

	public boolean expandUser()
	{
		return m_expandUser;
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/search/UserActorCriterion.java#5 $");
	}

}
