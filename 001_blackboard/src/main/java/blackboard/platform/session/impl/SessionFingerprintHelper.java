package blackboard.platform.session.impl;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.session.BbSession;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Session fingerprinting: a hash of the client's address and user agent is stored with an
 * authenticated session, and a request whose fingerprint differs is logged (and, if so
 * configured, loses the session). Addresses listed in the exclusion file (one per line, '#' for
 * comments; a trailing '.' matches a prefix) are left out of the fingerprint, e.g. for proxies
 * whose outgoing address changes.
 */
public class SessionFingerprintHelper
{
  /** What to do when a fingerprint changes. */
  public enum Action
  {
    off, log, logAndInvalidate
  }

  public static final String ACTION_PROPERTY = "bbconfig.session.fingerprint.action";

  private final Set<String> _excluded = new HashSet<String>();

  public SessionFingerprintHelper()
  {
  }

  public SessionFingerprintHelper(File excludedAddressesFile)
  {
    try
    {
      // Read once, here. Later edits to the file take effect only in a newly built helper.
      for (String line : Files.readAllLines(excludedAddressesFile.toPath(), StandardCharsets.UTF_8))
      {
        String s = line.trim();
        if (s.length() > 0 && !s.startsWith("#"))
        {
          _excluded.add(s);
        }
      }
    }
    catch (IOException e)
    {
      // readAllLines yields nothing on failure, so the exclusion set stays empty and every address
      // counts in the fingerprint.
      LogServiceFactory.getInstance().logWarning("Cannot read fingerprint exclusions " + excludedAddressesFile, e);
    }
  }

  /** @return the configured action; off when unset or unknown */
  public Action getFingerprintActionSetting()
  {
    // An unset value gives "off". Matching ignores case and surrounding spaces, so "
    // LOGANDINVALIDATE " selects logAndInvalidate.
    String value = ConfigurationServiceFactory.getInstance().getBbProperty(ACTION_PROPERTY, Action.off.name());
    for (Action a : Action.values())
    {
      if (a.name().equalsIgnoreCase(value.trim()))
      {
        return a;
      }
    }
    return Action.off;
  }

  public boolean isFingerprintingEnabled()
  {
    return getFingerprintActionSetting() != Action.off;
  }

  /** Only real, authenticated sessions are fingerprinted. */
  public boolean shouldFingerprintSession(BbSession session)
  {
    // A session key of -1 and unauthenticated sessions are never fingerprinted, even when the
    // setting is on.
    return isFingerprintingEnabled() && session instanceof BbSessionImpl && session.getBbSessionKey() != -1
           && session.isAuthenticated();
  }

  private boolean isExcluded(String address)
  {
    if (address == null)
    {
      // A null address counts as excluded, so the fingerprint then rests on the user agent alone.
      return true;
    }
    for (String e : _excluded)
    {
      // An entry ending in "." matches any address that begins with it. Without the dot, only an
      // identical address matches, never a longer one.
      if (e.endsWith(".") ? address.startsWith(e) : address.equals(e))
      {
        return true;
      }
    }
    return false;
  }

  public String constructFingerprint(HttpServletRequest request)
  {
    String address = request.getRemoteAddr();
    String agent = request.getHeader("User-Agent");
    // An excluded address or a missing agent becomes an empty string. The "|" stays in place, so
    // address and agent cannot run together into the same text.
    String raw = (isExcluded(address) ? "" : address) + "|" + (agent == null ? "" : agent);
    return SecurityUtil.calculateHash(raw);
  }

  /** @return true when the session has no fingerprint yet or the same one */
  public boolean validFingerprint(BbSession session, String fingerprint)
  {
    // The cast assumes a BbSessionImpl, as shouldFingerprintSession requires. Any other
    // implementation throws ClassCastException here.
    String stored = ((BbSessionImpl) session).getFingerprint();
    // A session with no stored fingerprint accepts any fingerprint.
    return stored == null || stored.equals(fingerprint);
  }
}
