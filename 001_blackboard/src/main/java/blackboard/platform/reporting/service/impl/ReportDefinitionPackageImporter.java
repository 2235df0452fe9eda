package blackboard.platform.reporting.service.impl;

import blackboard.persist.Id;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.ImportResults;
import blackboard.platform.reporting.service.ImportValidationException;
import blackboard.platform.reporting.service.ReportDefinitionManagerFactory;
import blackboard.platform.reporting.service.ReportPackageManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

/**
 * Imports a report package file, e.g. one shipped with a plug-in. The imported report definitions are
 * marked as belonging to the plug-in, when one is set, so they are removed with it.
 */
public class ReportDefinitionPackageImporter
{
  private final File _packageFile;
  private Id _pluginId;

  public ReportDefinitionPackageImporter( File packageFile )
  {
    _packageFile = packageFile;
  }

  public void setPluginId( Id pluginId )
  {
    _pluginId = pluginId;
  }

  /**
   * Imports the package first, then assigns the definitions to the plug-in. If saving fails, the
   * package stays imported.
   */
  public ImportResults execute() throws ImportValidationException
  {
    ImportResults results;
    // try-with-resources closes the file even when the import throws.
    try ( ZipInputStream in = new ZipInputStream( new FileInputStream( _packageFile ) ) )
    {
      results = ReportPackageManagerFactory.getInstance().importPackage( in );
    }
    catch ( IOException e )
    {
      // Read failures become ImportValidationException, so callers deal with a single checked
      // exception.
      throw new ImportValidationException( "Could not read report package " + _packageFile, e );
    }

    // Without a plug-in id, the definitions are returned as imported and are not saved here.
    if ( _pluginId != null )
    {
      try
      {
        for ( ReportDefinition reportDef : results.getReportDefinitions() )
        {
          reportDef.setPlugInId( _pluginId );
          // Imported definitions have no id yet, so save inserts each one and sets its id. A
          // failure midway leaves the earlier ones saved.
          ReportDefinitionManagerFactory.getInstance().save( reportDef, null );
        }
      }
      catch ( ReportingException e )
      {
        throw new ImportValidationException( "Could not save the report definitions of " + _packageFile, e );
      }
    }
    return results;
  }
}
