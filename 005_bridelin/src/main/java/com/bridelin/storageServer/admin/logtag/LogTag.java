/*
 * Command-line entry point that validates a marker, a 24-hour time and an optional comment, hands
 * them to AdminUtil.insertLoggingTag, and reports how many servers accepted the tag. main sets a
 * run-mode property and initializes ParameterMaster before anything else. It then calls parseArgs,
 * which turns the arguments into a LogTagArgs or throws IllegalArgumentException, and
 * createLogTag, which makes the admin call and prints one of three outcomes. The Options built in
 * the static block are used both for parsing and for the usage text printed on help or bad input.
 * Every path through main ends in exitGracefully, which waits for ParameterMaster to report ready
 * and then calls System.exit.
 */
package com.bridelin.storageServer.admin.logtag;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.admin.api.AdminUtil;

import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Command line utility that inserts a log tag into the logs of the running servers via the admin API.
 */
public class LogTag {

    /**
     * Each option is registered under a short and a long name; parseArgs reads whichever of the
     * two is present.
     */
    private static final String MARKER_OPTION_LONG = "marker";
    private static final String MARKER_OPTION_SHORT = "m";
    private static final String TIME_OPTION_LONG = "time";
    private static final String TIME_OPTION_SHORT = "t";
    private static final String COMMENT_OPTION_LONG = "comment";
    private static final String COMMENT_OPTION_SHORT = "c";
    private static final String HELP_OPTION_LONG = "help";
    private static final String HELP_OPTION_SHORT = "h";

    /**
     * Shared by the help path and the bad-input path in main, which both print usage for the same
     * option set.
     */
    private static HelpFormatter m_helpFormatter = new HelpFormatter();
    private static Options m_options = null;
    static {
        // Built once when the class loads. Marker and time are required, so parsing throws a
        // ParseException whenever either is absent, even when only help was asked for; parseArgs
        // handles that case separately.
        m_options = new Options();
        Option l_o1 = new Option(MARKER_OPTION_SHORT, MARKER_OPTION_LONG, true,
                "Tag (marker) to be inserted into log file.");
        l_o1.setRequired(true);
        m_options.addOption(l_o1);
        Option l_o2 = new Option(TIME_OPTION_SHORT, TIME_OPTION_LONG, true,
                "Time stamp in the 24h format hh:mm to be inserted into log file.");
        l_o2.setRequired(true);
        m_options.addOption(l_o2);
        // The comment takes a value but is optional; the help option added next takes no value.
        m_options.addOption(COMMENT_OPTION_SHORT, COMMENT_OPTION_LONG, true,
                "User's comment inserted as a part of the log tag. "
                        + "Use quotes or proper escaping for text with spaces. (optional)");
        m_options.addOption(HELP_OPTION_SHORT, HELP_OPTION_LONG, false, "Display usage.");
    }

    public static void main(String[] args) {
        // Necessary parts of the environment setup
        Properties l_props = System.getProperties();
        // Set before ParameterMaster.init, so the run mode is already in the system properties
        // while initialization runs.
        l_props.put("Bridelin.RunMode", "application");
        ParameterMaster.init(true);
        LogTag l_instance = new LogTag();
        System.out.println("Log Tag - START");
        LogTagArgs l_args = null;
        try {
            l_args = l_instance.parseArgs(args);
            // A help request skips the admin call entirely and still ends with exit code 0.
            if (l_args.getShowUsage()) {
                m_helpFormatter.printHelp("logTag", m_options, true);
            } else {
                l_instance.createLogTag(l_args);
            }
            System.out.println("Log Tag - END");
            // exitGracefully does not return because it ends in System.exit. The code is 0
            // whenever createLogTag returns, including when no server accepted the tag, since that
            // outcome is only printed.
            l_instance.exitGracefully(0);
        } catch (IllegalArgumentException l_e) {
            System.out.println("");
            System.out.println("ERROR: " + l_e.getMessage());
            System.out.println("Please fix the input parameters and try again.");
            System.out.println("");
            m_helpFormatter.printHelp("logTag", m_options, true);
            l_instance.exitGracefully(1);
        } catch (Exception l_e) {
            System.out.println("ERROR: Log Tag utility failed! Reason: " + l_e.getMessage());
            l_e.printStackTrace();
            l_instance.exitGracefully(1);
        }
    }

    /**
     * Object wrapping the captured user input.
     */
    public static class LogTagArgs {

        /**
         * After parseArgs this holds at most 15 ASCII letters or digits.
         */
        private String m_tag;
        private String m_comment;
        /**
         * 0 to 23, and the minute 0 to 59, once parseArgs has validated them; both default to 0.
         */
        private int m_hour;
        private int m_minute;
        /**
         * Starts false; when true, parseArgs returned early and every other field keeps its
         * default.
         */
        private boolean m_showUsage;

        public LogTagArgs() {
            super();
            m_tag = "";
            // An omitted comment option is passed on to the admin call as this empty string.
            m_comment = "";
            m_hour = 0;
            m_minute = 0;
        }

