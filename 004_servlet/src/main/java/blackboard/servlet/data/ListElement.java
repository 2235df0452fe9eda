/*
 * Holds five string values for one list cell (width, abbreviation, link target, label and content)
 * through plain setters and getters, with no defaults, validation or behavior beyond storing what
 * it is given.
 */
package blackboard.servlet.data;

public class ListElement {

	public void setWidth(String width) {
		_width = width;
	}

	public String getWidth() {
		return _width;
	}

 	public void setAbbr(String abbr) {
		_abbr = abbr;
 	}

	public String getAbbr() {
		return _abbr;
	}

	public void setHref(String href) {
		_href = href;
	}

	public String getHref() {
		return _href;
	}

	public void setLabel(String label) {
		_label = label;
	}

	public String getLabel() {
		return _label;
	}

	public void setContent(String content) {
		_content = content;
	}

	public String getContent() {
		return _content;
	}

	private String _width;
	private String _abbr;
	private String _href;
	private String _label;
	private String _content;
}
