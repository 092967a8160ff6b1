/*
 * Runs each command-line operation against the cloud storage service by wrapping a
 * FileTransferManager built from the parsed FTMParameters. Every public operation follows the same
 * order. First authenticate() resolves the password and builds the auth object and the manager.
 * Then the operation calls the library, logs its results through the shared cliLogger, and shuts
 * the manager down in a finally block. Each operation reports success as a boolean and turns
 * ServiceException and other exceptions into ERROR log lines instead of rethrowing them.
 * Multi-file transfers send per-file progress events to a listener that sums transferred bytes in
 * dataSize for the closing transfer-rate line.
 */
package oracle.cloudstorage.ftm.cli;

import static oracle.cloudstorage.ftm.cli.FileTransferManagerCLI.cliLogger;
import static oracle.cloudstorage.ftm.cli.FileTransferManagerCLI.consoleHandler;
import static oracle.cloudstorage.ftm.cli.FileTransferManagerCLI.propFilePath;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.cloudstorage.ftm.DownloadConfig;
import oracle.cloudstorage.ftm.FileObjectTransferConfig;
import oracle.cloudstorage.ftm.FileTransferAuth;
import oracle.cloudstorage.ftm.FileTransferManager;
import oracle.cloudstorage.ftm.FileTransferManagerConfig;
import oracle.cloudstorage.ftm.MultiFileTransferResult;
import oracle.cloudstorage.ftm.TransferResult;
import oracle.cloudstorage.ftm.TransferState;
import oracle.cloudstorage.ftm.TransferTask;
import oracle.cloudstorage.ftm.UploadConfig;
import oracle.cloudstorage.ftm.cli.logging.LogLevel;
import oracle.cloudstorage.ftm.cli.tools.FTMKeyManager;
import oracle.cloudstorage.ftm.exception.ObjectExists;
import oracle.cloudstorage.ftm.exception.ServiceException;
import oracle.cloudstorage.ftm.model.AccountMetadata;
import oracle.cloudstorage.ftm.model.CloudAccount;
import oracle.cloudstorage.ftm.model.CloudContainer;
import oracle.cloudstorage.ftm.model.CloudObject;
import oracle.cloudstorage.ftm.model.ContainerMetadata;
import oracle.cloudstorage.ftm.model.ListContainersRequestConfig;
import oracle.cloudstorage.ftm.model.ListObjectsRequestConfig;
import oracle.cloudstorage.ftm.model.ObjectMetadata;
import oracle.cloudstorage.ftm.model.ObjectRestoreJob;
import oracle.cloudstorage.ftm.model.TransferEventType;
import oracle.cloudstorage.ftm.model.TransferProgressEvent;
import oracle.cloudstorage.ftm.model.TransferProgressListener;

/**
 * Class wraps the FileTransferManager API functionality for the command line interface.
 *
 */
public class FileTransferManagerApiDriver {

    /**
     * Created by authenticate() and shut down at the end of each public operation, so it holds a
     * live manager only between those two points; shutDownFileTransferManager() needs it to be
     * set.
     */
    private FileTransferManager fileTransferManager;
    /**
     * Built in the constructor with the retry count and handed to the manager each time
     * authenticate() builds one.
     */
    private FileTransferManagerConfig fileTransferManagerConfig;
    /**
     * Credentials object built in authenticate(), either in the user/password/URL form or in the
     * form that adds service and identity domain.
     */
    private FileTransferAuth fileTransferManagerAuth;
    /**
     * Parsed command-line values; several methods also write back into it (password,
     * outputFilePath, fileName), so later calls on this driver see the changed values.
     */
    private FTMParameters ftmParams;

    /**
     * Page size the listing loops treat as full: a page of exactly this many names means more may
     * follow, which drives the --all loop and the hint about --marker.
     */
    private final static int MAX_LISTING_SIZE = 10000;

    /**
     * Running byte total added to by the transfer progress listeners for each completed file and
     * read once the transfer ends to compute the rate.
     */
    long dataSize = 0;

    /**
     * CTOR - Sets FTM configuration info
     *
     * @param params
     */
    public FileTransferManagerApiDriver(FTMParameters params) {

        // Kept for every later operation, which reads the container, file names, thread count and
        // flags from it.
        this.ftmParams = params;

        fileTransferManagerConfig = new FileTransferManagerConfig();
        // The retry count is fixed here, before any manager exists, because authenticate() passes
        // this same config object to the manager it creates.
        fileTransferManagerConfig.setMaxRestApiRetries(ftmParams.retries);

    }

    /**
     * Builds only the config with the given retry count; ftmParams is left unset by this
     * constructor.
     */
    FileTransferManagerApiDriver(int retries) {
        fileTransferManagerConfig = new FileTransferManagerConfig();
        fileTransferManagerConfig.setMaxRestApiRetries(retries);
    }

    /**
     * Shutdown FileTransferManager
     */
    public void shutDownFileTransferManager() {
        // Requires a manager from a successful authenticate(); the operations call this on their
        // exit paths after login, so each such operation ends with the manager shut down.
        fileTransferManager.shutdown();
    }

