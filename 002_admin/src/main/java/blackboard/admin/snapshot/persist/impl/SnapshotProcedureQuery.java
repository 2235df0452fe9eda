package blackboard.admin.snapshot.persist.impl;

import blackboard.admin.data.course.CourseSite;
import blackboard.admin.snapshot.config.MsgConstants;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.data.BbAttribute;
import blackboard.data.BbAttributes;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IDbLobMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.intl.BundleManagerFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Builds and runs the "process_..._integration" stored procedure for a
 * data object map, passing each mapped column together with its dirty flag.
 */
public class SnapshotProcedureQuery extends StoredProcedureQuery
{
	private static final String BATCH_UID = "BatchUid";
    private static final String REPLACEMENT_BATCH_UID = "ReplacementBatchUid";

	private DbObjectMap	_dbBbObjMap	= null;
	private BbObject			_bbObj 		= null;

	private static final String SESSION = "p_session_id"; // session id parameter of the procedure
	private final String _strSessionId; // value of the "currently active" snapshot session id for simple queries


	/**
	 * Registers the procedure parameters from the mappings of the given map; the session id
	 * is added as the last input parameter.
	 */
	public SnapshotProcedureQuery( DbObjectMap map, BbObject obj, String sessionId )
	{
		// Procedure name comes from the alias table, e.g. alias "course" gives
		// "process_course_integration".
		super( "process_" + map.getAliasTableName() + "_integration" );

		this._strSessionId = sessionId;

		List<Mapping> list = map.getMappingList();
		Mapping mapping = null;
		Mapping.Use use = null;
		String[] aColumns = null;
		String mapName = null;
		for (Iterator<Mapping> i = list.iterator();i.hasNext();)
		{
			mapping = i.next();
			use = mapping.getInsertUse();
			// Mappings whose insert use is NONE register no parameter.
			if (use != Mapping.Use.NONE)
			{
				aColumns = mapping.getColumns();
				for (String aColumn : aColumns) {
					mapName = aColumn;
					if (use == Mapping.Use.INPUT)
					{// Input columns get a value parameter and, unless already
						// prefixed with "p_", a dirty flag parameter as well
						if(mapName.equals("data_src_pk1"))
							mapName = "p_data_src_pk1";
						// Columns already named "p_" get one parameter; others get a value "p_x"
						// plus a dirty flag "f_x", in that order.
						if(mapName.startsWith("p_"))
						{
							addInputParameter(mapName);

						}
						else
						{
							addInputParameter("p_" + mapName);
							addInputParameter("f_" + mapName);
						}
					}
					else if (use == Mapping.Use.OUTPUT)
					{// Any OUT variables in the procedure should be defined
						//as OUTPUT.
						if(getUseResultSet())
							addOutputParameter(mapName);
						else
						{
							if (mapName.startsWith("p_"))
								addOutputParameter(mapName);
							else
								addOutputParameter("p_" + mapName);
						}
					}

					else
					{
            // Any use other than INPUT, OUTPUT or NONE stops construction.
            String msg = BundleManagerFactory.getInstance().getBundle( "snapshot" )
            .getString( MsgConstants.MSG_INVALID_MAPPING ) + use.toString();
						throw new RuntimeException(msg);
					}
				}
			}
		}
		// The session id is registered last, after all mapped parameters.
		addInputParameter(SESSION);
		this._dbBbObjMap = map;
		this._bbObj = obj;
	}


  /**
   * Uses a ResultSet for procedure output when the database type requires it.
   */
  @Override
  public boolean getUseResultSet()
  {
        // Decided once from the default database type and then cached.
        if (this._bUseResultSet == null)
        {
      	 	DbTypeFunctions dbTypeFunctions = BbDatabase.getDefaultInstance().getType().getFunctions();
      	 	this._bUseResultSet = dbTypeFunctions.requiresResultSetForProcedureOutput();
        }
        return this._bUseResultSet;
  }


