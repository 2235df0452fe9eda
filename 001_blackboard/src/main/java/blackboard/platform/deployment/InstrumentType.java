package blackboard.platform.deployment;

/**
 * The kinds of instruments that can be deployed; the key is what deployments store as their
 * instrument type.
 */
public enum InstrumentType
{
  /**
   * Deployments store the key, not the constant name. Renaming the constant keeps stored data
   * readable; changing the key does not.
   */
  EVIDENCE_AREA( "Caliper" );

  private final String _key;

  private InstrumentType( String key )
  {
    _key = key;
  }

  public String getKey()
  {
    return _key;
  }

  /**
   * @return the type stored under the key, null when there is none
   */
  public static InstrumentType fromKey( String key )
  {
    for ( InstrumentType type : values() )
    {
      // Exact, case-sensitive match. A null or unknown key returns null.
      if ( type._key.equals( key ) )
      {
        return type;
      }
    }
    return null;
  }
}