    /**
     * Creates an instance of FileTransferManager and initializes it with the credentials and configuration provided
     *
     * @return boolean
     */
    public boolean authenticate() {

        // Key manager used both to turn a stored key back into the password and, when saving, to
        // store the password and write a new key.
        FTMKeyManager km = new FTMKeyManager();

        //Retrieve password using an encoded key if one was provided
        if( ftmParams.authkey != null ){
            // The stored key is decoded and used to fetch the password, which is then used unless
            // saveAuthKey forces the prompt below.
            ftmParams.password  = km.getPassword(FTMKeyManager.decodeKey(String.valueOf(ftmParams.authkey)).toCharArray());
        }
        
        //Prompt for the password if none is known or the key is to be saved
        if (ftmParams.password == null || ftmParams.saveAuthKey) {
            // Reads the password from the console without echo; this runs when no password is
            // known or when a key is to be saved, so saving always uses a freshly typed password.
            char[] password = System.console().readPassword("Enter your password: ");
            // Keeps a copy in ftmParams and then overwrites the array returned by readPassword
            // with spaces, so only the copy still holds the password characters.
            ftmParams.password = Arrays.copyOf(password, password.length);
            Arrays.fill(password, ' ');
        }

        try {
            
            // The password is written as a fixed mask; only the URL, service, identity domain and
            // user reach the log.
            cliLogger.log(LogLevel.FINE, "Auth Reuqest url: " + ftmParams.authUrl + ", service: " + ftmParams.service + ", identity domain: " + ftmParams.identityDomain + ", user: " + ftmParams.user + ", " + "password: XXXXX ");

            // A GUID user authenticates with user, password and URL alone; other users also need
            // the service name and identity domain.
            if (ftmParams.isGuidUser) {
                fileTransferManagerAuth = new FileTransferAuth(ftmParams.user, ftmParams.password, ftmParams.authUrl);
            }
            else {
                fileTransferManagerAuth = new FileTransferAuth(ftmParams.user, ftmParams.password, ftmParams.service, ftmParams.authUrl, ftmParams.identityDomain);

            }

            //Initialize FTM
            fileTransferManager = FileTransferManager.getDefaultFileTransferManager(fileTransferManagerAuth, fileTransferManagerConfig);

            // The key is saved only after the manager was built without an exception, so a failed
            // login leaves the stored key as it was.
            if(ftmParams.saveAuthKey){
                km.storePassword(ftmParams.password);
                // Writes the generated key to the properties file path shared with the CLI class;
                // a later run can pass it as authkey to skip the password prompt.
                km.saveKey(propFilePath, km.generateKey().toCharArray());
            }
            
            // Success here means the manager was constructed; the first real service call happens
            // in the calling operation.
            return true;

        } catch (ServiceException se) {

            // A failed login returns false, and every caller then returns right away, before
            // starting its progress thread or any transfer.
            ServiceExceptionLogger("authenticating", se);

            return false;
        } catch (Exception e) {
            ExceptionLogger(e.getMessage());
            return false;
        }
    }

    /**
     * Uploads a file or directory to the container specified.
     *
     * @param progressThread
     * @return boolean
     */
    public boolean upload(Thread progressThread) {

        // Logs the full parameter set at FINE level before any work begins.
        cliLogger.log(LogLevel.FINE, ftmParams.toString());

        // The segment size parameter is in megabytes; the L suffixes keep the product in long
        // arithmetic, e.g. 200 gives 200 × 1,048,576 = 209,715,200 bytes, while 2048 would
        // overflow an int.
        long segmentSize = ftmParams.segmentSize * 1024L * 1024L;

        // Local files are checked before authenticating, so a bad path fails without contacting
        // the service.
        List<File> files = validateFiles();

        if (files == null) {
            return false;
        }

        if (!authenticate()) {
            return false;
        }

        // The optional progress thread starts only after a successful login, and start() is
        // skipped if the thread is already running.
        if (progressThread != null) {
            if (!progressThread.isAlive()) {
                progressThread.start();
            }
        }

        CloudContainer container = null;
        UploadConfig uploadConfig = null;

        try {
            // The constructor rejects bad arguments with IllegalArgumentException; the message is
            // logged as a thread-count problem and the manager, already built by the login, is
            // shut down.
            uploadConfig = new UploadConfig(ftmParams.maxThreads, segmentSize, ftmParams.storageClass, ftmParams.segmentsContainer, ftmParams.overwrite);
        } catch (IllegalArgumentException ex) {
            ExceptionLogger("Thread Count: " + ex.getMessage());
            shutDownFileTransferManager();
            return false;
        }

        try {
            // A ServiceException here is only logged at FINEST, leaving container null, which the
            // checks below treat as the container not existing.
            container = fileTransferManager.getContainer(ftmParams.container);            
        } catch (ServiceException se) {
            //logging and otherwise ignoring the exception
            cliLogger.log(LogLevel.FINEST, "GET Container Exception ", se.getMessage());
        }

        // The encryption setting of an existing container must match the request: with the flag,
        // an existing container needs a non-empty encryption policy; without it, an existing
        // container must have none. A missing container is created, encryption-enabled, only when
        // the flag is set.
        if (ftmParams.ssencryption) {
            if (container == null) {
                //if encryption flag on, create new container.
                fileTransferManager.createSSEEnabledContainer(ftmParams.container, ftmParams.storageClass);
            }
            //If container already exists it must be configured for encryption.
            else {                
                // A null or empty policy string counts as not encrypted.
                if( container.getServerSideEncryptionPolicy() == null || container.getServerSideEncryptionPolicy().isEmpty()){
                    cliLogger.log(LogLevel.ERROR, "Container [" + ftmParams.container + "] already exists and it is NOT configured for encryption."
                                + " Try a new container or one that is configured for encryption.");
                    shutDownFileTransferManager();
                    return false;
                }
            }
        }
        //without encryption the container must not be encryption enabled
        else{
            //if container already exists and is an encryption enabled container, warn the user to create a new container
            if( container != null && container.getServerSideEncryptionPolicy() != null && !container.getServerSideEncryptionPolicy().isEmpty()){
                cliLogger.log(LogLevel.ERROR, "Container [" + ftmParams.container + "] already exists and it is configured for encryption."
                            + " Try a new container or one that is not configured for encryption.");
                shutDownFileTransferManager();
                return false;
            }
        }

        //Does not allow directories with Multiple files
        if (files.size() > 1) {
            // More than one file can only come from a comma-separated list, and validateFiles has
            // already rejected directories in such a list.
            return uploadMultipleFiles(uploadConfig, files);
        } else {
            //If its a File with only one element in the list
            if (files.get(0).isDirectory()) {
                // A single directory goes to the asynchronous directory upload; a single file
                // falls through to the synchronous upload below.
                return uploadDirectory(uploadConfig, files.get(0));
            }

        }

        //Single File Upload
        cliLogger.log(LogLevel.INFO, "Uploading file: " + ftmParams.fileName + " to container: " + ftmParams.container);

        try {
            long startTime = System.currentTimeMillis();
            // Uploads the file to destinationObjectName in the container; the state of the
            // returned TransferResult decides success.
            TransferResult uploadResult = fileTransferManager.upload(uploadConfig, ftmParams.container, ftmParams.destinationObjectName, files.get(0));
            long endTime = System.currentTimeMillis();

            // Any state other than Completed returns false without a log line of its own.
            if (!uploadResult.getState().equals(TransferState.Completed)) {
                return false;
            } else {
                cliLogger.log(LogLevel.INFO, "File successfully uploaded: " + ftmParams.fileName);
                // The rate uses the local file length over the wall-clock time around the upload
                // call, e.g. 10,485,760 bytes in 5,000 ms gives 10,240 KB over 5 s = 2,048 KB/s.
                cliLogger.log(LogLevel.INFO, "Estimated Transfer Rate: " + getTransferRate(files.get(0).length(), (endTime - startTime)) + "KB/s");
                return true;
            }

        } catch (ObjectExists oe) {
            // An object that already exists is reported as skipped, yet the method still returns
            // false.
            cliLogger.log(LogLevel.INFO, ftmParams.fileName + " SKIPPED. It already exists in container: " + ftmParams.container);
            return false;
        } catch (ServiceException se) {

            ServiceExceptionLogger("uploading files", se);

            return false;
        } catch (Exception e) {
            ExceptionLogger(e.getMessage());
            return false;
        } finally {
            // Runs on every path out of the try, including the returns inside it.
            shutDownFileTransferManager();
        }
    }