	/**
	 * Evaluates each parameter in the stored procedure and stores them according
	 * to its corresponding mapping
	 */
  protected void marshallParams( CallableStatement stmt )
		throws SQLException, PersistenceException
	{
		BbAttributes	attribs		= this._bbObj.getBbAttributes();
		List<Mapping>	list		= this._dbBbObjMap.getMappingList();
		Mapping			mapping		= null;
		Mapping.Use		use			= null;
		String			mapName		= null;
		int nStartPos = 0;
		boolean bClob = false;

		for (Iterator<Mapping> i = list.iterator();i.hasNext();)
		{
			mapping = i.next();
			use		= mapping.getInsertUse();
			bClob = (mapping instanceof IDbLobMapping);
      // Only the first column of a mapping is marshalled, though the constructor registers every
      // column.
      mapName =  mapping.getColumns()[0];

			// use the temporary column name
      if(mapName.equals("data_src_pk1"))
      	mapName = "p_data_src_pk1";
      nStartPos = getColumnPosition(mapName);

			if (use == Mapping.Use.INPUT)
			{
				if(mapName.startsWith("p_"))
				{
					mapping.marshall( getContainer(), stmt, nStartPos, attribs.getBbAttribute(mapping.getName()).getValue() );
				}
				else if( mapName.equals("row_status") )
				{
					// row_status is only passed when it was changed, otherwise it is set to null
					boolean bDirty = attribs.getBbAttribute(mapping.getName()).getIsDirty();
					// A clean row_status is sent as SQL null, so the procedure does not overwrite
					// it.
					if( bDirty )
						mapping.marshall( getContainer(), stmt,
							getColumnPosition("p_" + mapName), attribs.getBbAttribute(mapping.getName()).getValue() );
					else
					    // set column to null
					    stmt.setNull( getColumnPosition( "p_" + mapName ), java.sql.Types.INTEGER );

					// The flag is 1 when dirty and 0 otherwise, per
					// ConversionUtility.booleanToInt.
					DbUtil.setInteger( stmt, getColumnPosition( "f_" + mapName ),
							ConversionUtility.booleanToInt( attribs.getBbAttribute(mapping.getName()).getIsDirty() ) );
				}
				else
				{
					// LOB mappings are sent as national strings instead of through
					// mapping.marshall.
					if( bClob  )
					  DbUtil.setNString( this._bbDatabase, stmt, getColumnPosition("p_" + mapName), attribs.getString( mapping.getName() ) );
					else
					{
						// course enum columns are passed without a default value
						if( mapping instanceof BbEnumMapping && this._bbObj instanceof CourseSite &&
								this._strProcedureName.equals("process_course_integration") )
						    ((BbEnumMapping)mapping).setDefault(null);
					  mapping.marshall( getContainer(), stmt,
							getColumnPosition("p_" + mapName), attribs.getBbAttribute(mapping.getName()).getValue() );
					}
					DbUtil.setInteger( stmt, getColumnPosition( "f_" + mapName ),
							ConversionUtility.booleanToInt( attribs.getBbAttribute(mapping.getName()).getIsDirty() ) );
				}
			}
			else if (use == Mapping.Use.OUTPUT && !this.getUseResultSet() )
			{
				if(mapName.startsWith("p_"))
					mapping.registerOutParameter(stmt, nStartPos);
				else
					mapping.registerOutParameter(stmt, getColumnPosition("p_" + mapName));
			}
		}
		// The session id is bound after the loop at its own registered position.
		nStartPos = getColumnPosition(SESSION);
		DbUtil.setString( stmt, nStartPos, this._strSessionId );

	}

	/**
	 * The statement has been executed, so read the output parameters
	 * back into the object.
	 */
  public void processResults( CallableStatement stmt )
		throws SQLException, PersistenceException
	{
		List<Mapping>	list		= this._dbBbObjMap.getMappingList();
		Mapping			mapping		= null;
		Object			obj		= null;
		String 			mapName  = null;
		for (Iterator<Mapping> i = list.iterator();i.hasNext();)
		{
			mapping = i.next();
			mapName =  mapping.getColumns()[0];
			if ((mapping.getInsertUse() == Mapping.Use.OUTPUT ))
			{
				// Output positions use the "p_" name, matching how the constructor registered them
				// when no ResultSet is used.
				if(!mapName.startsWith("p_"))
				  mapName = "p_"+mapName;
				obj = mapping.unmarshall(getContainer(), stmt, getColumnPosition(mapName));
				this._dbBbObjMap.setTargetValue(this._bbObj, mapping.getName(), obj);
			}
		}
	}


