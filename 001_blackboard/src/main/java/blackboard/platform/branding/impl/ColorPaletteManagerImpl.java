package blackboard.platform.branding.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.branding.BrandingException;
import blackboard.platform.branding.BrandingUtil;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.ThemeType;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.branding.service.ColorPaletteDAO;
import blackboard.platform.branding.service.ColorPaletteManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.BrandingFileManager;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.zip.ZipUtil;

import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Color palettes: the palette rows, and per palette a directory (named by its ext ref) holding the
 * uploaded package. A package holds the FreeMarker template colorpalette.css.ftl and the colors in
 * colorpalette.properties, either at its top or in a sub directory per theme type; the css is
 * generated from them next to the template.
 */
public class ColorPaletteManagerImpl implements ColorPaletteManager
{
  static final String CSS_FILE = "colorpalette.css";
  static final String TEMPLATE_FILE = CSS_FILE + ".ftl";
  static final String PROPERTIES_FILE = "colorpalette.properties";
  private static final Pattern CSS_URL = Pattern.compile( "url\\(\\s*['\"]?([^'\"\\)]+)['\"]?\\s*\\)" );

  private ColorPaletteDAO getDAO()
  {
    return ColorPaletteDAO.DEFAULT.getInstance();
  }

  @Override
  public ColorPalette getColorPaletteByBrandingId( Id brandingId ) throws BrandingException
  {
    try
    {
      return getDAO().getColorPaletteByBrandingId( brandingId );
    }
    catch ( KeyNotFoundException | PersistenceRuntimeException e )
    {
      throw new BrandingException( BrandingUtil.getLocalizedMessage( "error.colorpalette.retrieve.bybrandingid" ), e );
    }
  }

  @Override
  public List<ColorPalette> getAllColorPalettes() throws BrandingException
  {
    try
    {
      return getDAO().getAllColorPalettes();
    }
    catch ( PersistenceRuntimeException e )
    {
      throw new BrandingException( BrandingUtil.getLocalizedMessage( "error.colorpalette.retrieve" ), e );
    }
  }

  @Override
  public ColorPalette getColorPaletteByColorPaletteId( Id colorPaletteId ) throws BrandingException
  {
    try
    {
      return getDAO().getColorPaletteByColorPaletteId( colorPaletteId );
    }
    catch ( KeyNotFoundException | PersistenceRuntimeException e )
    {
      throw new BrandingException( BrandingUtil.getLocalizedMessage( "error.colorpalette.retrieve.byid" ), e );
    }
  }

  /**
   * Brandings using the palette are left without one; the files of a custom palette are removed
   * with it.
   */
  @Override
  public void deleteColorPaletteById( Id colorPaletteId ) throws BrandingException
  {
    ColorPalette palette = getColorPaletteByColorPaletteId( colorPaletteId );
    BrandingManager brandingManager = BrandingManager.Factory.getInstance();
    for ( Branding branding : brandingManager.getAllBrandings() )
    {
      if ( colorPaletteId.equals( branding.getColorPaletteId() ) )
      {
        branding.setColorPaletteId( null );
        brandingManager.updateBranding( branding );
      }
    }
    try
    {
      getDAO().deleteColorPaletteByColorPaletteId( colorPaletteId );
      if ( !palette.getIsDefault() )
      {
        FileUtil.delete( getPaletteDir( palette ) );
      }
    }
    catch ( KeyNotFoundException | PersistenceRuntimeException | FileSystemException e )
    {
      throw new BrandingException( BrandingUtil.getLocalizedMessage( "error.colorpalette.delete.byid" ), e );
    }
  }

  @Override
  public void createColorPalette( ColorPalette colorPalette, File packageFile ) throws BrandingException
  {
    File paletteDir = null;
    boolean success = false;
    try
    {
      paletteDir = getPaletteDir( colorPalette );
      // the ext ref must not already be used by a palette with files
      if ( paletteDir.list() != null && paletteDir.list().length > 0 )
      {
        throw new BrandingException( BrandingUtil.getLocalizedMessage( "error.colorpalette.extRef" ) );
      }
      installPackage( packageFile, paletteDir );
      getDAO().createColorPalette( colorPalette );
      success = true;
    }
    catch ( KeyNotFoundException | PersistenceRuntimeException | FileSystemException | IOException e )
    {
      throw new BrandingException( BrandingUtil.getLocalizedMessage( "error.colorpalette.create" ), e );
    }
    finally
    {
      if ( !success && paletteDir != null && FileUtil.isDirectoryEmpty( paletteDir ) )
      {
        FileUtil.delete( paletteDir );
      }
    }
  }

