/*
 * Pairs a source type with an event type and converts the pair to and from a single "::"-joined
 * string.
 */
package blackboard.platform.nautilus.internal;

/**
 * Simple data structure that holds a sourceType/eventType pair
 */
public class NautilusEventType
{
  private static final String DELIMITER = "::";

  public NautilusEventType(String sourceType, String eventType)
  {
    _sourceType = sourceType;
    _eventType = eventType;
  }

  public String getSourceType()
  {
    return _sourceType;
  }

  public void setSourceType(String sourceType)
  {
    _sourceType = sourceType;
  }

  public String getEventType()
  {
    return _eventType;
  }

  public void setEventType(String eventType)
  {
    _eventType = eventType;
  }

  @Override
  public String toString()
  {
    return _sourceType + DELIMITER + _eventType;
  }

  public static NautilusEventType fromString(String eventString)
  {
    // The split must give exactly two parts: "a::b" becomes (a, b) and "::b" gives an empty source
    // type. "a::b::c" throws, and so does "a::", because split drops trailing empty parts.
    String[] substr = eventString.split(DELIMITER);
    if (substr == null || substr.length != 2)
    {
      throw new IllegalArgumentException("Invalid event type string: " + eventString);
    }
    return new NautilusEventType(substr[0], substr[1]);
  }

  private String _sourceType;
  private String _eventType;
}
