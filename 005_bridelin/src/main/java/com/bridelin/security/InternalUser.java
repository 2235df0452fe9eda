package com.bridelin.security;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.EncryptionRoutine;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModuleBase;
import com.bridelin.storageServer.webApplication.XyWebAppModule;
import com.bridelin.util.MessageBundleImpl;

import java.nio.charset.StandardCharsets;

/**
 * this is an internal class for manipulating UserBase objects and is NOT a secure API
 */
public class InternalUser
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/InternalUser.java#25 $");
    }

    private UserBase m_user;

    /**
     * Rejects a null user at construction so every later method can dereference m_user without
     * checking.
     */
    public InternalUser(UserBase p_user) throws InternalException
    {
        m_user=p_user;
        if(m_user==null)
        {
            throw new InternalException("InternalUser:43 UserBase may not be null");
        }
    }

    public InternalUser(Context p_context)
    {
        // Unlike the UserBase constructor, no null check is made here, so a context without a user
        // yields an instance whose methods fail later.
        m_user=p_context.getContextUser();
    }

    /**
     * @return the backing UserBase object
     */
    public UserBase getUserBase()
    {
        return m_user;
    }

    public static byte[] encryptPassword(String p_password)
    {
        EncryptionRoutine l_encryptionRoutine=Parameters.getEncryptionRoutine();
        // The password is encoded as UTF-8 before encryption, so getDecryptedPassword must decode
        // with UTF-8 as well or non-ASCII passwords come back altered.
        return l_encryptionRoutine.encrypt(p_password.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the decrypted password
     * @throws BridelinException
     */
    public String getDecryptedPassword() throws BridelinException
    {
        EncryptionRoutine l_encryptionRoutine=Parameters.getEncryptionRoutine();
        // The stored authenticator is decrypted with the currently configured routine; it must be
        // the same routine that produced it through encryptPassword.
        byte[] l_decryptedPassword=l_encryptionRoutine.decrypt(m_user.getAuthenticator());
        return new String(l_decryptedPassword,StandardCharsets.UTF_8);
    }

    /**
     * @return the MessageBundle for the user
     */
    public MessageBundle getServerMessageBundle()
    {
        try
        {
            // Any failure to load the user's language bundle falls through to the default bundle,
            // so this method never returns from the catch path with nothing.
            return MessageBundleImpl.getStorageServerMessageBundle(m_user.getLanguageCode());
        }
            catch(Exception l_e)
        {
            // Historical reasons, should be once checked and corrected
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",l_e);
        }
        return MessageBundleImpl.getDefaultStorageServerMessageBundle();
    }

    /**
     * Initialize requested user if user and home folder exists and is either owner
     * of it or has read permission on it.
     *
     * This method initialize user account within Web Application module without notifying
     * any other kernel components. Therefore, this method should be used only for scenarios
     * when user will be just one time accessing the server. For all other scenarios,
     * WebApplicationManager.markUserAccountInitialized method must be used.
     *
     * @param p_context
     * @return true if user can be trusted for home access
     * @throws BridelinException
     */
    public boolean initializeUserIfHasHome(Context p_context) throws BridelinException
    {
        FileSystemDirectory l_homeDir=m_user.getHomeDirectory(p_context);
        if(l_homeDir==null)
        {
            return false;
        }
        // Either ownership or read access on the home folder is enough; write access is not
        // required.
        boolean l_minimumAccess=p_context.isEntryOwner(l_homeDir,m_user) || p_context.isEntryReadable(l_homeDir,m_user);
        if(!l_minimumAccess)
        {
            return false;
        }
        // Without the web application module registered, the user is reported as not initialized
        // even when the home folder checks passed.
        WebApplicationModuleBase l_webApp=WebApplicationManager.findWebApplicationModuleByName(XyWebAppModule.WEB_APP_MODULE_NAME);
        if(l_webApp==null)
        {
            return false;
        }
        // Initialization is only marked once; a user already initialized still returns true.
        if(l_webApp.needsAccountInitialization(m_user,p_context))
        {
            l_webApp.markUserAccountInitialized(m_user,p_context);
        }
        return true;
    }

}
