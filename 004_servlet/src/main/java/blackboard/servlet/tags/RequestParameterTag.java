/*
 * Writes the given request parameters back out as hidden form inputs so a form can carry them
 * forward. Each key that passes the optional filter produces one input per non-empty value, with
 * name and value escaped for HTML attributes. The tag writes everything at its start and skips its
 * body.
 */
package blackboard.servlet.tags;

import blackboard.base.ListFilter;
import blackboard.platform.security.EscapeUtility;
import blackboard.util.StringUtil;

import java.util.Map;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class RequestParameterTag extends TagSupport {

	public static final String TAG_NAME = "RequestParameterTag";
	private Map<String, String[]> _parameterMap;
	private ListFilter _filter;
	
	@Override
	public int doStartTag() throws JspTagException {
		try {
			pageContext.getOut().write(getHtml());
			return SKIP_BODY;
		} catch (Exception e) {
			throw new JspTagException("ServletException in RequestParameterTag: " + e);
		}
	}
	
	public void setParameterMap(Map<String, String[]> map) {
		_parameterMap = map;
	}
	
	public void setFilter(ListFilter filter) {
		_filter = filter;
	}
	
	/**
	 * Render the hidden form variables.
	 */
	private String getHtml() {
		StringBuilder sb = new StringBuilder();
		
		// The parameter map must be set; a null map fails here, and doStartTag reports it as a
		// JspTagException.
		for (String key : _parameterMap.keySet()) {
			if (_filter != null && !_filter.passesFilters(key)) {
				continue;
			}
			
			String[] values = _parameterMap.get(key);
			if (values == null || values.length == 0) {
				continue;
			}
			// A multi-valued key repeats its name: {"id": ["1", "", "2"]} gives two inputs named
			// id, with values 1 and 2.
			for (String value : values) {
				if (!StringUtil.isEmpty(value)) {
					sb.append("<input type='hidden' name='" + EscapeUtility.escapeForHTMLAttribute(key) + "' value='" + EscapeUtility.escapeForHTMLAttribute(value) +"'/>\r\n");
				}
			}
		}
		return sb.toString();
	}
}
