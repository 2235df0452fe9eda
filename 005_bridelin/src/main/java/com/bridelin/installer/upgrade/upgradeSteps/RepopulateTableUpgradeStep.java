package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Step for repopulating a table that replaces an existing table.
 */
public class RepopulateTableUpgradeStep extends UpgradeStep
{
	private SqlTable m_table;
	private IntColumn m_batchKey;
	private String   m_versionPrefix;

	private static final int BATCH_SIZE = 5000;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/RepopulateTableUpgradeStep.java#7 $");
    }

    public RepopulateTableUpgradeStep(int p_majorVersion, int p_minorVersion, int p_subVersion,
										SqlTable p_table, String p_stepID, String p_versionPrefix, IntColumn p_batchKey)
    {
		super(p_majorVersion, p_minorVersion, p_subVersion, "REPOPULATE_TABLE_STEP", new String[] {p_table.getName()}, p_stepID);

		m_table = p_table;
		m_versionPrefix = p_versionPrefix;
		m_batchKey = p_batchKey;
	}

    public void step(Upgrader p_upgrade) throws InstallModelException
    {
    	repopulateTable(p_upgrade, m_table, m_versionPrefix, getStepMajorVersion(), getStepMinorVersion(), getStepSubVersion(), BATCH_SIZE, m_batchKey);
    }

    public static void repopulateTable(Upgrader p_upgrade, SqlTable p_table,
                                   String p_versionPrefix,int  p_majorVersion,int  p_minorVersion,int  p_subVersion,
                                   int p_batchSize, IntColumn p_batchKey)
                                 throws InstallModelException
    {
        try
        {
        	ResultSet l_rset = null;

            try
            {
    			DatabaseInfoImpl l_dbInfo = p_upgrade.getDatabaseInfo();
    			TableHandler l_tableHandler = l_dbInfo.getTableHandler();

    			// Batching needs a non-null integer key, because rows with a null key would fall
    			// outside every MIN/MAX range and never be copied.
    			if( p_batchKey != null )
    			{
    				// If caller requested batching by p_batchKey ...

					if( p_batchKey.canBeNull() )
					{
						// If key allowed to be null ... bad caller; no cookie.

						throw new InstallModelException(
							"UPGRADE",
							"Repopulating table can not be batched by a nullable column: '" +
							p_table.getName() + "." + p_batchKey.getName() + "'");
					}

					// First, delete all existing rows from the table being repopulated ...

    				StringBuffer l_deleteBuffer = new StringBuffer("DELETE FROM ");
    				l_deleteBuffer.append(p_table.getName());

    				// Emptying the target table and committing first means that rerunning the step
    				// does not insert rows twice.
    				p_upgrade.getPreparedStatement(l_deleteBuffer.toString()).execute();
    				p_upgrade.getConnection().commit();

    				// Next, find the min and max values for the batch key so that we
    				// can retrieve rows to be inserted in batches ...

					StringBuffer l_selectBuffer = new StringBuffer("SELECT MIN(");
    				l_selectBuffer.append(p_batchKey.getName());
    				l_selectBuffer.append("), MAX(");
    				l_selectBuffer.append(p_batchKey.getName());
    				l_selectBuffer.append("), COUNT(");
    				l_selectBuffer.append(p_batchKey.getName());
    				l_selectBuffer.append(") FROM ");
    				// The range and the count are read from the old, truncated-name table, because
    				// that is where the rows come from.
    				l_selectBuffer.append(InstallerUtil.truncateTableName(p_table.getName(), p_versionPrefix));

					l_rset = p_upgrade.getPreparedStatement(l_selectBuffer.toString()).executeQuery();

					int l_min = 0;
					int l_max = 0;
					int l_greater = 0;
					int l_less = 0;
					int l_total = 0;

					if( l_rset.next() )
					{
						l_min = l_rset.getInt(1);
						l_max = l_rset.getInt(2);
						l_total = l_rset.getInt(3);
					}

					// When the source table is empty, COUNT is 0 and no insert runs; this avoids
					// the meaningless 0 to 0 range.
					if( l_total > 0 )
					{
						// If we have rows to insert ...

						// Finally, get the SQL for inserting rows and do inserts until done

						String l_sql = l_tableHandler.getRepopulateTableStatement(
						                    p_table, p_versionPrefix,
                                            p_majorVersion, p_minorVersion, p_subVersion, p_batchKey);

						PreparedStatement l_stmt = p_upgrade.getPreparedStatement(l_sql);

						// Both bounds are exclusive. Example: with l_min = 1 and a batch size of
						// 5000, the first batch has bounds 0 and 5000 and covers keys 1 through
						// 4999. The next batch starts at 4999 and 9999, so key 5000 is included.
						l_greater = l_min-1;
						l_less = l_greater + p_batchSize;

						while( l_greater <= l_max )
						{
							l_stmt.setInt(1, l_greater);
							l_stmt.setInt(2, l_less);

							l_stmt.executeUpdate();
    						// Each batch is committed on its own so that single transactions stay
    						// small.
    						p_upgrade.getConnection().commit();

    						// Now we have a batch of rows inserted; so prepare for next batch, and stay in loop

    						l_greater = l_less-1;
    						l_less = l_greater + p_batchSize;
    					}// while
    				}// if( l_total > 0 )
    			}// if( p_batchKey != null )
    			else
    			{
    				// Caller didn't request batching by a key value; so do the whole shebang
    				// in one operation ...

    				String l_sql = l_tableHandler.getRepopulateTableStatement(
    				                    p_table, p_versionPrefix,
                                        p_majorVersion, p_minorVersion, p_subVersion, null);

    				// Without a batch key, the whole table is copied in one statement with no
    				// explicit commit and no delete beforehand.
    				p_upgrade.getPreparedStatement(l_sql).execute();

    			}// else
            }
            finally
            {
            	if( l_rset != null ) l_rset.close();
            }
        }
        catch (SQLException l_sqle)
        {
            throw new InstallModelException("UPGRADE",
                "Illegal repopulate table: '" + p_table.getName() + "'",
                l_sqle);
        }
        catch (NoValueException l_nve)
        {
            throw new InstallModelException("UPGRADE",
                "Illegal repopulate table: '" + p_table.getName() + "'",
                l_nve);
        }
    }

}
