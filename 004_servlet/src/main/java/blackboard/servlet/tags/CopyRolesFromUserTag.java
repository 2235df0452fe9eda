package blackboard.servlet.tags;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.platform.log.LogServiceFactory;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
  * Renders a table row that has a text input for a user name, a browse button that opens
  * the user picker, and a "Go" button that submits the form. The row is added to the body
  * of the enclosing multiselect tag.
  *
  * @see blackboard.servlet.tags.MultiSelectTag
  */
public class CopyRolesFromUserTag extends BodyTagSupport
{
	private String _formName;
	private String _username;

	public CopyRolesFromUserTag()
	{
		super();
	}// CopyRolesFromUserTag()

	public void setFormName(String formName)
	{
		this._formName = formName;
	}// setFormName()

	public String getFormName()
	{
		return this._formName;
	}// getFormName()

	/**
	  * @param username The _username to set.
	  */
	public void setUsername(String username)
	{
		_username = username;
	}

	/**
	  * @return Returns the _username.
	  */
	public String getUsername()
	{
		return _username;
	}

	public int doStartTag() throws JspTagException
	{
		// The enclosing tag is looked up only to fail fast; nothing is written here, because the
		// row is built and handed over in doEndTag.
		MultiSelectTag multiSelect = (MultiSelectTag)findAncestorWithClass(this, MultiSelectTag.class);

		if (multiSelect == null)
		{
			LogServiceFactory.getInstance().logError("CopyRolesFromUserTag must have enclosing MultiSelectTag.");

			throw new JspTagException("CopyRolesFromUserTag must have enclosing MultiSelectTag.");
		}// if

		return SKIP_BODY;
	}// doStartTag()

	public int doEndTag() throws JspTagException
	{
		// Looked up again because tag handlers may be reused, so the ancestor found at start is
		// not kept in a field.
		MultiSelectTag multiSelect = (MultiSelectTag)findAncestorWithClass(this, MultiSelectTag.class);

		if (multiSelect == null)
		{
			LogServiceFactory.getInstance().logError("CopyRolesFromUserTag must have enclosing MultiSelectTag.");

			throw new JspTagException("CopyRolesFromUserTag must have enclosing MultiSelectTag.");
		}// if

    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("tags");

		StringBuilder html = new StringBuilder();

		html.append("<SCRIPT type=\"text/javascript\" src=\"/javascript/multiselect.js\" > ");
		html.append("</script>                                                 ");
		html.append("<tr>  ");
		html.append("<td colspan=\"3\" bgcolor=\"#eeeeee\" style=\"border-top:1px #ffffff solid;\"> ");
		html.append("<span class=\"colHeader\">" + bundle.getString("copyrolesfromuser.label.copyfrom") + "</span> ");
		// When no user name is set, the value attribute is left empty.
		html.append("<input type=\"text\" name=\"copyFromUserName\" value=\"" + (_username == null ? "" : JsResource.encodeHTML(_username)) + "\" size=\"25\"> &nbsp; ");
		// The form name goes into the script call unencoded, so it must be a plain form name
		// without quotes.
		html.append("<input type=\"button\" value=\""+ JsResource.encodeHTML(bundle.getString("button.label.browse")) +"\" name=\"browseRoles\" class=\"inputTypeButton\" onclick=\"launchUserPicker_user_ids('" + _formName + "','copyFromUserName',false)\"> &nbsp; ");
		html.append("<input type=\"submit\" class=\"inputTypeButton\" name=\"go\" value=\""+ JsResource.encodeHTML(bundle.getString("button.label.go")) +"\" >"); 
		html.append("</td> ");
		html.append("</tr> ");

		// The HTML is passed to the enclosing multiselect tag rather than written to the page, so
		// it appears inside that tag's output.
		multiSelect.addBodyHtml(html.toString());

		return EVAL_PAGE;
	}// doEndTag()
		   
}