    /**
     * Downloads a file or directory from the container specified.
     *
     * @param progressThread
     * @return boolean
     */
    public boolean download(Thread progressThread) {

        // Unlike upload, no local check comes first; login happens before any path handling.
        if (!authenticate()) {
            return false;
        }

        if (progressThread != null) {
            if (!progressThread.isAlive()) {
                progressThread.start();
            }
        }

        //Directory download request
        if (ftmParams.directory) {

            // A bare name without a separator is made absolute against the working directory, e.g.
            // out run from /home/u becomes /home/u/out on a Unix-style system; paths that contain
            // a separator are left as given.
            if (!ftmParams.outputFilePath.contains(File.separator)) {
                ftmParams.outputFilePath = Paths.get("").toAbsolutePath() + File.separator + ftmParams.outputFilePath;
            }

            File file = new File(ftmParams.outputFilePath);

            // mkdir creates only the last path element and returns false when it already exists or
            // its parent is missing, so a directory download needs a fresh target directory.
            if (!file.mkdir()) {
                cliLogger.log(LogLevel.ERROR, "Could not create directory: " + ftmParams.outputFilePath);
                shutDownFileTransferManager();
                return false;
            } else {
                // downloadDirectory shuts the manager down itself in its own finally block.
                return downloadDirectory(file);
            }
        }

        // Same normalization as in the directory case, applied to the single-file target path.
        if (!ftmParams.outputFilePath.contains(File.separator)) {
            ftmParams.outputFilePath = Paths.get("").toAbsolutePath() + File.separator + ftmParams.outputFilePath;
        }

        File file = new File(ftmParams.outputFilePath);
        DownloadConfig downloadConfig = null;

        try {
            // Only the single-file path sets the thread count from the parameters;
            // downloadDirectory uses a default config.
            downloadConfig = new DownloadConfig(ftmParams.maxThreads);
        } catch (IllegalArgumentException ex) {
            ExceptionLogger("Thread Count: " + ex.getMessage());
            shutDownFileTransferManager();
            return false;
        }

        //only download objects that have been restored
        downloadConfig.setDownloadRestoredObjectOnly(true);

        //Individual file download
        cliLogger.log(LogLevel.INFO, "Downloading file: " + ftmParams.fileName);
        try {

            long startTime = System.currentTimeMillis();
            // Downloads object fileName from the container into the local file; the state of the
            // returned result decides success.
            TransferResult downloadResult = fileTransferManager.download(downloadConfig, ftmParams.container, ftmParams.fileName, file);
            long endTime = System.currentTimeMillis();

            if (downloadResult.getState().equals(TransferState.Completed)) {
                cliLogger.log(LogLevel.INFO, "File successfully downloaded to: " + ftmParams.outputFilePath);
                // The rate is taken from the size of the local file that was written, over the
                // time around the download call.
                cliLogger.log(LogLevel.INFO, "Estimated Transfer Rate: " + getTransferRate(file.length(), (endTime - startTime)) + "KB/s");
            } else {
                // A failure reports the HTTP status code and message carried by the result.
                cliLogger.log(LogLevel.ERROR, "Download Failed - result code: " + downloadResult.getHttpStatusCode() + ", message: " + downloadResult.getMessage());
                return false;
            }

            return true;

        }
        catch (ServiceException se) {

            ServiceExceptionLogger("downloading files", se);

            return false;
        } catch (Exception e) {

            ExceptionLogger(e.getMessage());
            return false;
        } finally {
            shutDownFileTransferManager();
        }
    }

