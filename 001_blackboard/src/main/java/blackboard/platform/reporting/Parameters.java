package blackboard.platform.reporting;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Names of the report parameters that reports receive from the system rather than from the user.
 */
public class Parameters
{
  /**
   * Only groups constants; never instantiated.
   */
  private Parameters()
  {
  }

  /**
   * The parameters that carry the report brand (see {@link ReportBrand}).
   */
  public static class Branding
  {
    public static final String BRAND_NAME = "brandName";
    public static final String BRAND_HEADER = "brandHeader";
    public static final String BRAND_FOOTER = "brandFooter";
    public static final String BRAND_THEME = "brandTheme";

    /**
     * Lookup set for the four names above; a new branding name must be added here too, or
     * isBrandingParam misses it.
     */
    private static final Set<String> NAMES = new HashSet<String>( Arrays.asList( BRAND_NAME, BRAND_HEADER,
                                                                                 BRAND_FOOTER, BRAND_THEME ) );

    private Branding()
    {
    }

    /**
     * @return whether the parameter of the given name carries the report brand
     */
    public static boolean isBrandingParam( String name )
    {
      // Exact, case-sensitive match; a null name gives false.
      return NAMES.contains( name );
    }
  }
}
