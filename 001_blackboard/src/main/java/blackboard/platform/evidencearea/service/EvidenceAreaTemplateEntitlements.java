package blackboard.platform.evidencearea.service;

/**
 * Entitlements of evidence area templates.
 */
public class EvidenceAreaTemplateEntitlements
{
  private EvidenceAreaTemplateEntitlements()
  {
  }

  public enum Entitlement
  {
    /**
     * Each uid string is the entitlement key itself. Changing one changes which entitlement is
     * checked.
     */
    VIEW( "system.evidenceareatemplate.VIEW" ),
    CREATE( "system.evidenceareatemplate.CREATE" ),
    MODIFY( "system.evidenceareatemplate.MODIFY" ),
    DELETE( "system.evidenceareatemplate.DELETE" ),
    VIEW_360_REPORT( "system.evidenceareatemplate.360report.VIEW" );

    private final String _uid;

    private Entitlement( String uid )
    {
      _uid = uid;
    }

    public String getUid()
    {
      return _uid;
    }
  }
}
