package blackboard.platform.intl;

/**
 * Used to specify a bundle string which contains optional parameters
 * <br>
 * This class is <b>IMMUTABLE</b>
 */
public final class BundleMessage
{
  private final String _bundle;
  private final String _key;
  /**
   * Not final and stored without a copy, so changes the caller makes to the array show up in later
   * messages.
   */
  private Object[] _args;

  /**
   * Constructor
   * @param bundle the bundle file
   * @param key the key to get the message string
   */
  public BundleMessage(String bundle, String key)
  {
    _bundle = bundle;
    _key = key;
  }

  /**
   * Constructor
   * @param bundle the bundle file
   * @param key the key to get the message string
   * @param args optional parameters for the message string
   */
  public BundleMessage(String bundle, String key, Object[] args)
  {
    this(bundle, key);
    _args = args;
  }

  /**
   * Get the message string for the given and locale
   *
   * @param locale the locale string e.g. en_US
   * @return the message string
   */
  public String getBundleMessage(String locale)
  {
    // The bundle is fetched on each call, through the cache when it is enabled. An args array of
    // length zero calls the Object[] overload, which returns the string without formatting.
    return _args == null ?
           BundleManagerFactory.getInstance().getBundle(_bundle, locale).getString(_key) :
           BundleManagerFactory.getInstance().getBundle(_bundle, locale).getString(_key, _args);
  }

}
