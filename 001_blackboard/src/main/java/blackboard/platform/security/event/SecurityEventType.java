package blackboard.platform.security.event;

import blackboard.platform.security.event.codes.ISecurityEventCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A kind of security event: its name, code, category, severity and outcome, and the extra
 * properties its log entries carry.
 */
public class SecurityEventType
{
  private final String _name;
  private final ISecurityEventCode _code;
  private final String _category;
  private final int _severity;
  private final boolean _isSuccess;
  private final List<String> _additionalProperties = new ArrayList<String>();

  /** An event of severity 0 or 1 counts as a success; anything more severe as a failure. */
  public SecurityEventType(String name, ISecurityEventCode code, String category, int severity)
  {
    // For example, severity 1 is a success and severity 2 is a failure.
    this(name, code, category, severity, severity < 2);
  }

  public SecurityEventType(String name, ISecurityEventCode code, String category, int severity, boolean isSuccess)
  {
    _name = name;
    _code = code;
    _category = category;
    _severity = severity;
    _isSuccess = isSuccess;
  }

  public String getName()
  {
    return _name;
  }

  public ISecurityEventCode getSecurityEventCode()
  {
    return _code;
  }

  public int getCode()
  {
    return _code.getCode();
  }

  public String getCategory()
  {
    return _category;
  }

  public int getSeverity()
  {
    return _severity;
  }

  public boolean getIsSuccess()
  {
    return _isSuccess;
  }

  /** Declares an extra property (key) that events of this type may carry. */
  public void registerAdditionalProperty(String key)
  {
    // Duplicates are ignored; properties keep the order in which they were first registered.
    if (!_additionalProperties.contains(key))
    {
      _additionalProperties.add(key);
    }
  }

  public boolean isAdditionalProperty(String key)
  {
    return _additionalProperties.contains(key);
  }

  public List<String> getAdditionalProperties()
  {
    // A read-only view that reflects later registrations.
    return Collections.unmodifiableList(_additionalProperties);
  }
}
