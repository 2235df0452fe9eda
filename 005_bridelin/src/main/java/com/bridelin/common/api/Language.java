package com.bridelin.common.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.sql.LanguageSql;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.api.ServletUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A language known to the server (a row of XY_LANGUAGES); its name is the language code,
 * e.g. "en" or "de_DE".
 */
public class Language
{
    private final static String m_className = "com.bridelin.common.api.Language";

    /**
     * Null until the first lookup and again after reload(); it is read and set only under the
     * class lock.
     */
    private static Map<String,Language> m_languages;

    private final String m_name;

    private Language(String p_name)
    {
        m_name = p_name;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * @return the language with the given code, or null when it is not known. The context is
     *  not needed for the lookup and may be null.
     */
    public static Language find(String p_languageCode, Context p_context)
        throws BridelinException
    {
        // Goes through the cache, so a language added since the last reload is found only after
        // the cache has been reloaded.
        return getCache().get(p_languageCode);
    }

    /**
     * Reads all languages from the database with the context's connection.
     */
    public static Language[] getAllLanguages(Context p_context)
        throws BridelinException
    {
        // Reads the table directly, not the cache, so the result reflects the database at the time
        // of the call.
        return loadLanguages(((ContextImpl)p_context).getBaseDBConnection()).values().toArray(new Language[0]);
    }

    /**
     * Records a language; a code that is already known is left as it is.
     */
    public static void add(String p_languageCode, Context p_context)
        throws BridelinException
    {
        // Blank means null, empty or only whitespace; the stored code is not trimmed.
        if (p_languageCode == null || p_languageCode.trim().length() == 0)
        {
            throw new StorageServerException("Language:70 - Language code can not be blank.", p_context);
        }
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        try
        {
            LanguageSql l_langSql = (LanguageSql)l_dbcon.sqlClassLookup(m_className);
            // The current context user is recorded with the row, together with the GMT time.
            int l_user = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", p_context.getContextUser(), p_context);
            l_langSql.addLanguage(l_dbcon, p_languageCode, ServletUtil.getGMT(), l_user);
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("Language:81", l_ie, p_context);
        }
        // Reached only after the SQL succeeded; a failed add leaves the cache as it is.
        CacheMaster.setReloadLanguages(p_context);
    }

    /**
     * Removes the language row, then asks for a cache reload; an unknown code is passed to the SQL
     * as it is.
     */
    public static void delete(String p_languageCode, Context p_context)
        throws BridelinException
    {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        try
        {
            LanguageSql l_langSql = (LanguageSql)l_dbcon.sqlClassLookup(m_className);
            l_langSql.deleteLanguage(l_dbcon, p_languageCode);
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("Language:97", l_ie, p_context);
        }
        // Like add, the reload request is made only when the delete did not throw.
        CacheMaster.setReloadLanguages(p_context);
    }

    /**
     * Drops the cached languages; they are read again on the next lookup. Called through
     * ReloadableCache.LANGUAGES.
     */
    public static synchronized void reload()
    {
        m_languages = null;
    }

    /**
     * Synchronized with reload(), so a reload cannot clear the map while it is being filled.
     */
    private static synchronized Map<String,Language> getCache() throws InternalException
    {
        if (m_languages == null)
        {
            // Borrows its own pool connection because a lookup has no context, and always returns
            // it.
            JDBCConnection l_dbcon = JDBCConnectionPool.borrowBaseConnection();
            try
            {
                m_languages = loadLanguages(l_dbcon);
            }
            finally
            {
                JDBCConnectionPool.returnConnection(l_dbcon);
            }
        }
        return m_languages;
    }

    private static Map<String,Language> loadLanguages(JDBCConnection p_dbcon) throws InternalException
    {
        Map<String,Language> l_return = new HashMap<String,Language>();
        LanguageSql l_langSql = (LanguageSql)p_dbcon.sqlClassLookup(m_className);
        JDBCResultSetWrapper l_rset = l_langSql.getLanguages(p_dbcon);
        try
        {
            while (l_rset.next())
            {
                String l_code = l_rset.getString(1);
                // A code that appears twice is kept only once, as the map key.
                l_return.put(l_code, new Language(l_code));
            }
        }
        finally
        {
            l_rset.close();
        }
        return l_return;
    }

    public boolean equals(Object p_obj)
    {
        // Two languages are equal when their codes match exactly, including case.
        return (p_obj instanceof Language) && m_name.equals(((Language)p_obj).m_name);
    }

    public int hashCode()
    {
        return m_name.hashCode();
    }

    public String toString()
    {
        return m_name;
    }
}
