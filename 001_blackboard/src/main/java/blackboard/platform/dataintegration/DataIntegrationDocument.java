package blackboard.platform.dataintegration;

/**
 * A piece of documentation about data integration (its title and where to read it).
 */
public class DataIntegrationDocument
{
  /**
   * A plain holder: no value is checked, so any of the three may be null.
   */
  private String _title;
  private String _url;
  private String _description;

  public String getTitle()
  {
    return _title;
  }

  public void setTitle( String title )
  {
    _title = title;
  }

  public String getUrl()
  {
    return _url;
  }

  public void setUrl( String url )
  {
    _url = url;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription( String description )
  {
    _description = description;
  }

  /**
   * Sets all three values at once; the setters can still change them afterwards.
   */
  public DataIntegrationDocument( String title, String url, String description )
  {
    _title = title;
    _url = url;
    _description = description;
  }
}