  /**
   * The prepared statement has been execute, and we have a resultset,
   * so extract the updated columns from it.
   */
  public void processResults( ResultSet rst ) throws SQLException, PersistenceException
  {
  	List<Mapping>	list		= this._dbBbObjMap.getMappingList();
		Mapping			mapping		= null;
		Object			obj		= null;

		for (Iterator<Mapping> i = list.iterator();i.hasNext();)
		{
			mapping = i.next();
			if ((mapping.getInsertUse() == Mapping.Use.OUTPUT ))
			{
				// Values are read from the current ResultSet row by mapping, with no parameter
				// position.
				obj = mapping.unmarshall(getContainer(), rst, null);
				this._dbBbObjMap.setTargetValue(this._bbObj, mapping.getName(), obj);
			}
		}
  }

	/**
	 * Executes the procedure for a List of BbObjects in one transaction.
	 *
	 * This batched version of executeQuery returns the objects that
	 * did not save, together with the errors encountered while trying to save.
	 *
	 * @param list
	 */
	public Results executeBatchQuery( final List<?> list )
	throws PersistenceException
	{
        // savepoints keep one bad query from rolling back the entire batch.

        // Create a new Result object as the receptacle for our objects
        final Results myResults = new RemoteResults( list.size() );

        try
        {

            ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
            // The whole batch runs in one transaction.
            connMgr.performTransaction( new DatabaseTransaction("SnapshotProcedureQuery.executeBatchQuery") {

                public void run(final Connection con) throws PersistenceException, ValidationException
                {
                    try {


                        try {
                            // The statement is prepared once and reused for every object in the
                            // list.
                            SnapshotProcedureQuery.this._stmt = SnapshotProcedureQuery.this.prepareStatement(con);
                        }
                        catch ( SQLException e) {
                            throw new PersistenceException(e);
                        }

                        Iterator iter = list.iterator();
                        while ( iter.hasNext() )
                        {
                            SnapshotProcedureQuery.this._bbObj = (BbObject)iter.next();

                            try
                            {

                                // A validation failure is caught below and recorded for that
                                // object only.
                                SnapshotProcedureQuery.this._bbObj.validate();

                                // Each execution is wrapped in a savepoint so a failing object is
                                // rolled back alone, and later objects still run.
                                DbUtil.callWithSavepointRollback( new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        SnapshotProcedureQuery.this.doExecute(con);
                                        return null;
                                    }

                                }, con);

                                // Runs only after a successful execute, so failed objects keep
                                // their original batch uid.
                                resolveReplacementBatchUid(SnapshotProcedureQuery.this._bbObj);
                            }
                            catch (Exception exc) {
                                // Any failure is recorded against the current object and the loop
                                // continues.
                                myResults.addError(SnapshotProcedureQuery.this._bbObj, new PersistenceException(exc));
                            }

                        }

                    }
                    finally {
                        // The statement is closed even when preparation or the loop throws.
                        SnapshotProcedureQuery.this.close();
                    }

                }

            });

            return myResults;

        } catch (ValidationException e) {
            throw new PersistenceException(e);
        }

	}
	/**
	 * Copies the replacement batch uid into the batch uid, but only if the
	 * replacement batch uid has changed.
	 *
	 * @param obj
	 */
  private void resolveReplacementBatchUid( BbObject obj ){
    BbAttribute att = obj.getBbAttributes().getBbAttribute( REPLACEMENT_BATCH_UID );
    if( att == null )
      return;
    // An unchanged replacement batch uid leaves BatchUid as it is.
    if( !att.getIsDirty() )
      return;

    obj.getBbAttributes().setString( BATCH_UID, (String)att.getValue() );
	}
}
