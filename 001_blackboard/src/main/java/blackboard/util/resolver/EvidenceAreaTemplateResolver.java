package blackboard.util.resolver;

import blackboard.platform.evidencearea.EvidenceAreaTemplate;

/**
 * For use with evidence area templates.
 * <p>
 * Resolver: [_evidenceareatemplate.key_]
 * <ul>
 * <li><b>pk_string</b> : The pk_string of the template</li>
 * <li><b>title</b> : The template's title</li>
 * <li><b>description</b> : The template's description</li>
 * </ul>
 */
public class EvidenceAreaTemplateResolver implements ResolverComponent
{
  private EvidenceAreaTemplate _template = null;

  public EvidenceAreaTemplateResolver( EvidenceAreaTemplate template )
  {
    _template = template;
  }

  public String[] getKeys()
  {
    return new String[] { "evidenceareatemplate" };
  }

  public String resolve( String method, String[] attributes )
  {
    // A null template or an unknown method gives null. Method names match case-insensitively.
    if ( _template != null )
    {
      if ( method.equalsIgnoreCase( "pk_string" ) )
      {
        return _template.getId().toExternalString();
      }
      else if ( method.equalsIgnoreCase( "title" ) )
      {
        return _template.getTitle();
      }
      else if ( method.equalsIgnoreCase( "description" ) )
      {
        return _template.getDescription();
      }
    }
    return null;
  }
}
