package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Hex;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.ContactList;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.InternalUsersUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * PrincipalUtil handles miscellaneous methods that relate to principals,
 * principal display names, etc.
 *
 */
public class PrincipalUtil
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/PrincipalUtil.java#20 $");
    }

    /**
     * Checks whether the context is marked for searching as the web UI search user
     * @param p_context
     * @return true if the context carries the search-as-web-UI-search-user marker
     */
    public static boolean attemptToSearchAsWebuiSearchUser(Context p_context)
    {
      boolean l_searchAsWebuiSearchUser = false;

      if (p_context != null)
      {
         Properties l_props = p_context.getProperties();
         if (l_props != null)
         {
            // Only presence matters; any value, even empty, turns the marker on.
            if (l_props.getProperty("SEARCH_AS_WEBUI_SEARCH_USER") != null) {
               l_searchAsWebuiSearchUser = true;
            }
         }
      }

      return l_searchAsWebuiSearchUser;
    }

    /**
     * Marks the context so that searches run as the web UI search user
     * @param p_context
     */
    public static void setContextForSearchAsWebuiSearchUser(Context p_context)
    {
      if (p_context != null)
      {
         Properties l_props = p_context.getProperties();
         // Unlike the reader, this assumes the context returns non-null properties.
         l_props.setProperty("SEARCH_AS_WEBUI_SEARCH_USER", "SEARCH_AS_WEBUI_SEARCH_USER");
      }
   }

   /**
     * Gets a name to be used for display in the client of the passed in principalID.
     *
     * NOTE: this does not handle all virtual principals (like CREATOR, etc); only the
     * following three special names are printed:
     * PUBLIC, AUTHENTICATED, OWNER
     *
     * @param p_principalID              - the principal ID of the principal
     * @param p_ownerID                  - the owner's principal ID (needed since owners can
     *                                   change and this way we know WHO the owner is)
     * @param p_context                  - context of the user's session
     * @return                           - a String of the name of the principal
     */
    public static String getPrincipalIDDisplayName(String p_principalID, String p_ownerID, Context p_context) throws BridelinException
    {
        if(p_principalID==null)
            return "";

        // This is not quite right.  It is possibly the context user's language code,
        // but could be something explicitly requested by another function call, which is intended
        // to be formatted into the rest of the text sent back to the client browser.
        String l_langCode=p_context.getContextUser().getLanguageCode();
        MessageBundle l_messageBun=MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common",l_langCode);

        if(l_messageBun==null)
            throw new StorageServerException("PrincipalUtil:160",p_context);

        // For the owner entry the real owner ID is resolved and its name later wrapped in
        // OWNER_FORMAT.
        boolean l_isOwnerEntry=p_principalID.equals("OWNER@PUBLIC");

        String l_idToFind;
        if(l_isOwnerEntry)  // entry is Owner@Public
            l_idToFind=p_ownerID;
        else
            l_idToFind=p_principalID;

        String l_displayName="";
        if(l_idToFind.equals("ALL_PRINCIPALS@PUBLIC"))    // All users
            l_displayName=l_messageBun.getString("PUBLIC");
        else if(l_idToFind.equals("AUTHENTICATED@PUBLIC"))    // Authenticated
            l_displayName=l_messageBun.getString("AUTHENTICATED");
        else    // a real user
        {
            Principal l_thisPrincipal = PrincipalManager.findPrincipal(l_idToFind);
            // A deleted principal still left in permissions is shown by its raw ID.
            if(l_thisPrincipal==null)    //this is the case when a user's principal is deleted but his/her name is left in the permissions on a file
                l_displayName=l_idToFind;
            else
            {
                if(l_thisPrincipal instanceof ContactList)
                {
                    String l_listOwnerID = ((ContactList) l_thisPrincipal).getOwnerID();
                    // A contact list without an owner ID keeps the empty display name.
                    if(l_listOwnerID!=null)    // sub entry
                    {
                        String l_listOwnerName = InternalUsersUtil.findUserCached(l_listOwnerID).getID();
                        // p_ownerID must be non-null here, otherwise this comparison throws.
                        if(p_ownerID.equals(l_listOwnerID))    // This user owns this list
                            l_displayName = l_messageBun.getFormattedString("GROUP_FORMAT",l_thisPrincipal.getDisplayName());
                        else                                                    // Someone else owns this list
                        {
                            Object[] l_args = {l_listOwnerName,l_thisPrincipal.getDisplayName()};
                            l_displayName = l_messageBun.getFormattedString("OTHER_OWNER_LIST_FORMAT",l_args);
                        }
                    }
                  }
                else if(l_thisPrincipal instanceof Group)       // group
                {
                    l_displayName=l_messageBun.getFormattedString("GROUP_FORMAT",l_thisPrincipal.getDisplayName());
                }
                else    // real principal
                {
                    l_displayName=l_thisPrincipal.getDisplayName();

                    // For example a display name "Ann Lee" with ID "alee" gives "Ann Lee  (alee)",
                    // with two spaces before the parenthesis.
                    if(l_displayName==null || l_displayName.equals(""))
                        l_displayName=l_thisPrincipal.getID();
                    else
                      l_displayName = l_displayName+"  ("+l_thisPrincipal.getID()+")";
                }
            }
        }

        if(l_isOwnerEntry)  // change
            l_displayName=l_messageBun.getFormattedString("OWNER_FORMAT",l_displayName);

        return l_displayName;
    }

    private static final String DIGEST_ALGORITHM = "SHA";

    /**
     * Calculate digest for the groups principal user belongs to
     * @param l_strGroupPrincipalIDs - list of group principal IDs
     * @return digest for the membership, note this digest is independend of the group order
     * @throws WFSSecurityException
     */
    public static String calculateGroupMembershipDigest(String[] l_strGroupPrincipalIDs) throws WFSSecurityException
    {
        try
        {
            // Calculate digest for group memberships
            MessageDigest l_digest = MessageDigest.getInstance(DIGEST_ALGORITHM);
            // A null array yields the digest of no input, the same as an empty array.
            if(l_strGroupPrincipalIDs != null)
            {
                // Sort the groups to ensure that all users belonging to the same group
                // set get the same digest
                Arrays.sort(l_strGroupPrincipalIDs);
                for(int i = 0; i < l_strGroupPrincipalIDs.length; i++)
                {
                    // IDs are hashed back to back with no separator, so {"ab","c"} and {"a","bc"}
                    // give the same digest.
                    l_digest.update(l_strGroupPrincipalIDs[i].getBytes(StandardCharsets.UTF_8));
                }
            }
            byte[] l_result = l_digest.digest();
            return Hex.bytesToHex(l_result);
        }
        catch (NoSuchAlgorithmException l_nsae)
        {
            // Standard algorithm name -- should not reach here.
            throw new WFSSecurityException("PrincipalManager:1957 - invalid digest algorithm " + DIGEST_ALGORITHM,l_nsae);
        }
    }
    
    /**
     * Test if user group membership array contains super user group. If so no
     * permissions will be checked. This does
     * not depend from current user good consider caching the value.
     *
     * @param l_strGroupPrincipalIDs group principal IDs to be checked
     * @return true if user is in super group.
     *
     */
    public static boolean containsSuperUserGroup(String[] l_strGroupPrincipalIDs)
    {
        boolean l_isInSuperUserGroup = false;
        String l_superUserGrpPrincipalID = Parameters.getSuperUserGroupPrincipalID();
        // With no super user group configured nobody is treated as a super user.
        if( StringUtils.isNotEmpty(l_superUserGrpPrincipalID) )
        {
            // Use binary search to find out if user belongs to super users group.
            Arrays.sort(l_strGroupPrincipalIDs);
            int l_result = Arrays.binarySearch(l_strGroupPrincipalIDs,l_superUserGrpPrincipalID);
            if(l_result>=0)
            {
                l_isInSuperUserGroup = true;
            }
        }
        return l_isInSuperUserGroup;
    }


}
