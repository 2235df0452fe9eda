package blackboard.servlet.util;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * This class provides a simple way to access information about the user agent for the browser used
 * to retrieve the current page. All properties have default values to indicate they are unknown.
 * The object is constructed so that parsing of the user-agent does not occur until one of the
 * accessor methods is first called. After parsing the first time, the parsed values are cached.
 * <p>
 * Instances of this class are request-level objects. That is, they only represent user-agent
 * information for the browser used to retrieve this page.
 * <p>
 * The operating system and browser families can definitively be determined from the HTTP
 * user-agent, but minor and/or update versions are sometimes only approximate.
 */
public final class HttpUserAgent
{
  /**
   * One parsed instance is stored per context under this key.
   */
  private static final String CONTEXT_KEY = HttpUserAgent.class.getCanonicalName();

  // Cached parsed user-agent values
  private String _userAgent;
  private OS _os;
  private Browser _browser;
  private int _majorVersion;
  private int _minorVersion;
  private int[] _updateVersions;

  // Marks a version that could not be determined.
  public static final int UNKNOWN_VERSION = -1;

  private static final Pattern MSIE_REGEXP = Pattern.compile("msie *(\\d+)(\\.\\d+)?(\\.\\d+)?");
  
  private static final Pattern FIREFOX_REGEXP =
    Pattern.compile("firefox/(\\d+)(\\.\\d+)?(\\.\\d+)?(\\.\\d+)?");
  
  private static final Pattern NETSCAPE_REGEXP =
    Pattern.compile("netscape\\d?/(\\d+)(\\.\\d+)?(\\.\\d+)?");
  
  private static final Pattern SAFARI_REGEXP = Pattern.compile("safari/(\\d+)(\\.\\d+)?(\\.\\d+)?");
    
  // Windows OS release versions
  private static final Pattern WINDOWS_RELEASE_REGEX = Pattern.compile("windows nt (\\d+\\.\\d+)");
    
  /**
   * One time constant representing the operation systems that can be parsed from a user-agent.
   * 
   */
  public enum OS
  {
    Linux, Macintosh, Windows, Unknown
  }
    
  /**
   * One time constant representing windows versions that can be parsed from a user-agent.
   * 
   */
  public enum OSVersion
  {
    Linux, Macintosh, WindowsOlder, WindowsXP, WindowsVista, Windows7, WindowsNewer, Unknown 
  }

  /**
   * One time constant representing the browser families that can be parsed from a user-agent.
   * 
   */
  public enum Browser
  {
    Firefox, InternetExplorer, Netscape, Safari, Unknown
  }

  /**
   * Returns the singleton instance for the passed in request. Causes the user agent to be cached so
   * that it can be parsed lazily.
   * 
   * @param request The current request to get the user agent for.
   * @return the user-agent parsed for the passed in request
   */
  public static final HttpUserAgent getInstance(HttpServletRequest request) {
    Context context = ContextManagerFactory.getInstance().getContext();
    HttpUserAgent userAgent = (HttpUserAgent) context.getAttribute(CONTEXT_KEY);

    if (userAgent == null) {
      // The raw header is stored unparsed, and parsing waits until an accessor is first called.
      context.setAttribute(CONTEXT_KEY,
          userAgent = new HttpUserAgent(request.getHeader("User-Agent")));
    }

    return userAgent;
  }
  
  /**
   * Constructs a new HttpUserAgent for the passed in user agent.
   * <p>
   * The object is constructed so that parsing of the user-agent does not occur until one of the
   * accessor methods is first called. After parsing the first time, the parsed values are cached.
   * 
   * @param userAgent The user-agent to parse on first access.
   */
  protected HttpUserAgent(String userAgent) {
    // An empty header is only logged, and all values then stay Unknown.
    if (StringUtil.isEmpty(userAgent)) {
      LogServiceFactory
          .getInstance()
          .logInfo("No user-agent available", new IllegalArgumentException());
    }

    _userAgent = userAgent;
  }

  /**
   * Returns the operation system from the parsed user-agent.
   * 
   * @return The OS for the browser that requested this page.
   */
  public OS getOS() {
    if (_os == null) {
      initialize();
    }

    return _os;
  }

  /**
   * Returns the browser family from the parsed user-agent.
   * 
   * @return The browser family for the browser that requested this page.
   */
  public Browser getBrowser() {
    // _os doubles as the "already parsed" flag for every accessor.
    if (_os == null) {
      initialize();
    }

    return _browser;
  }

  /**
   * Returns the major version number from the parsed user-agent. This version number is only exact.
   * For example, if someone using a FF 1.0.4 browser requests a page then 1 would be returned.
   * 
   * @return The major version number for the browser that requested this page.
   */
  public int getMajorVersion() {
    if (_os == null) {
      initialize();
    }

    return _majorVersion;
  }

