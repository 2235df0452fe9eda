package blackboard.platform.reporting.service.impl;

import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.reporting.ContextParameterHandler;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.Parameters;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.prompt.impl.DatePickerPrompt;
import blackboard.platform.reporting.prompt.impl.SimpleWorkContextPrompt;
import blackboard.platform.reporting.service.ReportParameterizer;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Works out the parameters of the platform's report definitions from report_def_param: every parameter gets the
 * value given for it, else its default; system parameters then take their value from the context
 * ({@link ContextParameterHandler}); the others get a prompt by their type.
 */
public class ReportParameterizerImpl implements ReportParameterizer
{
  public static final String TYPE_WORK_CONTEXT = "workContext";

  @Override
  public ParameterizedReport parameterize( ReportDefinition reportDef, Map<String, Object> paramValues )
  {
    // Filled inside the row callback, so it must be final for the anonymous class. The query
    // orders rows by position, then name, and that order becomes the order of the prompts.
    final List<ParameterInfo> infos = new ArrayList<ParameterInfo>();
    JdbcQueryHelper.get( "select name, label, data_type, default_value, required_ind, multi_value_ind "
                         + "from report_def_param where report_def_pk1 = ? order by position, name" )
        .setId( 1, reportDef.getId() ).forEach( new JdbcQueryHelper.PerRow()
        {
          @Override
          public void row( JdbcQueryHelper q )
          {
            ParameterInfo info = new ParameterInfo();
            info.setName( q.getString( 1 ) );
            info.setLabel( q.getString( 2 ) );
            info.setDataType( q.getString( 3 ) );
            info.setDefaultValue( q.getString( 4 ) );
            info.setRequired( q.getYesNo( 5, false ) );
            info.setMultiValue( q.getYesNo( 6, false ) );
            infos.add( info );
          }
        } );

    ReportParameters parameters = new ReportParameters();
    for ( ParameterInfo info : infos )
    {
      // A key that is present wins even if its value is null. Only a name missing from paramValues
      // falls back to the stored default, and a null paramValues means every parameter takes its
      // default.
      Object value = ( paramValues != null && paramValues.containsKey( info.getName() ) ) ? paramValues.get( info.getName() )
                                                                                           : info.getDefaultValue();
      parameters.setValue( info.getName(), value );
    }
    // This runs after the loop, so any value the handler sets for a parameter replaces the value
    // given or the default assigned above.
    new ContextParameterHandler().setParameters( parameters, paramValues );

    ParameterizedReport report = new ParameterizedReport( reportDef, parameters );
    for ( ParameterInfo info : infos )
    {
      // System (context) parameters and branding parameters never get a prompt. They are filled
      // in, not entered by the user.
      if ( ContextParameterHandler.Parameter.fromParamName( info.getName() ) != null
           || Parameters.Branding.isBrandingParam( info.getName() ) )
      {
        continue;
      }
      if ( TYPE_WORK_CONTEXT.equals( info.getDataType() ) )
      {
        report.getPrompts().add( new SimpleWorkContextPrompt( info, reportDef.getId() ) );
      }
      else
      {
        // Any data type other than workContext gets a date picker.
        report.getPrompts().add( new DatePickerPrompt( info, reportDef.getId() ) );
      }
    }
    return report;
  }

  @Override
  public Map<String, Object> buildParameterMap( HttpServletRequest request )
  {
    // A linked map keeps the names in the order the request enumerates them.
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    Enumeration<?> names = request.getParameterNames();
    while ( names.hasMoreElements() )
    {
      String name = (String) names.nextElement();
      String[] values = request.getParameterValues( name );
      // A single value is stored as a String and several as the String[], so readers of the map
      // must handle both shapes.
      map.put( name, ( values != null && values.length == 1 ) ? values[0] : values );
    }
    return map;
  }
}
