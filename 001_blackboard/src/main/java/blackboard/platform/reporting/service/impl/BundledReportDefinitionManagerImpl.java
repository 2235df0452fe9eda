package blackboard.platform.reporting.service.impl;

import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.reporting.BundledReportDefinition;
import blackboard.platform.reporting.ParameterValue;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportBrand;
import blackboard.platform.reporting.ReportBundle;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.service.BundledReportDefinitionManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

/**
 * The reports of the platform's report bundles, kept in report_bundle_def with their parameter values in
 * report_bundle_def_param.
 */
public class BundledReportDefinitionManagerImpl implements BundledReportDefinitionManager
{
  @Override
  public List<BundledReportDefinition> loadByBundleId( Id bundleId, boolean loadParameters )
  {
    // Keyed by pk1 so that parameters can be attached to each definition afterwards. LinkedHashMap
    // keeps the pk1 order of the query in the returned list.
    final Map<Integer, BundledReportDefinition> defs = new LinkedHashMap<Integer, BundledReportDefinition>();
    JdbcQueryHelper.get( "select pk1, report_bundle_pk1, report_def_pk1, report_brand_pk1, format from report_bundle_def "
                         + "where report_bundle_pk1 = ? order by pk1" ).setId( 1, bundleId )
        .forEach( new JdbcQueryHelper.PerRow()
        {
          @Override
          public void row( JdbcQueryHelper q )
          {
            BundledReportDefinition def = new BundledReportDefinition();
            def.setBundleId( q.getId( 2, ReportBundle.DATA_TYPE ) );
            def.setDefinitionId( q.getId( 3, ReportDefinition.DATA_TYPE ) );
            def.setBrandId( q.getId( 4, ReportBrand.DATA_TYPE ) );
            String format = q.getString( 5 );
            // A null format column stays null. Any other value must equal a Report.Format constant
            // name exactly, or valueOf throws IllegalArgumentException.
            def.setFormat( format == null ? null : Report.Format.valueOf( format ) );
            defs.put( q.getInt( 1 ), def );
          }
        } );

    if ( loadParameters )
    {
      // Runs one parameter query per definition, so a bundle of n definitions costs n + 1 queries.
      // An empty bundle gives an empty list and no parameter queries.
      for ( final Map.Entry<Integer, BundledReportDefinition> entry : defs.entrySet() )
      {
        JdbcQueryHelper.get( "select name, value from report_bundle_def_param where report_bundle_def_pk1 = ? order by name" )
            .setInt( 1, entry.getKey() ).forEach( new JdbcQueryHelper.PerRow()
            {
              @Override
              public void row( JdbcQueryHelper q )
              {
                // Parameters are added in name order.
                entry.getValue().addParameter( new ParameterValue( q.getString( 1 ), q.getString( 2 ) ) );
              }
            } );
      }
    }
    return new ArrayList<BundledReportDefinition>( defs.values() );
  }
}
