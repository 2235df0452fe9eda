package blackboard.platform.session.impl;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A named value stored with a session (a "global key"). Values too long for the short column go
 * to the long one.
 */
@Table("session_inds")
public class SessionKey extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(SessionKey.class);

  @Column(value = "ind_name", def = "SessionInd")
  private String _name;
  @Column(value = "ind_value", def = "SessionVal", multiByte = true)
  private String _shortValue;
  @Column(value = "ind_long_value", def = "SessionLongVal", multiByte = true, lob = true)
  private String _longValue;
  @Column(value = "sesn_session_id", def = "SessionRef")
  @RefersTo(BbSessionImpl.class)
  private Id _sessionId;

  public SessionKey()
  {
  }

  public SessionKey(String name, String shortValue, String longValue, BbSessionImpl session)
  {
    _name = name;
    _shortValue = shortValue;
    _longValue = longValue;
    // A null session leaves the key without a session id; nothing here rejects that.
    _sessionId = (session == null) ? null : session.getId();
  }

  public String getName()
  {
    return _name;
  }

  /** @return the short value, or the long one when the short is not set */
  public String getValue()
  {
    // The short value wins whenever it is set, so a long value stored beside it is never returned.
    // Only a null short value falls back to the long one.
    return (_shortValue != null) ? _shortValue : _longValue;
  }

  public Id getSessionId()
  {
    return _sessionId;
  }
}
