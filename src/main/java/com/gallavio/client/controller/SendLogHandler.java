/*
 * Uploads a diagnostic report to the server. sendLog starts a SendLogThread, which builds a text
 * header of device, account, storage and crash details, joins it with the current log content, and
 * POSTs the result to a client-log address derived from the sync URL. The thread reports progress
 * only through the optional SendLogObserver: sendLogStarted comes first, then sendLogCompleted
 * with one of the SEND_LOG_STATUS constants. The collaborator fields are read once from the
 * Controller at construction and are shared by every thread this instance starts.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.platform.DeviceInfo;
import com.gallavio.platform.FileSystemInfo;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.Base64;
import com.gallavio.util.ConnectionManager;
import com.gallavio.util.Log;
import com.gallavio.util.LogContent;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

/**
 * Exposes the functionalities to send log to server, via the client-log endpoint:
 * <li> Retrieves the log file
 * <li> Send log to server
 */
public class SendLogHandler {

    /**
     * Status values passed to SendLogObserver.sendLogCompleted; sendLogInternal maps the HTTP
     * response onto them, and a thrown error becomes KO.
     */
    public static final int SEND_LOG_STATUS_OK = 0;
    public static final int SEND_LOG_STATUS_KO = -1;
    /**
     * Reported when the server answers 404 or 501.
     */
    public static final int SEND_LOG_STATUS_NOT_SUPPORTED = -2;

    private static final String TAG_LOG = SendLogHandler.class.getSimpleName();

    private Localization localization;
    private Configuration configuration;
    private Customization customization;
    private ConnectionManager connectionManager;
    private MediaUtils mediaUtils;

    /**
     * Creates a new instance of the handler
     *
     * @param controller the controller
     */
    public SendLogHandler(Controller controller) {
        this.localization = controller.getLocalization();
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        // ConnectionManager comes from a process-wide singleton, unlike the other collaborators,
        // which come from the controller.
        this.connectionManager = ConnectionManager.getInstance();
        this.mediaUtils = controller.getMediaUtils();
    }

    /**
     * Starts the process of sending log to the server.
     */
    public void sendLog() {
        // Returns at once; with no observer, the outcome only reaches the log.
        sendLog(null);
    }

    /**
     * Starts the process of sending log to the server with the given SendLogObserver set.
     *
     * @param observer an observer for the send log process
     */
    public void sendLog(SendLogObserver observer) {
        // Each call starts its own thread, so concurrent calls upload independently. The observer
        // is called back on that worker thread, not on the caller's thread.
        new SendLogThread(observer).start();
    }

    /**
     * Observer interface for the send log process
     */
    public interface SendLogObserver {
        void sendLogStarted();
        void sendLogCompleted(int status);
    }

    /**
     * Wraps informations about the log to send
     */
    private class LogInfo {
        /**
         * The stream starts at the beginning of the body. contentLength is its byte count and is
         * sent both as Content-Length and as the file-size header, so it must match what the
         * stream yields.
         */
        public InputStream inputStream;
        public long contentLength;

        public LogInfo(InputStream inputStream, long contentLength) {
            this.inputStream = inputStream;
            this.contentLength = contentLength;
        }
    }

    /**
     * Thread for the send log process
     */
    private class SendLogThread extends Thread {

        private SendLogObserver observer;

        public SendLogThread(SendLogObserver observer) {
            this.observer = observer;
        }

        /**
         * Any Throwable, whether from building the log, opening the connection or the request, is
         * turned into a KO completion, so failures still end with a completion callback.
         */
        public void run() {
            try {
                sendLogStarted();
                int status = sendLogInternal();
                sendLogCompleted(status);
            } catch (Throwable e) {
                sendLogCompleted(SendLogHandler.SEND_LOG_STATUS_KO);
            }
        }

        private void sendLogStarted() {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Send log started");
            }
            // The observer is null when the no-argument sendLog was used.
            if (observer != null) {
                observer.sendLogStarted();
            }
        }

