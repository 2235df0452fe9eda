package blackboard.platform.intl.resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * ResourceBundle backed by a BbProperties map.
 */
public class BbPropertyResourceBundle extends ResourceBundle
{

  private final BbProperties _internalMap;
  /**
   * Stays false for the no-argument constructor until addBundle succeeds; BundleCacheImpl uses it
   * to skip caching empty bundles.
   */
  private boolean _loaded = false;


  /**
   * Default constructor
   */
  public BbPropertyResourceBundle()
  {
    _internalMap = new BbProperties();
  }

  public BbPropertyResourceBundle(InputStream stream) throws IOException
  {
    _internalMap = new BbProperties();
    addBundle(stream);
  }

  
  /**
   * @see java.util.ResourceBundle#handleGetObject(java.lang.String)
   */
  @Override
  public Object handleGetObject(String key)
  {
    Object obj = _internalMap.get(key);
          
    return obj;
  }

  public void addBundle(InputStream stream) throws IOException {
    _internalMap.load(stream);
    // Set only after load returns, so a stream that throws leaves the bundle marked unloaded.
    _loaded = true;
  }

  /**
   * @see java.util.ResourceBundle#getKeys()
   */
  @Override
  public Enumeration<String> getKeys()
  {
    Enumeration<String> result = null;
    final Enumeration myKeys = _internalMap.keys();
    if (parent != null)
    {
      // Own keys come first, then parent keys not defined locally, so an overridden key is listed
      // once.
      final Enumeration<String> parentKeys = parent.getKeys();

      result = new Enumeration<String>()
      {

        /**
         * Return true if something has at least been added to temp.
         */
        public boolean hasMoreElements()
        {
          // Primes the lookahead on first use; nextElement's first call returns null and only
          // fills temp.
          if (temp == null)
          {
            nextElement();
          }
          return temp != null;
        }

        public String nextElement()
        {
          String returnVal = temp;

          if (myKeys.hasMoreElements())
          {
            // add my elements first
            temp = (String) myKeys.nextElement();
          }
          else
          {
            // add elements from parent that do not exist in me
            temp = null;
            while (temp == null && parentKeys.hasMoreElements())
            {
              temp = parentKeys.nextElement();
              // Skips parent keys shadowed by this bundle, looping until a new key or the parent
              // is exhausted.
              if (_internalMap.containsKey(temp))
              {
                temp = null;
              }
            }
          }

          return returnVal;
        }

        // the next key returned
        String temp = null;

      };
    }
    else
    {
      result = myKeys;
    }

    return result;
  }


  /**
   * Returns the key mapped to the given value, or the value itself if no key is found.
   * @param value Value to find key for.
   */
  public String getKey(String value)
  {
    String key = _internalMap.getKey(value);

    if (key == null)
    {
      return value;
    }

    return key;
  }

  public boolean isLoaded()
  {
    return _loaded;
  }
}
