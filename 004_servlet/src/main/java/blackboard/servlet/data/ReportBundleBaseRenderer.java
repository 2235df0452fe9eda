/*
 * Renders shared pieces of a report bundle form. The constructor loads the report definitions
 * available for the bundle's type and work context. When any exist and the bundle id is a valid
 * key, it also loads the bundled definitions saved for it. render stores the page context and its
 * writer before calling the subclass's renderTag, because renderPrompt writes through _out.
 * renderPrompt emits a label cell and a value cell with defer, all or one-option radios, then
 * hands off to the prompt's own render through a CustomRenderHelper that carries the field name
 * and default value.
 */
package blackboard.servlet.data;

import blackboard.persist.Id;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.reporting.BundleParameters;
import blackboard.platform.reporting.BundledReportDefinition;
import blackboard.platform.reporting.ParameterValue;
import blackboard.platform.reporting.ReportBundle;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.prompt.Prompt;
import blackboard.platform.reporting.prompt.RenderHelper;
import blackboard.platform.reporting.service.BundledReportDefinitionManagerFactory;
import blackboard.platform.reporting.service.ReportDefinitionManagerFactory;
import blackboard.servlet.renderer.PageContextRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Base class for rendering portions of Deployable Report Bundle components
 *
 */
public abstract class ReportBundleBaseRenderer implements PageContextRenderer
{
	protected ReportBundle _reportBundle = null;
	/**
	 * Starts empty and is replaced only when loadAvailable returns non-null, so subclasses can
	 * call isEmpty without a null check.
	 */
	protected List<ReportDefinition> _availableReportDefs = new ArrayList<ReportDefinition>();
	protected List<BundledReportDefinition> _bundledReportDefs;
	
	protected BbResourceBundle _bundle = null;
	
	/* defaulted here */
	protected PageContext _pageContext = null;
	protected JspWriter _out = null;
	
	/**
	 * Construct a new ReportBundleBaseTag with given ReportBundle
	 * 
	 * @param reportBundle
	 */
	public ReportBundleBaseRenderer(ReportBundle reportBundle)
	{
		// This empty default stays when nothing is available or the bundle id is not a valid key,
		// so an unsaved bundle has no bundled definitions.
		_bundledReportDefs = new ArrayList<BundledReportDefinition>();
		_bundle = null;
		
		_reportBundle = reportBundle;
		
		List<ReportDefinition> availableReportDefs = 
			ReportDefinitionManagerFactory.getInstance().loadAvailable(_reportBundle.getType(), _reportBundle.getWorkCtxId());
		
		List<BundledReportDefinition> bundledReportDefs = null;
		if (null != availableReportDefs && availableReportDefs.size() > 0 &&
				Id.isValidPkId(_reportBundle.getId()))
		{
			bundledReportDefs = BundledReportDefinitionManagerFactory.getInstance().loadByBundleId(_reportBundle.getId(), true);
		}
		
		_availableReportDefs = availableReportDefs != null ? availableReportDefs : _availableReportDefs;
		_bundledReportDefs = bundledReportDefs != null ? bundledReportDefs : _bundledReportDefs;		
		_bundle = BundleManagerFactory.getInstance().getBundle("reporting");
	}

	/**
	 * {@inheritDoc}
	 */
	public void render(PageContext pageContext) throws JspException, IOException 
	{
		// Both fields are reset on each call, so renderTag and renderPrompt must not run before
		// render has supplied a page context.
		_pageContext = pageContext;
		_out = _pageContext.getOut();
		
        renderTag();
	}

	/**
	 * Override this to render tag body
	 * @throws JspException
	 * @throws IOException
	 */
	protected abstract void renderTag() throws JspException, IOException;
	
	/**
	 * Called before the cells of each table row; a subclass can override it to emit leading cells.
	 */
	protected void renderSpacerColumns()
	{
		//Do nothing by default
	}
	
	/**
	 * The first %s is the HTML id of the labelled control and the second is the label text; the
	 * NO_FOR variant takes only the text.
	 */
	protected static final String LABEL_CONTAINER_TD = "<td class=\"labelContainer\" nowrap=\"nowrap\" valign=\"top\" width=\"*\"><span class=\"label\"><label for=\"%s\">%s</label></span>&nbsp;</td>";
	protected static final String LABEL_CONTAINER_TD_NO_FOR = "<td class=\"labelContainer\" nowrap=\"nowrap\" valign=\"top\" width=\"*\"><span class=\"label\">%s</span>&nbsp;</td>";
	protected static final String CHECKED = "checked";

