package blackboard.platform.reporting.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportType;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;
import blackboard.platform.reporting.service.ReportDefinitionManager;
import blackboard.platform.tagging.Tag;
import blackboard.platform.tagging.service.TagDbLoader;
import blackboard.platform.tagging.service.TagDbPersister;
import blackboard.platform.workctx.WorkContext;
import blackboard.platform.workctx.WorkContextInfo;
import blackboard.platform.workctx.service.WorkContextInfoDbLoader;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * The platform's report definitions, kept in report_def with their report types (report_def_type), the work
 * contexts they are made available to (report_def_work_ctx; a definition with none is available everywhere) and
 * their tags (report_def_tag).
 */
public class ReportDefinitionManagerImpl implements ReportDefinitionManager
{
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
    List<ReportDefinition> defs = load( JdbcQueryHelper.get( SELECT + "where d.pk1 = ?" ).setId( 1, id ) );
    if ( defs.isEmpty() )
    {
      throw new ReportingException( new KeyNotFoundException( "No report definition " + id ) );
    }
    return defs.get( 0 );
  }

  @Override
  public List<ReportDefinition> loadAll() throws ReportingException
  {
    return load( JdbcQueryHelper.get( SELECT + "order by d.name, d.pk1" ) );
  }

  @Override
  public List<ReportDefinition> loadAvailable( ReportType type, Id wcId ) throws ReportingException
  {
    return loadDefinitions( type, wcId );
  }

  /**
   * The search names no criteria, so every definition matches.
   */
  @Override
  public List<ReportDefinition> loadByReportDefinitionSearch( ReportDefinitionSearch search ) throws ReportingException
  {
    return loadAll();
  }

  @Override
  public List<ReportDefinition> loadByPlugIn( Id plugInId, Connection connection ) throws PersistenceException
  {
    return ReportDefinitionDbLoader.Default.getInstance().loadByPlugIn( plugInId, connection );
  }

  @Override
  public List<ReportDefinition> loadDefinitions( ReportType type, Id wcId )
  {
    JdbcQueryHelper query = JdbcQueryHelper.get( SELECT + AVAILABLE_WHERE ).setString( 1, type.getName() );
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

  /**
   * Instructors see the definitions of the type that are kept to no work context.
   */
  @Override
  public List<ReportDefinition> loadDefinitionsForCourseStatistics( ReportType type, Id courseId, Id orgId )
    throws PersistenceException
  {
    return loadDefinitions( type, null );
  }

  @Override
  public void save( ReportDefinition reportDef, List<Tag> tags ) throws ReportingException
  {
    if ( Id.isValidPkId( reportDef.getId() ) )
    {
      JdbcQueryHelper.get( "update report_def set name = ?, provider = ?, plugins_pk1 = ? where pk1 = ?" )
          .setString( 1, reportDef.getName() ).setString( 2, reportDef.getProvider() )
          .setId( 3, validOrNull( reportDef.getPlugInId() ) ).setId( 4, reportDef.getId() ).executeUpdate();
    }
    else
    {
      Id id = JdbcQueryHelper.get( "select nextval('report_def_seq')" ).getFirstId( ReportDefinition.DATA_TYPE );
      JdbcQueryHelper.get( "insert into report_def (pk1, name, provider, plugins_pk1) values (?, ?, ?, ?)" )
          .setId( 1, id ).setString( 2, reportDef.getName() ).setString( 3, reportDef.getProvider() )
          .setId( 4, validOrNull( reportDef.getPlugInId() ) ).executeUpdate();
      reportDef.setId( id );
    }

    if ( tags != null )
    {
      JdbcQueryHelper.get( "delete from report_def_tag where report_def_pk1 = ?" ).setId( 1, reportDef.getId() )
          .executeUpdate();
      List<Tag> saved = new ArrayList<Tag>();
      for ( Tag tag : tags )
      {
        Tag stored = storedTag( tag );
        JdbcQueryHelper.get( "insert into report_def_tag (report_def_pk1, tag_pk1) values (?, ?)" )
            .setId( 1, reportDef.getId() ).setId( 2, stored.getId() ).executeUpdate();
        saved.add( stored );
      }
      reportDef.setTags( saved );
    }
  }

  @Override
  public void remove( List<Id> ids ) throws ReportingException
  {
    for ( Id id : ids )
    {
      JdbcQueryHelper.get( "delete from report_def_type where report_def_pk1 = ?" ).setId( 1, id ).executeUpdate();
      JdbcQueryHelper.get( "delete from report_def where pk1 = ?" ).setId( 1, id ).executeUpdate();
    }
  }

  @Override
  public void associateWithContexts( Id reportDefinitionId, Collection<Id> workCtxtIds ) throws ReportingException
  {
    for ( Id wcId : workCtxtIds )
    {
      JdbcQueryHelper.get( "insert into report_def_work_ctx (report_def_pk1, work_ctx_pk1) select ?, ? "
                           + "where not exists (select 1 from report_def_work_ctx where report_def_pk1 = ? and work_ctx_pk1 = ?)" )
          .setId( 1, reportDefinitionId ).setId( 2, wcId ).setId( 3, reportDefinitionId ).setId( 4, wcId )
          .executeUpdate();
    }
  }

  @Override
  public void dissociateFromContexts( Id reportDefinitionId, Collection<Id> workCtxtIds ) throws ReportingException
  {
    for ( Id wcId : workCtxtIds )
    {
      JdbcQueryHelper.get( "delete from report_def_work_ctx where report_def_pk1 = ? and work_ctx_pk1 = ?" )
          .setId( 1, reportDefinitionId ).setId( 2, wcId ).executeUpdate();
    }
  }

  @Override
  public void updateAvailability( ReportDefinition rptDef, Collection<Id> contextsToAdd,
                                  Collection<Id> contextsToRemove ) throws ReportingException
  {
    if ( contextsToAdd != null )
    {
      associateWithContexts( rptDef.getId(), contextsToAdd );
    }
    if ( contextsToRemove != null )
    {
      dissociateFromContexts( rptDef.getId(), contextsToRemove );
    }
  }

  @Override
  public void updateLastRunStatistics( Id rptDefId, Calendar lastRunDate, Long lastRunDuration )
    throws ReportingException
  {
    JdbcQueryHelper query = JdbcQueryHelper.get( "update report_def set last_run_date = ?, last_run_duration = ? where pk1 = ?" )
        .setCalendar( 1, lastRunDate );
    if ( lastRunDuration == null )
    {
      query.setNull( 2, java.sql.Types.BIGINT );
    }
    else
    {
      query.setLong( 2, lastRunDuration );
    }
    query.setId( 3, rptDefId ).executeUpdate();
  }

  /**
   * @param loadAll false to leave out the contexts that no longer exist
   */
  @Override
  public List<WorkContextInfo> getAssociatedContexts( Id rptDefId, boolean loadAll ) throws ReportingException
  {
    List<WorkContextInfo> result = new ArrayList<WorkContextInfo>();
    try
    {
      WorkContextInfoDbLoader loader = WorkContextInfoDbLoader.Default.getInstance();
      for ( Id wcId : JdbcQueryHelper.get( "select work_ctx_pk1 from report_def_work_ctx where report_def_pk1 = ? "
                                           + "order by work_ctx_pk1" ).setId( 1, rptDefId )
          .getAllIds( WorkContext.DATA_TYPE ) )
      {
        try
        {
          result.add( loader.loadById( wcId ) );
        }
        catch ( KeyNotFoundException e )
        {
          if ( loadAll )
          {
            throw e;
          }
        }
      }
    }
    catch ( PersistenceException e )
    {
      throw new ReportingException( "Unable to load the work contexts of report definition " + rptDefId, e );
    }
    return result;
  }

  @Override
  public List<Tag> loadTags( Id reportDefId ) throws ReportingException
  {
    return loadTagRows( JdbcQueryHelper.get( "select t.pk1, t.value from tag t join report_def_tag r on r.tag_pk1 = t.pk1 "
                                             + "where r.report_def_pk1 = ? order by t.value" ).setId( 1, reportDefId ) );
  }

  @Override
  public void loadTagsInto( List<? extends ReportDefinition> reportDefs ) throws ReportingException
  {
    for ( ReportDefinition reportDef : reportDefs )
    {
      reportDef.setTags( loadTags( reportDef.getId() ) );
    }
  }

  @Override
  public List<Tag> loadAllReferencedTags() throws ReportingException
  {
    return loadTagRows( JdbcQueryHelper.get( "select t.pk1, t.value from tag t where t.pk1 in "
                                             + "(select tag_pk1 from report_def_tag) order by t.value" ) );
  }

  /**
   * @return the stored tag of the same value, stored first when there is none
   */
  private Tag storedTag( Tag tag )
  {
    try
    {
      try
      {
        return TagDbLoader.Default.getInstance().loadByTagValue( tag.getValue() );
      }
      catch ( KeyNotFoundException e )
      {
        Tag stored = new Tag( tag.getValue() );
        TagDbPersister.Default.getInstance().persist( stored );
        return stored;
      }
    }
    catch ( Exception e )
    {
      throw new ReportingException( "Unable to store the tag " + tag.getValue(), e );
    }
  }

  private static Id validOrNull( Id id )
  {
    return Id.isValidPkId( id ) ? id : null;
  }

  private static List<ReportDefinition> load( JdbcQueryHelper query )
  {
    final List<ReportDefinition> defs = new ArrayList<ReportDefinition>();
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

  private static List<Tag> loadTagRows( JdbcQueryHelper query )
  {
    final List<Tag> tags = new ArrayList<Tag>();
    query.forEach( new JdbcQueryHelper.PerRow()
    {
      @Override
      public void row( JdbcQueryHelper q )
      {
        Tag tag = new Tag( q.getString( 2 ) );
        tag.setId( q.getId( 1, Tag.DATA_TYPE ) );
        tags.add( tag );
      }
    } );
    return tags;
  }
}
