package blackboard.platform;

import blackboard.base.InitializationException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationServiceFactory;

import java.io.File;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads the license file config/license/blackboard-license.xml:
 * <pre>
 * &lt;license product="..." client-id="..."&gt;
 *   &lt;key&gt;...&lt;/key&gt;
 *   &lt;component name="INTEGRATION_APIS"&gt;&lt;param name="status" value="..."/&gt;&lt;/component&gt;
 * &lt;/license&gt;
 * </pre>
 */
@PublicAPI
public class LicenseManagerFactory
{
  public static final String LICENSE_FILE = "config/license/blackboard-license.xml";

  private static volatile LicenseManager _instance;

  /**
   * @return the installation's license; an installation without a readable license file gets a
   *         license that grants nothing
   */
  public static LicenseManager getInstance()
  {
    // Double-checked locking. The volatile field makes the built license visible to other threads,
    // and the local copy saves a second volatile read on the common path.
    LicenseManager lm = _instance;
    if (lm == null)
    {
      synchronized (LicenseManagerFactory.class)
      {
        // Checked again under the lock so that only one thread reads the file.
        if (_instance == null)
        {
          File bbDir = ConfigurationServiceFactory.getInstance().getBlackboardDir();
          try
          {
            // Read once and cached, even when it grants nothing; a later change to the file is not
            // picked up by getInstance.
            _instance = newInstance(new File(bbDir, LICENSE_FILE), false);
          }
          catch (InitializationException e)
          {
            _instance = new LicenseManager(null, null, null, null);
          }
        }
        lm = _instance;
      }
    }
    return lm;
  }

  /**
   * Reads a license file.
   *
   * @param strict if true, a missing or unreadable file is an error; otherwise it yields a license
   *          that grants nothing
   */
  public static LicenseManager newInstance(File licenseFile, boolean strict) throws InitializationException
  {
    if (licenseFile == null || !licenseFile.isFile())
    {
      if (strict)
      {
        throw new InitializationException("License file not found: " + licenseFile);
      }
      return new LicenseManager(null, null, null, null);
    }
    try
    {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Any document with a DOCTYPE is rejected, so no DTD or external entity is loaded; such a
      // file ends up in the catch below.
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document doc = dbf.newDocumentBuilder().parse(licenseFile);
      Element root = doc.getDocumentElement();
      String key = null;
      // getElementsByTagName searches all descendants, and the first key in document order wins.
      // Its text is kept untrimmed here; LicenseManager trims it.
      NodeList keys = root.getElementsByTagName("key");
      if (keys.getLength() > 0)
      {
        key = keys.item(0).getTextContent();
      }
      Map<LicenseComponent, Map<String, String>> components =
          new EnumMap<LicenseComponent, Map<String, String>>(LicenseComponent.class);
      NodeList comps = root.getElementsByTagName("component");
      for (int i = 0; i < comps.getLength(); i++)
      {
        Element comp = (Element) comps.item(i);
        // Names are normalized as in fromName. Components with unknown names are skipped, not
        // reported.
        LicenseComponent c = LicenseComponent.fromName(comp.getAttribute("name"));
        if (c == null)
        {
          continue;
        }
        Map<String, String> params = new HashMap<String, String>();
        NodeList ps = comp.getElementsByTagName("param");
        for (int j = 0; j < ps.getLength(); j++)
        {
          Element p = (Element) ps.item(j);
          // A repeated param name keeps the last value. A missing attribute reads as an empty
          // string under DOM.
          params.put(p.getAttribute("name"), p.getAttribute("value"));
        }
        // A component listed twice keeps only its later element.
        components.put(c, params);
      }
      return new LicenseManager(root.getAttribute("product"), root.getAttribute("client-id"), key, components);
    }
    catch (Exception e)
    {
      // Parse errors and wrong element types are all handled alike: an error when strict,
      // otherwise a license that grants nothing.
      if (strict)
      {
        throw new InitializationException("Cannot read license file " + licenseFile, e);
      }
      return new LicenseManager(null, null, null, null);
    }
  }
}
