package blackboard.platform.reporting.service;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.reporting.ReportBrand;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.prompt.Prompt;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper class for loading ReportDefinitions and Reports.
 *
 *
 */
public class ReportHelper
{

  HttpServletRequest _request = null;

  protected static final String MARKER = "rd-";
  protected static final String KEY    = "rd-%s";
  protected static final String PREFIX = "rd-%s-";
  protected static final String PARAM  = "rd-%s-param-%s";

  protected static final String ID       = "-Id";
  protected static final String PARAM_ID = "rd-%s-param-%s-Id";


  /**
   * Captures the external id form "_digits_digits" following "rd-", matching the KEY format.
   */
  public static final Pattern KEY_PATTERN      = Pattern.compile("rd-(_\\d+_\\d+)");
  /**
   * Matches ids built from PARAM_ID and captures the parameter name, which must begin with
   * "param".
   */
  public static final Pattern PARAM_ID_PATTERN = Pattern.compile("rd-_\\d+_\\d+-param-(param.*)-Id");

  /**
   * Takes the string representing the id of Report Branding and makes an Id
   *
   * @param oStringId A string representing the id of report branding
   * @return an Id reflecting the id of the report branding
   */
  public static Id retrieveReportBrandId(String oStringId)
  {
    Id aBrandId = null;
    try
    {
      aBrandId = Id.generateId(ReportBrand.DATA_TYPE, oStringId);
      return aBrandId;
    }
    catch (PersistenceException e)
    {
      // The checked PersistenceException from an invalid id string is rethrown as an unchecked
      // ReportingException.
      throw new ReportingException(e);
    }
  }

  /**
   * @param reportDef
   * @param prompt
   * @return
   */
  public static final String getParamHTMLId(ReportDefinition reportDef, Prompt prompt)
  {
    return getParamHTMLId(reportDef.getId(), prompt.getName());
  }


  /**
   * Find out the id of the specific prompt
   *
   * @param rdId
   * @param prompt
   * @return
   */
  public static final String getParamHTMLId(Id rdId, Prompt prompt)
  {
    return getParamHTMLId(rdId, prompt.getName());
  }

  /**
   * Find out the id of the parameter's label
   *
   * @param rdId The id of the report definition
   * @param paramLabel The label of the parameter
   * @return
   */
  public static final String getParamHTMLId(Id rdId, String paramLabel)
  {
    if (rdId != null)
    {
      // For example an id "_5_1" and label "paramA" give "rd-_5_1-param-paramA-Id".
      return String.format(PARAM_ID, rdId.toExternalString(), paramLabel);
    }
    // Without a report definition id the bare label is used, so two definitions on one page could
    // produce the same HTML id.
    return paramLabel;
  }


}
