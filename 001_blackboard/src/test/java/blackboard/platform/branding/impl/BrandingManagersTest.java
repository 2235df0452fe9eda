package blackboard.platform.branding.impl;

import static org.junit.Assert.assertEquals;

import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.ThemeType;
import blackboard.platform.branding.service.ColorPaletteDAO;
import blackboard.platform.branding.service.ColorPaletteManager;
import blackboard.platform.branding.service.ColorPaletteManagerFactory;
import blackboard.platform.branding.service.ThemeTypeManager;
import blackboard.platform.branding.service.ThemeTypeManagerFactory;
import blackboard.test.PlatformTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Theme types and color palettes as a theme upload saves them and the page styles read them.
 */
public class BrandingManagersTest
{
  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_branding");
  }

  @Test
  public void themeTypesAndColorPalettesAreSavedAndFound() throws Exception
  {
    ThemeTypeManager types = ThemeTypeManagerFactory.getInstance();
    for (String type : new String[] { "classic", "modern" })
    {
      ThemeType themeType = new ThemeType();
      themeType.setType(type);
      types.saveThemeType(themeType);
      ColorPalette palette = new ColorPalette();
      palette.setName(type + " colors");
      palette.setExtRef(type + "_palette");
      ColorPaletteDAO.DEFAULT.getInstance().createColorPalette(palette);
    }

    assertEquals(2, types.getAllThemeTypes().size());
    assertEquals("modern", types.getThemeTypeById(types.getThemeTypeByType("modern").getId()).getType());
    ColorPaletteManager palettes = ColorPaletteManagerFactory.getInstance();
    assertEquals(2, palettes.getAllColorPalettes().size());
    assertEquals("classic colors", palettes.getColorPaletteByExtRef("classic_palette").getName());
  }
}
