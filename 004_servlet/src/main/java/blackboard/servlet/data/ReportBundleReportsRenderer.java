package blackboard.servlet.data;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.reporting.BundledReportDefinition;
import blackboard.platform.reporting.ParameterValue;
import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.ReportBrand;
import blackboard.platform.reporting.ReportBrandDefault;
import blackboard.platform.reporting.ReportBundle;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.prompt.Prompt;
import blackboard.platform.reporting.service.ReportBrandDbLoader;
import blackboard.platform.reporting.service.ReportBrandDefaultManager;
import blackboard.platform.reporting.service.ReportParameterizer;
import blackboard.platform.reporting.service.ReportParameterizerFactory;
import blackboard.platform.reporting.service.ReportProvider;
import blackboard.platform.reporting.service.ReportProviderServiceFactory;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * 
 * ReportBundleReportTag renders the form table or its cells for selecting the checkboxes,
 * formats, parameters for each report definition.
 */
public class   ReportBundleReportsRenderer extends ReportBundleBaseRenderer
{
	private static final String SELECT = "<select name=\"%s\" id=\"%s\">";
	private static final String OPTION = "<option value=\"%s\" %s>%s</option>";

	/**
	 * Create new ReportBundleReportTag
	 */
	public   ReportBundleReportsRenderer(ReportBundle reportBundle)
	{
		super(reportBundle);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void renderTag() throws JspException, IOException
	{
		// Unlike the remaining-prompts renderer, an empty bundle is allowed here. Every available
		// definition renders, unchecked when it is not bundled.
		if (_availableReportDefs.isEmpty()) {
			_out.println(_bundle.getString("tag.no.reports.available"));
			return;
		}
			
		this.renderCommon();
		
		// loop through reports
		for (ReportDefinition reportDef : _availableReportDefs) {
			// find matching BundledReportDefinition
			BundledReportDefinition bundledRepDef = null;
			for (BundledReportDefinition currentBundleRepDef : _bundledReportDefs) {
				if (currentBundleRepDef.getDefinitionId().equals(reportDef.getId())) {
					bundledRepDef = currentBundleRepDef;
					break;
				}
			}
			
			// bundledRepDef is null when the definition is not yet in the bundle. Callees must
			// handle null.
			this.renderReportDefWithOptions(reportDef, bundledRepDef);
		}
	}
	
	/**
	 * Render any common items for the where the tag is used.
	 * @throws IOException 
	 */
	private void renderCommon() throws IOException {
		_out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"/ui/styles/clp_portfolio_wizard.css\">");
		_out.println("<script type=\"text/javascript\" src=\"/javascript/div_utils.js\"></script>");
	}

	/**
	 * Renders a div for single report definition with a checkbox field named after given report definition
	 * and divs for rendering report definition options.
	 * 
	 * The Div id is named based on the given report definition's prefix with 'Div' appended.
	 * Inside the div a table is rendered with <code>renderReportDefOptions(ReportDefinition, BundledReportDefinition)</code>
	 * 
	 * @param reportDef
	 * @param bundledRepDef
	 * @throws JspException
	 * @throws IOException
	 */
	private void renderReportDefWithOptions(ReportDefinition reportDef, BundledReportDefinition bundledRepDef) throws JspException, IOException {
		_out.println("<div class=\"instructionsStep\">");
	
		// render checkbox with name and id equal to given reportDef
		String checkBox = "<input type=\"checkbox\" name=\"%s\" id=\"%s\" onclick=\"div_utils.toggleDiv('%s')\" %s>";
		String name = ReportBundleTagHelper.getKey(reportDef);
		String id = name;
		// Must match the id used by toggleDiv in the checkbox onclick, so clicking shows or hides
		// this options div.
		String divId = ReportBundleTagHelper.getPrefix(reportDef) + "Div";
		// Bundled definitions start checked with their options visible. Others start unchecked and
		// hidden.
		String checked = bundledRepDef != null ? "checked" : "";
		_out.println(String.format(checkBox, name, id, divId, checked));
		
		// render checkbox label
		String label = "<label for=\"%s\">%s</label>";
		_out.println(String.format(label, id, escapeHtml(reportDef.getName())));
		
		_out.println("</div>");
		
		String optionsDiv = "<div style=\"%s\" id=\"%s\" class=\"dataSubElement\">";
		String style = bundledRepDef != null ? "display: block;" : "display: none;"; 
		_out.println(String.format(optionsDiv, style, divId));
		
		this.renderReportDefOptions(reportDef, bundledRepDef);
		
		_out.println("</div>");
	}

