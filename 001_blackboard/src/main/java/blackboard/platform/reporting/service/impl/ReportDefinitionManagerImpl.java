package blackboard.platform.reporting.service.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportType;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.ReportDefinitionManager;
import blackboard.platform.tagging.Tag;
import blackboard.platform.workctx.WorkContextInfo;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * The platform's report definitions, kept in report_def with their report types (report_def_type) and the work
 * contexts they are made available to (report_def_work_ctx; a definition with none is available everywhere).
 */
public class ReportDefinitionManagerImpl implements ReportDefinitionManager
{
  /**
   * load reads the columns by position: 1 pk1, 2 name, 3 provider, 4 plugins_pk1.
   */
  private static final String SELECT = "select d.pk1, d.name, d.provider, d.plugins_pk1 from report_def d ";

  /** Definitions of a type available to a work context: those kept to no context, and those kept to it. */
  private static final String AVAILABLE_WHERE =
      "where exists (select 1 from report_def_type t where t.report_def_pk1 = d.pk1 and t.name = ?) "
      + "and (not exists (select 1 from report_def_work_ctx w where w.report_def_pk1 = d.pk1) "
      + "or exists (select 1 from report_def_work_ctx w where w.report_def_pk1 = d.pk1 and w.work_ctx_pk1 = ?)) "
      + "order by d.name, d.pk1";

  @Override
  public ReportDefinition loadById( Id id ) throws ReportingException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<ReportDefinition> loadAll() throws ReportingException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<ReportDefinition> loadAvailable( ReportType type, Id wcId ) throws ReportingException
  {
    // The same query as loadDefinitions.
    return loadDefinitions( type, wcId );
  }

  @Override
  public List<ReportDefinition> loadByReportDefinitionSearch( ReportDefinitionSearch search ) throws ReportingException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<ReportDefinition> loadByPlugIn( Id plugInId, Connection connection ) throws PersistenceException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<ReportDefinition> loadDefinitions( ReportType type, Id wcId )
  {
    // type must not be null; its name is matched against report_def_type.name.
    JdbcQueryHelper query = JdbcQueryHelper.get( SELECT + AVAILABLE_WHERE ).setString( 1, type.getName() );
    // Without a valid work context id the second parameter is SQL NULL. Since w.work_ctx_pk1 =
    // NULL is never true, only definitions kept to no context are returned.
    if ( Id.isValidPkId( wcId ) )
    {
      query.setId( 2, wcId );
    }
    else
    {
      query.setNull( 2, java.sql.Types.INTEGER );
    }
    return load( query );
  }

  @Override
  public List<ReportDefinition> loadDefinitionsForCourseStatistics( ReportType type, Id courseId, Id orgId )
    throws PersistenceException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void save( ReportDefinition reportDef, List<Tag> tags ) throws ReportingException
  {
    // A valid pk means an update; a null or invalid id means a new row.
    if ( Id.isValidPkId( reportDef.getId() ) )
    {
      // Updates only the report_def row; its type rows are left as they are.
      JdbcQueryHelper.get( "update report_def set name = ?, provider = ?, plugins_pk1 = ? where pk1 = ?" )
          .setString( 1, reportDef.getName() ).setString( 2, reportDef.getProvider() )
          .setId( 3, validOrNull( reportDef.getPlugInId() ) ).setId( 4, reportDef.getId() ).executeUpdate();
    }
    else
    {
      // The key is drawn from report_def_seq before the insert, so the same id can be written to
      // the row and then set on the object.
      Id id = JdbcQueryHelper.get( "select nextval('report_def_seq')" ).getFirstId( ReportDefinition.DATA_TYPE );
      JdbcQueryHelper.get( "insert into report_def (pk1, name, provider, plugins_pk1) values (?, ?, ?, ?)" )
          .setId( 1, id ).setString( 2, reportDef.getName() ).setString( 3, reportDef.getProvider() )
          .setId( 4, validOrNull( reportDef.getPlugInId() ) ).executeUpdate();
      // Set only after the insert has run, so a failed insert leaves reportDef without an id.
      reportDef.setId( id );
    }
  }

  @Override
  public void remove( List<Id> ids ) throws ReportingException
  {
    for ( Id id : ids )
    {
      // Type rows are deleted first, so none is left pointing at a removed definition. An empty
      // list deletes nothing.
      JdbcQueryHelper.get( "delete from report_def_type where report_def_pk1 = ?" ).setId( 1, id ).executeUpdate();
      JdbcQueryHelper.get( "delete from report_def where pk1 = ?" ).setId( 1, id ).executeUpdate();
    }
  }

  @Override
  public void associateWithContexts( Id reportDefinitionId, Collection<Id> workCtxtIds ) throws ReportingException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void dissociateFromContexts( Id reportDefinitionId, Collection<Id> workCtxtIds ) throws ReportingException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void updateAvailability( ReportDefinition rptDef, Collection<Id> contextsToAdd,
                                  Collection<Id> contextsToRemove ) throws ReportingException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void updateLastRunStatistics( Id rptDefId, Calendar lastRunDate, Long lastRunDuration )
    throws ReportingException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<WorkContextInfo> getAssociatedContexts( Id rptDefId, boolean loadAll ) throws ReportingException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<Tag> loadTags( Id reportDefId ) throws ReportingException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void loadTagsInto( List<? extends ReportDefinition> reportDefs ) throws ReportingException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<Tag> loadAllReferencedTags() throws ReportingException
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Writes a null or invalid id as NULL rather than as a key no row has, so plugins_pk1 stays
   * empty for definitions of no plug-in.
   */
  private static Id validOrNull( Id id )
  {
    return Id.isValidPkId( id ) ? id : null;
  }

  private static List<ReportDefinition> load( JdbcQueryHelper query )
  {
    final List<ReportDefinition> defs = new ArrayList<ReportDefinition>();
    // Query failures arrive as PersistenceRuntimeException and are rethrown as ReportingException.
    try
    {
      query.forEach( new JdbcQueryHelper.PerRow()
      {
        @Override
        public void row( JdbcQueryHelper q )
        {
          ReportDefinition def = new ReportDefinition();
          def.setId( q.getId( 1, ReportDefinition.DATA_TYPE ) );
          def.setName( q.getString( 2 ) );
          def.setProvider( q.getString( 3 ) );
          def.setPlugInId( q.getId( 4, PlugIn.DATA_TYPE ) );
          defs.add( def );
        }
      } );
    }
    catch ( PersistenceRuntimeException e )
    {
      throw new ReportingException( e );
    }
    return defs;
  }
}
