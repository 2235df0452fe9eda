package blackboard.admin.snapshot.persist.impl;

import blackboard.admin.snapshot.persist.Results;

import java.util.HashMap;
import java.util.Map;

/**
 * A Results sub-class that can also carry additional named attributes.
 */
public class RemoteResults
    extends Results
{
    /**
     * Extra named values carried beside the error list; a missing key reads back as null.
     */
    private final Map<String,Object> _hAttributeMap = new HashMap<String,Object>();

    static final long serialVersionUID = -3488673891960341378L;

    public RemoteResults() {}

    public RemoteResults( int iCapacity )
    {
        /*
         * Pass the given initial capacity up to the base Results class.
         */
        super( iCapacity );
    }

    // =========================================================================
    // Generic storage for additional data beyond the list of error codes
    // =========================================================================

    public void setAttribute( String key, Object value )
    {
        // A later put with the same key replaces the earlier value.
        _hAttributeMap.put( key, value );
    }

    public Object getAttribute( String key )
    {
        return _hAttributeMap.get(key);
    }

}
