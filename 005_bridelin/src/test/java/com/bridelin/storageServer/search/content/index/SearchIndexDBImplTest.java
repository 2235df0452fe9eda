package com.bridelin.storageServer.search.content.index;

import static org.junit.Assert.assertTrue;

import com.bridelin.common.ServerBehindLicence;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.search.content.ContentSearchFactory;
import com.bridelin.storageServer.api.search.content.IndexAdminManager;
import com.bridelin.storageServer.search.content.SearchConfiguration;

import java.io.File;

import org.junit.Test;

/**
 * Preparing a moved index for production, on an installed server with search set up.
 */
public class SearchIndexDBImplTest
{
    @Test
    public void aFailedVerificationLeavesTheSliceUnprepared() throws Exception
    {
        String l_out = ReindexOperationTest.runOnInstalledServer("bridelin_prepare", Prepare.class);
        assertTrue(l_out, l_out.contains("Error processing directory") && l_out.contains("Some indexes could not be marked Ready.")
            && !l_out.contains("Marking slice production ready."));
    }

    /**
     * Sets the server up as ServeBehindLicence does, moves the global index to "moved" before the start and prepares it;
     * indexing is switched off (uncommitted) when the verification of its entries starts, and on again once it has failed.
     */
    public static class Prepare
    {
        public static void main(String[] p_args) throws Exception
        {
            try
            {
                ReindexOperationTest.administer(p_args[0]);
                Context l_admin = AdminUtil.getContextForAdmin("SearchIndexDBImplTest");
                IndexAdminManager l_manager = ContentSearchFactory.getIndexAdminManager();
                String l_moved = new File(p_args[0], "moved").getAbsolutePath();
                new File(l_moved).mkdirs();
                l_manager.createIndex(l_moved, Parameters.getGlobalParameter(Parameters.LUCENE_ANALYZER).getValue());
                SearchConfiguration.getInstance().getIndexManager().reloadOnChangedConfiguration();
                l_manager.prepareMoveIndex(l_manager.getIndexes().getProductionIndexes().iterator().next(), l_moved, l_admin);
                l_admin.commitContext();
                ServerBehindLicence.boot();
                new SearchIndexDBImpl().prepareIndexesForProduction(false, p_message -> {
                    System.out.println(p_message);
                    boolean l_stops = p_message.startsWith("Performing entries verification");
                    if (l_stops || p_message.startsWith("Error processing directory"))
                    {
                        try
                        {
                            Parameters.getGlobalParameter(Parameters.INDEXING_ENABLED).setParameterValue(l_stops ? "FALSE" : "TRUE", l_admin);
                        }
                        catch (Exception l_e)
                        {
                            throw new IllegalStateException(l_e);
                        }
                    }
                });
            }
            catch (Throwable l_t)
            {
                l_t.printStackTrace(System.out);
            }
            finally
            {
                System.exit(0);
            }
        }
    }
}
