package blackboard.platform.selfpeer;

/**
 * A self and peer assessment kept by the SelfPeerService.
 */
public class SelfPeerAssessment
{
  /**
   * Plain holder: the setters store any value as given, including null.
   */
  private String _id;
  private String _name;
  private String _description;

  public String getId()
  {
    return _id;
  }

  public void setId(String id)
  {
    _id = id;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    _description = description;
  }
}
