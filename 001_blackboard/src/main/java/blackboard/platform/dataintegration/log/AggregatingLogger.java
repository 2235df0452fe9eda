package blackboard.platform.dataintegration.log;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.log.Log;

/**
 * This interface extends <code>blackboard.platform.log.Log</code> and 
 * providing access to methods to be used in the data integration framework.
 * 
 *
 */
@PublicAPI
public interface AggregatingLogger extends Log
{
  /**
   * Gets the message header to be inserted at the beginning of every message.
   * 
   * @return a String representing message header
   */
  public String getMessageHeader();
  
  /**
   * Sets the message header to be inserted at the beginning of every message.
   * 
   * @param messageHeader a String representing my message header
   */
  public void setMessageHeader(String messageHeader);
}