	/**
	 * Render a table using <code>renderFormatOptions</code> and <code>renderParameters</code>
	 * 
	 * @param reportDef
	 * @param bundledRepDef can be <code>null</code>
	 * @throws JspException
	 * @throws IOException
	 */
	private void renderReportDefOptions(ReportDefinition reportDef, BundledReportDefinition bundledRepDef) throws JspException, IOException
	{
		_out.println("<table><tbody><tr>");
		
		this.renderSpacerColumns();
        this.renderFormatOptions(reportDef, bundledRepDef);
        _out.println("</tr><tr>");
        
        this.renderSpacerColumns();
        this.renderBrandOptions(reportDef, bundledRepDef);
        
        _out.println("</tr>");
        
        this.renderParameters(reportDef, bundledRepDef);
        
        _out.println("</tbody></table>");
	}
	/**
	 * Render the format select list for available formats of a given report definitions. Any formats
	 * not valid as a static format will be excluded. The option values are the names of the
	 * ReportProvider.Format.
	 * 
	 * @param reportDef
	 * @param bundledRepDef - will be used to select option parent bundle specifies
	 */
	private void renderFormatOptions(ReportDefinition reportDef, BundledReportDefinition bundledRepDef) throws IOException
	{
		String name = ReportBundleTagHelper.getFormatKey(reportDef);
		_out.println(String.format(LABEL_CONTAINER_TD, name, _bundle.getString("prepreport.format.select.label")));
		_out.println("<td valign=\"top\" width=\"100%\"><div>");
				
		_out.println(String.format(SELECT, name, name));
		
		ReportProvider provider = ReportProviderServiceFactory.getInstance().getProvider(reportDef.getProvider());
		ReportProvider.Format[] formats = provider.getSupportedFormats(reportDef);
		for (ReportProvider.Format format : formats)
		{
			// Only static formats are offered. The option value is the enum name, and the label
			// key is built from it as well.
			if (format.isStaticFormat()) {
				String value = format.name();
				String label = _bundle.getString("prepreport.format." + value);
				String selected = "";
				if (bundledRepDef != null &&
					bundledRepDef.getFormat().equals(format.getReportFormat()))
				{
					selected = "selected";
				}
				_out.println(String.format(OPTION, value, selected, label));
			}
		}
				
		_out.println("</select>");
		_out.println("</div></td>");
	}
	
	private void renderBrandOptions(ReportDefinition reportDef, BundledReportDefinition bundledRepDef) throws JspException, IOException
	{
		String name = ReportBundleTagHelper.getBrandKey(reportDef);
		_out.println(String.format(LABEL_CONTAINER_TD, name, _bundle.getString("prepreport.brand.select.label")));
		_out.println("<td valign=\"top\" width=\"100%\"><div>");
		
		// The empty value stands for no brand, both in the hidden field and in the first select
		// option.
		String noBrandStr = _bundle.getString("prepreport.no.brand");
		List<ReportBrand> brands = this.loadBrands();
		if (brands == null || brands.isEmpty()) {            
			// no options, so render no brand text and a hidden field with no brand
			_out.println(String.format("<input type=\"hidden\" name=\"%s\" value=\"\"/>", name));
			_out.println(noBrandStr);
		} else {				
			// set default brand
			Id defaultBrandId = getDefaultBrand(brands);
				
			_out.println(String.format(SELECT, name, name));
			
			// render no brand option with empty string
			_out.println(String.format(OPTION, "", "", noBrandStr));
			
			for (ReportBrand brand : brands)
			{
				String value = brand.getId().toExternalString();
				
				// Reuses name for the brand's display name. The select name has already been
				// written, so that markup is not affected.
				name = brand.getName();
				
				String selected = "";
				
				// if report definition had a selected brand, use that
				if (bundledRepDef != null)
				{
					if (brand.getId().equals(bundledRepDef.getBrandId())) {
						selected = "selected";
					}
					
				// else no existing report definition / report bundle, set to default brand
				} else {
					if (brand.getId().equals(defaultBrandId)) {
						selected = "selected";
					}
				}
				
				_out.println(String.format(OPTION, escapeHtml(value), selected, escapeHtml(name)));
			}
			
			_out.println("</select>");
		}
		_out.println("</div></td>");
	}