  /**
   * Returns the minor version number from the parsed user-agent. This version number is only exact.
   * For example, if someone using a FF 1.0.4 browser requests a page then 0 would be returned.
   * 
   * @return The minor version number for the browser that requested this page.
   */
  public int getMinorVersion() {
    if (_os == null) {
      initialize();
    }

    return _minorVersion;
  }

  /**
   * Returns the update version number list from the parsed user-agent. This version number is only
   * exact. For example, if someone using a FF 1.0.4 browser requests a page then {4, 0} would be
   * returned.
   * 
   * @return The update version numbers for the browser that requested this page.
   */
  public int[] getUpdateVersions() {
    if (_os == null) {
      initialize();
    }

    if (null == _updateVersions) {
      return null;
    }

    // A copy is returned so callers cannot alter the cached versions.
    return _updateVersions.clone();
  }

  private void initialize() {
    // Make sure that parsing is only done once - on demand, lazily.
    if (_os != null) {
      return;
    }

    // Defaults are set first so a failed or partial parse still leaves known values, and a
    // non-null _os blocks reparsing.
    _os = OS.Unknown;
    _browser = Browser.Unknown;
    _majorVersion = UNKNOWN_VERSION;
    _minorVersion = UNKNOWN_VERSION;
    _updateVersions = new int[]{UNKNOWN_VERSION};

    // The stored agent is replaced by its trimmed lower-case form, which the lower-case patterns
    // and contains checks rely on.
    if ((_userAgent != null)
        && ((_userAgent = _userAgent.trim().toLowerCase()).length() != 0)) {
      // Determine the operation system
      if (_userAgent.indexOf("windows") > -1) {
        _os = OS.Windows;
      }
      else if ((_userAgent.indexOf("macintosh") > -1)
          || (_userAgent.indexOf("mac_powerpc") > -1)) {
        _os = OS.Macintosh;
      }
      else if (_userAgent.indexOf("linux") > -1) {
        _os = OS.Linux;
      }

      // Determine the browser family and its version numbers.
      try {
        Matcher m;

        // The order matters: the first pattern that matches decides the browser family.
        if ((m = MSIE_REGEXP.matcher(_userAgent)).find()) {
          _browser = Browser.InternetExplorer;
          
          _majorVersion = toInt(m.group(1));
          _minorVersion = toInt(m.group(2));
          _updateVersions = new int[]{ toInt(m.group(3)) };
        }
        else if ((m = FIREFOX_REGEXP.matcher(_userAgent)).find()) {
          _browser = Browser.Firefox;
          _majorVersion = toInt(m.group(1));
          _minorVersion = toInt(m.group(2));
          _updateVersions = new int[]{
              toInt(m.group(3)), toInt(m.group(4)) };
        }
        else if ((m = NETSCAPE_REGEXP.matcher(_userAgent)).find()) {
          _browser = Browser.Netscape;
          _majorVersion = toInt(m.group(1));
          _minorVersion = toInt(m.group(2));
          _updateVersions = new int[]{ toInt(m.group(3)) };
        }
        // Safari reports a build number, which is mapped to a version.
        else if ((m = SAFARI_REGEXP.matcher(_userAgent)).find()) {
          _browser = Browser.Safari;
          // Group 2 keeps its leading dot; toInt strips it.
          setSafariVersionFromBuild(m.group(1), m.group(2));
        }
      }
      catch (Exception e) {
        LogServiceFactory.getInstance().logInfo("Error parsing user-agent: " + _userAgent, e);
      }
    }
  }

