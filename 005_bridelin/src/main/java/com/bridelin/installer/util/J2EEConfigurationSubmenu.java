/*
 * Runs an interactive console submenu that edits J2EE server settings in place. doMenu reprints
 * the current values through printMenu and printItem and reads a numbered choice. For choices 1 to
 * 9 it prompts with a Question whose default is the stored value, then writes the answer back into
 * the server or admin-info object given to the constructor. Choice 9 also maps the chosen list
 * position to a stored EAR type and asks the install model to reconfigure the server. The loop
 * ends on choice 0, an empty line, or a closed reader.
 */
package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.installer.AdminServerInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.J2EEServer;

import java.io.IOException;

/**
 * The UI for configuring the J2EE server
 */
public class J2EEConfigurationSubmenu {

    /**
     * These are the three objects the menu reads from and writes to. The constructor keeps the
     * caller's references, so every answer is visible to the caller after doMenu returns.
     */
    private J2EEServer m_server;
    private AdminServerInfo m_adminInfo;
    private InstallModel m_installModel;

    /**
     * Column at which the bracketed value starts on each printItem line.
     */
    private static final int TAB = 50;
    /**
     * Stored for unparsable input. It fails the range test in doMenu, so no case runs and the menu
     * is shown again.
     */
    private static final int INVALID = -1;
    private static final int EXIT = 0;
    /**
     * Highest choice the switch handles. Numbers above it skip the switch.
     */
    private static final int
        MENU_MAX = 9;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/J2EEConfigurationSubmenu.java#28 $");
    }

    public J2EEConfigurationSubmenu(J2EEServer p_server, AdminServerInfo p_adminInfo, InstallModel p_installModel) {
        m_server = p_server;
        m_adminInfo = p_adminInfo;
        m_installModel = p_installModel;
    }

    public void doMenu(SafeBufferedReader p_reader) throws IOException, BridelinException {

        int l_choice = 0;

        // Each pass reprints the menu, so values changed on the previous pass are shown. The loop
        // runs until EXIT is chosen or the reader reports closed.
        do {
            printMenu();

            String l_num = InstallerUtil.trimString(p_reader.readLine());
            // Empty input, or null at end of input, counts as EXIT, matching the "[0]: " default
            // printed at the end of the menu.
            if (l_num == null || l_num.length() == 0) {
                l_choice = EXIT;
            }
            else {
                try {
                    l_choice = Integer.parseInt(l_num);
                } catch (NumberFormatException l_nfe) {
                    l_choice = INVALID;
                    InstallerUtil.println("INVALID_CHOICE");
                }
            }

            // Choice 0 passes this test but matches no case, so it falls to the loop condition and
            // exits. A number such as 12 or -5 skips the switch with no message and loops back to
            // the menu.
            if (l_choice > INVALID && l_choice <= MENU_MAX) {
                Question l_question;

                switch (l_choice) {
                case 1:
                    l_question = new Question("J2EE_ENTER_WEBDAV_ROOT");
                    // Cases 1, 2 and 4 to 7 share one pattern: the prompt default comes from
                    // getValueOrDefault, and the answer is written back with setValue.
                    l_question.setDefault(m_server.getWebDAVContext().getValueOrDefault());
                    m_server.getWebDAVContext().setValue(l_question.askContextRoot());
                    break;

                case 2:
                    l_question = new Question("J2EE_ENTER_SERVER_IP");
                    l_question.setDefault(m_adminInfo.getServerIPAddress().getValueOrDefault());
                    m_adminInfo.getServerIPAddress().setValue(l_question.ask());
                    break;

                case 3: {
                    // Ask for the server internal port until it is within the valid port range
                    l_question = new Question("XM_J2EE_ENTER_SERVER_INTERNAL_PORT");

                    // The prompt default is the port that printMenu shows.
                    l_question.setDefault(getShownInternalPort());

                    // askInt is given the key for non-integer input, and the loop below adds the
                    // range check, accepting only 1 to 65535. For example, 70000 or 0 prints the
                    // range message with that number and asks again.
                    int l_response = l_question.askInt("XM_J2EE_SERVER_INTERNAL_PORT_INVALID");
                    while (l_response <= 0 || l_response > 65535) {
                        InstallerUtil.println("XM_J2EE_SERVER_INTERNAL_PORT_RANGE_INVALID", String.valueOf(l_response));

                        l_response = l_question.askInt("XM_J2EE_SERVER_INTERNAL_PORT_INVALID");
                    }

                    // Only a port that passed the range check is stored.
                    m_adminInfo.getServerInternalAdminPort().setValue(l_response);
                }
                    break;

                case 4:
                    l_question = new Question("J2EE_ENTER_SERVER_NETMASK");
                    l_question.setDefault(m_adminInfo.getServerNetmask().getValueOrDefault());
                    m_adminInfo.getServerNetmask().setValue(l_question.ask());
                    break;

                case 5:
                    l_question = new Question("J2EE_ENTER_SERVER_GROUP");
                    l_question.setDefault(m_adminInfo.getServerGroup().getValueOrDefault());
                    m_adminInfo.getServerGroup().setValue(l_question.ask());
                    break;

                case 6:
                    l_question = new Question("J2EE_ENTER_ADMIN_ROLE");
                    l_question.setDefault(m_server.getAdminRole().getValueOrDefault());
                    m_server.getAdminRole().setValue(l_question.ask());
                    break;

                case 7:
                    l_question = new Question("J2EE_ENTER_ADMIN_REALM");
                    l_question.setDefault(m_server.getAdminRealmName().getValueOrDefault());
                    m_server.getAdminRealmName().setValue(l_question.ask());
                    break;

                case 8: {
                    l_question = new Question("J2EE_CHOOSE_ADMIN_AUTH_METHOD");

                    // The default is the list position written one-based: BASIC gives "1", and any
                    // other stored method gives "2".
                    int l_defaultAuthMethod = getAdminAuthMethodInteger();
                    l_question.setDefault("" + (l_defaultAuthMethod + 1));
                    int l_selection7 = l_question.askFromList("INVALID_CHOICE",
                            new String[] {InstallerUtil.getTranslatedString("J2EE_ADMIN_AUTH_METHOD_BASIC"),
                                         InstallerUtil.getTranslatedString("J2EE_ADMIN_AUTH_METHOD_DIGEST")});
                    // The result is treated as a zero-based list position. 0 is the BASIC entry,
                    // and anything else stores DIGEST.
                    if (l_selection7 == 0) {
                        m_server.getAdminAuthMethod().setValue("BASIC");
                    }
                    else {
                        m_server.getAdminAuthMethod().setValue("DIGEST");
                    }

                } break;

                case 9: {

                    l_question = new Question("J2EE_CHOOSE_EAR_TYPE");
                    ObservableInteger l_type = m_server.getEARType();

                    // Map the stored EAR type back onto its list position, the reverse of the
                    // mapping below: 0->0, 2->1, 3->2, 5->3.
                    int l_default = l_type.getValue();
                    // For a stored 5, this test lowers it to 4 and the next one to 3, so the
                    // default shown is "4", the fourth list entry.
                    if (l_default >= 4) {
                        l_default--;
                    }
                    if (l_default >= 2) {
                        l_default--;
                    }

                    l_question.setDefault("" + (l_default + 1));

                    int l_selection = l_question.askFromList("INVALID_CHOICE",
                            new String[] {

                            InstallerUtil.getTranslatedString("J2EE_STANDARD_EAR"),
                            InstallerUtil.getTranslatedString("J2EE_STANDARD_EAR_NO_CODE"),
                            InstallerUtil.getTranslatedString("J2EE_WAS_70_EAR"),
                            InstallerUtil.getTranslatedString("XM_J2EE_JBOSS_7_EAR")});

                    // Map the list position onto the EAR type, skipping type values 1 and 4
                    if (l_selection >= 1) {
                        // For list position 3, this step gives 4 and the next gives 5, so the last
                        // entry is stored as 5. Position 1 becomes 2 and stops there.
                        l_selection++;
                    }

                    if (l_selection >= 4) {
                        l_selection++;
                    }
                    // The new type is stored before configureJ2EEServer runs. The reconfiguration
                    // happens on every pass through this case, even when the same type is chosen
                    // again.
                    l_type.setValue(l_selection);

                    // Regenerate the J2EE server configuration for the new EAR type
                    m_installModel.configureJ2EEServer();
                }
                    break;
                }
            }
        } while (l_choice != EXIT && ! p_reader.isClosed());
    }

    /**
     * @return the stored server internal port, or the default port 2223 while the stored value is -1
     */
    private String getShownInternalPort() {
        if (m_adminInfo.getServerInternalAdminPort().valueEquals(-1)) {
            return String.valueOf(2223);
        }
        return m_adminInfo.getServerInternalAdminPort().toString();
    }

    /**
     * Prints eight value lines in the order of choices 1 to 8, then the EAR and return entries
     * without values. It ends with the "[0]: " prompt and no newline, so the answer is typed on
     * the same line.
     */
    private void printMenu() throws IOException {
        InstallerUtil.println();
        InstallerUtil.print("      ");
        InstallerUtil.println("J2EE_CONFIGURE");
        InstallerUtil.println();

        printItem("J2EE_WEBDAV_ROOT", m_server.getWebDAVContext().toString());
        printItem("J2EE_SERVER_IP", m_adminInfo.getServerIPAddress().toString());
        // Uses the same substitution as the prompt in case 3, so an unset port of -1 appears here
        // as 2223.
        printItem("XM_J2EE_SERVER_INTERNAL_PORT", getShownInternalPort());
        printItem("J2EE_SERVER_NETMASK", m_adminInfo.getServerNetmask().toString());
        printItem("J2EE_SERVER_GROUP", m_adminInfo.getServerGroup().toString());
        printItem("J2EE_SERVER_ADMIN_ROLE", m_server.getAdminRole().toString());
        printItem("J2EE_SERVER_ADMIN_REALM", m_server.getAdminRealmName().toString());
        printItem("J2EE_SERVER_ADMIN_AUTH_METHOD", m_server.getAdminAuthMethod().toString());

        InstallerUtil.print("    ");
        InstallerUtil.println("J2EE_BUILD_EAR");
        InstallerUtil.print("    ");
        InstallerUtil.println("J2EE_RETURN");
        InstallerUtil.println();
        InstallerUtil.print("  [0]: ");
    }

    /**
     * Gives the zero-based position of the stored method in case 8's list: 0 for BASIC, and 1 for
     * anything else, including DIGEST.
     */
    private int getAdminAuthMethodInteger() {
        int l_method = 1;

        if (m_server.getAdminAuthMethod().getValueOrDefault().equals("BASIC")) {
            l_method = 0;
        }

        return l_method;
    }

    /**
     * The padding count comes from the translated text's length, not the key's. With TAB at 50, a
     * 20-character translation gets 50 - 4 - 20 = 26 spaces. At 46 or more characters the loop
     * runs zero times and the value follows directly.
     */
    private void printItem(String p_stringName, String p_value) {
        InstallerUtil.print("    ");

        String l_translatedString = InstallerUtil.getTranslatedString(p_stringName);
        InstallerUtil.print(p_stringName);

        for (int i = 0; i < TAB - 4 - l_translatedString.length(); i++) {
            InstallerUtil.print(" ");
        }

        InstallerUtil.println("[" + p_value + "]");
    }

}
