package blackboard.platform.reporting.service;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.reporting.ReportBrand;
import blackboard.platform.reporting.ReportBrandDefault;
import blackboard.platform.reporting.ReportingException;

/**
 * Tells which report brand a work context uses by default.
 */
public interface ReportBrandDefaultManager
{
  /**
   * @return the default brand of the work context, or null when it has none
   */
  ReportBrandDefault retrieveReportBrandDefaultFor( Id workCtxId );

  public static final class Factory
  {
    private static final ReportBrandDefaultManager INSTANCE = new ReportBrandDefaultManager()
    {
      // Scans every brand, not only those of the work context, so the cost grows with the total
      // number of brands. The first default brand in load order wins when several match.
      public ReportBrandDefault retrieveReportBrandDefaultFor( Id workCtxId )
      {
        try
        {
          for ( ReportBrand brand : ReportBrandDbLoader.Default.getInstance().loadAll() )
          {
            // A null work context never matches, so it gets null here. It is not matched to the
            // system brands, whose work context is null.
            if ( brand.getDefault() && workCtxId != null && workCtxId.equals( brand.getWorkCtxId() ) )
            {
              return new ReportBrandDefault( workCtxId, brand.getId() );
            }
          }
          return null;
        }
        catch ( PersistenceException e )
        {
          // ReportingException is unchecked here, since the method declares no exceptions, so
          // callers see persistence failures only at run time.
          throw new ReportingException( e );
        }
      }
    };

    public static ReportBrandDefaultManager getInstance()
    {
      return INSTANCE;
    }
  }
}
