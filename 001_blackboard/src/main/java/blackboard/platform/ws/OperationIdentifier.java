package blackboard.platform.ws;

/**
 * Names one operation of a web service.
 */
public class OperationIdentifier
{
  /**
   * Plain public fields; until they are set, name is null and discoverable is false.
   */
  public String name;
  public boolean discoverable;
}
