package blackboard.platform;

import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BundleManagerFactory;

import com.bridelin.license.LicenseKey;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The installed license: the product it is for, the client it was issued to and the components it
 * grants. Components are granted only when the license carries a key that is valid to run.
 */
@PublicAPI
public class LicenseManager
{
  private static final String INFO_BUNDLE = "license_info";

  private final String _productName;
  private final String _clientId;
  private final String _key;
  private final Map<LicenseComponent, Map<String, String>> _components;

  public LicenseManager(String productName, String clientId, String key,
                        Map<LicenseComponent, Map<String, String>> components)
  {
    // Product name is never null, so getProductNameKey and getInfo need no null check. Client id
    // and key may stay null.
    _productName = (productName == null) ? "" : productName;
    _clientId = clientId;
    _key = key;
    // Without components nothing is granted. A given map is kept as passed, not copied, so the
    // caller's later changes show here.
    _components = (components == null) ? new EnumMap<LicenseComponent, Map<String, String>>(LicenseComponent.class)
                                       : components;
  }

  /**
   * Checked again on every isLicensed call. A blank key, or any RuntimeException while reading it,
   * counts as invalid, so a bad key grants nothing instead of throwing.
   */
  private boolean isKeyValid()
  {
    if (_key == null || _key.trim().length() == 0)
    {
      return false;
    }
    try
    {
      return new LicenseKey(_key.trim()).isValidToRun();
    }
    catch (RuntimeException e)
    {
      return false;
    }
  }

  public boolean isLicensed(LicenseComponent component)
  {
    // The cheap null and membership checks come first, so the key is parsed only for components
    // the file lists.
    return component != null && _components.containsKey(component) && isKeyValid();
  }

  public boolean isLicensed(String componentName)
  {
    // Unknown or null names give null from fromName and so return false.
    return isLicensed(LicenseComponent.fromName(componentName));
  }

  public void assertIsLicensed(LicenseComponent component) throws LicenseException
  {
    if (!isLicensed(component))
    {
      // A null component is also rejected, with the message "Not licensed: null".
      throw new LicenseException("Not licensed: " + component);
    }
  }

  /** Same as assertIsLicensed; named for callers that do not expect a declared exception. */
  public void runtimeAssertIsLicensed(LicenseComponent component)
  {
    assertIsLicensed(component);
  }

  public void runtimeAssertIsLicensed(String componentName)
  {
    // Unlike isLicensed(String), an unknown name gets its own message instead of being reported as
    // not granted.
    LicenseComponent component = LicenseComponent.fromName(componentName);
    if (component == null)
    {
      throw new LicenseException("Unknown license component: " + componentName);
    }
    assertIsLicensed(component);
  }

  /**
   * @return the named parameter of a granted component, or null
   */
  public String getLicenseParameter(LicenseComponent component, String name)
  {
    // Parameters of a component the license does not grant stay hidden, even when the file lists
    // them.
    Map<String, String> params = isLicensed(component) ? _components.get(component) : null;
    return (params == null) ? null : params.get(name);
  }

  public Map<String, String> getLicenseParameters(LicenseComponent component)
  {
    Map<String, String> params = isLicensed(component) ? _components.get(component) : null;
    // Callers get a read-only view, and an empty map rather than null.
    return (params == null) ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(params);
  }

  public String getClientId()
  {
    return _clientId;
  }

  public String getProductName()
  {
    return _productName;
  }

  /** The product name with spaces as underscores, as used in license_info keys and file names. */
  public String getProductNameKey()
  {
    // For example, "My Product" gives "My_Product", and the bundle key
    // "My_Product.long_product_name.tm".
    return _productName.replace(' ', '_');
  }

  public String getBuildNumber()
  {
    try
    {
      // The checked exception becomes a PersistenceRuntimeException, so callers need not declare
      // it.
      return LicenseUtil.getBuildNumber();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  public String getProductFamilyName()
  {
    return getInfo("product_family_name.tm");
  }

  public String getProductFamilyNameHtmlTm()
  {
    return getInfo("product_family_name_html.tm");
  }

  public String getLongProductNameTm()
  {
    return getInfo("long_product_name.tm");
  }

  private String getInfo(String suffix)
  {
    return BundleManagerFactory.getInstance().getBundle(INFO_BUNDLE).getString(getProductNameKey() + "." + suffix);
  }
}
