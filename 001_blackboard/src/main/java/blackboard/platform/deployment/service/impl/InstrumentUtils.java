package blackboard.platform.deployment.service.impl;

import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * Helpers for instruments.
 */
public final class InstrumentUtils
{
  private InstrumentUtils()
  {
  }

  /**
   * Looks the key up in the instrument's own resource bundle first, so instruments can reword core
   * strings, then in the named core bundle.
   *
   * @param args replacement values, or null for none
   */
  public static String getBundleString( DeployableInstrument instrument, String bundleName, String key, String[] args )
  {
    BbResourceBundle bundle = ( instrument == null ) ? null : instrument.getResourceBundle();
    // A null from the instrument's bundle for this key makes the lookup fall back to the named
    // core bundle.
    if ( bundle == null || bundle.getString( key, true ) == null )
    {
      bundle = BundleManagerFactory.getInstance().getBundle( bundleName );
    }
    // With args null, the lookup without replacement values is used.
    return ( args == null ) ? bundle.getString( key ) : bundle.getString( key, (Object[]) args );
  }
}
