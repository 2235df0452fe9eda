package blackboard.platform.attributelist;

/**
 * Identifies an attribute list (a configurable list view) by its handle.
 */
public class ListId
{
  private final String _handle;

  public ListId( String handle )
  {
    _handle = handle;
  }

  public String getHandle()
  {
    return _handle;
  }

  @Override
  public boolean equals( Object obj )
  {
    if ( this == obj )
    {
      return true;
    }
    // Compares classes exactly, so an instance of a subclass never equals a plain ListId.
    if ( obj == null || getClass() != obj.getClass() )
    {
      return false;
    }
    String other = ( (ListId) obj )._handle;
    // Two null handles are equal. hashCode returns 0 for them, which keeps it consistent with
    // equals.
    return _handle == null ? other == null : _handle.equals( other );
  }

  @Override
  public int hashCode()
  {
    return _handle == null ? 0 : _handle.hashCode();
  }

  @Override
  public String toString()
  {
    // Null when the handle is null.
    return _handle;
  }
}
