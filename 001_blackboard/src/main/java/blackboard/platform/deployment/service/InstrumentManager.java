package blackboard.platform.deployment.service;

import blackboard.platform.deployment.Instrument;

import java.sql.Connection;

/**
 * Gives access to the instruments of one instrument type.
 */
public interface InstrumentManager
{
  /**
   * @return the instrument type this manager serves
   */
  String getInstrumentType();

  /**
   * @return the instrument with the given key, or null when there is none
   */
  Instrument loadByInstrumentKey( String instrumentKey, Connection con );
}