    /**
     * Handles uploading a directory to the cloud with a listener to provide feedback.
     *
     * @param uploadConfig
     * @param dir
     * @return boolean
     */
    private boolean uploadDirectory(UploadConfig uploadConfig, File dir) {

        //reset to 0.
        dataSize = 0;

        // The listener is attached to the config before the task starts, so per-file events from
        // this transfer reach it.
        uploadConfig.setTransferProgressListener(new TransferProgressListener() {
            @Override
            public void progressUpdateReceived(TransferProgressEvent event) {

                // Only completed files add to dataSize, so skipped and failed files do not affect
                // the reported rate.
                if (event.getEventType().equals(TransferEventType.TRANSFER_COMPLETED_EVENT)) {

                    cliLogger.log(LogLevel.INFO, "File uploaded: " + event.getTransferResult().getFileName());

                    //get the size of the file that has been uploaded and accumulate it
                    File f = new File(event.getTransferResult().getAbsoluteFilePath());
                    // The size is read from the local file at the result's absolute path.
                    dataSize += f.length();

                } else if (event.getEventType().equals(TransferEventType.TRANSFER_SKIPPED_EVENT)) {

                    cliLogger.log(LogLevel.INFO, "File skipped: " + event.getTransferResult().getFileName());
                    cliLogger.log(LogLevel.FINE, event.getTransferResult().getMessage());

                } else if (event.getEventType().equals(TransferEventType.TRANSFER_FAILED_EVENT)) {

                    cliLogger.log(LogLevel.INFO, "File failed: " + event.getTransferResult().getFileName());
                    cliLogger.log(LogLevel.FINE, event.getTransferResult().getMessage());

                }                            
                // Flushing after each event pushes the log line to the console as each file
                // finishes rather than when the buffer fills.
                consoleHandler.flush();
            }
        });

        cliLogger.log(LogLevel.INFO, "Uploading directory: " + ftmParams.fileName + " to container: " + ftmParams.container);
        try {

            long startTime = System.currentTimeMillis();
            // Objects are named under destinationObjectName plus the platform separator, e.g.
            // backup becomes the prefix backup/ on a Unix-style system.
            TransferTask<MultiFileTransferResult> uploadTask = fileTransferManager.uploadDirectoryAsync(uploadConfig, ftmParams.container, ftmParams.destinationObjectName + File.separatorChar, dir, true);
            // The summary counts and the rate below come from the result obtained from this task.
            MultiFileTransferResult uploadResult = uploadTask.getResult();
            // Attempted counts completed plus failed; skipped files are reported separately and
            // left out, e.g. 5 completed, 1 failed and 2 skipped shows 6 attempted.
            cliLogger.log(LogLevel.INFO, "File(s) attempted: " + (uploadResult.getCompletedTransferResults().size() + uploadResult.getFailedTransferResults().size()));
            cliLogger.log(LogLevel.INFO, "File(s) succeeded: " + uploadResult.getCompletedTransferResults().size());
            cliLogger.log(LogLevel.INFO, "File(s) skipped: " + uploadResult.getSkippedTransferResults().size() + ". See Log for details.");
            cliLogger.log(LogLevel.INFO, "File(s) failed: " + uploadResult.getFailedTransferResults().size() + ". See Log for details.");
            long endTime = System.currentTimeMillis();
            // dataSize now holds the bytes of every completed file, summed by the listener.
            cliLogger.log(LogLevel.INFO, "Estimated Transfer Rate: " + getTransferRate(dataSize, (endTime - startTime)) + "KB/s");

        } catch (ServiceException se) {
            ServiceExceptionLogger("uploading directory", se);
            return false;
        } catch (Exception e) {
            ExceptionLogger(e.getMessage());
            return false;
        } finally {
            shutDownFileTransferManager();
        }

        // True means the directory task produced a result, even if some files failed or were
        // skipped.
        return true;

    }

    /**
     * Handles uploading multiple files to the cloud with a listener to provide feedback.
     *
     * @param uploadConfig
     * @param files
     * @return boolean
     */
    private boolean uploadMultipleFiles(UploadConfig uploadConfig, List<File> files) {

        // Same listener logic as uploadDirectory: completed files add their local length to
        // dataSize, and skipped and failed files are logged with their detail message at FINE.
        uploadConfig.setTransferProgressListener(new TransferProgressListener() {
            @Override
            public void progressUpdateReceived(TransferProgressEvent event) {

                if (event.getEventType().equals(TransferEventType.TRANSFER_COMPLETED_EVENT)) {

                    cliLogger.log(LogLevel.INFO, "File uploaded: " + event.getTransferResult().getFileName());

                    //get the size of the file that has been uploaded and accumulate it
                    File f = new File(event.getTransferResult().getAbsoluteFilePath());
                    dataSize += f.length();

                } else if (event.getEventType().equals(TransferEventType.TRANSFER_SKIPPED_EVENT)) {

                    cliLogger.log(LogLevel.INFO, "File skipped: " + event.getTransferResult().getFileName());
                    cliLogger.log(LogLevel.FINE, event.getTransferResult().getMessage());

                } else if (event.getEventType().equals(TransferEventType.TRANSFER_FAILED_EVENT)) {

                    cliLogger.log(LogLevel.INFO, "File failed: " + event.getTransferResult().getFileName());
                    cliLogger.log(LogLevel.FINE, event.getTransferResult().getMessage());
                }
                
                consoleHandler.flush();
            }
        });

        // Each local file becomes one transfer entry in this list.
        List<FileObjectTransferConfig> fileTransfers = new LinkedList<>();

        for (File file : files) {
            // The object name is the file's base name, so the local directory part is dropped,
            // e.g. /tmp/data/a.txt is stored as a.txt.
            fileTransfers.add(new FileObjectTransferConfig(file, file.getName()));
        }

        cliLogger.log(LogLevel.INFO, "Uploading file: " + ftmParams.fileName + " to container: " + ftmParams.container);

        try {
            long startTime = System.currentTimeMillis();
            // All entries go into one asynchronous task whose combined result feeds the summary
            // below.
            TransferTask<MultiFileTransferResult> uploadTask = fileTransferManager.uploadMultipleFilesAsync(uploadConfig, ftmParams.container, fileTransfers);
            MultiFileTransferResult uploadResult = uploadTask.getResult();
            cliLogger.log(LogLevel.INFO, "File(s) attempted: " + (uploadResult.getCompletedTransferResults().size() + uploadResult.getFailedTransferResults().size()));
            cliLogger.log(LogLevel.INFO, "File(s) succeeded: " + uploadResult.getCompletedTransferResults().size());
            // Same counting as the directory upload: skipped files are reported apart from the
            // attempted total.
            cliLogger.log(LogLevel.INFO, "File(s) skipped: " + uploadResult.getSkippedTransferResults().size() + "\nSee Log for details");
            cliLogger.log(LogLevel.INFO, "File(s) failed: " + uploadResult.getFailedTransferResults().size() + "\nSee Log for details");
            long endTime = System.currentTimeMillis();
            cliLogger.log(LogLevel.INFO, "Estimated Transfer Rate: " + getTransferRate(dataSize, (endTime - startTime)) + "KB/s");

        } catch (ServiceException se) {
            ServiceExceptionLogger("uploading files", se);
            return false;
        } catch (Exception e) {
            ExceptionLogger(e.getMessage());
            return false;
        } finally {
            shutDownFileTransferManager();
        }

        // True once the task produced a result, whatever the per-file outcomes.
        return true;

    }

