package com.bridelin.installer.databases.postgres;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.PostgresGlobalSchemaInfo;

public class PostgresGlobalSchemaInfoImpl extends PostgresDatabaseInfoImpl implements
    PostgresGlobalSchemaInfo
{
    public PostgresGlobalSchemaInfoImpl( InstallModel p_parent )
    {
        super( p_parent );
    }

    /**
     * Virtual server name of default file system; same as {@link #getDefaultVirtualServerName()}
     */
    public ObservableString getVirtualServerName()
    {
        return getDefaultVirtualServerName();
    }

    /**
     * Virtual server name of default file system, which may be changed at any time.
     */
    public ObservableString getDefaultVirtualServerName()
    {
        return m_virtualServerName;
    }

    /**
     * Unique for global schema jdbc url
     * @return JDBCURL.hashCode
     */
    public int hashCode()
    {
        try
        {
            // The hash follows the effective JDBC URL, which changes whenever the URL or the host,
            // port or database fields change. Such a change moves the object in any hash-based
            // collection holding it.
            String l_url = getJDBCURL();
            return l_url.hashCode();
        }
        catch( BridelinException l_xe )
        {
            CustomLog.swallowExceptionWithoutLogging( "Historical reasons, should be once " +
                                     "checked and corrected", l_xe );
            return getClass().hashCode();
        }
    }

    private ObservableString m_virtualServerName = new ObservableString();

    /**
     * Implementatino of standard CYA macro
     */
    static
    {
      ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/databases/postgres/PostgresGlobalSchemaInfoImpl.java#8 $" );
    }
}
