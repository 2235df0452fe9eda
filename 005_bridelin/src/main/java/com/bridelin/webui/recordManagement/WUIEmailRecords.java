package com.bridelin.webui.recordManagement;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.Hex;
import com.bridelin.common.properties.Namespace;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;

import java.nio.charset.StandardCharsets;

/**
 * A user's settings for filing e-mail as records: the mail server, account, folder and
 * whether filed messages are deleted from the mailbox. They are kept as hidden properties of
 * the user in the web UI namespace; the password is stored encrypted.
 */
public class WUIEmailRecords
{
    public static final String SERVER_PROPERTY = "RecordsEmailServer";
    public static final String USERNAME_PROPERTY = "RecordsEmailUsername";
    public static final String PASSWORD_PROPERTY = "RecordsEmailPassword";
    public static final String FOLDER_PROPERTY = "RecordsEmailFolder";
    public static final String DELETE_PROPERTY = "RecordsEmailDelete";

    public static String getUserRMEmailServer(UserBase p_user, Context p_context) throws BridelinException
    {
        return getValue(p_user, SERVER_PROPERTY, p_context);
    }

    public static void setUserRMEmailServer(String p_server, UserBase p_user, Context p_context) throws BridelinException
    {
        setValue(p_user, SERVER_PROPERTY, p_server, p_context);
    }

    public static String getUserRMEmailUsername(UserBase p_user, Context p_context) throws BridelinException
    {
        return getValue(p_user, USERNAME_PROPERTY, p_context);
    }

    public static void setUserRMEmailUsername(String p_username, UserBase p_user, Context p_context) throws BridelinException
    {
        setValue(p_user, USERNAME_PROPERTY, p_username, p_context);
    }

    public static String getUserRMEmailFolder(UserBase p_user, Context p_context) throws BridelinException
    {
        return getValue(p_user, FOLDER_PROPERTY, p_context);
    }

    public static void setUserRMEmailFolder(String p_folder, UserBase p_user, Context p_context) throws BridelinException
    {
        setValue(p_user, FOLDER_PROPERTY, p_folder, p_context);
    }

    public static boolean shouldAlwaysDeleteMessages(UserBase p_user, Context p_context) throws BridelinException
    {
        // A missing value reads as "", which parses to false. Only "true", in any case, gives
        // true.
        return Boolean.parseBoolean(getValue(p_user, DELETE_PROPERTY, p_context));
    }

    public static void setAlwaysDeleteMessages(boolean p_delete, UserBase p_user, Context p_context) throws BridelinException
    {
        setValue(p_user, DELETE_PROPERTY, String.valueOf(p_delete), p_context);
    }

    public static void setUserRMEmailPassword(String p_password, UserBase p_user, Context p_context) throws BridelinException
    {
        // A null password throws NullPointerException. The UTF-8 bytes are encrypted and stored as
        // hex, since property values are strings.
        byte[] l_cipher = Parameters.getEncryptionRoutine().encrypt(p_password.getBytes(StandardCharsets.UTF_8));
        setValue(p_user, PASSWORD_PROPERTY, Hex.bytesToHex(l_cipher), p_context);
    }

    /**
     * @return the stored value, or "" when the user has none
     */
    private static String getValue(UserBase p_user, String p_name, Context p_context) throws BridelinException
    {
        // A missing definition yields "" without creating one; only writes create definitions.
        PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(Namespace.WEBUI_NS, p_name, p_context);
        Property l_prop = (l_propDef == null) ? null : p_user.getProperty(l_propDef, false, p_context);
        String l_value = (l_prop == null) ? null : l_prop.getValue();
        // To callers, a value that was never set and an empty value look the same.
        return (l_value == null) ? "" : l_value;
    }

    private static void setValue(UserBase p_user, String p_name, String p_value, Context p_context) throws BridelinException
    {
        // Null is stored as "", so it reads back the same as an unset value.
        String l_value = (p_value == null) ? "" : p_value;
        PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(Namespace.WEBUI_NS, p_name, p_context);
        if (l_propDef == null)
        {
            // hidden from WebDAV clients, like the other web UI settings of a user
            l_propDef = PropertyDefinitionManager.createPropertyDefinition(Namespace.WEBUI_NS, p_name, 1,
                false, false, false, true, true, null, p_context);
        }
        // The existing property is updated in place and added only when absent, so each user keeps
        // at most one property per name.
        Property l_prop = p_user.getProperty(l_propDef, false, p_context);
        if (l_prop != null)
        {
            l_prop.setPropertyValue(l_value, false, p_context);
        }
        else
        {
            p_user.addProperty(l_propDef, l_value, false, p_context);
        }
    }
}
