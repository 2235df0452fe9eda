package com.bridelin.installer.databases.postgres;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.databases.DocstoreSchemaInfoInternal;
import com.bridelin.storageServer.api.installer.DocstoreUsingGlobalSchemaException;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.PostgresDocstoreInfo;

import java.sql.Connection;

public class PostgresDocstoreSchemaInfoImpl extends PostgresDatabaseInfoImpl
    implements PostgresDocstoreInfo, DocstoreSchemaInfoInternal
{
    public PostgresDocstoreSchemaInfoImpl( InstallModel p_parent, GlobalSchemaInfo p_globalSchema )
    {
        super( p_parent );
        m_globalSchema = p_globalSchema;

        //If the global schema is the same database type, its driver class is used as the default
        try
        {
            // The driver default is copied only when both schemas are the same database type, as
            // another type's driver would not fit.
            if( p_globalSchema.getDatabaseType() == this.getDatabaseType() )
                this.getSettableDriverClassName().setDefault( p_globalSchema.getDriverClassName() );
        }
        catch( BridelinException l_xe )
        {
            CustomLog.swallowExceptionWithoutLogging( "Historical reasons, should be once " +
                                     "checked and corrected", l_xe );
        }
    }

    /**
     * @return the global schema containing this docstore
     */
    public GlobalSchemaInfo getGlobalSchemaInfo()
    {
        return m_globalSchema;
    }

    /**
     * Unique ID for the docstore database
     */
    public ObservableString getDocstoreId()
    {
        return m_docstoreId;
    }

    /**
     * Name of the new docstore/filesystem
     */
    public ObservableString getDocstoreName()
    {
        return m_docstoreName;
    }

    /**
     * Checks to see if the docstore schema is separate from the global schema upon which it is dependent.
     *
     * @throws BridelinException  If the docstore uses the same schema as the global schema, or the
     *                          schema cannot be accessed
     */
    public void confirmDocstoreIsNotUsingGlobalSchema( Connection p_conn ) throws BridelinException
    {
        // XY_FILE_SYSTEMS is the table whose presence marks the global schema, so finding it means
        // the docstore was pointed at the global schema.
        if( doesSchemaContainTable( "XY_FILE_SYSTEMS", p_conn ) )
            throw new DocstoreUsingGlobalSchemaException( "PostgresDocstoreInfoImpl:126",
                "DOCSTORE_SCHEMA_SAME_AS_GLOBAL_SCHEMA" );
    }

    /**
     * Implementation needs to be tied to docstore id.
     * @return docstoreId.hashCode if it is set, otherwise the class's hashCode
     */
    public int hashCode()
    {
        try
        {
            String l_name = getDocstoreId().getValue();
            // Hashing follows the docstore id, so two infos with the same id hash alike; without
            // an id, every instance shares the class hash.
            return l_name.hashCode();
        }
        catch( BridelinException l_xe )
        {
            CustomLog.swallowExceptionWithoutLogging( "Historical reasons, should be once " +
                                     "checked and corrected", l_xe );
            return getClass().hashCode();
        }
    }

    private ObservableString m_docstoreId = new ObservableString();
    private ObservableString m_docstoreName = new ObservableString();
    private GlobalSchemaInfo m_globalSchema;

    /**
     * Implementatino of standard CYA macro
     */
    static
    {
      ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/databases/postgres/PostgresDocstoreSchemaInfoImpl.java#9 $" );
    }
}
