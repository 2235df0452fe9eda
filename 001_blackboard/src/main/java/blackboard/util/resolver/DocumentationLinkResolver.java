/*
 * Resolves "doc" placeholders: the release string, a compact documentation release code, a
 * documentation id built from that code plus a topic and locale, and a choice between values based
 * on the current user's entitlement. Major, minor and service-pack numbers come from the build
 * number. Its parsed Version is cached in the instance after the first lookup.
 */
package blackboard.util.resolver;

import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.LicenseUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.plugin.Version;
import blackboard.platform.plugin.VersionException;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.StringUtil;

/**
 * Resolves documentation release identifiers, documentation ids and entitlement dependent values
 */
public final class DocumentationLinkResolver implements ResolverComponent
{
  private static final String KEYS[] = {"doc"};
  /**
   * For example, doc release "912", topic "abc" and locale "en_US" give "1912abcen_US".
   */
  private static final String DOC_ID_FORMAT = "1%s%s%s";   // 1, <doc release identifier>, <topic id>, <locale>
  private static final String RELEASE_IDENTIFIER_FORMAT = "%d.%d.%d";  //major.minor.sp#
  /**
   * The numbers run together with no separator, so 9.1 with service pack 2 becomes "912".
   */
  private static final String DOC_RELEASE_IDENTIFIER_FORMAT = "%d%d%d";  // major minor sp number (for doc use)
  
  private Version _version; //only populated after a lookup
  private Integer _spNumber;
  
  public DocumentationLinkResolver()
  {
  }
  
  public String[] getKeys()
  {
    // A copy is returned so callers cannot change the shared static array.
    return KEYS.clone();
  }
  
  public String resolve(String method, String[] attributes)
  {
    if("release".equalsIgnoreCase(method)) {
      return getReleaseIdentifier();
    }
    else if("doc_release".equalsIgnoreCase(method)) {
      return getDocReleaseIdentifier();
    }
    else if("doc_id".equalsIgnoreCase(method) && attributes != null 
        && attributes.length > 0 && attributes[0] != null) {
      //param[0] - doc topic id
      return String.format(DOC_ID_FORMAT, getDocReleaseIdentifier(), attributes[0], getLocale());
    }
    else if("entitled".equalsIgnoreCase(method) && attributes != null 
        && attributes.length > 1) {
      //param[0] - entitlement to check
      //param[1] - return value if user has entitlement (required param)
      //param[2] - return value if user does not have entitlement (optional)
      if(SecurityUtil.userHasEntitlement(attributes[0])) {
        // The user holds the entitlement, so the second attribute is returned as given.
        return attributes[1];
      }
      else if(attributes.length > 2) {
        return attributes[2];
      }
      else {
        // With no entitlement and no third attribute the result is an empty string rather than
        // null.
        return "";
      }
    } 
    // Unknown methods, and doc_id or entitled without enough attributes, give null.
    return null;
  }
  
  private String getReleaseIdentifier() {
    return String.format(RELEASE_IDENTIFIER_FORMAT, getVersion().getMajor(), getVersion().getMinor(), getSpNumber());
  }
  
  private String getDocReleaseIdentifier(){
    return String.format(DOC_RELEASE_IDENTIFIER_FORMAT, getVersion().getMajor(), getVersion().getMinor(), getSpNumber());
  }
  
  private String getLocale() 
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    
    // A non-empty user locale wins; otherwise the system default locale is used.
    if (ctx.hasUserContext()) {
      String userLocale = ctx.getUser().getLocale();
      
      if (StringUtil.notEmpty(userLocale)) {
        return userLocale;
      }
    }

    return LocaleManagerFactory.getInstance().getDefaultLocale().getLocale();
  }
  
  private Version getVersion() {
    if(_version == null) {
      try {
        // Parse and build-number failures are rethrown unchecked, so every doc method fails rather
        // than emit a partial identifier.
        _version = Version.parse(LicenseUtil.getBuildNumber());
      } catch (VersionException | PersistenceException e) {
        throw new PersistenceRuntimeException(e);        
      }
    }
    
    return _version;
  }
  
  private int getSpNumber() {
        
    if(_spNumber == null) {
      
      if(getVersion().getMajor() < 9 || (getVersion().getMajor() == 9 && getVersion().getMinor() < 1)) {
        // Versions before 9.1 are rejected with the version text as the message.
        throw new IllegalArgumentException(getVersion().toString()); //topic passed before 9.1 would break whole url
      }

      int patch = getVersion().getPatch();
      
      // Patch thresholds map to service packs: below 452 is 0, below 482 is 1, below 30000 is 2.
      // From 30000 up the pack is patch/10000, so patch 40123 gives 4.
      if(patch < 452) {
        return 0;
      }
      else if(patch < 482) {
        return 1;
      }  
      else if(patch < 30000) {
        return 2;
      }  
      else {
        return patch/10000;
      }
    }
    
    return _spNumber;
  }
}
