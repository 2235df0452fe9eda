package blackboard.platform.reporting.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInDbPersister;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.plugin.Version;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.service.ReportDefinitionManagerFactory;
import blackboard.test.PlatformTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The platform's report definitions on the started platform.
 */
public class ReportDefinitionManagerImplTest
{
  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start( "bb_i21c_reporting" );
  }

  @Test
  public void removedPlugInTakesItsReportDefinitionsAlong() throws Exception
  {
    PlugIn plugIn = new PlugIn();
    plugIn.setVendorId( "loc" );
    plugIn.setHandle( "stats" );
    plugIn.setName( "Stats" );
    plugIn.setVendorName( "Local" );
    plugIn.setVersion( new Version( 1, 0 ) );
    plugIn.setStatus( PlugIn.Status.INACTIVE );
    plugIn.setDeployType( PlugIn.DeployType.JAVA_WEBAPP );
    plugIn.setPermissionsString( "<permissions/>" );
    PlugInDbPersister.Default.getInstance().persist( plugIn );
    ReportDefinition def = new ReportDefinition();
    def.setName( "Course activity" );
    def.setProvider( "birt" );
    def.setPlugInId( plugIn.getId() );
    ReportDefinitionManagerFactory.getInstance().save( def, null );
    JdbcQueryHelper.get( "insert into report_def_type (report_def_pk1, name) values (?, 'course')" )
        .setId( 1, def.getId() ).executeUpdate();

    PlugInManager manager = PlugInManagerFactory.getInstance();
    manager.refreshCachedInfo();
    manager.removePlugIn( plugIn.getId() );

    assertEquals( 0, JdbcQueryHelper.get( "select count(*) from report_def where plugins_pk1 = ?" )
        .setId( 1, plugIn.getId() ).getFirstInt( -1 ) );
    assertEquals( 0, JdbcQueryHelper.get( "select count(*) from report_def_type where report_def_pk1 = ?" )
        .setId( 1, def.getId() ).getFirstInt( -1 ) );
    manager.refreshCachedInfo();
    assertNull( manager.getPlugIn( "loc", "stats" ) );
  }
}
