/*
 * Synchronizes Blackboard users with a Connect contact list by posting a multipart CSV import over
 * HTTP, and keeps the Connect settings in the system registry. performFullSynchronization flags
 * the users in the ConnectUserMap mapping as PendingFull, buildImportFile turns those pending
 * mappings into CSV rows, and postImportRequest sends them through initConnection and postRequest.
 * Only a response containing the configured success text clears Deleted mappings and resets the
 * rest to None, so a failed run leaves them pending. Settings are read, written and removed one
 * registry key at a time.
 */
package blackboard.platform.telephony.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.email.BbMail;
import blackboard.platform.email.BbMailManagerFactory;
import blackboard.platform.email.EmailUserLoaderUtil;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.Log;
import blackboard.platform.telephony.ConnectSynchronizationData;
import blackboard.platform.telephony.ConnectSynchronizationManager;
import blackboard.platform.telephony.SmsInitializeSendException;
import blackboard.platform.telephony.SmsRuntimeException;
import blackboard.platform.telephony.SynchronizationException;
import blackboard.platform.user.mapping.service.UserMapping;
import blackboard.platform.user.mapping.service.UserMapping.MappingState;
import blackboard.platform.user.mapping.service.UserMapping.SynchStatus;
import blackboard.platform.user.mapping.service.UserMappingManager;
import blackboard.platform.user.mapping.service.UserMappingManagerFactory;
import blackboard.util.BbFileEncoding;
import blackboard.util.CollectionUtils;
import blackboard.util.ConnectUtils;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.PhoneNumberUtil;
import blackboard.util.StringUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.InternetAddress;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;

public class ConnectSynchronizationManagerImpl implements ConnectSynchronizationManager {

    /**
     * Fills the data from six registry keys; if any one lookup throws KeyNotFoundException the
     * whole result is null rather than partly filled, so callers must treat null as not
     * configured. No password is loaded here.
     */
    @Override
    public ConnectSynchronizationData getSynchronizationData() throws PersistenceException {
        SystemRegistryEntryDbLoader sysRegistryLoader = SystemRegistryEntryDbLoader.Default.getInstance();

        ConnectSynchronizationData syncData = new ConnectSynchronizationData();

        try {
            syncData.setConnectUserName(sysRegistryLoader.loadByKey(ConnectSynchronizationData
                    .getConnectUserNameKey()).getValue());
            syncData.setInstitutionSisCode(sysRegistryLoader.loadByKey(ConnectSynchronizationData
                    .getInstitutionSisCodeKey()).getValue());
            syncData.setMappingKeyField(sysRegistryLoader.loadByKey(ConnectSynchronizationData.getMappingKeyFieldKey())
                    .getValue());
            syncData.setSmsPhoneField(sysRegistryLoader.loadByKey(ConnectSynchronizationData.getSmsPhoneFieldKey())
                    .getValue());
            syncData.setT2vPhoneField(sysRegistryLoader.loadByKey(ConnectSynchronizationData.getT2vPhoneFieldKey())
                    .getValue());
            String lastSyncDate = sysRegistryLoader.loadByKey(ConnectSynchronizationData.getLastSynchronzationDateKey())
                    .getValue();
            // The stored string is turned back into a Calendar with DbUtil.stringToCalendar, the
            // reverse of the calendarToString used when saving.
            syncData.setLastSynchronzationDate(DbUtil.stringToCalendar(lastSyncDate));
        } catch (KeyNotFoundException knfe) {
            // swallow exception - null object will be returned instead
            return null;
        }

        return syncData;
    }

