package blackboard.platform.branding.service;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;

/**
 * Factory to retrieve the ColorPaletteManager.
 */
public class ColorPaletteManagerFactory
{
  /**
   * The implementation is named by a class string, so this service class has no compile-time
   * reference to the impl package.
   */
  private static final IFactory<ColorPaletteManager> FACTORY =
      SingletonFactory.getFactory( "blackboard.platform.branding.impl.ColorPaletteManagerImpl" );

  /**
   * Static access only.
   */
  private ColorPaletteManagerFactory()
  {
  }

  public static ColorPaletteManager getInstance()
  {
    return FACTORY.getInstance();
  }
}
