package com.bridelin.installer.upgrade;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.Xml;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.upgrade.upgradeSteps.AddWorkflowVariableUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.UpdateWorkflowSearchingAliasUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XY_PRINCIPAL_LOOKUP_ALIASES;
import com.bridelin.storageServer.tables.XY_PROPERTIES;
import com.bridelin.util.XmlParserFactory;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.jetengine.VariableStorage;
import com.bridelin.workflow.upgrade.migrate71to72.PrincipalIdUpgrader72;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Core global schema upgrades to 7.2. The steps that need the principal managers
 * (stepUpdatePrincipalPrefixes, stepUpdateSavedSearches) are not in the step list; CoreModule runs
 * them after the upgrade once step G7.2.0_0 is recorded.
 */
public abstract class CoreGlobalSchema72Upgrader extends CoreGlobalSchemaUpgrader
{
    private static final int MAJOR_VERSION = 7;
    private static final int MINOR_VERSION = 2;
    /**
     * Gives the restart table V710_UPGRADE_RESTART that PrincipalIdUpgrader72 and the installer read.
     */
    private static final String UPGRADE_PREFIX = "V710_";
    /**
     * Width of one batch key range. The bounds are exclusive, so each batch covers 9999 keys.
     */
    private static final int UPDATE_PRINCIPALID_PREFIX_BATCH_COUNT = 10000;
    /**
     * Namespace id of the web UI properties that hold the saved searches.
     */
    private static final int WEBUI_ID = -4;
    private static final String DAVNS = "DAV:";
    private static final String WFSNS = "http://www.bridelin.com/namespaces/StorageServer";

    /**
     * STR_VALUE of the task variables added here until SearchUpgrade writes the real value.
     */
    public static final String WF_SEARCH_VAR_PLACEHOLDER = "xy__wfSearchVarPlaceholder7.2";
    /**
     * INT_VALUE counterpart of WF_SEARCH_VAR_PLACEHOLDER; it is parsed as a number, and no real
     * 0/1 flag takes it.
     */
    public static final String WF_SEARCH_VAR_PLACEHOLDER_INT = String.valueOf(Integer.MIN_VALUE);

