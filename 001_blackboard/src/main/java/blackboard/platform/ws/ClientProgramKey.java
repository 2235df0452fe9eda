/*
 * Map key for a client vendor id and program id pair, which PerService uses to look up per-client
 * IP filters. Both ids are compared without regard to case or surrounding whitespace.
 */
package blackboard.platform.ws;

public class ClientProgramKey
{
  private final String clientVendorId;
  private final String clientProgramId;
  
  public ClientProgramKey(String vId, String pId)
  {
    // Trimming and lower-casing here makes " Acme " and "ACME" the same key; a null id stays null
    // and only matches another null.
    clientVendorId = vId == null ? null : vId.trim().toLowerCase();
    clientProgramId = pId == null ? null : pId.trim().toLowerCase();
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Uses the normalized fields, like equals, so equal keys hash alike; a null id adds 0.
    result = prime * result
        + ((clientProgramId == null) ? 0 : clientProgramId.hashCode());
    result = prime * result
        + ((clientVendorId == null) ? 0 : clientVendorId.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ClientProgramKey other = (ClientProgramKey) obj;
    if (clientProgramId == null)
    {
      if (other.clientProgramId != null)
        return false;
    } else if (!clientProgramId.equals(other.clientProgramId))
      return false;
    if (clientVendorId == null)
    {
      if (other.clientVendorId != null)
        return false;
    } else if (!clientVendorId.equals(other.clientVendorId))
      return false;
    return true;
  }
}
