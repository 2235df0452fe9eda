package blackboard.platform.ws;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The configured web services and client programs, and the key sessions are signed with.
 */
public class WebserviceConfiguration
{
  private static final String MAC_ALGORITHM = "HmacSHA256";

  /**
   * A fresh random key each time the class loads, so MACs made before a restart or by another
   * server never verify here.
   */
  private static final byte[] MAC_KEY = new byte[32];
  static
  {
    new SecureRandom().nextBytes(MAC_KEY);
  }

  private static final Map<String, PerService> SERVICES = new ConcurrentHashMap<String, PerService>();

  /**
   * Registered client programs and whether each is enabled.
   */
  private static final Map<ClientProgramKey, Boolean> CLIENTS = new ConcurrentHashMap<ClientProgramKey, Boolean>();

  /**
   * Starts as true; volatile because threads read and write it without locking.
   */
  private static volatile boolean _allowUnknownClients = true;

  public static void addService(PerService service)
  {
    // Keyed by service name; adding a service with the same name replaces the earlier one.
    SERVICES.put(service.getName(), service);
  }

  /**
   * The service with this name; null when none is configured.
   */
  public static PerService getService(String name)
  {
    // ConcurrentHashMap rejects null keys, so a null name is answered here instead.
    return (name == null) ? null : SERVICES.get(name);
  }

  public static void addClient(String vendorId, String programId, boolean enabled)
  {
    // ClientProgramKey serves as a map key, so equal vendor and program ids must produce equal
    // keys.
    CLIENTS.put(new ClientProgramKey(vendorId, programId), Boolean.valueOf(enabled));
  }

  /**
   * The key of the registered client program; null when the program is unknown.
   */
  public static ClientProgramKey getClientByName(String vendorId, String programId)
  {
    ClientProgramKey key = new ClientProgramKey(vendorId, programId);
    // Returns the new equal key, not the stored instance.
    return CLIENTS.containsKey(key) ? key : null;
  }

  /**
   * Whether a registered client program is enabled; unknown programs count as enabled.
   */
  public static boolean isClientEnabled(String vendorId, String programId)
  {
    Boolean enabled = CLIENTS.get(new ClientProgramKey(vendorId, programId));
    // Only a program registered with enabled set to false is refused.
    return enabled == null || enabled.booleanValue();
  }

  public static boolean getAllowUnknownClients()
  {
    return _allowUnknownClients;
  }

  public static void setAllowUnknownClients(boolean allow)
  {
    _allowUnknownClients = allow;
  }

  /**
   * The hex MAC of the data under this server's session key.
   */
  public static String getMac(String data)
  {
    try
    {
      // A new Mac on every call, since Mac instances are not thread-safe and this method is
      // static.
      Mac mac = Mac.getInstance(MAC_ALGORITHM);
      mac.init(new SecretKeySpec(MAC_KEY, MAC_ALGORITHM));
      StringBuilder sb = new StringBuilder();
      for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8)))
      {
        // Two lowercase hex digits per byte, so the 32-byte HmacSHA256 result gives 64 characters.
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    }
    catch (GeneralSecurityException e)
    {
      // HmacSHA256 is a standard JCA algorithm, so this failure is unexpected and is surfaced
      // unchecked.
      throw new IllegalStateException(e);
    }
  }
}