    @Override
    public UpgradeStep[] getUpgradeSteps()
    {
        // Every task that has taskStatus gets the new search variables, holding the placeholders
        // until SearchUpgrade sets them; all seven variables are searchable by their base name.
        AddWorkflowVariableUpgradeStep.VariableCondition l_hasStatus =
            new AddWorkflowVariableUpgradeStep.VariableCondition("taskStatus", null, false);
        // The restart table records these step IDs. CoreModule waits for G7.2.0_0, so that ID must
        // stay as it is.
        UpgradeStep[] l_steps = {
            addSearchVariable(0, "taskType", WF_SEARCH_VAR_PLACEHOLDER, VariableStorage.ValueType.STRING, "S", l_hasStatus, "G7.2.0_0"),
            addSearchVariable(0, "taskOutcome", WF_SEARCH_VAR_PLACEHOLDER, VariableStorage.ValueType.STRING, "S", l_hasStatus, "G7.2.0_1"),
            addSearchVariable(0, "isVisible", WF_SEARCH_VAR_PLACEHOLDER_INT, VariableStorage.ValueType.INTEGER, "I", l_hasStatus, "G7.2.0_2"),
            addSearchVariable(0, "xtsk_isIntrctv", WF_SEARCH_VAR_PLACEHOLDER_INT, VariableStorage.ValueType.INTEGER, "I", l_hasStatus, "G7.2.0_3"),
            new UpdateWorkflowSearchingAliasUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 0, "taskStatus", "taskStatus",
                    UpdateWorkflowSearchingAliasUpgradeStep.Target.TASKS, "G7.2.0_4"),
            new UpdateWorkflowSearchingAliasUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 0, "isTaskLate", "isTaskLate",
                    UpdateWorkflowSearchingAliasUpgradeStep.Target.TASKS, "G7.2.0_5"),
            new UpdateWorkflowSearchingAliasUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 0, "dueDate", "dueDate",
                    UpdateWorkflowSearchingAliasUpgradeStep.Target.TASKS, "G7.2.0_6"),
            //G7.2.74_0  marks that the docstores still need the internal principal ID fix
            new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 74, "stepMarkInternalPrincipalIDsFix",
                    "XM_INTERNAL_PRINCIPAL_ID_FIX_NEEDED", "G7.2.74_0"),
        };
        return l_steps;
    }

    /**
     * p_name serves as both the variable name and its search alias. getAllWorkflowIds is passed as
     * a name in a string, so the compiler does not catch a rename of that method.
     */
    private AddWorkflowVariableUpgradeStep addSearchVariable(int p_subVersion, String p_name, String p_value,
            VariableStorage.ValueType p_type, String p_customType,
            AddWorkflowVariableUpgradeStep.VariableCondition p_condition, String p_stepID)
    {
        return new AddWorkflowVariableUpgradeStep(MAJOR_VERSION, MINOR_VERSION, p_subVersion, p_name, p_name, true,
                p_value, p_type, p_customType, VariableStorage.Visibility.PUBLIC, "getAllWorkflowIds",
                AddWorkflowVariableUpgradeStep.Target.ALL_TASKS, false, p_condition, p_stepID);
    }

    @Override
    public String getUpgradePrefix()
    {
        return UPGRADE_PREFIX;
    }

    /**
     * Workflow selection of the search variable steps: the ids of all workflow processes.
     */
    public String[] getAllWorkflowIds() throws SQLException, InstallModelException, NoValueException
    {
        List<String> l_ids = new ArrayList<String>();
        PreparedStatement l_stmt = getPreparedStatement("SELECT ID FROM XWFN_PROCESS");
        try
        {
            ResultSet l_rset = l_stmt.executeQuery();
            while (l_rset.next())
            {
                l_ids.add(l_rset.getString(1));
            }
            l_rset.close();
        }
        finally
        {
            closePreparedStatement(l_stmt);
        }
        // An empty process table gives an empty array, not null.
        return l_ids.toArray(new String[l_ids.size()]);
    }

    /**
     * Gives the global principal lookups the principal manager prefix (XY_DEF_USR:, XY_LDAP_USR:,
     * XY_LDAP_GRP:) where the manager only knows the prefixed ID. Batches are recorded in the
     * restart table, and G7.2.49_3_pupgd marks the whole step as done.
     */
    public void stepUpdatePrincipalPrefixes() throws SQLException, NoValueException, InstallModelException
    {
        runPrincipalIdBatches(XY_PRINCIPAL_LOOKUP_ALIASES.getInstance(), XY_PRINCIPAL_LOOKUP_ALIASES.INTERNAL_PRINCIPAL_ID,
                "G7.2.49_0_pupgd", "G7.2.49_3_pupgd", this::updatePrincipalIDs);
    }

    /**
     * One batch of runPrincipalIdBatches: the rows with keys between p_greater and p_less
     * (exclusive).
     */
    private interface PrincipalIdBatch
    {
        void update(PrincipalIdUpgrader72 p_pidUpgrader, int p_less, int p_greater, Connection p_con)
            throws SQLException, NoValueException, InstallModelException;
    }

    /**
     * Runs p_batch over p_table in key ranges of UPDATE_PRINCIPALID_PREFIX_BATCH_COUNT, with one
     * PrincipalIdUpgrader72. Each batch is recorded in the restart table as p_batchStepPrefix +
     * "_batch(range)" and committed; p_lastStepID marks the whole step as done.
     */
    private void runPrincipalIdBatches(SqlTable p_table, IntColumn p_batchKey,
            String p_batchStepPrefix, String p_lastStepID, PrincipalIdBatch p_batch)
        throws SQLException, NoValueException, InstallModelException
    {
        // l_con is set to null only after the final commit and close. So the finally block rolls
        // back and closes it exactly when an exception left it open.
        Connection l_con = null;
        try
        {
            l_con = getDatabaseInfo().createConnection();
            // Once the whole step is recorded, a rerun only commits.
            if (!isStepCompleted(getRestartTableName(), p_lastStepID, l_con))
            {
                // A null range skips every batch, and the step is still recorded as done.
                BatchRange l_range = getBatchRange(p_table, p_batchKey, l_con);
                PrincipalIdUpgrader72 l_pidUpgrader = new PrincipalIdUpgrader72();
                // The lower bound is exclusive, so starting one below the smallest key includes
                // that key.
                int l_greater = (l_range == null) ? 0 : l_range.m_min - 1;
                int l_less = l_greater + UPDATE_PRINCIPALID_PREFIX_BATCH_COUNT;
                while (l_range != null && l_greater <= l_range.m_max)
                {
                    String l_rangeMsg = "(" + l_greater + " - " + l_less + " / " + l_range.m_total + ")";
                    // The step ID holds the bounds and the total from getBatchRange. If the
                    // smallest key or the total changes between runs, the IDs differ and the
                    // batches run again.
                    String l_stepID = p_batchStepPrefix + "_batch" + l_rangeMsg;
                    if (!isStepCompleted(getRestartTableName(), l_stepID, l_con))
                    {
                        // The batch and its restart record are committed together. A failure
                        // inside a batch rolls back both, so the batch later runs again in full.
                        p_batch.update(l_pidUpgrader, l_less, l_greater, l_con);
                        setStepCompleted(getRestartTableName(), l_stepID, l_con, "BATCHED_UPDATE",
                                new String[]{p_table.getName() + " PROCESS_TABLE " + l_rangeMsg});
                        l_con.commit();
                    }
                    // For example, with keys 1 to 25000 the batches are (0 - 10000), (9999 -
                    // 19999) and (19998 - 29998), covering 1-9999, 10000-19998 and 19999-29997.
                    // The next lower bound, 29997, exceeds 25000 and ends the loop.
                    l_greater = l_less - 1;
                    l_less = l_greater + UPDATE_PRINCIPALID_PREFIX_BATCH_COUNT;
                }
                setStepCompleted(getRestartTableName(), p_lastStepID, l_con, "PROCESS_TABLE",
                        new String[]{p_table.getName()});
            }
            l_con.commit();
            l_con.close();
            l_con = null;
        }
        finally
        {
            if (l_con != null)
            {
                l_con.rollback();
                l_con.close();
            }
        }
    }

    /**
     * Rewrites the principal IDs of the aliases with internal IDs between p_greater and p_less
     * (exclusive), and the matching lookup rows.
     */
    private void updatePrincipalIDs(PrincipalIdUpgrader72 p_pidUpgrader, int p_less, int p_greater, Connection p_con)
        throws SQLException, NoValueException, InstallModelException
    {
        PreparedStatement l_select = p_con.prepareStatement("SELECT INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID, PRINCIPAL_IMPL_ID " +
                "FROM XY_PRINCIPAL_LOOKUP_ALIASES WHERE INTERNAL_PRINCIPAL_ID < ? AND INTERNAL_PRINCIPAL_ID > ? ");
        // Matching the old PRINCIPAL_ID and PRINCIPAL_IMPL_ID as well limits the update to the
        // alias row just read.
        PreparedStatement l_updateAlias = p_con.prepareStatement("UPDATE XY_PRINCIPAL_LOOKUP_ALIASES SET PRINCIPAL_ID = ? " +
                "WHERE INTERNAL_PRINCIPAL_ID = ? AND PRINCIPAL_ID = ? AND PRINCIPAL_IMPL_ID = ? ");
        // The lookups have no implementation column, so they are matched by internal ID and old
        // principal ID only.
        PreparedStatement l_updateLookup = p_con.prepareStatement("UPDATE XY_PRINCIPAL_LOOKUPS SET PRINCIPAL_ID = ? " +
                "WHERE INTERNAL_PRINCIPAL_ID = ? AND PRINCIPAL_ID = ? ");
        try
        {
            l_select.setInt(1, p_less);
            l_select.setInt(2, p_greater);
            ResultSet l_rset = l_select.executeQuery();
            while (l_rset.next())
            {
                int l_internalID = l_rset.getInt(1);
                String l_oldID = l_rset.getString(2);
                String l_newID = p_pidUpgrader.updatePrincipalId(l_oldID);
                // null or an unchanged ID means the row keeps its principal ID
                if (l_newID != null && !l_newID.equals(l_oldID))
                {
                    getDatabaseInfo().setUTF8String(l_updateAlias, 1, l_newID);
                    l_updateAlias.setInt(2, l_internalID);
                    getDatabaseInfo().setUTF8String(l_updateAlias, 3, l_oldID);
                    l_updateAlias.setInt(4, l_rset.getInt(3));
                    l_updateAlias.executeUpdate();
                    getDatabaseInfo().setUTF8String(l_updateLookup, 1, l_newID);
                    l_updateLookup.setInt(2, l_internalID);
                    getDatabaseInfo().setUTF8String(l_updateLookup, 3, l_oldID);
                    l_updateLookup.executeUpdate();
                }
            }
            l_rset.close();
        }
        catch (WorkflowException l_we)
        {
            // The statements are still closed by finally, and runPrincipalIdBatches rolls back the
            // uncommitted batch.
            throw new InstallModelException("CoreGlobalSchema72Upgrader:190", l_we);
        }
        finally
        {
            l_select.close();
            l_updateAlias.close();
            l_updateLookup.close();
        }
    }

    /**
     * Recording G7.2.74_0 is the whole effect of this step: once it is in the restart table,
     * BridelinInstaller.isInternalPrincipalIDsFixNeeded and
     * FixInternalPrincipalIDs.isInternalPrincipalIDsFixNeeded have FixInternalPrincipalIDs repair
     * the "created by" and "last updated by" principal IDs of every docstore after the upgrade,
     * until 7_2_internal_id_fix is recorded. The fix needs the admin context of the server, so it
     * is not run here.
     */
    public void stepMarkInternalPrincipalIDsFix()
    {
    }

    /**
     * Gives the principal IDs inside the saved searches the prefix stepUpdatePrincipalPrefixes gave
     * the lookups. A saved search is a "SavedSearches" value: a DASL query followed by the search
     * name in []. Its principal IDs are the literals compared with DAV:owner, createdby and
     * lastmodifiedby, the DASL properties matched against PRINCIPAL_ID. Batches of property owners
     * are recorded in the restart table, and G7.2.49_5_ssupgd marks the whole step as done.
     */
    public void stepUpdateSavedSearches() throws SQLException, NoValueException, InstallModelException
    {
        runPrincipalIdBatches(XY_PROPERTIES.getInstance(), XY_PROPERTIES.PROPERTY_OWNER_ID,
                "G7.2.49_4_ssupgd", "G7.2.49_5_ssupgd", this::updateSavedSearches);
    }

    /**
     * Rewrites the saved searches of the principals with internal IDs between p_greater and
     * p_less (exclusive).
     */
    private void updateSavedSearches(PrincipalIdUpgrader72 p_pidUpgrader, int p_less, int p_greater, Connection p_con)
        throws SQLException, NoValueException, InstallModelException
    {
        PreparedStatement l_select = p_con.prepareStatement("SELECT XP.STRING_VALUE, XP.PROPERTY_OWNER_ID, XP.VALUE_POSITION, XP.PROPERTY_DEFINITION_ID " +
                "FROM XY_PROPERTY_DEFINITIONS XPD, XY_PROPERTIES XP WHERE XPD.NAMESPACE_ID = ? AND XPD.PROPERTY_NAME = ? " +
                "AND XPD.ID = XP.PROPERTY_DEFINITION_ID AND XP.PROPERTY_OWNER_TYPE = 1 AND XP.VERSION_NUMBER = -1 " +
                "AND XP.PROPERTY_OWNER_ID < ? AND XP.PROPERTY_OWNER_ID > ? ");
        // The update repeats the select's owner type and version filter, and names the row by
        // owner, definition and position.
        PreparedStatement l_update = p_con.prepareStatement("UPDATE XY_PROPERTIES SET STRING_VALUE = ? " +
                "WHERE PROPERTY_OWNER_TYPE = 1 AND PROPERTY_OWNER_ID = ? AND VERSION_NUMBER = -1 " +
                "AND PROPERTY_DEFINITION_ID = ? AND VALUE_POSITION = ? ");
        try
        {
            l_select.setInt(1, WEBUI_ID);
            l_select.setString(2, "SavedSearches");
            l_select.setInt(3, p_less);
            l_select.setInt(4, p_greater);
            ResultSet l_rset = l_select.executeQuery();
            while (l_rset.next())
            {
                String l_newValue = transformSavedSearch(p_pidUpgrader, l_rset.getString(1));
                // null means the value keeps its text
                if (l_newValue != null)
                {
                    getDatabaseInfo().setUTF8String(l_update, 1, l_newValue);
                    l_update.setInt(2, l_rset.getInt(2));
                    // Select column 4 (definition ID) goes to parameter 3, and column 3 (value
                    // position) to parameter 4, following the order of the WHERE clause.
                    l_update.setInt(3, l_rset.getInt(4));
                    l_update.setInt(4, l_rset.getInt(3));
                    l_update.executeUpdate();
                }
            }
            l_rset.close();
        }
        finally
        {
            l_select.close();
            l_update.close();
        }
    }

    /**
     * Returns the saved search with the principal IDs of its DASL rewritten, or null when none
     * changes or the DASL can not be read; an unreadable DASL is logged and left as it is.
     */
    private String transformSavedSearch(PrincipalIdUpgrader72 p_pidUpgrader, String p_value) throws InstallModelException
    {
        // The search name starts at the last '['. A result of -1 means no bracket and 0 means no
        // DASL before it; both leave the value unchanged.
        int l_loc = (p_value == null) ? -1 : p_value.lastIndexOf("[");
        if (l_loc <= 0)
        {
            return null;
        }
        String l_dasl = p_value.substring(0, l_loc);
        try
        {
            Document l_document = XmlParserFactory.getDOMParser().parse(new InputSource(new StringReader(l_dasl)));
            boolean l_changed = false;
            NodeList l_literals = l_document.getElementsByTagNameNS(DAVNS, "literal");
            for (int i = 0; i < l_literals.getLength(); i++)
            {
                Element l_literal = (Element) l_literals.item(i);
                // Only literals without child elements are rewritten, since setTextContent
                // replaces all children of the element.
                if (isPrincipalComparison(l_literal.getParentNode()) && Xml.getChildElements(l_literal).length == 0)
                {
                    // Whitespace around the ID is dropped from the rewritten literal.
                    String l_oldID = l_literal.getTextContent().trim();
                    String l_newID = p_pidUpgrader.updatePrincipalId(l_oldID);
                    // A null or empty result keeps the old ID.
                    if (l_newID != null && l_newID.length() > 0 && !l_newID.equals(l_oldID))
                    {
                        l_literal.setTextContent(l_newID);
                        l_changed = true;
                    }
                }
            }
            // Unchanged searches are not rewritten, which keeps their original formatting.
            if (!l_changed)
            {
                return null;
            }
            Transformer l_transformer = TransformerFactory.newInstance().newTransformer();
            // The transformer writes an XML declaration by default. It is left out unless the
            // stored DASL began with one.
            if (!l_dasl.trim().startsWith("<?xml"))
            {
                l_transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            StringWriter l_writer = new StringWriter();
            l_transformer.transform(new DOMSource(l_document), new StreamResult(l_writer));
            // what follows the DASL root element (line break and [search name]) is kept as it is
            return l_writer.toString() + p_value.substring(l_dasl.lastIndexOf('>') + 1);
        }
        catch (WorkflowException l_we)
        {
            throw new InstallModelException("CoreGlobalSchema72Upgrader:391", l_we);
        }
        catch (SAXException | IOException | ParserConfigurationException | TransformerException l_e)
        {
            // Only this search is skipped; the rest of the batch goes on.
            InstallerUtil.logln("UPDATING_SAVED_SEARCH_ERROR", new String[]{p_value, l_e.getMessage()});
            return null;
        }
    }

    /**
     * Whether p_operator compares a principal ID property: DAV:owner, createdby or lastmodifiedby.
     */
    private static boolean isPrincipalComparison(Node p_operator)
    {
        // The document node or a missing parent is not an operator.
        if (!(p_operator instanceof Element))
        {
            return false;
        }
        NodeList l_props = ((Element) p_operator).getElementsByTagNameNS(DAVNS, "prop");
        // DAV:prop is searched among all descendants, and exactly one must be found. None,
        // several, or a prop without a child element means this is not a principal comparison.
        Element[] l_names = (l_props.getLength() == 1) ? Xml.getChildElements(l_props.item(0)) : new Element[0];
        if (l_names.length == 0)
        {
            return false;
        }
        // Only the first child element of the prop names the compared property.
        String l_ns = l_names[0].getNamespaceURI();
        String l_name = l_names[0].getLocalName();
        return (DAVNS.equals(l_ns) && "owner".equals(l_name))
            || (WFSNS.equals(l_ns) && ("createdby".equals(l_name) || "lastmodifiedby".equals(l_name)));
    }

    protected CoreGlobalSchema72Upgrader(GlobalSchemaInfo p_dbInfo)
    {
        super(p_dbInfo);
    }
}