    /**
     * Handles downloading a directory from the cloud with a listener to provide feedback.
     *
     * @param destDir
     * @return boolean
     */
    private boolean downloadDirectory(File destDir) {
        // Default config: no thread count from the parameters and no restored-only setting, unlike
        // the single-file download.
        DownloadConfig downloadConfig = new DownloadConfig();

        boolean result = false;

        //reset to 0.
        dataSize = 0;

        // Handles only completed and failed events; any other event logs nothing but still flushes
        // the console.
        downloadConfig.setTransferProgressListener(new TransferProgressListener() {
            @Override
            public void progressUpdateReceived(TransferProgressEvent event) {

                if (event.getEventType().equals(TransferEventType.TRANSFER_COMPLETED_EVENT)) {

                    cliLogger.log(LogLevel.INFO, "File downladed: " + event.getTransferResult().getFileName());

                    //get the size of the file that has been downloaded and accumulate it
                    File f = new File(event.getTransferResult().getAbsoluteFilePath());
                    // Adds the size of the local file just written to the running total.
                    dataSize += f.length();

                } else if (event.getEventType().equals(TransferEventType.TRANSFER_FAILED_EVENT)) {
                    cliLogger.log(LogLevel.INFO, "File failed: " + event.getTransferResult().getFileName());
                    cliLogger.log(LogLevel.FINE, event.getTransferResult().getMessage());
                }
                consoleHandler.flush();
            }
        });

        try {

            cliLogger.log(LogLevel.INFO, "Downloading files with path: " + ftmParams.fileName + " from container: " + ftmParams.container);

            //If file has wild card at the end take it out if present and download everything in the objects under this directory.
            if (ftmParams.fileName.endsWith("*")) {
                ftmParams.fileName = ftmParams.fileName.substring(0, ftmParams.fileName.length() - 1);
            }

            long startTime = System.currentTimeMillis();

            // Downloads the objects under the fileName prefix into destDir.
            TransferTask<MultiFileTransferResult> downloadTask = fileTransferManager.downloadDirectoryAsync(downloadConfig, ftmParams.container, ftmParams.fileName, destDir);
            MultiFileTransferResult downloadResult = downloadTask.getResult();
            // Attempted is again completed plus failed.
            cliLogger.log(LogLevel.INFO, "Files Attempted: " + (downloadResult.getCompletedTransferResults().size() + downloadResult.getFailedTransferResults().size()) + "\nFiles Downloaded: " + downloadResult.getCompletedTransferResults().size() + "\nFiles Failed: " + downloadResult.getFailedTransferResults().size());
            long endTime = System.currentTimeMillis();
            cliLogger.log(LogLevel.INFO, "Estimated Transfer Rate: " + getTransferRate(dataSize, (endTime - startTime)) + "KB/s");
            cliLogger.log(LogLevel.FINE, "Download Completed. State:" + downloadResult.toString());
            // Set only after the summary is logged; the catch paths return false directly.
            result = true;

        } catch (ServiceException se) {
            ServiceExceptionLogger("downloading directory", se);
            return false;
        } catch (Exception e) {
            ExceptionLogger(e.getMessage());
            return false;
        } finally {
            shutDownFileTransferManager();
        }

        return result;

    }

    /**
     * Restores an object from the cloud, or reports its restore status
     *
     * @return boolean
     */
    public boolean restore() {

        if (!authenticate()) {
            return false;
        }

        // statusOnly only queries an existing restore job; otherwise a new restore is requested.
        if (ftmParams.statusOnly) {

            cliLogger.log(LogLevel.INFO, "Getting Restore status: " + ftmParams.fileName);

            try {
                // Reads the object's restore job and logs its status and completion percentage.
                ObjectRestoreJob restoreJob = fileTransferManager.getObjectRestoreJob(ftmParams.container, ftmParams.fileName);
                cliLogger.log(LogLevel.INFO, "Restore Status: " + restoreJob.getJobStatus().toString() + " Restore Percentage: " + restoreJob.getCompletedPercentage() + "%");
            } catch (ServiceException se) {
                ServiceExceptionLogger("getting restore status", se);
                return false;
            } catch (Exception e) {

                // An exception without a message, or a NullPointerException (no restore job status),
                // is reported with a fixed hint about archived state.
                if (e.getMessage() == null || e instanceof NullPointerException) {
                    ExceptionLogger("Could not get Restore Status. File may be in archived state.");
                } else {
                    ExceptionLogger(e.getMessage());
                }

                return false;

            } finally {
                shutDownFileTransferManager();
            }

            // Reached only when the status query and its log line ran without an exception.
            return true;
        }

        cliLogger.log(LogLevel.INFO, "Restoring object: " + ftmParams.fileName);

        try {

            // Requests the restore and logs the job's status and percentage as returned by the
            // call.
            ObjectRestoreJob restoreJob = fileTransferManager.restoreObject(ftmParams.container, ftmParams.fileName);
            cliLogger.log(LogLevel.INFO, "Restore Status: " + restoreJob.getJobStatus().toString() + " Restore Percentage: " + restoreJob.getCompletedPercentage() + "%");
        } catch (ServiceException se) {
            ServiceExceptionLogger("restoring object", se);
            return false;
        } catch (Exception e) {
            ExceptionLogger(e.getMessage());
            return false;
        } finally {
            // The manager is shut down whether or not the restore request succeeded.
            shutDownFileTransferManager();
        }

        return true;

    }

    /**
     * Delete either an object or container from the cloud based on whether or not the filename is specified
     *
     * @param progressThread
     * @return boolean
     */
    public boolean delete(Thread progressThread) {

        // The output path is made absolute in the same way as for downloads, before the login.
        if (!ftmParams.outputFilePath.contains(File.separator)) {
            ftmParams.outputFilePath = Paths.get("").toAbsolutePath() + File.separator + ftmParams.outputFilePath;
        }
        
        if (!authenticate()) {
            return false;
        }

        if (progressThread != null) {
            if (!progressThread.isAlive()) {
                progressThread.start();
            }
        }

        try {
            //No filename was specified - delete the container and contents.
            if (ftmParams.fileName.length() == 0) {

                // An empty file name means the target is the container itself; force selects
                // forceDeleteContainer, and otherwise the plain deleteContainer call is used.
                if (ftmParams.force) {
                    fileTransferManager.forceDeleteContainer(ftmParams.container);
                } else {
                    fileTransferManager.deleteContainer(ftmParams.container);
                }

                cliLogger.log(LogLevel.INFO, "Container successfully deleted: " + ftmParams.container);

            } else {

                // With a file name, only that object is deleted and the container stays.
                fileTransferManager.deleteObject(ftmParams.container, ftmParams.fileName);

                cliLogger.log(LogLevel.INFO, "Object successfully deleted: " + ftmParams.fileName);

            }

            return true;

        } catch (ServiceException se) {
            ServiceExceptionLogger("deleting", se);
            return false;
        } catch (Exception e) {
            ExceptionLogger(e.getMessage());
            return false;
        } finally {
            // The shutdown also follows a failed delete.
            shutDownFileTransferManager();
        }
    }

