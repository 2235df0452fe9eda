package blackboard.platform.deployment.util;

import blackboard.base.FormattedText;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.Response;
import blackboard.util.resolver.Resolver;
import blackboard.util.resolver.ResolverComponent;

/**
 * Fills in the variables of deployment messages and titles for a deployment and, when given, one of
 * its responses.
 */
public class MessageDisplayUtil
{
  private MessageDisplayUtil()
  {
  }

  /**
   * @return the title with its deployment and response variables resolved
   */
  public static String displayTitle( String title, Deployment deployment, Response response )
  {
    // Titles get no instrument link: the link text and url are both null.
    return getResolver( null, null, deployment, response ).resolve( title );
  }

  /**
   * @return the message with its variables resolved; [__INSTRUMENT_LINK__] becomes a link with the
   *         given text to the given url
   */
  public static String displayMessage( String message, String instrumentLinkText, String url, Deployment deployment,
                                       Response response )
  {
    return getResolver( instrumentLinkText, url, deployment, response ).resolve( message );
  }

  /**
   * @return a copy of the message, of the same text type, with its variables resolved as in
   *         {@link #displayMessage(String, String, String, Deployment, Response)}; null for null
   */
  public static FormattedText displayMessage( FormattedText message, String instrumentLinkText, String url,
                                              Deployment deployment, Response response )
  {
    if ( message == null )
    {
      return null;
    }
    String text = displayMessage( message.getText(), instrumentLinkText, url, deployment, response );
    // The result keeps the input's text type.
    return new FormattedText( text, message.getType() );
  }

  private static Resolver getResolver( final String instrumentLinkText, final String url, Deployment deployment,
                                       Response response )
  {
    Resolver resolver = Resolver.getBaseResolver();
    resolver.registerResolverComponent( new DeploymentResolver( deployment ) );
    // Response variables resolve only when a response is given.
    if ( response != null )
    {
      resolver.registerResolverComponent( new ResponseResolver( response ) );
    }
    resolver.registerResolverComponent( new ResolverComponent()
    {
      public String[] getKeys()
      {
        return new String[] { "instrument" };
      }

      public String resolve( String method, String[] attributes )
      {
        // Without a url, the link expression resolves to null. Without link text, the url itself
        // becomes the text.
        if ( "link".equalsIgnoreCase( method ) && url != null )
        {
          String text = ( instrumentLinkText == null ) ? url : instrumentLinkText;
          // Text and url are inserted as given. For example, text Open and url /s?d=1 give <a
          // href="/s?d=1">Open</a>.
          return "<a href=\"" + url + "\">" + text + "</a>";
        }
        return null;
      }
    } );
    return resolver;
  }
}
