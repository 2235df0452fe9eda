package blackboard.servlet.renderer.ngui;

import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.SearchOption;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Renderer which creates a search bar control on a page. The control is a select drop-down, a text box, and a button.
 *
 */
public class SearchBarRenderer extends BaseRenderer {

	/**
	 * CONSTRUCTOR
	 *
	 * @param searchByOptions ArrayList containing available search parameters.
	 * @param searchOpOptions ArrayList containing available search operators.
	 * @param selectName String identifier for the select drop-down element.
	 * @param selectLabel String accessible label for the select drop-down element.
     * @param selectValue String value for the select drop-down element.
	 * @param operatorName String identifier for the select operator drop down element.
	 * @param operatorLabel String accessible label for the select operator drop down element.
     * @param operatorValue String value for the select operator drop down element.
	 * @param textfieldName String identifier for the search text box.
	 * @param textfieldValue String value for the search text box.
     * @param okOnClick the function call for the submit button
	 * @param searchLabel String label for the search button.
	 * @param bodyContent html/jsp to be rendered before the search options
	 * @param renderBodyContentInLine only used if bodyContent is supplied
	 * @param outputSearchWrapper flag indicating the need to wrap the search bar with a &lt;form&gt; tag
	 */
	public SearchBarRenderer(List<SearchOption> searchByOptions, List<SearchOption> searchOpOptions
			, String selectName, String selectLabel, String selectValue
			, String operatorName, String operatorLabel, String operatorValue
			, String textfieldName, String textfieldValue, String okOnClick, String searchLabel
			, String bodyContent, boolean renderBodyContentInLine, boolean outputSearchWrapper) {
		_searchByOptions = searchByOptions;
		_searchOpOptions = searchOpOptions;
		_selectName = selectName;
		_selectValue = selectValue;
		_operatorName = operatorName;
		_operatorValue = operatorValue;
		_textfieldName = textfieldName;
		_textfieldValue = textfieldValue;
		_okOnClick = okOnClick;
		_searchLabel = searchLabel;
		_bodyContent = bodyContent;
		_renderBodyContentInLine = renderBodyContentInLine;
		_outputSearchWrapper = outputSearchWrapper;

		// An empty or null label falls back to the localized "search" bundle string, so the select
		// always gets an accessible label.
		if(StringUtil.isEmpty(selectLabel)) {
			_selectLabel = LocalizationUtil.getBundleString("search", "search.accessibility.attribute");
		} else {
			_selectLabel = selectLabel;
		}

		// The operator drop-down label falls back the same way, to the bundle's filter text.
		if(StringUtil.isEmpty(operatorLabel)) {
			_operatorLabel =  LocalizationUtil.getBundleString("search", "search.accessibility.filter");
		} else {
			_operatorLabel = operatorLabel;
		}
	}

	/**
	 * Evaluates the velocity template first, then arranges for searchBar.js and a
	 * toggleSearchOperator call naming the operator and text field elements.
	 */
	public void render(Writer w) throws IOException {

		// Retrieve the velocity template
		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(
				"page/searchBar.vm");

        // Populate any parameters
        template.setParameter("searchByOptions", _searchByOptions);
        template.setParameter("searchOpOptions", _searchOpOptions);
        template.setParameter("selectName", _selectName);
        template.setParameter("selectLabel", _selectLabel);
        template.setParameter("selectValue", _selectValue);
        template.setParameter("operatorName", _operatorName);
        template.setParameter("operatorLabel", _operatorLabel);
        template.setParameter("operatorValue", _operatorValue);
        template.setParameter("textfieldName", _textfieldName);
        template.setParameter("textfieldValue", _textfieldValue);
        template.setParameter("okOnClick", _okOnClick);
        template.setParameter("searchLabel", _searchLabel);
		// bodyContent is set only when non-empty, so the template sees it as unset rather than
		// blank.
		if (StringUtil.notEmpty(_bodyContent)) {
			template.setParameter("bodyContent", _bodyContent);
		}
		template.setParameter("renderBodyContentInLine", _renderBodyContentInLine);
		template.setParameter("outputSearchWrapper", _outputSearchWrapper);

        // Evaluate the template
        template.evaluate(w);

		// When the thread's resource include util is enabled, the script and onload snippet are
		// queued for the page. Otherwise they are written inline after the markup, so the elements
		// exist before toggleSearchOperator runs.
		JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
		if(resourceIncludeUtil.isEnabled()) {
			resourceIncludeUtil.addJsFile("/javascript/searchBar.js");
			resourceIncludeUtil.addOnLoadJsSnippet(
					"toggleSearchOperator('" + _operatorName +"','" + _textfieldName + "');");
		} else {
			w.write("<script type=\"text/javascript\" src=\"/javascript/searchBar.js\"></script>");
			w.write("<script type=\"text/javascript\">" +
					"toggleSearchOperator('" + _operatorName +"','" + _textfieldName + "');</script>");
		}
	}

	private final List<SearchOption> _searchByOptions;
	private final List<SearchOption> _searchOpOptions;
	private final String _selectName;
	private final String _selectLabel;
	private final String _selectValue;
	private final String _operatorName;
	private final String _operatorLabel;
	private final String _operatorValue;
	private final String _textfieldName;
	private final String _textfieldValue;
	private final String _okOnClick;
	private final String _searchLabel;
	private final String _bodyContent;
	private final boolean _renderBodyContentInLine;
	private final boolean _outputSearchWrapper;
}