        private void sendLogCompleted(int status) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Send log completed with status: " + status);
            }
            if (observer != null) {
                observer.sendLogCompleted(status);
            }
        }

        private int sendLogInternal() throws Exception {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Sending log");
            }

            // Retrieve all the info about the log that will be
            // sent to server
            LogInfo logInfo = getLogInfo();

            String url = composeUrl();
            StringBuffer contentType = new StringBuffer();
            String deviceId = configuration.getDeviceId();
            contentType.append("text/plain");
            // The same string feeds both Content-Length and x-gallavio-file-size.
            String contentLength = String.valueOf(logInfo.contentLength);
            String authHeader = composeAuthHeader();

            // The request is configured on the adapter first; nothing is sent until execute
            // streams the body.
            HttpConnectionAdapter conn = connectionManager.openHttpConnection(url);

            conn.setRequestMethod("POST");
            conn.setRequestHeader("Content-Type", contentType.toString());
            conn.setRequestHeader("Content-Length", contentLength);
            conn.setRequestHeader("Authorization", authHeader);
            conn.setRequestHeader("Accept", "*/*");
            conn.setRequestHeader("x-gallavio-file-size", contentLength);
            conn.setRequestHeader("x-gallavio-syncdeviceid", deviceId);


            // All headers must already be set here, because execute sends the body of exactly
            // logInfo.contentLength bytes.
            conn.execute(logInfo.inputStream, logInfo.contentLength);

            int responseCode = conn.getResponseCode();

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Response code is: " + responseCode);
            }
            // 200 gives OK; 404 or 501 give NOT_SUPPORTED; any other code, for example 401 or 500,
            // gives KO.
            return (responseCode == HttpConnectionAdapter.HTTP_OK) ? SEND_LOG_STATUS_OK : (responseCode == HttpConnectionAdapter.HTTP_NOT_FOUND || responseCode == HttpConnectionAdapter.HTTP_NOT_IMPLEMENTED) ? SEND_LOG_STATUS_NOT_SUPPORTED : SEND_LOG_STATUS_KO;
        }

        private String composeUrl() {
            String syncUrl = configuration.getSyncUrl();
            StringBuffer url = new StringBuffer();
            // Keeps what StringUtil.extractAddressFromUrl returns for the configured sync URL and
            // appends /client-log, so the endpoint follows the configured server.
            url.append(StringUtil.extractAddressFromUrl(syncUrl));
            url.append("/client-log");
            return url.toString();
        }

        private String composeAuthHeader() {
            StringBuffer authHeader = new StringBuffer();
            String username = configuration.getUsername();
            String password = null;

            CredentialsProvider credentialsProvider = configuration.getCredentialsProvider();
            // Only basic credentials supply a password. For OAuth2 it stays null, and other types
            // are logged as errors, but a Basic header is still built in every case.
            if (credentialsProvider.isBasicCredentials()) {
                BasicCredentials creds = credentialsProvider.getBasicCredentials();
                password = creds.getPassword();
            } else if (!credentialsProvider.isOAuth2Credentials()) {
                Log.error(TAG_LOG, "Unknown credentials type: " +
                        credentialsProvider.getCredType());
            }

            StringBuffer credentials = new StringBuffer();
            // HTTP Basic form: username, a colon, then the password, encoded in Base64; getBytes
            // uses the platform default charset.
            credentials.append(username).append(":").append(password);
            String encodedCredentials = new String(Base64.encode(credentials.toString().getBytes()));

            authHeader.append("Basic ").append(encodedCredentials);
            return authHeader.toString();
        }

        /**
         * Builds the log content and ArrayInputStream that will be uploaded.
         * The following information will be added on the top of the log:
         * - Product and Version
         * - User name
         * - Server URL
         * - Device manufacturer
         * - Device model
         * - OS version
         * - Carrier
         * - Timezone
         * - SDcard and Mounting points
         * - Last Crash Report
         *
         * @return the LogInfo wrapping all the information
         */
        private LogInfo getLogInfo() throws IOException {

            // General device info
            DeviceInfo devInfo = configuration.getDeviceInfo();

            // The header is built fully in memory before any streaming; its sections are separated
            // by blank lines.
            StringBuffer logContent = new StringBuffer();
            logContent.append(localization.getLanguage("app_name")).append(" Log");
            logContent.append("\n\nDevice model: ").append(devInfo.getDeviceModel());
            logContent.append("\nDevice manufacturer: ").append(devInfo.getManufacturer());
            logContent.append("\nOS version: ").append(devInfo.getOSVersion());
            logContent.append("\nCarrier: ").append(devInfo.getCarrier());
            logContent.append("\nTimezone: ").append(devInfo.getTimezone());
            logContent.append("\nApp version: ").append(customization.getVersion());
            logContent.append("\nUsername: ").append(configuration.getUsername());
            logContent.append("\nServer url: ").append(configuration.getSyncUrl());

            // SDCard and Mounting points
            FileSystemInfo fileSystemInfo = PlatformFactory.createFileSystemInfo();
            logContent.append("\n\nSD Card available: ").append(fileSystemInfo.isSDCardAvailable());
            // The SD card path line appears only when a root is reported.
            if (fileSystemInfo.getSDCardRoot() != null) {
                logContent.append("\nSD Card path: ").append(fileSystemInfo.getSDCardRoot());
            }

            // Storage cards
            Vector<String> storages = mediaUtils.getAllStorageCardsAvailable();
            logContent.append("\n\nAvailable storages:");
            // For this and the following lists, null prints the section title with no entries.
            if (storages != null) {
                for (String storage : storages) {
                    logContent.append("\n - ").append(storage);
                }
            }

            // DCIM Buckets
            Vector<String> dcimBuckets = mediaUtils.getDCIMBuckets();
            logContent.append("\n\nDCIM Buckets");
            if (dcimBuckets != null) {
                for (String bucket : dcimBuckets) {
                    logContent.append("\n - ").append(bucket);
                }
            }

            // DCIM Directories
            Vector<String> dcimDirectories = mediaUtils.getDCIMDirectoriesPath();
            logContent.append("\n\nDCIM directories");
            if (dcimDirectories != null) {
                for (String dir : dcimDirectories) {
                    logContent.append("\n - ").append(dir);
                }
            }

            // Mount points
            logContent.append("\n\nMount points:");
            Vector<String> mounts = fileSystemInfo.getMounts();
            if (mounts != null) {
                for (String point : mounts) {
                    logContent.append("\n - ").append(point);
                }
            }

            // Engagement
            String engagementId = localization.getLanguage("engagement_id");
            String engagementGCMsender = localization.getLanguage("engagement_gcm_sender");
            // The Engagement section appears only when an analytics SDK hash is configured.
            if (configuration.getAnalyticsSDKMD5() != null) {
                logContent.append("\n\nEngagement:");
                if (engagementId!= null) {
                    // A value of "0", or one of seven characters or fewer, is reported as not
                    // configured. Otherwise only the text after the first seven characters is
                    // written, so a ten-character id contributes its last three.
                    if (!engagementId.equals("0") && (engagementId.length()>7)) {
                        logContent.append("\n - EngagementId substring: " + engagementId.substring(7));
                        logContent.append("\n - EngagementGCMsender substring: " + engagementGCMsender.substring(7));
                    } else {
                        logContent.append("\n - Engagement values probably " + "not configured" + 
                                "\n");
                    }
                }
                // Each of two known hash values adds a line naming its analytics endpoint; any
                // other value adds nothing.
                if (configuration.getAnalyticsSDKMD5().equals("3C73BEB7F3FE44AFE75DEBE690B3486C")) {
                    logContent.append(" - Analytics SDK points to Amazon Web Service: " + 
                            "https://app.capptain.com");
                } else {
                    if (configuration.getAnalyticsSDKMD5().equals("17559DA83BE04313D5C7F49EAE836D83")) {
                        logContent.append(" - Analytics SDK points to Azure Microsoft " + 
                                "Environment: " + "https://frontend.eu01.capptain.com");

                    }
                }
            }

            // Last crash report
            String lastCrashReport = configuration.getLastCrashReport();
            // Writes "none" when no crash report is stored, so the section is always present.
            logContent.append("\n\nLast crash report: ").append(((lastCrashReport == null) ? "none" : lastCrashReport));

            logContent.append("\n\n");

            LogInfo info;
            // Retrieve the Log content (that could be empty if logs
            // are saved on file, otherwise it contains log data)
            LogContent lc = Log.getCurrentLogContent();
            // Content type 0 means getContent holds a log file path; any other type means it holds
            // the log text itself.
            if (lc.getContentType() == 0) {
                // Saved on file
                File logFile = new File(lc.getContent());

                // Initialize all the input streams
                InputStream logFileInputStream = new FileInputStream(logFile);
                // The header goes out as its own stream ahead of the file, so the file is never
                // loaded into memory.
                byte[] introByteArray = logContent.toString().getBytes();
                InputStream introInputStream = new ByteArrayInputStream(introByteArray);

                // The length counts bytes, not characters: the encoded header plus the file size
                // on disk. For example, a 500-byte header and a 10000-byte file give 10500.
                long contentLength = introByteArray.length + logFile.length();
                // SequenceInputStream yields the whole header first, then the file contents.
                info = new LogInfo(new SequenceInputStream(introInputStream, logFileInputStream), contentLength);
            } else {
                // Saved in memory
                String log = lc.getContent();
                // The in-memory log is appended to the header and encoded once, so the length is
                // the exact size of the byte array.
                logContent.append(log);
                byte[] logByteArray = logContent.toString().getBytes();

                long contentLength = logByteArray.length;
                info = new LogInfo(new ByteArrayInputStream(logByteArray), contentLength);
            }

            return info;
        }
    }
}
