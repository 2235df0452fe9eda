package blackboard.servlet.data;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.reporting.BundleParameters;
import blackboard.platform.reporting.BundledReportDefinition;
import blackboard.platform.reporting.ParameterValue;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportBrand;
import blackboard.platform.reporting.ReportBundle;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.prompt.Prompt;
import blackboard.platform.reporting.service.ReportHelper;
import blackboard.platform.reporting.service.ReportParameterizerFactory;
import blackboard.platform.reporting.service.ReportProvider;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper class providing methods to create and process parameter keys for the report bundle tags.
 */
public class ReportBundleTagHelper extends ReportHelper
{
  /**
   * Request whose parameters buildBundledReports reads, so one helper serves one request.
   */
  HttpServletRequest _request = null;
  
  /**
   * Brand key for a report definition; %s is the id's external string, e.g. id X gives
   * "rd-X-brand".
   */
  private static final String BRAND = "rd-%s-brand";

  private static final String FORMAT = "rd-%s-format";

  /**
   * The first %s is the definition id and the second is the prompt name, e.g.
   * "rd-X-param_type-start".
   */
  private static final String PARAM_TYPE = "rd-%s-param_type-%s";

  public ReportBundleTagHelper(HttpServletRequest request)
  {
    _request = request;
  }

  /**
   * This method builds the complete list of child reports attached to a bundle. The reports will have an id and the
   * parameters needed for the report (with values) when this method returns.
   * 
   * @param reportBundle the bundle the reports belong to
   * @return the bundled report definitions
   */
  public List<BundledReportDefinition> buildBundledReports(ReportBundle reportBundle)
  {
    //Start by finding all of the parameters using the reportdef prefix "rd-" 
    //build an empty BundledReportDefinition with attached ID per report as needed
    Map<String, Object> paramMap = ReportParameterizerFactory.getInstance().buildParameterMap(_request);
    // Shells must exist first, since every later lookup is keyed by the definition id parsed here.
    List<BundledReportDefinition> bundleRepDefs = buildShellList(paramMap, reportBundle);
    
    //now process the parameters for format, brand, id et al
    for (BundledReportDefinition bundleRepDef : bundleRepDefs)
    {
      // Each definition reads only its own "rd-<id>-" keys, so the order of the definitions does
      // not matter.
      fillOutDetails(bundleRepDef, paramMap);
    }
    return bundleRepDefs;
  }

  /**
   * This method builds a minimal list (one per matching report key) of BundledReportDefinition objects with the
   * bundle id and report definition id set.
   */
  private List<BundledReportDefinition> buildShellList(Map<String, Object> paramMap, ReportBundle reportBundle)
  {
    List<BundledReportDefinition> bundledRepDefs = new ArrayList<BundledReportDefinition>();
    Set<String> keys = paramMap.keySet();
    for (String key : keys)
    {
      // Cheap prefix test before the regex. Brand, format and param keys share this prefix and
      // must fail KEY_PATTERN, or they would add extra shells.
      if (key.startsWith("rd-"))
      {
        Matcher matcher = KEY_PATTERN.matcher(key);
        if (matcher.matches())
        {
          try
          {
            String idStr = matcher.group(1);
            // Group 1 of KEY_PATTERN is taken as the definition id.
            Id reportDefId = Id.generateId(ReportDefinition.DATA_TYPE, idStr);

            BundledReportDefinition bundledRepDef = new BundledReportDefinition();
            bundledRepDef.setBundleId(reportBundle.getId());
            bundledRepDef.setDefinitionId(reportDefId);

            bundledRepDefs.add(bundledRepDef);
          }
          catch (PersistenceException pe)
          {
            // One id that cannot be parsed aborts the whole bundle rather than dropping that
            // report.
            throw new RuntimeException(pe);
          }
        }
      }
    }
    return bundledRepDefs;
  }

  /**
   * This method will add the details format, brand and parameters to a BundledReportDefinition using information
   * from the paramMap.
   */
  private void fillOutDetails(BundledReportDefinition bundledRepDef, Map<String, Object> paramMap)
  {
    String formatKey = getFormatKey(bundledRepDef.getDefinitionId());
    String formatStr = (String) paramMap.get(formatKey);

    // A missing or blank format leaves the format unset. A name that is not a
    // ReportProvider.Format constant falls back to PDF.
    if (formatStr != null && formatStr.trim().length() > 0)
    {
      try
      {
        ReportProvider.Format format = ReportProvider.Format.valueOf(formatStr.trim());
        bundledRepDef.setFormat(format.getReportFormat());
      }
      catch (IllegalArgumentException iae)
      {
        bundledRepDef.setFormat(Report.Format.PDF);
      }
    }

    String brandKey = getBrandKey(bundledRepDef.getDefinitionId());
    String brandIdStr = (String) paramMap.get(brandKey);
    // A bad brand id is ignored, so the report keeps the default brand.
    if (StringUtil.notEmpty(brandIdStr))
    {
      try
      {
        bundledRepDef.setBrandId(Id.generateId(ReportBrand.DATA_TYPE, brandIdStr));
      }
      catch (PersistenceException pe)
      {
        // Swallow this error and report with the default brand.
      }
    }

    dealWithParameters(bundledRepDef, paramMap);
  }