  @Override
  public void updateColorPalette( ColorPalette colorPalette, File packageFile ) throws BrandingException
  {
    try
    {
      if ( packageFile != null )
      {
        installPackage( packageFile, getPaletteDir( colorPalette ) );
      }
      getDAO().updateColorPalette( colorPalette );
    }
    catch ( KeyNotFoundException | PersistenceRuntimeException | FileSystemException | IOException e )
    {
      throw new BrandingException( BrandingUtil.getLocalizedMessage( "error.colorpalette.update" ), e );
    }
  }

  @Override
  public ColorPalette getColorPaletteByExtRef( String extRef ) throws BrandingException
  {
    try
    {
      return getDAO().getColorPaletteByExtRef( extRef );
    }
    catch ( KeyNotFoundException | PersistenceRuntimeException e )
    {
      throw new BrandingException( BrandingUtil.getLocalizedMessage( "error.colorpalette.retrieve.byextref" ), e );
    }
  }

  /** Installs the package (as downloaded from another palette) as the files of the palette. */
  @Override
  public void copyColorPalette( ColorPalette copyColorPalette, File copyColorPaletteFile ) throws BrandingException
  {
    try
    {
      installPackage( copyColorPaletteFile, getPaletteDir( copyColorPalette ) );
    }
    catch ( FileSystemException | IOException e )
    {
      throw new BrandingException( BrandingUtil.getLocalizedMessage( "error.colorpalette.copy" ), e );
    }
  }

  @Override
  public File downloadColorPalettePackage( ColorPalette palette ) throws BrandingException
  {
    try
    {
      File tempDir = FileSystemServiceFactory.getInstance().getTempDirectory();
      // createTempFile needs a prefix of three characters at least
      File zip = File.createTempFile( "palette_" + palette.getExtRef(), ".zip", tempDir );
      FileUtil.delete( zip );
      ZipUtil.Default.zip( zip, getPaletteDir( palette ) );
      return zip;
    }
    catch ( FileSystemException | IOException e )
    {
      throw new BrandingException( BrandingUtil.getLocalizedMessage( "error.colorpalette.file.download.fail" ), e );
    }
  }

  /**
   * Reads the images the palette css refers to by relative url.
   *
   * @return image location as written in the css -> data URI of the image
   */
  @Override
  public Map<String, String> getColorPaletteModuleCss( ColorPalette colorPalette, ThemeType themeType )
    throws BrandingException
  {
    Map<String, String> result = new HashMap<String, String>();
    File cssFile = getCssFile( colorPalette, themeType );
    try
    {
      String css = new String( Files.readAllBytes( cssFile.toPath() ), StandardCharsets.UTF_8 );
      Path paletteDir = getPaletteDirQuietly( colorPalette ).getCanonicalFile().toPath();
      Matcher m = CSS_URL.matcher( css );
      while ( m.find() )
      {
        String location = m.group( 1 ).trim();
        if ( location.startsWith( "data:" ) || location.startsWith( "/" ) || location.contains( "://" )
             || result.containsKey( location ) )
        {
          continue;
        }
        File image = new File( cssFile.getParentFile(), location );
        if ( image.isFile() && image.getCanonicalFile().toPath().startsWith( paletteDir ) )
        {
          String mimeType = Files.probeContentType( image.toPath() );
          result.put( location, "data:" + ( mimeType == null ? "image/png" : mimeType ) + ";base64,"
                                + Base64.getEncoder().encodeToString( Files.readAllBytes( image.toPath() ) ) );
        }
      }
      return result;
    }
    catch ( IOException e )
    {
      throw new BrandingException( BrandingUtil.getLocalizedMessage( "error.colorpalette.css" ), e );
    }
  }

  /** The css of the palette for the theme type, generated first if it does not exist yet. */
  @Override
  public File getCssFile( ColorPalette colorPalette, ThemeType themeType ) throws BrandingException
  {
    File cssFile = new File( getTemplateDir( colorPalette, themeType ), CSS_FILE );
    if ( !cssFile.exists() )
    {
      generateCssFileFromTemplate( colorPalette, themeType );
    }
    return cssFile;
  }