    /**
     * List containers in the cloud based on user specified filters.
     * Supports listing all containers in the cloud with the --all flag which keeps listing while a full page of results is returned.
     *
     * @return boolean
     */
    public boolean listContainers() {

        List<String> containers;
        cliLogger.log(LogLevel.FINE, ftmParams.toString());

        if (!authenticate()) {
            return false;
        }

        try {

            cliLogger.log(LogLevel.FINE, "Listing containers...");

            // Filters come straight from the parameters; the user's marker applies to the first
            // request only.
            ListContainersRequestConfig listContainersRequestConfig = new ListContainersRequestConfig();
            listContainersRequestConfig.setPrefix(ftmParams.prefix);
            listContainersRequestConfig.setDelimiter(ftmParams.delimiter);
            listContainersRequestConfig.setMarker(ftmParams.marker);
            listContainersRequestConfig.setEndMarker(ftmParams.endMarker);
            // A limit of zero or less leaves the request's own default in place.
            if (ftmParams.limit > 0) {
                listContainersRequestConfig.setLimit(ftmParams.limit);
            }

            // An empty marker means no page has been read yet, so the first request keeps the
            // user's marker.
            String marker = "";

            // The loop ends at the first page shorter than MAX_LISTING_SIZE. For example, 25,000
            // containers with --all take three requests returning 10,000, 10,000 and 5,000 names.
            // With a limit of 100, no page is ever full, so only one request is made.
            do {

                if (!marker.isEmpty()) {
                    listContainersRequestConfig.setMarker(marker);
                }

                containers = fileTransferManager.listContainers(listContainersRequestConfig);

                for (String container : containers) {
                    // Each name is logged on its own INFO line as its page arrives.
                    cliLogger.log(LogLevel.INFO, container);
                }

                // The next request starts after the last name of this page; a page with one or no
                // names leaves the marker unchanged.
                if (containers.size() > 1) {
                    marker = containers.get(containers.size() - 1);
                }

                // A page of exactly MAX_LISTING_SIZE names may not be the last one, so without
                // --all the user is given its last name to pass as --marker.
                if (containers.size() == MAX_LISTING_SIZE && !ftmParams.listAll) {
                    cliLogger.log(LogLevel.INFO, "There may be more items to be listed in your query since you have reached the maximum listing limit. You can get all of your items with the --all flag which will span multiple requests. OR specify --marker with the following value to get remaining items: " + marker);
                }

            } while (containers.size() == MAX_LISTING_SIZE && ftmParams.listAll);

            return true;

        } catch (ServiceException se) {
            ServiceExceptionLogger("listing containers", se);
            return false;
        } catch (Exception e) {
            ExceptionLogger(e.getMessage());
            return false;
        } finally {
            shutDownFileTransferManager();
        }
    }

    /**
     * List objects in the specified container  with user specified filters.
     * Supports listing all objects in the container with the --all flag which keeps listing while a full page of results is returned.
     *
     * @return boolean
     */
    public boolean listObjects() {

        List<String> objects;

        cliLogger.log(LogLevel.FINE, ftmParams.toString());

        if (!authenticate()) {
            return false;
        }

        cliLogger.log(LogLevel.FINE, "Listing objects in container: " + ftmParams.container);

        try {
            // Same filters and paging as listContainers, scoped to ftmParams.container.
            ListObjectsRequestConfig listObjectsRequestConfig = new ListObjectsRequestConfig();
            listObjectsRequestConfig.setPrefix(ftmParams.prefix);
            listObjectsRequestConfig.setDelimiter(ftmParams.delimiter);
            listObjectsRequestConfig.setMarker(ftmParams.marker);
            listObjectsRequestConfig.setEndMarker(ftmParams.endMarker);
            if (ftmParams.limit > 0) {
                listObjectsRequestConfig.setLimit(ftmParams.limit);
            }

            // Paging marker, empty until a page has been read.
            String marker = "";

            do {

                if (!marker.isEmpty()) {
                    listObjectsRequestConfig.setMarker(marker);
                }

                objects = fileTransferManager.listObjects(ftmParams.container, listObjectsRequestConfig);

                for (String object : objects) {
                    cliLogger.log(LogLevel.INFO, (object));
                }

                // The last object name of a page becomes the starting point of the next request.
                if (objects.size() > 1) {
                    marker = objects.get(objects.size() - 1);
                }

                // A full page of 10,000 names without --all prints the continuation hint with that
                // marker.
                if (objects.size() == MAX_LISTING_SIZE && !ftmParams.listAll) {
                    cliLogger.log(LogLevel.INFO, "There may be more items to be listed in your query since you have reached the maximum listing limit. You can get all of your items with the --all flag which will span multiple requests. OR specify --marker with the following value to get remaining items: " + marker);
                }
            } while (objects.size() == MAX_LISTING_SIZE && ftmParams.listAll);

            return true;

        } catch (ServiceException se) {
            ServiceExceptionLogger("listing objects", se);
            return false;
        } catch (Exception e) {
            ExceptionLogger(e.getMessage());
            return false;
        } finally {
            shutDownFileTransferManager();
        }

    }