  /**
   * This method will process all of the parameters and add keys and values to the bundledRepDef's paramkeys
   */
  private void dealWithParameters(BundledReportDefinition bundledRepDef, Map<String, Object> paramMap)
  {
    Set<String> keys = paramMap.keySet();
    // An empty label gives the bare prefix "rd-X-param_type-". Whatever follows it is the prompt
    // name.
    String paramTypePrefix = getParamTypeKey(bundledRepDef.getDefinitionId(), "");
    for (String key : keys)
    {
      if (key.startsWith(paramTypePrefix))
      {
        Object paramValue = null;
        String paramName = key.substring(paramTypePrefix.length());
        String paramTypeValue = (String) paramMap.get(key);
        // If the type is recognised, the type supplies the value itself. Otherwise the matching
        // "rd-X-param-<name>" value is used, and the parameter is dropped when that value is
        // absent.
        BundleParameters.Type type = BundleParameters.Type.fromValue(paramTypeValue);

        if (type != null)
          paramValue = type.getValue();
        else
        {
          paramValue = paramMap.get(getParamKey(bundledRepDef.getDefinitionId(), paramName));
          if (paramValue == null)
            continue;
        }
        bundledRepDef.addParameter(createParameterValue(paramName, paramValue));
      }
    }    

    // "rd-X-param_type-" never starts with "rd-X-param-" because of the underscore, so the two
    // passes see disjoint keys.
    String paramPrefix = getParamKey(bundledRepDef.getDefinitionId(), "");
    for (String key : keys)
    {
      if (key.startsWith(paramPrefix))
      {
        // A parameter that has a type key was already added in the first pass, so it is skipped
        // here to avoid adding it twice.
        Object paramValue = paramMap.get(key);
        String paramName = key.substring(paramPrefix.length());

        // If no param type key exists, just carry over the param as is because it is a prompt without a type.
        if (paramMap.get(getParamTypeKey(bundledRepDef.getDefinitionId(), paramName)) == null)
          bundledRepDef.addParameter(createParameterValue(paramName, paramValue));
      }
    }
  }

  /**
   * A convenience for creating ParameterValues.
   * @param name the name of the parameter.
   * @param value the value of the parameter.
   * @return the ParameterValue.
   */
  private ParameterValue createParameterValue(String name, Object value)
  {
    ParameterValue param = new ParameterValue(name, value);
    // String values are also stored in their string form.
    if (value instanceof String)
      param.setValueAsString((String)value);
    
    return param;
  }
  
  /**
   * Get key for report definition.  This would be used in a "selected" list
   * @param reportDef the report definition
   * @return the key
   */
  public static final String getKey(ReportDefinition reportDef)
  {
    return getKey(reportDef.getId());
  }
  
  protected static final String getKey(Id reportDefId)
  {
    return String.format("rd-%s", reportDefId.toExternalString());
  }
  
  /**
   * Get specific prefix for prompts under this report def
   * @param reportDef the report definition
   * @return the prefix
   */
  public static final String getPrefix(ReportDefinition reportDef)
  {
    return getPrefix(reportDef.getId());
  }
  
  protected static final String getPrefix(Id reportDefId)
  {
    // The trailing hyphen keeps the prefix for id X from matching keys of an id such as X1.
    return String.format("rd-%s-", reportDefId.toExternalString());
  }
  
  /**
   * Get brand key
   * @param reportDef the report definition
   * @return the brand key
   */
  public static final String getBrandKey(ReportDefinition reportDef)
  {
    return getBrandKey(reportDef.getId());
  }
  
  protected static final String getBrandKey(Id reportDefId)
  {
    return String.format(BRAND, reportDefId.toExternalString());
  }
  
  /**
   * Get format key
   * @param reportDef the report definition
   * @return the format key
   */
  public static final String getFormatKey(ReportDefinition reportDef)
  {
    return getFormatKey(reportDef.getId());
  }
  
  protected static final String getFormatKey(Id reportDefId)
  {
    return String.format(FORMAT, reportDefId.toExternalString());
  }
  
  /**
   * Get key for parameter
   * @param reportDef the report definition
   * @param prompt the prompt
   * @return the parameter key
   */
  public static final String getParamKey(ReportDefinition reportDef, Prompt prompt)
  {
    return getParamKey(reportDef.getId(), prompt.getName());
  }
  
  public static final String getParamKey(ReportDefinition reportDef, String paramLabel)
  {
    return getParamKey(reportDef.getId(), paramLabel);
  }
  
  protected static final String getParamKey(Id reportDefId, String paramLabel)
  {
    return String.format("rd-%s-param-%s", reportDefId.toExternalString(), paramLabel);
  }
  
  /**
   * Get key for parameter type
   * @param reportDef the report definition
   * @param prompt the prompt
   * @return the parameter type key
   */
  public static final String getParamTypeKey(ReportDefinition reportDef, Prompt prompt)
  {
    return getParamTypeKey(reportDef.getId(), prompt.getName());
  }
  
  protected static final String getParamTypeKey(Id reportDefId, String paramLabel)
  {
    return String.format(PARAM_TYPE, reportDefId.toExternalString(), paramLabel);
  }
}