  @Override
  public String getCssLocation( ColorPalette colorPalette, ThemeType themeType ) throws BrandingException
  {
    File cssFile = getCssFile( colorPalette, themeType );
    String base = ( colorPalette.getIsDefault() ? "/colorpalettes/" : "/branding/colorpalettes/" ) + colorPalette.getExtRef();
    boolean inTypeDir = !cssFile.getParentFile().equals( getPaletteDirQuietly( colorPalette ) );
    return base + ( inTypeDir ? "/" + themeType.getType() : "" ) + "/" + CSS_FILE;
  }

  /**
   * Merges colorpalette.css.ftl with the values of colorpalette.properties into colorpalette.css.
   */
  @Override
  public void generateCssFileFromTemplate( ColorPalette colorPalette, ThemeType themeType ) throws BrandingException
  {
    File dir = getTemplateDir( colorPalette, themeType );
    try
    {
      Properties colors = new Properties();
      File propertiesFile = new File( dir, PROPERTIES_FILE );
      if ( propertiesFile.exists() )
      {
        try ( InputStream in = new FileInputStream( propertiesFile ) )
        {
          colors.load( in );
        }
      }
      Map<String, Object> model = new HashMap<String, Object>();
      for ( String name : colors.stringPropertyNames() )
      {
        model.put( name.replace( '.', '_' ), colors.getProperty( name ) );
      }
      model.put( "extRef", colorPalette.getExtRef() );

      Configuration cfg = new Configuration( Configuration.VERSION_2_3_28 );
      cfg.setDirectoryForTemplateLoading( dir );
      cfg.setDefaultEncoding( "UTF-8" );
      cfg.setNewBuiltinClassResolver( TemplateClassResolver.ALLOWS_NOTHING_RESOLVER );
      Template template = cfg.getTemplate( TEMPLATE_FILE );
      try ( Writer out = new OutputStreamWriter( Files.newOutputStream( new File( dir, CSS_FILE ).toPath() ),
                                                 StandardCharsets.UTF_8 ) )
      {
        template.process( model, out );
      }
    }
    catch ( IOException | TemplateException e )
    {
      throw new BrandingException( BrandingUtil.getLocalizedMessage( "error.colorpalette.css" ), e );
    }
  }

  private File getPaletteDir( ColorPalette palette ) throws FileSystemException
  {
    BrandingFileManager bMgr = FileSystemServiceFactory.getInstance()
        .getFileManager( Branding.DATA_TYPE );
    return bMgr.getColorPaletteDirectory( palette.getExtRef(), palette.getIsDefault() );
  }

  private File getPaletteDirQuietly( ColorPalette palette ) throws BrandingException
  {
    try
    {
      return getPaletteDir( palette );
    }
    catch ( FileSystemException e )
    {
      throw new BrandingException( BrandingUtil.getLocalizedMessage( "error.colorpalette.css" ), e );
    }
  }

  /** The palette's directory for the theme type if the package has one, else its top directory. */
  private File getTemplateDir( ColorPalette palette, ThemeType themeType ) throws BrandingException
  {
    File paletteDir = getPaletteDirQuietly( palette );
    if ( themeType != null && themeType.getType() != null )
    {
      File typeDir = new File( paletteDir, themeType.getType() );
      if ( new File( typeDir, TEMPLATE_FILE ).exists() )
      {
        return typeDir;
      }
    }
    return paletteDir;
  }

  /** Replaces the files of the palette directory with the content of the package (a zip file). */
  private void installPackage( File packageFile, File paletteDir ) throws IOException, FileSystemException
  {
    File tempDir = new File( FileSystemServiceFactory.getInstance().getTempDirectory(), "palette_" + System.nanoTime() );
    try
    {
      FileUtilEx.mkdirs( tempDir );
      ZipUtil.Default.unzip( packageFile, tempDir );
      if ( paletteDir.exists() )
      {
        FileUtil.delete( paletteDir );
      }
      FileUtil.moveDirectory( tempDir, paletteDir );
    }
    finally
    {
      if ( tempDir.exists() )
      {
        FileUtil.delete( tempDir );
      }
    }
  }
}
