package com.bridelin.workflow.jetengine.search;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Class TemplatePrivilegeCriterion
 * 
 * Extends given parameter with variable which value is name of template, but not variable,
 * and enable to check one of privileges of given user actor on this template
 */
public class TemplatePrivilegeCriterion extends SearchCriterionBase
{
	public enum TemplatePrivilege
	{
		TEMPLATE_ADMIN, TEMPLATE_USER, TEMPLATE_OWNER
	}

	private int m_userActor;
	private TemplatePrivilege m_templatePrivilege;
	private String m_templateVariableName;

	/**
	 * No argument is validated; a null privilege or variable name is stored as given.
	 */
	public TemplatePrivilegeCriterion(int p_userActor, TemplatePrivilege p_privilege, String p_templateVariableName)
	{
		m_userActor = p_userActor;
		m_templatePrivilege = p_privilege;
		// This names a variable whose value is a template name, against which the privilege of the
		// user actor is checked.
		m_templateVariableName = p_templateVariableName;
	}

	public int getUserActor()
	{
		return m_userActor;
	}

	public TemplatePrivilege getTemplatePrivilege()
	{
		return m_templatePrivilege;
	}

	public String getTemplateVariableName()
	{
		return m_templateVariableName;
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/search/TemplatePrivilegeCriterion.java#5 $");
	}

}