        public String getTag() {
            return m_tag;
        }

        public void setTag(String p_tag) {
            this.m_tag = p_tag;
        }

        public String getComment() {
            return m_comment;
        }

        public void setComment(String p_comment) {
            this.m_comment = p_comment;
        }

        public int getHour() {
            return m_hour;
        }

        public void setHour(int p_hour) {
            this.m_hour = p_hour;
        }

        public int getMinute() {
            return m_minute;
        }

        public void setMinute(int p_minute) {
            this.m_minute = p_minute;
        }

        public boolean getShowUsage() {
            return m_showUsage;
        }

        public void setShowUsage(boolean p_showUsage) {
            this.m_showUsage = p_showUsage;
        }

        @Override
        public String toString() {
            // Leaves out m_showUsage.
            return "LogTagArgs [m_tag=" + m_tag + ", m_comment=" + m_comment + ", m_hour=" + m_hour + ", m_minute="
                    + m_minute + "]";
        }

    }

    /**
     * Executes calls via admin API.
     * 
     * @param p_args
     * @throws BridelinException
     */
    public void createLogTag(LogTagArgs p_args) throws BridelinException {
        // An IllegalArgumentException here reaches the usage path in main.
        if (p_args == null) {
            throw new IllegalArgumentException("Required arguments missing");
        }
        // The returned info carries the success and failure counts that choose the message below.
        AdminUtil.LogTagInfo l_logTagInfo = AdminUtil.insertLoggingTag(p_args.getTag(), p_args.getComment(),
                p_args.getHour(), p_args.getMinute());
        // Zero successes is reported as a configuration problem whatever the failure count.
        if (l_logTagInfo.getNumberOfSuccessfulServerRequests() == 0) {
            System.out
                    .println("\tThe log tag was not added to any server log. "
                            + "Make sure your admin port and servlet context for all your servers is enabled in server.xml.");
        } else if (l_logTagInfo.getNumberOfFailedServerRequests() > 0) {
            // Reached when at least one server accepted the tag and at least one failed; for
            // example, 3 successes and 1 failure prints both counts and the final tag id.
            System.out.println("\tSuccessfully inserted the log tag into log file(s) of "
                    + l_logTagInfo.getNumberOfSuccessfulServerRequests()
                    + " of your running WFS servers. " + "Final log tag id: " + l_logTagInfo.getAddedLogTagId());
            System.out.println("\tAdding the tag failed for " + l_logTagInfo.getNumberOfFailedServerRequests()
                    + " running servers. " + "Make sure your admin port and "
                    + "servlet context for all your servers is enabled in server.xml.");
        } else {
            // Failure count is 0, so only the tag id is printed.
            System.out.println("\tSuccessfully inserted the log tag into log file(s). "
                    + "Final log tag id: " + l_logTagInfo.getAddedLogTagId());
        }
    }

