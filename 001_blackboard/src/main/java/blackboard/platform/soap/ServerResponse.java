package blackboard.platform.soap;

/**
 * The answer of a server utility to a SOAP request: the (serialized) value the called method
 * returned, or null for methods without a result.
 */
public class ServerResponse
{
  private Object _results;

  public ServerResponse(Object results)
  {
    _results = results;
  }

  public Object getResults()
  {
    return _results;
  }

  /**
   * A null result is what a server method without a return value produces.
   */
  public void setResults(Object results)
  {
    _results = results;
  }
}