	private void renderParameters(ReportDefinition reportDef, BundledReportDefinition bundledRepDef) throws IOException
	{
		// load parameters from bundled report definition and setup prompt to get values
		Map<String, Object> paramValues = null;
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
		
		for (Prompt prompt : report.getPrompts())
		{
			_out.println("<tr>");
			this.renderSpacerColumns();
			this.renderParameter(prompt, reportDef, bundledRepDef);
			_out.println("</tr>");
		}
	}
	
	/**
	 * Render parameter from prompt.
	 * 
	 * @param prompt
	 * @param reportDef
	 * @param bundledRepDef can be <code>null</code>
	 * @throws IOException
	 */
	private void renderParameter(Prompt prompt, ReportDefinition reportDef, BundledReportDefinition bundledRepDef) throws IOException
	{
		// get parameter from bundled report def if one exists using the prompt's name
		ParameterValue parameter = null;
		if (bundledRepDef != null) {
			List<ParameterValue> list = bundledRepDef.getParameters();
			if (list != null) {
				for (ParameterValue param : list) {
					if (param.getName().equals(prompt.getName())) {
						parameter = param;
						break;
					}
				}
			}		
		}
		
		// Required markers off and defer allowed, since values here are being set up on the
		// bundle.
		this.renderPrompt(reportDef, prompt, parameter, false, true);
	}
	
	/**
	 * Load all brands for the report bundle. Brands will be either system level brands
	 * or any local brands if the report bundle has a valid context id. 
	 * 
	 * @return List<ReportBrand>
	 * @throws JspException on load error
	 */
	private List<ReportBrand> loadBrands() throws JspException {
		try {
			// Loads brands for the bundle's work context when it has a valid id, otherwise system
			// brands. A persistence failure becomes a JspException.
			ReportBrandDbLoader loader = ReportBrandDbLoader.Default.getInstance();
			if (Id.isValid(_reportBundle.getWorkCtxId()))
			{
				return loader.loadAllForWorkContext(_reportBundle.getWorkCtxId());
			} else {
				return loader.loadSystemBrands();
			}
		} catch (PersistenceException pe) {
			throw new JspException(pe);
		}		
	}
	
	private Id getDefaultBrand(List<ReportBrand> brands)
	{
		// The saved per-context default wins. Otherwise the first system-level brand marked
		// default is used. Null when neither exists.
		if (Id.isValid(_reportBundle.getWorkCtxId()))
		{
			// find default brand by user selection in report brand manager
			ReportBrandDefaultManager mgr = ReportBrandDefaultManager.Factory.getInstance();
			ReportBrandDefault brandDefault = mgr.retrieveReportBrandDefaultFor(_reportBundle.getWorkCtxId());
			if (brandDefault != null) {
				return brandDefault.getReportBrandId();
			}
		}
		
		for (ReportBrand brand : brands)
		{
			if (!Id.isValid(brand.getWorkCtxId()) && brand.getDefault())
			{
				return brand.getId();
			}
		}
		
		return null;
	}

	/**
	 * Same escaping as in the remaining-prompts renderer. Null stays null.
	 */
	private static String escapeHtml(String s)
	{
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