    /**
     * Registers the ConnectUserMap mapping on first use, flags the users, builds and posts the
     * import, then reports key collisions and finally a rejected login.
     */
    @Override
    public void performFullSynchronization(ConnectSynchronizationData synchData) throws SynchronizationException {
        UserMappingManager mgr = UserMappingManagerFactory.getInstance();
        if (!mgr.mapExists("ConnectUserMap")) {
            mgr.registerMap("ConnectUserMap", true, "blackboard.platform.connectUserMappingSupport");
        }
        // Must run before buildImportFile, which reads only mappings whose status is PendingFull.
        mgr.mapAllUsers("ConnectUserMap", SynchStatus.PendingFull);

        // Called outside the try, so an SmsRuntimeException from the build reaches the caller
        // unwrapped instead of as a SynchronizationException.
        String requestData = buildImportFile(synchData);

        String response = "";
        Properties props = ConnectUtils.getConnectProperties();
        String invalidLoginResponse = props.getProperty("connect.importer.invalid.login.msg");
        try {
            String connectImportUrl = props.getProperty("connect.importer.url");
            response = postImportRequest(requestData, new URL(connectImportUrl));
            //Only purgePendingFull and set everything else to None if a full sync was really completed, as opposed
            //to a failed login or server being down, etc.

            String successResponse = props.getProperty("connect.importer.success.msg");
            // The delete runs first because after the reset sets every PendingFull mapping to
            // None, the Deleted ones could no longer be picked out by state.
            if (response.contains(successResponse)) {
                //remove the Deleted entries & reset state to none and status to none
                mgr.deleteMappingsByState(MappingState.Deleted, SynchStatus.PendingFull, "ConnectUserMap");
                mgr.updateMappingStates(MappingState.None, SynchStatus.None, SynchStatus.PendingFull, "ConnectUserMap");
            }
            LOG.logInfo("Response from Connect import request: " + response);
        } catch (Exception e) {
            String msg = "Error performing full synchronization";
            LOG.logError(msg, e);
            throw new SynchronizationException(msg, e, SynchronizationException.ErrorKey.Other);
        }
        // Reached only when Connect answered; the collision email is sent even when the login was
        // rejected.
        List<User> dupUsers = mgr.getDuplicatedMappedUsers("ConnectUserMap");
        sendMappingKeyCollisionEmail(dupUsers, synchData);
        // Checked after the email, so a rejected login still surfaces as InvalidCredentials,
        // distinct from the Other key used for transport errors.
        if (response.contains(invalidLoginResponse)) {
            throw new SynchronizationException(SynchronizationException.ErrorKey.InvalidCredentials);
        }
    }

    /**
     * Writes the six keys that getSynchronizationData reads, one call each, so a failure partway
     * leaves the earlier keys stored. The password is not saved.
     */
    @Override
    public void saveSynchronizationData(ConnectSynchronizationData info) throws PersistenceException,
            ValidationException {
        smartPersistToRegistry(ConnectSynchronizationData.getInstitutionSisCodeKey(), info.getInstitutionSisCode());
        smartPersistToRegistry(ConnectSynchronizationData.getConnectUserNameKey(), info.getConnectUserName());
        smartPersistToRegistry(ConnectSynchronizationData.getMappingKeyFieldKey(), info.getMappingKeyField());
        smartPersistToRegistry(ConnectSynchronizationData.getSmsPhoneFieldKey(), info.getSmsPhoneField());
        smartPersistToRegistry(ConnectSynchronizationData.getT2vPhoneFieldKey(), info.getT2vPhoneField());
        smartPersistToRegistry(ConnectSynchronizationData.getLastSynchronzationDateKey(),
                DbUtil.calendarToString(info.getLastSynchronzationDate()));
    }

    /**
     * Removes the same six keys; a missing key is skipped, but any other PersistenceException
     * stops the loop and leaves the later keys in place.
     */
    @Override
    public void deleteSynchronizationData() throws PersistenceException {
        String[] keys = new String[] { ConnectSynchronizationData.getInstitutionSisCodeKey(),
                ConnectSynchronizationData.getConnectUserNameKey(), ConnectSynchronizationData.getMappingKeyFieldKey(),
                ConnectSynchronizationData.getSmsPhoneFieldKey(), ConnectSynchronizationData.getT2vPhoneFieldKey(),
                ConnectSynchronizationData.getLastSynchronzationDateKey() };
        SystemRegistryEntryDbPersister persister = SystemRegistryEntryDbPersister.Default.getInstance();
        for (String key : keys) {
            try {
                persister.deleteByKey(key);
            } catch (KeyNotFoundException knfe) {
                // Swallow exception to ensure all potentially existing values are deleted
                continue;
            }
        }
    }

