package blackboard.platform.reporting.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.service.ImportResults;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;
import blackboard.platform.reporting.util.ReportTypeUtil;
import blackboard.test.PlatformTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The platform's report definitions on the started platform.
 */
public class ReportDefinitionManagerImplTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start( "bb_reporting" );
  }

  @Test
  public void plugInsReportPackageIsImportedAndRemovedWithThePlugIn() throws Exception
  {
    PlugIn plugIn = PlatformTestSupport.storePlugIn( "stats", "Stats" );
    // the plug-in's report package, imported as the package installer imports the plug-in's reports
    PlatformTestSupport.sql( "insert into report_provider (name, formats) values ('rptdesign', 'PDF,HTML,DYNAMIC_HTML') on conflict do nothing" );
    File rpt = tmp.newFile( "activity.rpt" );
    try ( ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( rpt ) ) )
    {
      // The entry name without ".rptdesign" becomes the definition's name, "Course activity".
      zip.putNextEntry( new ZipEntry( "Course activity.rptdesign" ) );
      zip.write( "<report/>".getBytes( "UTF-8" ) );
      zip.putNextEntry( new ZipEntry( "images/logo.png" ) );
      // The bytes are arbitrary; only the extracted file's presence is checked.
      zip.write( new byte[] { 1, 2 } );
    }
    ReportDefinitionPackageImporter importer = new ReportDefinitionPackageImporter( rpt );
    importer.setPluginId( plugIn.getId() );
    ImportResults results = importer.execute();
    assertEquals( 1, results.getReportDefinitions().size() );
    // read as the plug-in's removal reads its definitions
    ReportDefinition def = ReportDefinitionDbLoader.Default.getInstance().loadByPlugIn( plugIn.getId(), null ).get( 0 );
    assertEquals( "Course activity", def.getName() );
    assertEquals( "rptdesign", def.getProvider() );
    // Entries other than the definition are unpacked under the temp dir at
    // report-packages/<package id>/.
    assertTrue( new File( ConfigurationServiceFactory.getInstance().getTempDir(),
                          "report-packages/" + results.getReportPackage().getPackageId() + "/images/logo.png" ).isFile() );

    // a definition of an outcomes type is an outcomes report
    PlatformTestSupport.sql( "insert into report_type (name, title_key, outcomes_ind) values ('course.outcomes.VIEW', 'x', 'Y') on conflict do nothing" );
    PlatformTestSupport.sql( "insert into report_def_type (report_def_pk1, name) values (?, 'course.content.report.VIEW')", def.getId() );
    // A type without outcomes_ind 'Y' does not make an outcomes report. Linking the outcomes type
    // below does.
    assertFalse( ReportTypeUtil.isOutcomesReport( def ) );
    PlatformTestSupport.sql( "insert into report_def_type (report_def_pk1, name) values (?, 'course.outcomes.VIEW')", def.getId() );
    assertTrue( ReportTypeUtil.isOutcomesReport( def ) );

    PlugInManager manager = PlugInManagerFactory.getInstance();
    // Refreshed first so the manager knows the plug-in stored directly in the database before
    // removing it.
    manager.refreshCachedInfo();
    manager.removePlugIn( plugIn.getId() );

    // -1 is returned when there is no row, which keeps it apart from a real count of 0.
    assertEquals( 0, JdbcQueryHelper.get( "select count(*) from report_def where plugins_pk1 = ?" )
        .setId( 1, plugIn.getId() ).getFirstInt( -1 ) );
    // Removing the plug-in also removes its definitions' type links.
    assertEquals( 0, JdbcQueryHelper.get( "select count(*) from report_def_type where report_def_pk1 = ?" )
        .setId( 1, def.getId() ).getFirstInt( -1 ) );
    manager.refreshCachedInfo();
    assertNull( manager.getPlugIn( "loc", "stats" ) );
  }
}
