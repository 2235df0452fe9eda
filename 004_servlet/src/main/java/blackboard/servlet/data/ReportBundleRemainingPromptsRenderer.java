package blackboard.servlet.data;

import blackboard.platform.reporting.BundleParameters;
import blackboard.platform.reporting.BundledReportDefinition;
import blackboard.platform.reporting.ParameterValue;
import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.Parameters;
import blackboard.platform.reporting.ReportBundle;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportDefinitionParameterValue;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.prompt.Prompt;
import blackboard.platform.reporting.service.ReportParameterizer;
import blackboard.platform.reporting.service.ReportParameterizerFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tag renders all partially bound (those that have defer choice) Prompts for all BundledReportDefinitions. The
 * BundledReportDefinitions are defined by the ReportBundle passed in to this tag.
 */
public class   ReportBundleRemainingPromptsRenderer extends ReportBundleBaseRenderer
{
	/**
	 * Name and value are inserted as given. Callers escape them where needed.
	 */
	private static final String HIDDEN_FIELD = "<input type=\"hidden\" name=\"%s\" value=\"%s\">";
	private static final String MESSAGE_CELL = "<td><em>%s</em></td>";

    /**
     * May be null. Entries supply a value for a prompt whose report definition id and name match.
     */
    private final List<ReportDefinitionParameterValue> _additionalParams;
	/**
	 * 
	 * @param reportBundle
	 * @param additionalParams
	 */
	public   ReportBundleRemainingPromptsRenderer(final ReportBundle reportBundle,
	                                                final List<ReportDefinitionParameterValue> additionalParams)
	{
		super(reportBundle);
		_additionalParams = additionalParams;
	}
	
	/**
	 * {@inheritDoc}
	 * @throws IOException 
	 */
	public void renderTag() throws IOException
	{
		// Both lists are needed: a bundled definition is rendered only when it matches an
		// available one.
		if (_availableReportDefs.isEmpty() || _bundledReportDefs.isEmpty()) {
			_pageContext.getOut().println(_bundle.getString("tag.no.reports.available"));
			return;
		}
			
		this.renderCommon();
		
		// loop through current bundled report definitions
		for (BundledReportDefinition bundledRepDef : _bundledReportDefs) {
			// find matching report definition
			ReportDefinition reportDef = null;
			for (ReportDefinition availReportDef : _availableReportDefs) {
				if (availReportDef.getId().equals(bundledRepDef.getDefinitionId())) {
					reportDef = availReportDef;
					break;
				}
			}
			
			if (reportDef == null) {
				// bundled definition is not among the available ones, skip it
				continue;
			}
			
			this.renderReportDefWithPrompts(reportDef, bundledRepDef);
		}
	}
	