    /**
     * Retrieves Metadata about the account
     *
     * @return boolean
     */
    public boolean describeAccount() {

        CloudAccount account;

        cliLogger.log(LogLevel.FINE, ftmParams.toString());

        if (!authenticate()) {
            return false;
        }

        cliLogger.log(LogLevel.FINE, "describing account...");

        try {

            // One account fetch supplies every field printed below.
            account = fileTransferManager.getAccount();

            String archivePolicy;

            // A missing archive policy is printed as N/A; the georeplication policy is printed as
            // returned.
            if (account.getMetadata().getPolicyArchive() == null) {
                archivePolicy = "N/A";
            } else {
                archivePolicy = account.getMetadata().getPolicyArchive();
            }

            cliLogger.log(LogLevel.INFO, "                 Name: " + account.getName());
            cliLogger.log(LogLevel.INFO, "      Container Count: " + account.getContainerCount());
            cliLogger.log(LogLevel.INFO, "         Object Count: " + account.getObjectCount());
            cliLogger.log(LogLevel.INFO, "           Bytes Used: " + account.getBytesUsed());
            cliLogger.log(LogLevel.INFO, "          Bytes Quota: " + account.getMetadata().getQuotaBytes());
            cliLogger.log(LogLevel.INFO, "       Archive Policy: " + archivePolicy);
            cliLogger.log(LogLevel.INFO, "Georeplication Policy: " + account.getMetadata().getPolicyGeoreplication());

            //Dump Custom Metadata (if any)
            AccountMetadata metadata = account.getMetadata();

            // The custom metadata block prints only when the map is non-null and non-empty.
            if (metadata.getCustomMetadata() != null && metadata.getCustomMetadata().size() > 0) {
                cliLogger.log(LogLevel.INFO, "\nCustom Metadata");
                cliLogger.log(LogLevel.INFO, "---------------");

                for (String key : metadata.getCustomMetadata().keySet()) {
                    // Each custom entry prints as key: value on its own line.
                    cliLogger.log(LogLevel.INFO, key + ": " + metadata.getCustomMetadata().get(key));
                }
            }

        } catch (ServiceException se) {
            ServiceExceptionLogger("describing account", se);
            return false;
        } catch (Exception e) {
            ExceptionLogger(e.getMessage());
            return false;
        } finally {
            shutDownFileTransferManager();
        }

        return true;

    }

    /**
     * Retrieves Metadata about the container
     *
     * @return boolean
     */
    public boolean describeContainer() {

        CloudContainer cloudContainer;

        cliLogger.log(LogLevel.FINE, ftmParams.toString());

        if (!authenticate()) {
            return false;
        }

        cliLogger.log(LogLevel.FINE, "describing container: " + ftmParams.container);

        try {

            // A null container is reported as not found, yet the method still returns true.
            cloudContainer = fileTransferManager.getContainer(ftmParams.container);

            if (cloudContainer == null) {
                cliLogger.log(LogLevel.ERROR, "Container not found: " + ftmParams.container);
            } else {
                cliLogger.log(LogLevel.INFO, "                  Name: " + cloudContainer.getName());
                cliLogger.log(LogLevel.INFO, "          Object Count: " + cloudContainer.getObjectCount());
                cliLogger.log(LogLevel.INFO, "            Bytes Used: " + cloudContainer.getBytesUsed());
                cliLogger.log(LogLevel.INFO, "         Storage Class: " + cloudContainer.getStorageClass());
                cliLogger.log(LogLevel.INFO, "         Creation Date: " + cloudContainer.getCreationDate());
                cliLogger.log(LogLevel.INFO, "         Last Modified: " + cloudContainer.getLastModifiedDate());

                // The encryption line appears only when a policy is present.
                if (cloudContainer.getServerSideEncryptionPolicy() != null) {
                    cliLogger.log(LogLevel.INFO, "Server Side Encryption: " + cloudContainer.getServerSideEncryptionPolicy());
                }

                //Dump Custom Metadata (if any)
                ContainerMetadata metadata = cloudContainer.getMetadata();

                if (metadata.getCustomMetadata() != null && metadata.getCustomMetadata().size() > 0) {
                    cliLogger.log(LogLevel.INFO, "\nCustom Metadata");
                    cliLogger.log(LogLevel.INFO, "---------------");

                    for (String key : metadata.getCustomMetadata().keySet()) {
                        cliLogger.log(LogLevel.INFO, key + ": " + metadata.getCustomMetadata().get(key));
                    }
                }

            }

        } catch (ServiceException se) {
            ServiceExceptionLogger("describing container", se);
            return false;
        } catch (Exception e) {
            ExceptionLogger(e.getMessage());
            return false;
        } finally {
            shutDownFileTransferManager();
        }

        return true;

    }

    /**
     * Retrieves Metadata about the object
     *
     * @return boolean
     */
    public boolean describeObject() {

        CloudObject cloudObject;

        cliLogger.log(LogLevel.FINE, ftmParams.toString());

        if (!authenticate()) {
            return false;
        }

        cliLogger.log(LogLevel.FINE, "describing object in container[" + ftmParams.container + "]: " + ftmParams.fileName);

        try {

            cloudObject = fileTransferManager.getObject(ftmParams.container, ftmParams.fileName);

            if (cloudObject == null) {
                cliLogger.log(LogLevel.ERROR, "Object not found in container: " + ftmParams.container);
            } else {
                cliLogger.log(LogLevel.INFO, "          Name: " + cloudObject.getName());
                cliLogger.log(LogLevel.INFO, "     Container: " + cloudObject.getContainer());
                cliLogger.log(LogLevel.INFO, "          ETag: " + cloudObject.getETag());
                cliLogger.log(LogLevel.INFO, "Content Length: " + cloudObject.getContentLength());
                cliLogger.log(LogLevel.INFO, "  Content Type: " + cloudObject.getContentType());
                cliLogger.log(LogLevel.INFO, " Last Modified: " + cloudObject.getLastModifiedDate());

                // The manifest line appears only when the manifest is non-empty, and the SLO line
                // only when isSLO() is true.
                if (cloudObject.getManifest() != null && !cloudObject.getManifest().isEmpty()) {
                    cliLogger.log(LogLevel.INFO, "      Manifest: " + cloudObject.getManifest());
                }
                if (cloudObject.isSLO()) {
                    cliLogger.log(LogLevel.INFO, "           SLO: True");
                }

                ObjectMetadata metadata = cloudObject.getObjectMetadata();

                if (metadata.getCustomMetadata() != null && metadata.getCustomMetadata().size() > 0) {
                    cliLogger.log(LogLevel.INFO, "\nCustom Metadata");
                    cliLogger.log(LogLevel.INFO, "---------------");

                    for (Map.Entry<String, String> entry : metadata.getCustomMetadata().entrySet()) {
                        cliLogger.log(LogLevel.INFO, entry.getKey() + ": " + entry.getValue());
                    }
                }

            }

        } catch (ServiceException se) {

            ServiceExceptionLogger("describing object", se);

            return false;
        } catch (Exception e) {
            // Any non-service exception is reported as the object not being found, followed by the
            // exception's message.
            ExceptionLogger("Object [" + ftmParams.fileName + "] Not Found in container: " + ftmParams.container + ". " + e.getMessage());
            return false;
        } finally {
            shutDownFileTransferManager();
        }

        return true;
    }