  // Maps known Safari build numbers to version numbers; unknown builds get an
  // approximate major version only.
  private void setSafariVersionFromBuild(String s1, String s2) {
    int b1 = toInt(s1);
    int b2 = toInt(s2);

    // A build with no matching sub-case keeps the default update version {-1}.
    switch (b1) {
     case 312: {
        _majorVersion = 1;
        _minorVersion = 3;

        switch (b2) {
         case 0: {
            _updateVersions = new int[]{0}; break;
          }
         case 3: {
            _updateVersions = new int[]{1}; break;
          }
         case 5:
         case 6: {
            _updateVersions = new int[]{2}; break;
          }
        }

        break;
      }

     case 412: {
        _majorVersion = 2;
        _minorVersion = 0;

        switch (b2) {
         case 0:
         case 2: {
            _updateVersions = new int[]{0}; break;
          }
         case 5: {
            _updateVersions = new int[]{1}; break;
          }
        }

        break;
      }

     case 416: {
        _majorVersion = 2;
        _minorVersion = 0;
        _updateVersions = new int[]{2};

        break;
      }

     case 417: {
        _majorVersion = 2;
        _minorVersion = 0;
        _updateVersions = new int[]{3};

        break;
      }

     case 419: {
        _majorVersion = 2;
        _minorVersion = 0;
        _updateVersions = new int[]{4};

        break;
      }

     case 523: {
        _majorVersion = 3;
        _minorVersion = 0;

        switch (b2) {
         case 10: 
         case 12: {
            _updateVersions = new int[]{4}; break;
          }
        }

        break;
      }

     case 100: {
        _majorVersion = 1;
        _minorVersion = 1;

        switch (b2) {
         case 0: {
            _updateVersions = new int[]{0}; break;
          }
         case 1: {
            _updateVersions = new int[]{1}; break;
          }
        }

        break;
      }

     case 85: {
        _majorVersion = 1;
        _minorVersion = 0;

        switch (b2) {
         case 5: {
            _updateVersions = new int[]{0};	break;
          }
         case 7: {
            _updateVersions = new int[]{2}; break;
          }
         case 8: {
            _updateVersions = new int[]{3}; break;
          }
        }

        break;
      }

     case 125: {
        _majorVersion = 1;
        _minorVersion = 2;

        switch (b2) {
         case 7:
         case 8: {
            _updateVersions = new int[]{2};	break;
          }
         case 9: {
            _updateVersions = new int[]{3};	break;
          }
         case 11:
         case 12: {
            _updateVersions = new int[]{4};	break;
          }
        }

        break;
      }
    }

    // Builds of 84 or below that are not listed keep UNKNOWN_VERSION; for example build 500 gives
    // major version 2.
    if ((_majorVersion == UNKNOWN_VERSION) && (b1 > 84)) {
      if (b1 < 412) {
        _majorVersion = 1;
      }
      else if (b1 < 523) {
        _majorVersion = 2;
      }
      else {
        _majorVersion = 3;
      }
    }
  }

  private static final int toInt(String string) {
    // A missing group yields 0, not UNKNOWN_VERSION, so "msie 7" gives minor version 0.
    if ((string == null) || ((string = string.trim()).length() <= 0)) {
      return 0;
    }

    if (string.startsWith(".")) {
      string = string.substring(1);
    }

    try {
      return Integer.parseInt(string);
    }
    catch (NumberFormatException e) {
      return UNKNOWN_VERSION;
    }
  }

  /**
   * Returns the specific operating system version based off the parsed user-agent.
   * <p>
   * Only Windows operating systems are broken down into release versions. Linux and Macintosh map
   * to their own values, anything else to <code>OSVersion.Unknown</code>.
   * 
   * @return The operating system that the client running the browser is running on
   */
  public OSVersion getOSVersion() {
    if (_os == null) {
        initialize();
    }
    
    // Determine detailed Windows OS version information
    switch (_os) {
        case Windows: return parseWindowsOSVersion(); 
        case Linux: return OSVersion.Linux;
        case Macintosh: return OSVersion.Macintosh;
        case Unknown: return OSVersion.Unknown;
    }     
    
    throw new RuntimeException("Should never get here");
  }
  
  private OSVersion parseWindowsOSVersion() {
      Matcher matcher = WINDOWS_RELEASE_REGEX.matcher(_userAgent);
      // Unable to determine older windows version
      if (!matcher.find()) {
          return OSVersion.WindowsOlder;
      }
      
      // Handle windows releases
      double versionNumber = Double.valueOf(matcher.group(1));
      // The number is scaled to an integer to compare releases, e.g. "6.1" gives 61 and maps to
      // Windows7; 5.1 and 5.2 both count as XP.
      int simpleVersion = (int)(versionNumber * 10);
      if (simpleVersion < 51) {
          return OSVersion.WindowsOlder;
      } else if (simpleVersion == 51) {
          return OSVersion.WindowsXP;
      } else if (simpleVersion == 52) {
          return OSVersion.WindowsXP;
      } else if (simpleVersion == 60) {
          return OSVersion.WindowsVista;
      } else if (simpleVersion == 61) {
          return OSVersion.Windows7;
      } 
      return OSVersion.WindowsNewer;
  }

  /**
   * Returns if the user-agent names a 64 bit platform.
   * 
   * @return <code>true</code> if a 64 bit marker is present in the user-agent
   */
  public boolean is64Bit() {
    if (_os == null) {
      initialize();
    }

    if (null == _userAgent) {
      return false;
    }

    // The leading spaces avoid matching inside other tokens; checking _userAgent after initialize
    // means it has already been lowercased.
    return _userAgent.contains(" x64") || _userAgent.contains(" x86_64") ||
      _userAgent.contains(" wow64") || _userAgent.contains(" win64");
  }

  @Override
  public String toString() {
    if (_os == null) {
      initialize();
    }

    StringBuilder sb = new StringBuilder();

    sb.append("\nUser-Agent     = ").append(_userAgent);
    sb.append("\nOS             = ").append(_os);
    sb.append("\nBrowser        = ").append(_browser);
    sb.append("\nMajor version  = ").append(_majorVersion);
    sb.append("\nMinor version  = ").append(_minorVersion);
    sb.append("\nUpdate version = ").append(Arrays.toString(_updateVersions));

    return sb.toString();
  }
}