	/**
	 * 
	 * @throws IOException
	 */
	private void renderCommon() throws IOException {
		_out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"/ui/styles/clp_portfolio_wizard.css\">");
	}
	
	/**
	 * Renders a div for given report definition and prompts from given bundle report definition.
	 * 
	 * @param reportDef
	 * @param bundledRepDef
	 * @throws IOException
	 */
	private void renderReportDefWithPrompts(ReportDefinition reportDef, BundledReportDefinition bundledRepDef) throws IOException {
		_out.println("<div class=\"instructionsStep\">");
		
		// need to make sure we know which report defs we're rendering prompts for
		String name = ReportBundleTagHelper.getKey(reportDef);
		// This hidden flag tells the submit handler which definitions had prompts on this page,
		// even when no prompt rows render.
		_out.println(String.format(HIDDEN_FIELD, name, Boolean.TRUE.toString()));
			
		_out.println(escapeHtml(reportDef.getName()));
		_out.println("</div>");
		
		_out.println("<div style=\"display: block;\" class=\"dataSubElement\">");
		
		_out.println("<table><tbody>");
		
		this.renderParameters(reportDef, bundledRepDef);
		
		_out.println("</tbody></table>");
		
		_out.println("</div>");
	}
	
	/**
	 * Render the parameters from given report defintion and bundled report definition
	 * 
	 * @param reportDef - possibly null
	 * @param bundledRepDef - possibly null
	 * @throws IOException
	 */
	private void renderParameters(ReportDefinition reportDef, BundledReportDefinition bundledRepDef) throws IOException {
		// load parameters from bundled report definition and setup prompt to get values
		Map<String, Object> paramValues = null;
		// A null bundled definition leaves paramValues null, which is passed to the parameterizer
		// as no stored values.
		if (bundledRepDef != null)
		{
			paramValues = new LinkedHashMap<String, Object>();
			List<ParameterValue> list = bundledRepDef.getParameters();
			if (list != null) {
				for (ParameterValue param : list) {
					paramValues.put(param.getName(), param.getValue());
				}
			}
		}			

		// setup prompt with report definition paramValues
		ReportParameterizer parameterizer = ReportParameterizerFactory.getInstance();
		ParameterizedReport report = parameterizer.parameterize(reportDef, paramValues);
		
		//If any params from context are defined we will need to track them and render hidden fields for them later...
		Map<String, Object> contextParamMap = new HashMap<String, Object>();
		ReportParameters contextParams = report.getParameters();
		if(contextParams.size() > 0) {
			for(String key : contextParams) {
				// Null values and branding parameters are never carried forward as hidden fields.
				if(contextParams.getValue(key) != null && !Parameters.Branding.isBrandingParam(key))
					contextParamMap.put(key, contextParams.getValue(key));
			}
		}
		
		//Let's take a quick look at which prompts exist on this report..
		List<Prompt> prompts = report.getPrompts();
		
		
		// all the filtered out entries based on prompts (dynamic filtering, do not save using this code!)
		List<ParameterValue> parameters;
		if (bundledRepDef != null && bundledRepDef.getParameters() != null) {
			// Only parameters that filterDefer keeps count as already having a value. Prompts not
			// in that list render as rows for input.
			parameters  = BundleParameters.filterDefer(bundledRepDef.getParameters());
		} else {
			parameters  = Collections.emptyList();
		}
		boolean bRenderedAPrompt = false;
		
		for (Prompt prompt : prompts) {
		
			boolean bAlreadyHaveValue = false;
			ReportDefinitionParameterValue value = null;
			for (ParameterValue parameter : parameters) {
				if (prompt.getName().equals(parameter.getName())) {
					bAlreadyHaveValue = true;
					break;
				}
			}
			
			// A prompt renders even with no matching additional param. In that case value stays
			// null and the prompt defaults to defer-or-all.
			if (!bAlreadyHaveValue)
			{
			    //if we have additional params we should check them before we render
			    if(_additionalParams != null)
    			{
    			    for(ReportDefinitionParameterValue param : _additionalParams)
    			    {
    			        if(param.getReportDefinitionId().equals(reportDef.getId()) && prompt.getName().equals(param.getName()))
    			        {
    			            value = param; //this will be used when we render this parameter
    			            break;
    			        }
    			    }
    			}
			    
			    bRenderedAPrompt = true;
			    _out.println("<tr>");
			    this.renderSpacerColumns();
				// Required markers shown, defer not offered, since here the deferred choice must
				// be made.
				this.renderPrompt(reportDef, prompt, value, true, false);
				_out.println("</tr>");
			}
			//no need to render hidden field in this class since we render field above (regardless if we have a value)
			contextParamMap.remove(prompt.getName());
		}
		
		//Now create hidden fields for any un-prompted params that were passed to us in context...
		if(contextParamMap != null && !contextParamMap.isEmpty()) {
			for(Map.Entry<String, Object> entry : contextParamMap.entrySet()) {
				// The empty name is unused. The wrapper only turns the context value into its
				// string form.
				ParameterValue tempParam = new ParameterValue("", entry.getValue());
				_out.println(String.format(HIDDEN_FIELD, escapeHtml(ReportBundleTagHelper.getParamKey(reportDef, entry.getKey())), escapeHtml(tempParam.getValueAsString())));
			}
		}
		
		// Without this row the table body would be empty when every prompt already had a value.
		if(!bRenderedAPrompt)
		{
		  _out.println("<tr>");
	      this.renderSpacerColumns();
		  _out.println(String.format(MESSAGE_CELL, _bundle.getString("tag.no.parameters.remaining")));
		  _out.println("</tr>");
		}
	}

	/**
	 * Escapes the five HTML-special characters. Example: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
	 * Null stays null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
