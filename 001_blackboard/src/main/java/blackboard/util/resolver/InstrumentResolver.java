package blackboard.util.resolver;

import blackboard.persist.Id;
import blackboard.platform.deployment.Instrument;

/**
 * For use with deployed instruments.
 * <p>
 * Resolver: [_instrument.key_]
 * <ul>
 * <li><b>type</b> : The key of the instrument's type</li>
 * <li><b>key</b> : The instrument's key</li>
 * <li><b>context_id</b> : The pk_string of the deployment's context, if any</li>
 * <li><b>deployment_id</b> : The pk_string of the deployment, once set</li>
 * <li><b>deployment_name</b> : The name of the deployment, once set</li>
 * </ul>
 */
public class InstrumentResolver implements ResolverComponent
{
  private final String _instrumentType;
  private final String _instrumentKey;
  private final String _contextId;
  /**
   * The deployment fields start null and stay null until their setters are called, because neither
   * constructor takes them.
   */
  private String _deploymentId = null;
  private String _deploymentName = null;

  public InstrumentResolver( String instrumentType, String instrumentKey, String contextId )
  {
    _instrumentType = instrumentType;
    _instrumentKey = instrumentKey;
    _contextId = contextId;
  }

  public InstrumentResolver( Instrument instrument, Id contextId )
  {
    // A null context id stays null, so "context_id" resolves to null.
    this( instrument.getInstrumentType().getKey(), instrument.getInstrumentKey(),
          contextId == null ? null : contextId.toExternalString() );
  }

  public void setDeploymentId( String deploymentId )
  {
    _deploymentId = deploymentId;
  }

  public void setDeploymentName( String deploymentName )
  {
    _deploymentName = deploymentName;
  }

  public String[] getKeys()
  {
    return new String[] { "instrument" };
  }

  /**
   * There is no null guard here. Every known name reads a field, which may be null, and unknown
   * names return null.
   */
  public String resolve( String method, String[] attributes )
  {
    if ( method.equalsIgnoreCase( "type" ) )
    {
      return _instrumentType;
    }
    else if ( method.equalsIgnoreCase( "key" ) )
    {
      return _instrumentKey;
    }
    else if ( method.equalsIgnoreCase( "context_id" ) )
    {
      return _contextId;
    }
    else if ( method.equalsIgnoreCase( "deployment_id" ) )
    {
      return _deploymentId;
    }
    else if ( method.equalsIgnoreCase( "deployment_name" ) )
    {
      return _deploymentName;
    }
    return null;
  }
}