    /**
     * Updates Object Metadata
     * @return boolean
     */
    public boolean setObjectMetadata() {

        cliLogger.log(LogLevel.FINE, ftmParams.toString());

        if (!authenticate()) {
            return false;
        }

        //Update object metadata
        try {
            // Both maps must be present; otherwise the method returns false without logging, and
            // the finally block still shuts the manager down.
            if (ftmParams.custommetadata != null && ftmParams.metadata != null) {
                fileTransferManager.updateObjectMetadata(ftmParams.container, ftmParams.fileName, ftmParams.custommetadata, ftmParams.metadata);
            } else {
                return false;
            }

        } catch (ServiceException se) {
            ServiceExceptionLogger("Setting object metadata", se);
            return false;
        } catch (Exception e) {
            ExceptionLogger("Setting object metadata " + e.getMessage());
            return false;
        } finally {
            shutDownFileTransferManager();
        }

        //print updated metadata
        describeObject();

        // The describeObject call just before this logs in again, because the finally block
        // already shut the first manager down; its own result does not change this return value.
        return true;
    }

    /**
     * Updates Container Metadata
     * @return boolean
     */
    public boolean setContainerMetadata() {

        cliLogger.log(LogLevel.FINE, ftmParams.toString());

        if (!authenticate()) {
            return false;
        }

        //Update container metadata
        try {
            if (ftmParams.custommetadata != null && ftmParams.metadata != null) {
                // Same rule as for objects: both maps are required, or the method returns false
                // silently.
                fileTransferManager.updateContainerMetadata(ftmParams.container, ftmParams.custommetadata, ftmParams.metadata);
            } else {
                return false;
            }

        } catch (ServiceException se) {
            ServiceExceptionLogger("Setting container metadata", se);
            return false;
        } catch (Exception e) {
            ExceptionLogger("Setting container metadata " + e.getMessage());
            return false;
        } finally {
            shutDownFileTransferManager();
        }

        //print updated metadata
        describeContainer();

        // describeContainer, called just before, builds a fresh manager to print the updated
        // metadata.
        return true;
    }

    /**
     * Updates Account Metadata
     * @return boolean
     */
    public boolean setAccountMetadata() {

        cliLogger.log(LogLevel.FINE, ftmParams.toString());

        if (!authenticate()) {
            return false;
        }

        //Update account metadata
        try {
            if (ftmParams.custommetadata != null && ftmParams.metadata != null) {
                // Both maps are required here too; the account is taken from the login, so no name
                // is passed.
                fileTransferManager.updateAccountMetadata(ftmParams.custommetadata, ftmParams.metadata);
            } else {
                return false;
            }

        } catch (ServiceException se) {
            ServiceExceptionLogger("Setting account metadata", se);
            return false;
        } catch (Exception e) {
            ExceptionLogger("Setting account metadata " + e.getMessage());
            return false;
        } finally {
            shutDownFileTransferManager();
        }

        //print updated metadata
        describeAccount();

        // describeAccount, called just before, logs in again and prints the updated account view.
        return true;
    }

    /**
     * Method validates the files specified and produces cleaned up List<File> in case of upload multiple files/dir.
     *
     * @return List
     */
    private List<File> validateFiles() {

        // The result list, or null when any check fails; upload() stops on null.
        List<File> files = new LinkedList<>();

        //Try to resolve an array of FileNames
        if (ftmParams.fileName.contains(",")) {
            // Names are split on commas without trimming, so a.txt, b.txt looks for a file named
            // b.txt with a leading space; split drops trailing empty entries, so a.txt, yields one
            // name.
            String[] names = ftmParams.fileName.split(",");

            //check each file if it exists
            for (String name : names) {
                File file = new File(name);
                if (!file.exists()) {
                    cliLogger.log(LogLevel.ERROR, "File not found: " + name);
                    // The first missing file stops the whole check.
                    return null;
                }
                if (file.isDirectory()) {
                    // A comma-separated list may contain files only.
                    cliLogger.log(LogLevel.ERROR, "Directories cannot be specified with Files. [" + name + "] is a directory.");
                    return null;
                }

                files.add(file);
            }
        } else {
            //its either of a single File or single directory.
            File file = new File(ftmParams.fileName);

            // A single name may be a file or a directory; upload() chooses the path from the one
            // entry.
            if (!file.exists()) {
                cliLogger.log(LogLevel.ERROR, "File/Directory not found: " + ftmParams.fileName);
                return null;
            }

            //directories are taken care in upload()
            files.add(file);
        }

        return files;

    }

    /**
     * Calculates the transfer rate (KB/s)
     *
     * @param fileSize
     * @param delta
     * @return the rate in KB/s, or "-- " if it or the time taken is not positive
     */
    private String getTransferRate(long fileSize, long delta) {
        String rate = "-- ";

        //calculate KB/s
        int kbs = (int) ((fileSize / 1024.0) / (delta / 1000.0));
        // Bytes become KB and milliseconds become seconds before dividing, and the result is
        // truncated to whole KB/s, e.g. 2,097,152 bytes in 4,000 ms gives 2,048 KB over 4 s = 512.
        // Rates under 1 KB/s truncate to 0. A zero delta yields a double infinity or NaN, so the
        // delta check keeps those cases at --.
        if (kbs > 0 && delta > 0) {
            rate = "" + kbs;
        }

        return rate;
    }

    /**
     * Exception handler - Logs the exception to the console and log file using cliLogger
     *
     * @param msg
     * @param se
     */
    private void ServiceExceptionLogger(String msg, ServiceException se) {

        // Logs the operation name, the service message, the HTTP status code and the request id
        // (shown as Transaction Id) in one ERROR entry.
        cliLogger.log(LogLevel.ERROR, "Exception " + msg + ": " + se.getMessage() + "\n StatusCode: " + se.getHttpStatusCode() + "\nTransaction Id: " + se.getRequestId());

        if (se.getCause() != null) {
            // The underlying cause, when present, is logged as a separate ERROR line.
            cliLogger.log(LogLevel.ERROR, "cause " + se.getCause());
        }
    }

    /**
     * Handles generic exceptions
     *
     * @param msg
     */
    private void ExceptionLogger(String msg) {
        // A null message prints as Exception: null through string concatenation.
        cliLogger.log(LogLevel.ERROR, "Exception: " + msg);
    }

}
