package blackboard.platform.validation;

import blackboard.platform.intl.BundleManagerFactory;

/**
 * One failed constraint: the property, the value it had and the message (a bundle key with its
 * arguments).
 */
public class ConstraintViolation
{
  private final String _propertyName;
  private final Object _invalidValue;
  private final String _bundle;
  private final String _messageKey;
  private final String[] _args;

  public ConstraintViolation(String propertyName, Object invalidValue, String bundle, String messageKey,
                             String... args)
  {
    _propertyName = propertyName;
    _invalidValue = invalidValue;
    _bundle = bundle;
    _messageKey = messageKey;
    _args = args;
  }

  public String getPropertyName()
  {
    return _propertyName;
  }

  public Object getInvalidValue()
  {
    return _invalidValue;
  }

  public String getMessageKey()
  {
    return _messageKey;
  }

  /**
   * @return the message from the constraint's bundle, or a plain description when the
   *         constraint names no message
   */
  public String getLocalizedMessage()
  {
    // The annotations default to an empty message, so unset keys fall back to this fixed text and
    // the bundle is never asked for an empty key.
    if (_messageKey == null || _messageKey.length() == 0)
    {
      return "Invalid value for " + _propertyName;
    }
    // The arguments fill the message placeholders; @Length passes its min and max here.
    return BundleManagerFactory.getInstance().getBundle(_bundle).getString(_messageKey, _args);
  }

  @Override
  public String toString()
  {
    // Shows the key rather than the localized text, so no bundle lookup is needed.
    return _propertyName + ": " + _messageKey;
  }
}
