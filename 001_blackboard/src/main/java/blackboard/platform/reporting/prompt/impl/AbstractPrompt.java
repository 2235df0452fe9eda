package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.prompt.Prompt;
import blackboard.platform.reporting.service.ReportHelper;

/**
 * Base of prompts: the parameter prompted for and the report definition it belongs to.
 */
public abstract class AbstractPrompt implements Prompt
{
  private final ParameterInfo _parameterInfo;
  private final Id _reportDefId;

  protected AbstractPrompt( ParameterInfo parameterInfo, Id reportDefId )
  {
    _parameterInfo = parameterInfo;
    _reportDefId = reportDefId;
  }

  public ParameterInfo getParameterInfo()
  {
    return _parameterInfo;
  }

  public Id getReportDefId()
  {
    return _reportDefId;
  }

  public String getName()
  {
    return _parameterInfo.getName();
  }

  public String getLabel()
  {
    return _parameterInfo.getLabel();
  }

  public String getHtmlId()
  {
    // Built from both the definition id and the parameter name.
    return ReportHelper.getParamHTMLId( _reportDefId, getName() );
  }

  public boolean isMultiOption()
  {
    // Single-option by default; prompts offering choices override this.
    return false;
  }

  public Class<?> getDelegateType()
  {
    // The runtime class, so each subclass names itself unless it overrides this.
    return getClass();
  }
}
