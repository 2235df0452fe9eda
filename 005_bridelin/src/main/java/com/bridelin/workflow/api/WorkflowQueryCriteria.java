package com.bridelin.workflow.api;

import com.oakgrovesystems.reactor.processMediation.ACE;
import com.oakgrovesystems.reactor.processMediation.ACL;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.workflow.api.engine.Actor;
import com.bridelin.workflow.engine.ActorImpl;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

/**
Class represents all the criteria values
available on which the viewing of workflows might be filtered
*/
public class WorkflowQueryCriteria
	{
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/workflow/api/WorkflowQueryCriteria.java#1 $");
		}

	/**
	 * Marker for a criterion left unset; m_maxItems starts at this value, so a caller can tell "no
	 * limit given" apart from any count it sets.
	 */
	public static final int NOT_SET = -999;

	/**
	Sets the USER actor for whom we would like to retrieve data. 
	The 'm_expandUserActor' flag states whether or not to expand the user with connections to Groups and Abilities. 
	That is, whether query should return workflows where user is directly assigned
	or also workflows where user is assigned via Group and / or Ability membership.
	*/
	public void setUserActor(String p_principalID, String p_role, boolean p_expand)
		{
		// Actor type 0 is the USER type; isUserActor() tests for exactly this value, so only
		// actors built here can ever be expanded.
		m_actor = new ActorImpl(0, p_principalID, p_role);
		m_expandUserActor = p_expand;
		}
	
	/**
	Sets the GROUP actor for whom we would like to retrieve data (of all users 
	who belong to this group).
	
	A GROUP actor is never expanded, so getExpandUserActor() returns false for it.
	*/
	public void setGroupActor(String p_principalID, String p_role)
		{
		// Type 1 is the GROUP type; since it is not 0, getExpandUserActor() is false whatever
		// m_expandUserActor holds from an earlier setUserActor call.
		m_actor = new ActorImpl(1, p_principalID, p_role);
		//NOTE - here we don't care to set 'm_expandUserActor' as getExpandUserActor() returns
		//false anyway for GROUP actor
		}

	
	/**
	Sets the ABILITY actor for whom we would like to retrieve data
	*/
	public void setAbilityActor(String p_abilityKey, String p_role)
		{
		m_actor = new ActorImpl(2, p_abilityKey, p_role);
		//NOTE - here we don't care to set 'm_expandUserActor' as getExpandUserActor() returns
		//false anyway for ABILITY actor
		}
	
	
	/**
	Sets the USER actor for whom we would like to retrieve data, without expansion.
	*/
	public void setActor(String p_principalID, String p_role)
		{
		setUserActor(p_principalID, p_role, false);
		}

	/**
	Returns the actor set for the current search
	*/
	public Actor getActor()
		{
		return m_actor;
		}

	/**
	Sets the status label to search with
	*/
	public void setStatusLabel(String p_label)
		{
		m_statusLabel = p_label;
		}

	/**
	Returns the status label to search with
	*/
	public String getStatusLabel()
		{
		return m_statusLabel;
		}

	/**
	Sets the operand label to search with
	*/
	public void setOperandLabel(String p_label)
		{
		m_operandLabel = p_label;
		}

	/**
	Returns the operand label to search with
	*/
	public String getOperandLabel()
		{
		return m_operandLabel;
		}

	/**
	Sets the operand value to search with
	*/
	public void setOperandValue(String p_value)
		{
		m_operandValue = p_value;
		}

	/**
	Returns the operand value to search with
	*/
	public String getOperandValue()
		{
		return m_operandValue;
		}

	/**
	Sets the activity label to search with
	*/
	public void setActivityLabel(String p_label)
		{
		m_activityLabel = p_label;
		}

	/**
	Returns the activity label to search with
	*/
	public String getActivityLabel()
		{
		return m_activityLabel;
		}

	/**
	Sets the maximum number of items to return in the search
	*/
	public void setMaxItems(int p_maxItems)
		{
		m_maxItems = p_maxItems;
		}

	/**
	Returns the maximum number of items to return in the search
	*/
	public int getMaxItems()
		{
		return m_maxItems;
		}

	/**
	 * Returns null when no actor has been set, which isAceInACL treats as "match everything".
	 */
	protected ACE getActorACE()
		{
		ACE l_ace = null;
		ActorImpl l_actor = m_actor;
		if(l_actor != null)
			l_ace = l_actor.getACE();
		return l_ace;
		}

	protected boolean getExpandUserActor()
		{
		//We can only expand User actor
		return (m_expandUserActor && isUserActor());
		}
	
	/**
	 * With no ACE to test, every ACL matches. With an ACE but a null ACL, nothing matches.
	 * Expansion scans the ACL entry by entry and stops at the first match; otherwise it is an
	 * exact hasACE lookup.
	 */
	boolean isAceInACL(ACE p_ace, ACL p_acl, Context p_context)
		throws WorkflowException
		{
		boolean l_matches = true;
		
		if(p_ace != null)
			{
			l_matches = false;
			try
				{
				if(p_acl != null)
					{
					//Support additional matching if we are searching on a local user (type 3) and matching against
					//groups and abilities
					if(getExpandUserActor() && (p_ace.getType() == 3))
						{
						Iterator l_aces = p_acl.iterator();
						while(!l_matches && (l_aces != null) && l_aces.hasNext())
							{
							ACE l_curr = (ACE)l_aces.next();
							l_matches = aceMatches(p_ace, l_curr, p_context);
							}
						}
					else
						{
						l_matches = p_acl.hasACE(p_ace);
						}
					}
				}
			catch(BridelinException l_xe)
				{
				// Wrapped so that callers deal with a single workflow exception type.
				throw new WorkflowException(l_xe);
				}
			}
		
		return l_matches;
		}
	
	WorkflowQueryCriteria()
		{
		}
	
	/**
	 * Roles must be equal, with two nulls counting as equal. Match type 3 compares names directly,
	 * 5 checks group membership, and 4 checks the ability. Any other type, or a null name, gives
	 * false.
	 */
	private boolean aceMatches(ACE p_test, ACE p_match, Context p_context)
		throws BridelinException
		{
		boolean l_result = false;
		
		String l_role = p_test.getRole();
		String l_matchRole = p_match.getRole();
		
		if(StringUtils.equals(l_role, l_matchRole))
			{
			String l_name = p_test.getName();
			String l_matchName = p_match.getName();
			if(l_name != null && l_matchName != null)
				{
				int l_type = p_match.getType();
				//If the match ace is a local user type, just make sure the names match
				if(l_type == 3)
					{
					l_result = l_name.equals(l_matchName);
					}
				//If the match ace is a group,
				//find the user corresponding to l_name, see if the user
				//is in the group corresponding to l_matchName
				else if(l_type == 5)
					{
					l_result = isUserInGroup(l_name, l_matchName);
					}
				//If the match ace is an ability,
				//find the user corresponding to l_name, see if the user
				//has the ability
				else if(l_type == 4)
					{
					l_result = doesUserHaveAbility(l_name, l_matchName, p_context);
					}		
				}
			}

		return l_result;
		}
	
	/**
	 * False when the user is not found or belongs to no groups; group IDs are compared exactly.
	 */
	private boolean isUserInGroup(String p_userPrincipalID, String p_groupPrincipalID)
		throws BridelinException
		{
		boolean l_result = false;

		UserBase l_user = InternalUsersUtil.findUserCached(p_userPrincipalID);
		if(l_user != null)
			{
			String[] l_groups = PrincipalManager.getGroupMembership(l_user);
			if(l_groups != null)
				{
				for(int i=0; !l_result && i < l_groups.length; i++)
					{
					//here compare just GroupPrincipalID
					if(p_groupPrincipalID.equals(l_groups[i]))
						{
						l_result = true;
						}
					}
				}
			}

		return l_result;
		}
	
	/**
	 * False when either the user or the ability cannot be found; only then is the context asked.
	 */
	private boolean doesUserHaveAbility(String p_userPrincipalID, String p_abilityKey, Context p_context)
		throws BridelinException
		{
		boolean l_result = false;

		Principal l_user = InternalUsersUtil.findUserCached(p_userPrincipalID);
		Ability l_ability = RolesManager.findAbilityByKey(p_abilityKey, p_context);

		if((l_user != null) && (l_ability != null))
			l_result = p_context.hasAbility(l_user, l_ability, p_context);

		return l_result;
		}
	
	/**
	 * m_actor is copied to a local first, so the null check and getType() are made on the same
	 * reference.
	 */
	private boolean isUserActor()
		{
		//m_actor may not have been set
		ActorImpl l_actor = m_actor;
		return ((l_actor != null) && (l_actor.getType() == 0));
		}
	
	private boolean m_expandUserActor = false;
	private ActorImpl m_actor;
	private String m_statusLabel;
	private String m_activityLabel;
	private String m_operandValue;
	private String m_operandLabel;
	private int m_maxItems = NOT_SET;
	}