    /**
     * Parses the command line and handles validation of captured inputs.
     * 
     * @param p_args Program arguments.
     * @return LogTagArgs wrapper object.
     * @throws IllegalArgumentException in case of wrong or unrecognized parameters.
     */
    @SuppressWarnings("deprecation")
    private LogTagArgs parseArgs(String[] p_args) throws IllegalArgumentException {
        System.out.println("\tParsing the arguments...");
        LogTagArgs l_retValue = new LogTagArgs();
        // Check the command line parameters
        CommandLine l_cmd = null;
        // PosixParser is deprecated, which is why the method suppresses deprecation warnings. With
        // stopAtNonOption false, an unknown option such as -x fails the parse, while stray plain
        // words are collected into the argument list checked below.
        PosixParser l_parser = new PosixParser();
        try {
            l_cmd = l_parser.parse(m_options, p_args, false);
        } catch (ParseException l_e) {
            // Parsing fails when required options are missing, so a help request
            // has to be detected from the raw arguments
            for (String l_arg : p_args) {
                // Only the exact tokens -h and -help match here; for example, 'logTag -h' fails
                // the parse for the missing required options but still shows usage.
                if ("-h".equals(l_arg) || "-help".equals(l_arg)) {
                    // just then display the help text
                    l_retValue.setShowUsage(true);
                    return l_retValue;
                }
            }
            // Any other parse failure, such as a missing -m or -t, becomes an
            // IllegalArgumentException so that main prints usage.
            throw new IllegalArgumentException("Error while parsing arguments: " + l_e.getMessage());
        }
        // unrecognized arguments errors handling
        if (CollectionUtils.isNotEmpty(l_cmd.getArgList())) {
            throw new IllegalArgumentException("Unrecognized argument(s): " + l_cmd.getArgList());
        }
        // standard option only case
        if (l_cmd.hasOption(HELP_OPTION_SHORT) || l_cmd.hasOption(HELP_OPTION_LONG)) {
            // just display the help text
            l_retValue.setShowUsage(true);
            return l_retValue;
        }
        l_retValue.setShowUsage(false);

        // Process the mandatory options and validate their inputs.
        // Marker (value).
        String l_marker = l_cmd.getOptionValue((l_cmd.hasOption(MARKER_OPTION_SHORT)) ? MARKER_OPTION_SHORT
                : MARKER_OPTION_LONG);
        // Trim any trailing chars instead of throwing an exception if the length is exceeded.
        if (StringUtils.isNotEmpty(l_marker) && l_marker.length() > 15) {
            l_marker = l_marker.substring(0, 15);
        }
        // isAlphanumeric alone accepts non-ASCII letters and digits; adding isAsciiPrintable
        // narrows the marker to ASCII letters and digits, so 'tag-1' or a marker containing a
        // space is rejected.
        if (StringUtils.isEmpty(l_marker) || !StringUtils.isAlphanumeric(l_marker)
                || !StringUtils.isAsciiPrintable(l_marker)) {
            throw new IllegalArgumentException("Entered marker value: " + l_marker + " is invalid. "
                    + "It has to be non-empty and can contain alphanumeric characters only.");
        }
        l_retValue.setTag(l_marker);

        // Time processing
        // Parameter checking
        String l_time = l_cmd.getOptionValue((l_cmd.hasOption(TIME_OPTION_SHORT)) ? TIME_OPTION_SHORT : TIME_OPTION_LONG);
        // StringUtils.split drops empty tokens and returns null for null input, so '12:' yields
        // one part and fails the count check below.
        String[] l_parts = StringUtils.split(l_time, ':');
        int l_hour = 0;
        int l_minute = 0;
        try {
            if (l_parts == null || l_parts.length != 2) {
                throw new IllegalArgumentException();
            }
            // The hour has one or two digits and the minute exactly two: '9:05' and '09:05' pass,
            // while '9:5' and '123:00' fail.
            if (l_parts[0].length() > 2 || l_parts[1].length() != 2) {
                throw new IllegalArgumentException();
            }
            // Non-numeric text throws NumberFormatException, which is caught below like the other
            // failures; '-1' passes the length check but fails the range check.
            l_hour = Integer.parseInt(l_parts[0]);
            l_minute = Integer.parseInt(l_parts[1]);
            // For example, '24:00' or '12:60' is rejected here.
            if (l_hour < 0 || l_hour > 23 || l_minute < 0 || l_minute > 59) {
                throw new IllegalArgumentException();
            }
        } catch (Exception l_e) {
            // Every failure above, whether a bare IllegalArgumentException or a
            // NumberFormatException, is rethrown with one message and the original as its cause.
            throw new IllegalArgumentException("Entered time value: " + l_time + " is invalid. Use 24h format hh:mm", l_e);
        }
        l_retValue.setHour(l_hour);
        l_retValue.setMinute(l_minute);

        // Process the non-mandatory option and check their input.
        // Comment (valued).
        if (l_cmd.hasOption(COMMENT_OPTION_SHORT) || l_cmd.hasOption(COMMENT_OPTION_LONG)) {
            String l_comment = l_cmd.getOptionValue((l_cmd.hasOption(COMMENT_OPTION_SHORT)) ? COMMENT_OPTION_SHORT : COMMENT_OPTION_LONG);
            // Trim any trailing chars instead of throwing an exception if the length is exceeded.
            if (StringUtils.isNotEmpty(l_comment) && l_comment.length() > 200) {
                // A 250-character comment keeps its first 200 characters before the character
                // check.
                l_comment = l_comment.substring(0, 200);
            }
            // isAsciiPrintable allows characters 32 to 126, so spaces pass but tabs, line breaks
            // and non-ASCII text are rejected; an empty value skips the check and is stored as
            // empty.
            if (StringUtils.isNotEmpty(l_comment) && !StringUtils.isAsciiPrintable(l_comment)) {
                throw new IllegalArgumentException("Entered comment value: " + l_comment + " is invalid. "
                        + "It can contain ASCII characters only.");
            }
            l_retValue.setComment(l_comment);
        }

        return l_retValue;
    }

    /**
     * Exits the utility only after being sure that the general deinitialization via <code>ParameterMaster</code> has
     * finished. If not, it is waiting in a cycle while monitoring the state.
     */
    private void exitGracefully(int p_exitCode) {
        // Wait until the ParameterMaster is in the ready state before exiting.
        if (!ParameterMaster.isReady()) {
            // Printed only when a wait is actually needed.
            System.out.println("Utility is shutting down...");
            // Polls every five seconds with no time limit. An interrupt is swallowed and the loop
            // continues, so the utility cannot exit until ParameterMaster reports ready.
            while (!ParameterMaster.isReady()) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException l_ie) {
                }
            }
        }
        System.out.println("Utility finished it's run, exiting.");
        // Ends the JVM with the given code, so no caller continues past this call.
        System.exit(p_exitCode);
    }
    
    static {
        // Register the source revision of this class
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/logtag/LogTag.java#9 $");
    }

}
