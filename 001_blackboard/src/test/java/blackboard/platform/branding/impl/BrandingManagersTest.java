package blackboard.platform.branding.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import blackboard.platform.branding.BrandingException;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.ThemeType;
import blackboard.platform.branding.service.ColorPaletteDAO;
import blackboard.platform.branding.service.ColorPaletteManager;
import blackboard.platform.branding.service.ColorPaletteManagerFactory;
import blackboard.platform.branding.service.ThemeTypeManager;
import blackboard.platform.branding.service.ThemeTypeManagerFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.BrandingFileManager;
import blackboard.test.PlatformTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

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

  @Test
  public void paletteTemplateCannotInstantiateClasses() throws Exception
  {
    ColorPalette palette = new ColorPalette();
    palette.setExtRef("new_palette");
    File dir = paletteDir(palette);
    write(new File(dir, ColorPaletteManagerImpl.TEMPLATE_FILE), "<#assign s = \"freemarker.template.SimpleSequence\"?new()>a { }");
    try
    {
      ColorPaletteManagerFactory.getInstance().generateCssFileFromTemplate(palette, null);
      fail("template instantiated a class");
    }
    catch (BrandingException expected)
    {
    }
  }

  @Test
  public void paletteCssImagesAreReadFromThePaletteOnly() throws Exception
  {
    ColorPalette palette = new ColorPalette();
    palette.setExtRef("img_palette");
    File dir = paletteDir(palette);
    ThemeType modern = new ThemeType();
    modern.setType("modern");
    write(new File(dir, "modern/" + ColorPaletteManagerImpl.TEMPLATE_FILE), "");
    write(new File(dir, "modern/" + ColorPaletteManagerImpl.CSS_FILE), "a { background: url(../img.png) } b { background: url(../../img.png) }");
    write(new File(dir, "img.png"), "in");
    write(new File(dir.getParentFile(), "img.png"), "out");

    assertEquals(Collections.singleton("../img.png"),
                 ColorPaletteManagerFactory.getInstance().getColorPaletteModuleCss(palette, modern).keySet());
  }

  private static File paletteDir(ColorPalette palette) throws Exception
  {
    BrandingFileManager files = FileSystemServiceFactory.getInstance().getFileManager(Branding.DATA_TYPE);
    return files.getColorPaletteDirectory(palette.getExtRef(), false);
  }

  private static void write(File file, String text) throws Exception
  {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
