package blackboard.platform.reporting.service.impl;

import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.service.ReportProvider;
import blackboard.platform.reporting.service.ReportProviderService;

import java.util.ArrayList;
import java.util.List;

/**
 * The report engines the installation knows, kept in report_provider with the formats each produces.
 */
public class ReportProviderServiceImpl implements ReportProviderService
{
  @Override
  public ReportProvider getProvider( String name )
  {
    String formats = JdbcQueryHelper.get( "select formats from report_provider where name = ?" ).setString( 1, name )
        .getFirstString( null );
    // No row, or a null formats column, means the provider is unknown, and null is returned.
    return formats == null ? null : new StoredProvider( name, formats );
  }

  private static class StoredProvider implements ReportProvider
  {
    private final String _name;
    private final Format[] _formats;

    StoredProvider( String name, String formats )
    {
      _name = name;
      List<Format> list = new ArrayList<Format>();
      // Blank entries from stray or trailing commas are skipped. Each remaining entry is trimmed
      // and must name a Format constant exactly, or valueOf throws IllegalArgumentException. An
      // empty column yields no formats.
      for ( String format : formats.split( "," ) )
      {
        if ( format.trim().length() > 0 )
        {
          list.add( Format.valueOf( format.trim() ) );
        }
      }
      _formats = list.toArray( new Format[list.size()] );
    }

    @Override
    public String getName()
    {
      return _name;
    }

    /**
     * An engine produces every definition written for it in all its formats.
     */
    @Override
    public Format[] getSupportedFormats( ReportDefinition reportDef )
    {
      // A copy, so callers cannot alter the array shared by every call.
      return _formats.clone();
    }
  }
}