    /**
     * Builds the multipart request body carrying the Connect import CSV file.
     */
    static String buildImportFile(ConnectSynchronizationData synchronizationData) {
        // Five plain form fields come first (Connect user name, password, contact type,
        // preserve-data flag, submit flag), then the file part; each part opens with the boundary
        // line, and a blank line separates its headers from its value.
        StringBuilder buf = new StringBuilder();
        buf.append(POST_BOUNDARY).append(EOL);
        buf.append(DISPOSITION_PREFIX).append("\"fNTIUser\"").append(EOL).append(EOL);
        buf.append(synchronizationData.getConnectUserName()).append(EOL);
        buf.append(POST_BOUNDARY).append(EOL);
        buf.append(DISPOSITION_PREFIX).append("\"fNTIPass\"").append(EOL).append(EOL);
        buf.append(synchronizationData.getConnectUserPassword()).append(EOL);
        buf.append(POST_BOUNDARY).append(EOL);
        buf.append(DISPOSITION_PREFIX).append("\"fContactType\"").append(EOL).append(EOL);
        buf.append("student").append(EOL);
        buf.append(POST_BOUNDARY).append(EOL);
        buf.append(DISPOSITION_PREFIX).append("\"fPreserveData\"").append(EOL).append(EOL);
        buf.append("1").append(EOL);
        buf.append(POST_BOUNDARY).append(EOL);
        buf.append(DISPOSITION_PREFIX).append("\"fSubmit\"").append(EOL).append(EOL);
        buf.append("1").append(EOL);
        buf.append(POST_BOUNDARY).append(EOL);
        // The file part declares UTF-8 text, matching the bytes postRequest writes.
        buf.append(DISPOSITION_PREFIX).append("\"fFile\"; filename=\"upload.txt\"").append(EOL);
        buf.append("Content-Type: text/plain; charset=utf-8").append(EOL).append(EOL);
        //the file starts with the UTF-8 BOM header
        buf.append(BbFileEncoding.Utf8.getBOMHeaderAsString());

        //CSV header row
        if (synchronizationData.getInstitutionSisCode() != null) {
            // The Institution column appears only when an SIS code is set, and each row adds its
            // field under the same test, so header and rows keep the same column count.
            buf.append("Institution,");
        }
        // Eleven columns, matching in order the eleven params built for each row below.
        buf.append("LastName,FirstName,contacttype,SmsPhone,SmsPhone_cc,PrimaryPhone,PrimaryPhone_cc,EmailAddress,ReferenceCode,Terminate,Group");

        buf.append(EOL);

        // Only mappings in the four importable states that are also PendingFull are read, so this
        // depends on performFullSynchronization having flagged them.
        List<UserMapping> connectMappings = UserMappingManagerFactory.getInstance()
                .getUserMappings(VALID_IMPORT_STATES, SynchStatus.PendingFull, "ConnectUserMap");
        try {
            // Looked up once, outside the per-user try, so a failure here aborts the whole build
            // instead of skipping one user.
            String groupName = ConnectUtils.getWsClientProxyTool().getProxyTool().getOurGuid();
            String defaultPhoneNumber = ConnectUtils.getConnectProperties().getProperty("connect.default.phone.number");
            for (UserMapping mapping : connectMappings) {
                // Recorded before any part of the row is appended, including the Institution
                // field, so truncating to it restores the buffer exactly.
                int rowStart = buf.length();
                try {
                    User user = UserDbLoader.Default.getInstance().loadById(mapping.getUserId());
                    if (synchronizationData.getInstitutionSisCode() != null) {
                        buf.append(toCsvField(synchronizationData.getInstitutionSisCode()) + ",");
                    }
                    String smsPhoneNumber = null;
                    String smsPhoneCC = null;
                    String primaryPhoneNumber = null;
                    String primaryPhoneCC = null;
                    String email = user.getEmailAddress();
                    String[] parsedNumber = null;

                    if (synchronizationData.getSmsPhoneField() != null) {
                        // Reads the user bean property named by the configured field with its
                        // first letter lowered, e.g. a setting of "MobilePhone" reads property
                        // mobilePhone; an empty value falls back to the default number from the
                        // Connect properties.
                        smsPhoneNumber = BeanUtils.getProperty(user,
                                StringUtils.uncapitalize(synchronizationData.getSmsPhoneField()));
                        if (StringUtil.isEmpty(smsPhoneNumber)) {
                            smsPhoneNumber = defaultPhoneNumber;
                        }
                        // Index 0 of the parsed pair is the country code and index 1 the number,
                        // written to separate columns.
                        parsedNumber = PhoneNumberUtil.parseIntlNumber(smsPhoneNumber);
                        smsPhoneNumber = parsedNumber[1];
                        smsPhoneCC = parsedNumber[0];
                    }
                    // The text-to-voice field feeds the PrimaryPhone columns the same way.
                    if (synchronizationData.getT2vPhoneField() != null) {
                        primaryPhoneNumber = BeanUtils.getProperty(user,
                                StringUtils.uncapitalize(synchronizationData.getT2vPhoneField()));
                        if (StringUtil.isEmpty(primaryPhoneNumber)) {
                            primaryPhoneNumber = defaultPhoneNumber;
                        }
                        parsedNumber = PhoneNumberUtil.parseIntlNumber(primaryPhoneNumber);
                        primaryPhoneNumber = parsedNumber[1];
                        primaryPhoneCC = parsedNumber[0];
                    }

                    //fall back to the SMS number when there is no primary phone number
                    if (StringUtil.isEmpty(primaryPhoneNumber)) {
                        primaryPhoneNumber = smsPhoneNumber;
                        primaryPhoneCC = smsPhoneCC;
                    }
                    //a missing email is written as an empty field
                    if (email == null) {
                        email = "";
                    }
                    // Terminate is "Y" only for mappings in Deleted state; every other row leaves
                    // it empty.
                    Object params[] = new Object[] { user.getFamilyName(), user.getGivenName(), "Student", smsPhoneNumber,
                            smsPhoneCC, primaryPhoneNumber, primaryPhoneCC, email, mapping.getMappingKey(),
                            mapping.getMappingState() == MappingState.Deleted ? "Y" : "", groupName };
                    // Escaping each value keeps commas, quotes or line breaks in names or emails
                    // from shifting or splitting columns.
                    for (int i = 0; i < params.length; i++) {
                        params[i] = toCsvField(params[i]);
                    }
                    buf.append(StringUtil.join(params, ",")); // build comma separated string
                    buf.append(EOL); // must add an EOL afterwards
                } catch (Exception e) {
                    // A failing user is logged and skipped; any partly written row is removed
                    // from the buffer.
                    buf.setLength(rowStart);
                    LOG.logWarning("Error generating Connect import entry for user " + mapping.getUserId(), e);
                }
            }
            // A blank line ends the file content, then the boundary with a trailing "--" closes
            // the multipart body.
            buf.append(EOL);
            buf.append(POST_BOUNDARY).append("--");
            buf.append(EOL);
        } catch (SmsInitializeSendException e) {
            String msg = "Could not get group name for initial synchronization";
            LOG.logError(msg, e);
            throw new SmsRuntimeException(msg, e);
        }

        return buf.toString();

    }

