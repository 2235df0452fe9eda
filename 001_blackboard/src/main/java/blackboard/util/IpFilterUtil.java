package blackboard.util;

import blackboard.platform.ipfilter.IpFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts IP filters to and from their text form and checks addresses against them. The text
 * form lists filters separated by commas, semicolons or whitespace; each filter is an IPv4
 * address, optionally followed by "/" and a netmask, either dotted ("255.255.255.0") or as a
 * prefix length ("24"), and may be preceded by the word ALLOW. Without a netmask the address must
 * match exactly.
 */
public class IpFilterUtil
{
  private static final String EXACT_MASK = "255.255.255.255";

  private IpFilterUtil()
  {
  }

  /**
   * @return the filters of the text form.
   * @throws IllegalArgumentException if an entry is not an address with an optional netmask
   */
  public static List<IpFilter> parseFilterList( String filters )
  {
    List<IpFilter> result = new ArrayList<IpFilter>();
    if ( StringUtil.isEmpty( filters ) )
    {
      return result;
    }
    // A leading comma still yields an empty first entry, which the next check skips.
    for ( String entry : filters.trim().split( "[,;\\s]+" ) )
    {
      // "ALLOW" is accepted only as a separate word and carries no meaning.
      if ( entry.length() == 0 || entry.equalsIgnoreCase( "ALLOW" ) )
      {
        continue;
      }
      int slash = entry.indexOf( '/' );
      String address = slash < 0 ? entry : entry.substring( 0, slash );
      String mask = slash < 0 ? EXACT_MASK : entry.substring( slash + 1 );
      if ( mask.indexOf( '.' ) < 0 )
      {
        mask = toDotted( prefixToMask( mask ) );
      }
      // These calls only validate and throw IllegalArgumentException. The filter stores the text
      // as given.
      toInt( address );
      toInt( mask );
      IpFilter filter = new IpFilter();
      filter.setIpAddress( address );
      filter.setNetmask( mask );
      result.add( filter );
    }
    return result;
  }

  /**
   * @return the text form of the filters, one "address/netmask" per line; null when there are none.
   */
  public static String getTextFilterList( List<IpFilter> filters )
  {
    if ( filters == null || filters.isEmpty() )
    {
      // The result is null, not an empty string, when there are no filters.
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for ( IpFilter filter : filters )
    {
      if ( sb.length() > 0 )
      {
        sb.append( '\n' );
      }
      // The mask is always dotted, so parseFilterList reads this text back.
      sb.append( filter.getIpAddress() ).append( '/' ).append( filter.getNetmask() );
    }
    return sb.toString();
  }

  /**
   * @return true if the address lies in the network of at least one of the filters.
   */
  public static boolean checkFilters( String address, List<IpFilter> filters )
  {
    if ( StringUtil.isEmpty( address ) || filters == null )
    {
      return false;
    }
    int addr;
    try
    {
      addr = toInt( address.trim() );
    }
    catch ( IllegalArgumentException e )
    {
      // An address that does not parse matches no filter.
      return false;
    }
    for ( IpFilter filter : filters )
    {
      // Stored filter values are parsed on every check. A malformed one throws
      // IllegalArgumentException out of this method.
      int mask = toInt( filter.getNetmask() );
      if ( ( addr & mask ) == ( toInt( filter.getIpAddress() ) & mask ) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * @return true if the address passes the filters (lies in the network of one of them).
   */
  public static boolean isAllowed( String address, List<IpFilter> filters )
  {
    // An empty or null filter list allows nothing.
    return checkFilters( address, filters );
  }

  private static int prefixToMask( String prefix )
  {
    int bits;
    try
    {
      bits = Integer.parseInt( prefix.trim() );
    }
    catch ( NumberFormatException e )
    {
      throw new IllegalArgumentException( "Invalid netmask: " + prefix );
    }
    if ( bits < 0 || bits > 32 )
    {
      throw new IllegalArgumentException( "Invalid netmask: " + prefix );
    }
    // Java masks the shift count to five bits, so -1 << 32 would stay -1; 0 is therefore
    // special-cased. 24 gives 0xFFFFFF00.
    return bits == 0 ? 0 : -1 << ( 32 - bits );
  }

  private static String toDotted( int value )
  {
    // >>> keeps the sign bit of values like 255.x.x.x from spreading into the upper octets.
    return ( ( value >>> 24 ) & 0xFF ) + "." + ( ( value >>> 16 ) & 0xFF ) + "." + ( ( value >>> 8 ) & 0xFF ) + "."
           + ( value & 0xFF );
  }

  private static int toInt( String dotted )
  {
    String[] parts = dotted == null ? new String[ 0 ] : dotted.split( "\\." );
    if ( parts.length != 4 )
    {
      throw new IllegalArgumentException( "Invalid IPv4 address: " + dotted );
    }
    int value = 0;
    for ( String part : parts )
    {
      int n;
      try
      {
        n = Integer.parseInt( part );
      }
      catch ( NumberFormatException e )
      {
        throw new IllegalArgumentException( "Invalid IPv4 address: " + dotted );
      }
      if ( n < 0 || n > 255 )
      {
        throw new IllegalArgumentException( "Invalid IPv4 address: " + dotted );
      }
      // A first octet above 127 makes the int negative. That is harmless because values are only
      // compared bitwise.
      value = ( value << 8 ) | n;
    }
    return value;
  }
}
