package blackboard.platform.security.event.codes;

/**
 * The numeric code of a kind of security event and its default message.
 */
public interface ISecurityEventCode
{
  /**
   * The number behind SecurityEventType.getCode(); it also names the event's log setting.
   */
  public int getCode();

  public String getMessage();
}
