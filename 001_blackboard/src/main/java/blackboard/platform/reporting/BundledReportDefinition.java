package blackboard.platform.reporting;

import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;

/**
 * A report of a report bundle: the definition to run, in which format, with which brand and with
 * which parameter values.
 */
public class BundledReportDefinition
{
  private Id _bundleId;
  private Id _definitionId;
  private Id _brandId;
  private Report.Format _format;
  /**
   * Created here and final, so getParameters never returns null.
   */
  private final List<ParameterValue> _parameters = new ArrayList<ParameterValue>();

  public Id getBundleId()
  {
    return _bundleId;
  }

  public void setBundleId( Id bundleId )
  {
    _bundleId = bundleId;
  }

  public Id getDefinitionId()
  {
    return _definitionId;
  }

  public void setDefinitionId( Id definitionId )
  {
    _definitionId = definitionId;
  }

  public Id getBrandId()
  {
    return _brandId;
  }

  public void setBrandId( Id brandId )
  {
    _brandId = brandId;
  }

  public Report.Format getFormat()
  {
    return _format;
  }

  public void setFormat( Report.Format format )
  {
    _format = format;
  }

  public List<ParameterValue> getParameters()
  {
    // The live list, not a copy: changes by the caller show up in this definition.
    return _parameters;
  }

  public void addParameter( ParameterValue parameter )
  {
    // Appends; a second value for the same name is kept alongside the first.
    _parameters.add( parameter );
  }
}