	/**
	 * 
	 * @param reportDef
	 * @param prompt
	 * @param parameter
	 * @param shouldRenderRequired - when true, required asterisks will be shown for parameters that are required
	 * @param shouldAllowDefer - when true, includes option to defer choice to render time
	 */
	protected void renderPrompt(ReportDefinition reportDef, Prompt prompt, ParameterValue parameter, boolean shouldRenderRequired, boolean shouldAllowDefer) throws IOException {
        BundleParameters.Type type = null;
        if (parameter != null) {
            type = BundleParameters.Type.fromValue(parameter.getValueAsString());
        }
        
        // Non-cascading prompts are displayed, and cascading ones only when they are leaf
        // children; for the rest no fieldset, legend or radios are written.
        boolean display = !prompt.getParameterInfo().isCascadingParam() || (prompt.getParameterInfo().isLeafchild() && prompt.getParameterInfo().isCascadingParam());
        String paramHTMLId = prompt.getHtmlId();
        // Prompts that are not displayed, and prompts whose delegate is SimpleRadioPrompt, get a
        // label without a for attribute.
        if(display && !prompt.getDelegateType().getName().equalsIgnoreCase("blackboard.platform.reporting.prompt.impl.SimpleRadioPrompt")) {
            _out.println(String.format(LABEL_CONTAINER_TD, paramHTMLId, buildPromptLabel(prompt, shouldRenderRequired)));
        } else { 
            _out.println(String.format(LABEL_CONTAINER_TD_NO_FOR, buildPromptLabel(prompt, shouldRenderRequired)));
        }
        _out.println("<td valign=\"top\" width=\"100%\"><div>");
                
        if (prompt.isMultiOption()) {
            if(display) {
            String legend = new StringBuilder()
            	.append("<fieldset aria-labelledby=\"leg_")
            	.append(paramHTMLId)
            	.append("\" role=\"radiogroup\"> ")
            	.append("<legend id=\"leg_")
            	.append(paramHTMLId)
            	.append("\"><span class=\"hideoff\">")
            	.append(prompt.getLabel())
            	.append("</span></legend>").toString();
            
            _out.println(legend);
            }
            
            String input = "<input type=\"radio\" name=\"%s\" id=\"%s\" value=\"%s\" %s/>";
            String label = "<label for=\"%s\">%s</label>";
            String name = ReportBundleTagHelper.getParamTypeKey(reportDef, prompt);
            
            String checkedDefer = "";
            String checkedAll = "";
            String checkedOne = "";
            
            
            // A null parameter checks defer if allowed, otherwise all. A stored DeferChoice checks
            // defer only when defer is allowed and falls back to all otherwise. A stored AllValues
            // checks all. Anything else, including a concrete value, checks one option. For
            // example, DeferChoice with shouldAllowDefer false checks all.
            if (parameter == null) {
                // no value, it is new to the Report Bundle not previously defined, so assume defer choice if allowed, otherwise AllValues option
            	if(shouldAllowDefer)
            	{
            		checkedDefer = CHECKED;
            	}
            	else
            	{
            		checkedAll = CHECKED;
            	}
            } else {
                if (type == BundleParameters.Type.DeferChoice && shouldAllowDefer) {
                    checkedDefer = CHECKED;
                } else if (type == BundleParameters.Type.AllValues || (type == BundleParameters.Type.DeferChoice && !shouldAllowDefer)) {
                    checkedAll = CHECKED;
                } else {
                    checkedOne = CHECKED;
                }
            } 
            
            if(shouldAllowDefer && display) {
                // All three radios share the type key as their name, so only one choice is
                // submitted; the suffixed ids keep each label's for attribute matched to its own
                // radio.
                String id = name + "-defer_choice";
                String text = _bundle.getString("tag.defer.choice");
                String value = BundleParameters.Type.DeferChoice.getValue();
                
                _out.println(String.format(input, name, id, value, checkedDefer));
                _out.println(String.format(label, id, text));
                _out.println("<br>");
            }
            
            if(display) {
            String id = name + "-all_options";
            String text = _bundle.getString("tag.all.options");
            String value = BundleParameters.Type.AllValues.getValue();
            
            _out.println(String.format(input, name, id, value, checkedAll));
            _out.println(String.format(label, id, text));
            _out.println("<br>");
            }
            if (display) {
                String id = name + "-one_option";
                String text = _bundle.getString("tag.select.option");
                // The one-option radio submits an empty value, which means no type marker; the
                // concrete value comes from the field the prompt renders.
                String value = "";
                
                _out.println(String.format(input, name, id, value, checkedOne));
                _out.println(String.format(label, id, text));
            }
        }
        
        String defaultValue = null;
        // A default is passed only when the stored value is not a type marker, so DeferChoice or
        // AllValues never pre-fills the prompt's own field.
        if (parameter != null && type == null) {
            defaultValue = parameter.getValueAsString();
        }
        // The field name is the parameter key, not the type key used for the radios, so the choice
        // and the value are posted under different names.
        CustomRenderHelper helper = new CustomRenderHelper(ReportBundleTagHelper.getParamKey(reportDef, prompt), defaultValue);
        prompt.render(_pageContext, helper);
        // Uses the same condition that opened the fieldset above, keeping the tags balanced.
        if(prompt.isMultiOption() && display) {
        	_out.println("</fieldset>");
        }
        _out.println("</div></td>");
    }
	/**
	 * 
	 * @param prompt
	 * @return the value of the <code>Prompt</code>'s <code>getLabel()</code> call with the required
	 *         symbol if a required symbol should be rendered
	 */
	private String buildPromptLabel(Prompt prompt, boolean shouldRenderRequired)
	{
	  StringBuilder strBuf = new StringBuilder();
      // The required symbol appears only when the caller asks for it and the parameter itself is
      // marked required.
      boolean isRequired = shouldRenderRequired && prompt.getParameterInfo().isRequired();
      DataElementRenderer.addRequiredSymbolToBuffer(strBuf, isRequired);
	  strBuf.append(prompt.getLabel());
	  return strBuf.toString();
	}
	
	/**
	 * CustomRenderHelper
	 *
	 */
	protected static class CustomRenderHelper implements RenderHelper {
		String _name = null;
		String _defaultValue = null;
		
		public CustomRenderHelper(String name, String defaultValue) {
			_name = name;
			_defaultValue = defaultValue;
		}
		
		public String getFieldName() {
			return _name;
		}
		
		public String getDefaultValue() {
			return _defaultValue;
		}
	}
}
