/*
 * Property names for peer service queries; the first four equal PeerService's column def values.
 */
package blackboard.platform.discovery.impl;

import blackboard.data.BbObjectDef;

public interface PeerServiceDef extends BbObjectDef
{

  public String NODE_ID = "nodeId";

  public String SERVICE_ID = "serviceId";

  public String PAYLOAD = "payload";

  public String LAST_SEEN = "lastSeen";

  public String INACTIVE = "inactive";
}