    /* Formats a value as a single CSV field on a single line */
    private static Object toCsvField(Object value) {
        // null passes through unchanged.
        if (value == null) {
            return null;
        }
        // Line breaks become spaces so a value never ends a row early; a value holding a comma or
        // quote is quoted with inner quotes doubled, e.g. Smith, "Jr" becomes "Smith, ""Jr""".
        String s = value.toString().replace('\r', ' ').replace('\n', ' ');
        if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0) {
            s = "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    /* This method reads whatever data can be read on the InputStream */
    private static String drainReader(Reader reader) throws IOException {
        return FileUtilEx.readWholeString(reader);
    }

    /**
     * Do the HTTP Post to upload csv file to Connect server.
     */
    private static String postImportRequest(String importData, URL importUrl) throws Exception {
        HttpURLConnection urlc = null;
        try {
            //make sure we always use cookies
            CookieManager handler = new CookieManager();
            // Setting the default handler applies to every HttpURLConnection in the JVM, not only
            // this one, so cookies the Connect server sets are kept across its redirects and
            // replies.
            CookieHandler.setDefault(handler);

            urlc = initConnection(importUrl);

            return postRequest(urlc, importData);
        } catch (IOException e) {
            // postRequest already turns its IOExceptions into plain Exceptions, so this catch sees
            // only failures from opening the connection; the cause is added as text, not chained.
            throw new Exception("Connection error (is server running at " + importUrl + " ?): " + e);
        } finally {
            // Runs on success and on failure, after the response has been read in full.
            if (urlc != null) {
                urlc.disconnect();
            }
        }
    }

    /**
     * Prepares the POST without sending anything; the request goes out when postRequest asks for
     * the output stream.
     */
    private static HttpURLConnection initConnection(URL url) throws IOException {

        HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
        urlc.setRequestMethod("POST");
        urlc.setDoOutput(true);
        urlc.setDoInput(true);

        urlc.setUseCaches(false);
        urlc.setAllowUserInteraction(false);

        //this is the MIME type for form posts
        //It specifies a boundary to delineate parameters on the server when it is received as multi-part
        urlc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + POST_BOUNDARY.substring(2));

        urlc.setRequestProperty("Accept", "*/*");

        urlc.setRequestProperty("Connection", "Keep-Alive");
        urlc.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; Win32; WinHttp.WinHttpRequest.5)");
        return urlc;
    }

    private static String postRequest(HttpURLConnection urlc, String importData) throws Exception {
        //need a data stream to push data on the request
        DataOutputStream writer = null;
        try {
            writer = new DataOutputStream(urlc.getOutputStream());
            // UTF-8 matches the charset declared in the file part and the BOM at the start of the
            // CSV.
            writer.write(importData.getBytes("UTF-8"));
            writer.flush();
        } catch (IOException e) {
            throw new Exception("IOException while posting data", e);
        } finally {
            IOUtil.silentClose(writer);
        }
        Reader reader = null;
        try {
            reader = new InputStreamReader(urlc.getInputStream());

            String response = drainReader(reader);
            reader.close();

            return response;
        } catch (IOException e) {
            throw new Exception("IOException while reading response", e);
        } finally {
            IOUtil.silentClose(reader);
        }
    }


    /*
     * Stores the value under the given system registry key
     */
    private void smartPersistToRegistry(String registryKey, String valueToPersistToKey) throws PersistenceException,
            ValidationException {
        SystemRegistryUtil.setString(registryKey, valueToPersistToKey);
    }

    /**
     * Sends an email notification to the system administrator regarding duplicate mapping keys.
     * @param users
     * @param synchData
     */
    private static void sendMappingKeyCollisionEmail(List<User> users, ConnectSynchronizationData synchData) {
        // No mail when there are no duplicated users.
        if (CollectionUtils.isEmpty(users)) {
            return;
        }

        try {
            BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("admin");
            StringBuilder body = new StringBuilder();
            String subject = bundle.getString("connect.contact.sync.email.subject");

            body.append(bundle.getString("connect.contact.sync.email.header", synchData.getMappingKeyField()));

            body.append("<ul>");
            // Consecutive users with the same truncated key share one list; a change of key closes
            // the list and opens another, e.g. keys A, A, B give two lists.
            String tempKey = "";
            for (User user : users) {
                //Strip off the part after the collision character here, as we now know this is a collision
                String[] mappingKeyArr = ConnectUtils.getTruncatedConnectMappingKeyArray(null, user, synchData);
                // Index 0 is the truncated key and index 1 the removed tail, both passed into the
                // body message.
                String mappingkey = mappingKeyArr[0];
                String tail = mappingKeyArr[1];
                if (StringUtil.isEmpty(tempKey)) {
                    tempKey = mappingkey;
                } else if (!tempKey.equals(mappingkey)) {
                    body.append("</ul><ul>");
                    tempKey = mappingkey;
                }
                String[] args = new String[] { user.getUserName(), synchData.getMappingKeyField(), mappingkey, tail };
                body.append("<li>");
                body.append(bundle.getString("connect.contact.sync.email.body", args));
                body.append("</li>");
            }
            body.append("</ul>");

            body.append(bundle.getString("connect.contact.sync.email.footer"));
            BbMail bmail = null;

            bmail = BbMailManagerFactory.getInstance().createMessage();
            // The system admin designate is the sender and also the fallback recipient.
            InternetAddress admin = EmailUserLoaderUtil.loadSystemAdminDesignateInternetAddress();

            // The mail goes to the user of the current context, the one running the
            // synchronization.
            Context context = ContextManagerFactory.getInstance().getContext();
            String recipientEmail = context.getUser().getEmailAddress();
            if (StringUtil.isEmpty(recipientEmail)) {
                String warning = "User [" + context.getUser().getUserName()
                        + "] does not have an email address. Attempting to use system admin address.";
                LOG.logWarning(warning);
                bmail.setTo(admin.getAddress());
            } else {
                bmail.setTo(recipientEmail);
            }
            bmail.setFrom(admin);
            bmail.setSubject(subject);
            bmail.setBody(body.toString());
            bmail.send();

        }
        //Don't block everything just because we couldn't send a notification email
        //Just log the exception
        catch (Exception e) {
            String msg = "An unexpected error occurred while attempting to send an email notification to the system administrator "
                    + "regarding the users in the system that have mapping key collisions.";
            LOG.logError(msg, e);
        }
    }
    
    /**
     * Unregisters the mapping if registered, then removes the registry keys, so
     * getSynchronizationData returns null afterwards and the next full sync registers the map
     * again.
     */
    @Override
    public void cleanupAllConnectData() throws PersistenceException {
        UserMappingManager umm = UserMappingManagerFactory.getInstance();
        if (umm.mapExists("ConnectUserMap")) {
            umm.unregisterMap("ConnectUserMap");
        }
        deleteSynchronizationData();
    }

    /**
     * CRLF, the line ending for multipart headers and boundaries, also used to end each CSV row.
     */
    private static final String EOL = "\r\n";
    /**
     * Body boundary lines are this string exactly; the header sends it without its first two dashes.
     */
    private static final String POST_BOUNDARY = "-----------------------------AaB03x";
    private static final String DISPOSITION_PREFIX = "Content-Disposition: form-data; name=";

    /**
     * Deleted is included so those contacts are still sent, with Terminate set to "Y".
     */
    private static final MappingState VALID_IMPORT_STATES[] = { MappingState.None, MappingState.Modified, MappingState.New,
            MappingState.Deleted };

    private static final Log LOG = ConnectUtils.getLog();
}
