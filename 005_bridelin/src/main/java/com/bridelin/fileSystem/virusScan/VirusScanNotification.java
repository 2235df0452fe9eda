/*
 * Writes a plain-text virus report beside an infected file and emails each affected user about it.
 * The constructor resolves principal IDs to distinct users up front, skipping any that cannot be
 * found, and keeps the revisions and scan result for later. doNotification first creates the
 * report through addVirusReport, which picks a free name via getNotificationFileName, then calls
 * doEmailNotification once per user with that name. If creating the report throws, no email is
 * sent. The first revision's file is treated as the infected file throughout, so the revisions
 * array must not be empty.
 */
package com.bridelin.fileSystem.virusScan;

import com.bridelin.common.VirusScanResultImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.Revision;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.EmailMessager;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.XSSLog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class VirusScanNotification {
    /**
     * Users go into a HashSet, so duplicates are dropped by the set's equality and the order of
     * m_users need not follow p_pids; an ID whose lookup throws is logged and skipped, and one
     * that returns null is skipped silently.
     */
    public VirusScanNotification(Revision[] p_revisions, String[] p_pids,
        VirusScanResultImpl p_vScanResult) {
        m_vsr = p_vScanResult;

        Set l_users = new HashSet();
        UserBase l_user;

        for (int i = 0; i < p_pids.length; i++) {
            try {
                l_user = InternalUsersUtil.findUserCached(p_pids[i]);

                if (l_user != null) {
                    l_users.add(l_user);
                }
            }
            catch (BridelinException e) {
                XSSLog.logException(47, "VirusScanNotification:73",
                    e);
            }
        }

        // Empty when no ID resolved; doNotification then still writes the report but sends no
        // email.
        m_users = (UserBase[]) l_users.toArray(new UserBase[0]);
        m_revisions = p_revisions;
    }

    /**
     * A failure to create the report propagates to the caller; email failures are caught per user
     * inside doEmailNotification, so one failing user does not stop the rest.
     */
    public void doNotification(Context p_context) throws BridelinException {
        String l_reportName = addVirusReport(m_revisions[0].getFile(), m_vsr,
                p_context);

        for (int i = 0; i < m_users.length; i++) {
            doEmailNotification(l_reportName, m_users[i]);
        }
    }

    /**
     * Returns only the report's file name, not its path; the file is created in the infected
     * file's directory, owned by that file's owner, with the localized text keyed by the scan
     * result's m_info as its UTF-8 body.
     */
    protected static String addVirusReport(File p_file,
        VirusScanResultImpl p_vsr, Context p_context) throws BridelinException {
        if (XSSLog.m_bVirusScanTrace) {
            XSSLog.log(45, "VirusScanNotification:51",
                "Creating notification for file: " + p_file.getName());
        }

        String l_reportPath = p_file.getName();
        // Parent directory of the infected file, where both the name search and the new report
        // happen.
        String l_dir = FileSystemUtil.getParentFullName(l_reportPath);
        String l_name = null;

        try {
            // The report is written in the language of the file's owner, if known.
            UserBase l_ubOwner = InternalUsersUtil.findUserCached(p_file.getOwnerPrincipalID());

            MessageBundle l_mb = null;

            if (l_ubOwner != null) {
                l_mb = MessageBundleImpl.getStorageServerMessageBundle(l_ubOwner.getLanguageCode());
            } else {
                l_mb = MessageBundleImpl.getDefaultStorageServerMessageBundle();
            }

            // The name is chosen before createFile, from what exists in the directory at that
            // moment.
            l_name = getNotificationFileName(p_file, p_context);

            /** The report is owned by the owner of the infected file. */
            CreateFileData l_createData = new CreateFileData(p_file.getVirtualServer(),
                    l_dir, l_name, "text/plain", p_file.getOwnerPrincipalID(),
                    new ByteArrayInputStream(l_mb.getString(p_vsr.m_info).getBytes(
                            StandardCharsets.UTF_8)));
            // Any BridelinException here is logged and rethrown, so the caller does not go on to
            // notify users.
            FileSystem.createFile(l_createData, p_context);

            if (XSSLog.m_bVirusScanTrace) {
                XSSLog.log(45, "VirusScanNotification:702",
                    "Added " + l_dir + "/" + l_name);
            }
        }
        catch (BridelinException e) {
            XSSLog.logException(47, "VirusScanNotification:715",
                "Failed to add " + l_dir + "/" + l_name, e);
            // If naming itself failed, l_name is still null in the message logged above.
            throw e;
        }

        return l_name;
    }

    /**
     * Never throws: any exception, including one from the mail call, is logged and this user is
     * skipped.
     */
    protected void doEmailNotification(String p_reportName, UserBase p_user) {
        try {
            if (XSSLog.m_bVirusScanTrace) {
                XSSLog.log(45, "VirusScanNotification:95",
                    "Sending notification for " +
                    m_revisions[0].getFile().getName() + " to user " +
                    p_user.getPrincipalID() + " (" + p_user.getDisplayName() +
                    ")");
            }

            MessageBundle l_mb = MessageBundleImpl.getStorageServerMessageBundle(p_user.getLanguageCode());

            // --- Message building ---
            File l_file = m_revisions[0].getFile();
            String l_message = null;

            // The version-list message is used only when the file is revisionable and has more
            // than one version; otherwise the whole-file message gets three parameters instead of
            // four.
            if ((l_file.isRevisionable() == true) &&
                    (l_file.getFileVersionIDs().length > 1)) {
                // Joins revision versions in English style: versions 3, 5, 7 give "3, 5 and 7";
                // two give "3 and 5"; a single revision gives just "3".
                StringBuffer l_versions = new StringBuffer();

                l_versions.append(m_revisions[0].getVersion());

                for (int i = 1; i < m_revisions.length; i++) {
                    if (i == (m_revisions.length - 1)) {
                        l_versions.append(" and ");
                    } else {
                        l_versions.append(", ");
                    }

                    l_versions.append(m_revisions[i].getVersion());
                }

                // Parameter positions must match what the NTFY_VIRUS_DELETED_VERSION text expects:
                // display name, file name, report name, version list.
                Object[] l_params = {
                    p_user.getDisplayName(), l_file.getName(), p_reportName,
                    l_versions.toString()
                };

                l_message = l_mb.getFormattedString("NTFY_VIRUS_DELETED_VERSION",
                        l_params);
            } else {
                Object[] l_params = {
                    p_user.getDisplayName(), l_file.getName(), p_reportName
                };
                l_message = l_mb.getFormattedString("NTFY_VIRUS_DELETED_FILE",
                        l_params);
            }

            // --- Sending the email ---
            String l_toAddress = p_user.getEmailAddress();
            // The sender is one system-wide address from Parameters, the same for every user.
            String l_fromAddress = Parameters.getEmailAddress();
            String l_subject = l_mb.getString("NTFY_VIRUS_SUBJECT");

            // A user with a null or empty address gets no email; this is logged only when
            // virus-scan tracing is on.
            if ((l_toAddress != null) && !"".equals(l_toAddress)) {
                EmailMessager.sendSimpleEmail(l_toAddress, l_fromAddress,
                    l_subject, "text/plain", l_message);
            } else {
                if (XSSLog.m_bVirusScanTrace) {
                    XSSLog.log(46, "VirusScanNotification:200",
                        "Failed to send notification email to '" +
                        p_user.getDisplayName() +
                        "' due to the lack of an email address for this user.");
                }
            }
        }
        catch (Exception l_ex) {
            XSSLog.logException(47, "VirusScanNotification:715",
                "Failed to send email notification to  to user " +
                p_user.getPrincipalID(), l_ex);
        }
    }

    /**
     * Returns a report name not yet taken in the infected file's directory. For a base name B the
     * first candidate is B.virus_report.txt; the second inserts a GMT time stamp; the third and
     * later add a counter after the stamp.
     */
    protected static String getNotificationFileName(File p_inhectedFile,
        Context p_context) throws BridelinException {
        String l_parentPath = FileSystemUtil.getParentFullName(p_inhectedFile.getName());
        // Counts candidates tried; the loop ends once findEntry finds nothing at the current
        // candidate's path.
        int l_tryNum = 0;
        String l_ret = null;

        // Starts with the infected file so the loop runs at least once; repeats
        // while a file with the candidate report name already exists.
        for (File l_reportFile = p_inhectedFile; l_reportFile != null;
                l_reportFile = (File) FileSystem.findEntry(p_inhectedFile.getVirtualServer(),
                    l_parentPath + "/" + l_ret, false, p_context)) {
            l_tryNum++;

            // Each candidate is rebuilt from scratch, so nothing from a rejected name carries
            // over.
            StringBuffer l_reportNameBuf = new StringBuffer(FileSystemUtil.getBaseName(
                        p_inhectedFile.getName()));
            l_reportNameBuf.append(REPORT_SUFFIX);

            // We don't want a date stamp on the first report,
            // but on all additinal once we do.
            if (l_tryNum > 1) {
                l_reportNameBuf.append(".");

                // Append the current GMT time as "yyyyMMddHHmmss".
                Calendar l_gmtCal = new GregorianCalendar(TimeZone.getTimeZone(
                            "GMT"));

                l_reportNameBuf.append(l_gmtCal.get(Calendar.YEAR));

                // Calendar.MONTH is zero-based, hence the +1.
                String l_month = Integer.toString(l_gmtCal.get(
                            Calendar.MONTH) + 1);

                if (l_month.length() == 1) {
                    l_reportNameBuf.append('0');
                }

                l_reportNameBuf.append(l_month);

                String l_day = Integer.toString(l_gmtCal.get(
                            Calendar.DAY_OF_MONTH));

                if (l_day.length() == 1) {
                    l_reportNameBuf.append('0');
                }

                l_reportNameBuf.append(l_day);

                String l_hour = Integer.toString(l_gmtCal.get(
                            Calendar.HOUR_OF_DAY));

                if (l_hour.length() == 1) {
                    l_reportNameBuf.append('0');
                }

                l_reportNameBuf.append(l_hour);

                String l_min = Integer.toString(l_gmtCal.get(Calendar.MINUTE));

                if (l_min.length() == 1) {
                    l_reportNameBuf.append('0');
                }

                l_reportNameBuf.append(l_min);

                String l_sec = Integer.toString(l_gmtCal.get(Calendar.SECOND));

                if (l_sec.length() == 1) {
                    l_reportNameBuf.append('0');
                }

                l_reportNameBuf.append(l_sec);

                // A stamp can repeat within the same second, so from the third candidate on a
                // counter is added: the third candidate gets -2, the fourth -3.
                if (l_tryNum > 2) {
                    l_reportNameBuf.append('-').append(l_tryNum - 1);
                }
            }

            l_reportNameBuf.append(REPORT_EXTENSION);
            l_ret = l_reportNameBuf.toString();
        }

        return l_ret;
    }

    static {
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/virusScan/VirusScanNotification.java#12 $");
    }

    // ****************************
    // ***** Member Variables *****
    // ****************************
    private Revision[] m_revisions = null;
    /**
     * Distinct users resolved in the constructor; each gets at most one email.
     */
    private UserBase[] m_users = null;
    /**
     * Scan result whose m_info selects the report text.
     */
    private VirusScanResultImpl m_vsr = null;

    // **********************
    // ***** Constants ******
    // **********************
    protected static final String REPORT_SUFFIX = ".virus_report";
    protected static final String REPORT_EXTENSION = ".txt";
}
