package com.bridelin.common.comparators;

import com.bridelin.common.NetworkAddressImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NetworkAddress;

import java.text.Collator;
import java.util.Comparator;

/**
 * Class:  NetworkAddressComparator
 *
 * @versioned
 *
 */
public class NetworkAddressComparator implements Comparator<NetworkAddress>
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/comparators/NetworkAddressComparator.java#17 $");
    }//end of static block

    /**
     * Any value other than PREFERENCE_MODE falls through to host, port, protocol ordering.
     */
    public NetworkAddressComparator(int p_sortingMode)
    {
        m_sortingMode = p_sortingMode;
    }

    //sorts either by preference order or by hostname, then port, then protocol
    @Override
    public int compare(NetworkAddress p_address1, NetworkAddress p_address2)
    {
        if(m_sortingMode == PREFERENCE_MODE)
        {
            //if the first server has higher preference order of the second one
            //return negative value, so the first server is before the second one in the list
            return -((NetworkAddressImpl)p_address1).compareServerAddressPreferenceTo(p_address2);
        }
        else//HOSTPORTPROTOCOL_MODE sorting
        {
            // Default-locale collation, so host order can differ between JVM locales.
            Collator l_collator = Collator.getInstance();
            int l_hostCompare = l_collator.compare(p_address1.getHost(), p_address2.getHost());

            if(l_hostCompare != 0)
            {
                return l_hostCompare;
            }

            // Explicit comparisons instead of subtraction avoid int overflow, for example when
            // comparing -2147483648 with 1.
            if(p_address1.getPort() < p_address2.getPort())
            {
                return -1;
            }
            else if(p_address1.getPort() > p_address2.getPort())
            {
                return 1;
            }

            //the only remaining option is that the port is equal, so we have to compare protocols
            if(p_address1.getProtocol() < p_address2.getProtocol())
            {
                return -1;
            }
            else if(p_address1.getProtocol() > p_address2.getProtocol())
            {
                return 1;
            }


            return 0;
        }
    }

    /**
     * These are public and not final, so reassigning them changes how existing comparators
     * interpret their mode.
     */
    public static int PREFERENCE_MODE = 0;//if this is set use for sorting the preference order between server addresses
    public static int HOSTPORTPROTOCOL_MODE = 1;
    private int m_sortingMode = HOSTPORTPROTOCOL_MODE;
}
