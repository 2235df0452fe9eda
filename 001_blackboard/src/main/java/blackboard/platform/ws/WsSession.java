package blackboard.platform.ws;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;

/**
 * The stored form of a web service session; SessionVO refers to it by id.
 */
public class WsSession extends AbstractIdentifiable
{
  /**
   * Persistence type used to store and find web service sessions.
   */
  public static final DataType DATA_TYPE = new DataType(WsSession.class);
}
