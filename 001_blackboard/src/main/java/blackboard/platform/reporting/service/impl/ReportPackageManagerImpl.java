package blackboard.platform.reporting.service.impl;

import blackboard.persist.PersistenceException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportPackage;
import blackboard.platform.reporting.service.ImportResults;
import blackboard.platform.reporting.service.ImportValidationException;
import blackboard.platform.reporting.service.ReportPackageManager;
import blackboard.platform.reporting.service.ReportProviderServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.UuidFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Imports report packages (*.rpt, zip files) into a temporary directory of their own, named by the package id.
 * Each file at the top of a package is the design of a report definition named by the file's name, for the report
 * engine (provider) its extension names (e.g. enrollments.rptdesign for the provider rptdesign); the other entries
 * are the designs' resources.
 */
public class ReportPackageManagerImpl implements ReportPackageManager
{
  private static final String PACKAGES_DIR = "report-packages";

  @Override
  public ImportResults importPackage( ZipInputStream in ) throws IOException, ImportValidationException
  {
    // Each import gets a fresh UUID and so a directory of its own; packages do not share files.
    String packageId = UuidFactory.createUuid();
    File dir = getPackageDir( packageId );
    // mkdirs is false also when the directory already exists, so a reused id fails instead of
    // mixing two packages.
    if ( !dir.mkdirs() )
    {
      throw new IOException( "Could not create " + dir );
    }
    ImportResults results = new ImportResults( new ReportPackage( packageId ) );
    try
    {
      ZipEntry entry;
      while ( ( entry = in.getNextEntry() ) != null )
      {
        File file = new File( dir, entry.getName() );
        // Compares against the directory path plus a separator, so ../x, and a sibling directory
        // whose name merely starts with the package id, are both rejected before anything is
        // written.
        if ( !file.getCanonicalPath().startsWith( dir.getCanonicalPath() + File.separator ) )
        {
          throw new ImportValidationException( "The report package entry " + entry.getName() + " lies outside the package" );
        }
        if ( entry.isDirectory() )
        {
          file.mkdirs();
          continue;
        }
        // Zip files need not list directory entries before their files, so the parents are created
        // for each file.
        file.getParentFile().mkdirs();
        try ( OutputStream out = new FileOutputStream( file ) )
        {
          byte[] buffer = new byte[8192];
          // ZipInputStream.read stops at the end of the current entry, so this copies only this
          // entry's bytes.
          for ( int n; ( n = in.read( buffer ) ) > 0; )
          {
            out.write( buffer, 0, n );
          }
        }
        int dot = entry.getName().lastIndexOf( '.' );
        // Only top-level files with a non-empty name before the last dot become definitions.
        // enrollments.rptdesign gives name enrollments and provider rptdesign, and a.b.c gives
        // name a.b and provider c. lib/x.jar and .hidden are kept only as resources.
        if ( entry.getName().indexOf( '/' ) < 0 && dot > 0 )
        {
          ReportDefinition reportDef = new ReportDefinition();
          reportDef.setName( entry.getName().substring( 0, dot ) );
          reportDef.setProvider( entry.getName().substring( dot + 1 ) );
          // An unknown provider fails the whole import, not just this entry.
          if ( ReportProviderServiceFactory.getInstance().getProvider( reportDef.getProvider() ) == null )
          {
            throw new ImportValidationException( "No report provider " + reportDef.getProvider() + " for "
                                                 + entry.getName() );
          }
          results.getReportDefinitions().add( reportDef );
        }
      }
      // A package that holds only resources, with no top-level design, is rejected.
      if ( results.getReportDefinitions().isEmpty() )
      {
        throw new ImportValidationException( "The report package holds no report definition" );
      }
    }
    catch ( ImportValidationException | IOException | RuntimeException e )
    {
      // Any failure removes the whole package directory, so no partial package is left; the
      // exception is rethrown unchanged.
      FileUtil.delete( dir );
      throw e;
    }
    return results;
  }

  @Override
  public ReportPackage getPackage( String packageId )
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removePackage( String packageId ) throws PersistenceException
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Packages are placed under report-packages in the configured temporary directory, one
   * subdirectory per package id.
   */
  private static File getPackageDir( String packageId ) throws IOException
  {
    return new File( new File( ConfigurationServiceFactory.getInstance().getTempDir(), PACKAGES_DIR ), packageId );
  }
}
