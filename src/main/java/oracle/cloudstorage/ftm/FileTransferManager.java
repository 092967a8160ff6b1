package oracle.cloudstorage.ftm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.auth.IAuthReply;
import oracle.cloudstorage.api.auth.ReAuthOnResponseStatus;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.retry.RetryException;
import oracle.cloudstorage.ftm.exception.AuthenticationFailure;
import oracle.cloudstorage.ftm.exception.ClientException;
import oracle.cloudstorage.ftm.exception.FileTransferMangerShutdown;
import oracle.cloudstorage.ftm.exception.ServiceException;
import oracle.cloudstorage.ftm.internal.DefaultRetryStrategy;
import oracle.cloudstorage.ftm.internal.ExceptionUtils;
import oracle.cloudstorage.ftm.internal.FtmConfigParams;
import oracle.cloudstorage.ftm.internal.FtmSession;
import oracle.cloudstorage.ftm.internal.FtmSessionBuilder;
import oracle.cloudstorage.ftm.internal.InputValidationUtils;
import oracle.cloudstorage.ftm.internal.MetadataUtils;
import oracle.cloudstorage.ftm.internal.RestApiUtils;
import oracle.cloudstorage.ftm.model.CloudAccount;
import oracle.cloudstorage.ftm.model.CloudContainer;
import oracle.cloudstorage.ftm.model.CloudObject;
import oracle.cloudstorage.ftm.model.DeleteObjectsResult;
import oracle.cloudstorage.ftm.model.ListContainersRequestConfig;
import oracle.cloudstorage.ftm.model.ListObjectsRequestConfig;
import oracle.cloudstorage.ftm.model.ObjectRestoreJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* <p>
 * FileTransferManager class provides interface to OCS storage. Application can leverage APIs in this class to perform
 * various storage operations on cloud object storage.
 * </p>
 *  <p>
 *  Application can obtain the File Transfer Manager instance using factory method,FileTransferManager::getDefaultFileTransferManager.
 *  </p>
 *  <pre class= "brush: java">
 *
 *              FileTransferAuth fileTransferAuth = new FileTransferAuth.Builder()
 *                               .withTenantName("myServiceInstance")
 *                               .withIdentityDomain("myIdentityDomain")
 *                               .withServiceUrl("https://storage.example/usageStorageEndpoint/")
 *                               .withUserName("attlkshjdf")
 *                               .withPassword("xxxxxxxx")
 *                               .build();
 *
 *              ..
 * FileTransferManager ftm = FileTransferManager.getDefaultFileTransferManager(fileTransferAuth) ;
 * </pre>
 *
 * <p>When client application no longer requires the {@link FileTransferManager} instance it should be shut down using
 * {@link FileTransferManager#shutdown()} method. This releases all the resources held by the File Transfer Manager.
 * </p>
 */
public class FileTransferManager implements  CloudClient {

    static final Logger logger = LoggerFactory.getLogger(FileTransferManager.class);

    /**
     * Tasks reach this counter through getRequestCount. Orderly shutdown waits until it reads
     * zero.
     */
    private AtomicInteger requestCount = new AtomicInteger(0);


    /**
     * Declared but not read anywhere in this class; the cached version lives in apiVersion.
     */
    private static String version;
    private static final String API_VERSION_FILEPATH =
            "oracle/cloudstorage/ftm/api-version.txt";

/**
     * Authentication object containing the parameters for session authentication.
     */
    private FileTransferAuth fileTransferAuth;

    /**
     * Cached session for communicating with the service.
     */
    private ISession session;

    /**
     * Specifies whether the File Transfer Manager has been shut down.
     */
    private volatile boolean shutdown;

    /**
     * File Transfer Manager configuration
     */
    private FileTransferManagerConfig managerConfig;

    /**
     * API version number
     */
    private static String apiVersion;
    /**
     * Creates a new File Transfer Manager with the specified configuration
     *
     * @param managerConfig The configuration of File Transfer Manager.
     */
    private FileTransferManager(final FileTransferManagerConfig managerConfig)  {
        // A null config falls back to a default FileTransferManagerConfig, so managerConfig is
        // non-null after construction.
        if(managerConfig != null){
            this.managerConfig = managerConfig;
        }else
        {
            this.managerConfig = new FileTransferManagerConfig();
        }
        // A fixed pool of 100 threads shared by every transfer task and by the bulk delete calls.
        // Work beyond 100 concurrent tasks waits in the pool's unbounded queue instead of being
        // rejected.
        threadPool = Executors.newFixedThreadPool(FtmConfigParams.FTM_DEFAULT_MAX_THREADS);
    }

    /**
     * Package-private so that task classes in this package can reach the pool.
     */
    ExecutorService getThreadPool() {
        return threadPool;
    }

    AtomicInteger getRequestCount() {
        return requestCount;
    }

    /**
     * Created the thread pool on FileTransferManager instance creation
     */
    private ExecutorService threadPool;


    /**
     * Static File Transfer Manager instance, the setFileTransferAuth method can be called to set a new credential
     */
    private static volatile FileTransferManager instance = null;

    /**
     * <p>
     * FileTransferManager can only be instantiated via factory method - this method. A reference for this
     * object is returned from factory method. Hence, this can be used for any future operations. A session with
     * the target storage service is created for the given authentication details.
     *
     * @param fileTransferAuth: Authentication details for FTM. See {@link FileTransferAuth}
     * @return File Transfer Manager instance.
     * @throws ClientException : Provides the client side issues to application.
     * @throws ServiceException : Provides information about service side issues to application.
     */
    public static FileTransferManager getDefaultFileTransferManager(final FileTransferAuth fileTransferAuth)
            throws ClientException, ServiceException {
        return getDefaultFileTransferManager( fileTransferAuth, null);

    }
    /**
     * Returns the session of the most recent successful authentication on this instance. It is
     * null until one has succeeded.
     */
    public ISession getSession() {
        return session;
    }

    /**
     * <p>
     * FileTransferManager can only be instantiated via factory method - this method. A reference for this
     * object is returned from factory method. Hence, this can be used for any future operations. A session with
     * the target storage service is created for the given authentication details.
     *
     * @param fileTransferAuth: Authentication details for FTM. See {@link FileTransferAuth}
     * @param managerConfig: FTM configuration. See {@link FileTransferManagerConfig}
     * @return File Transfer Manager instance.
     * @throws ClientException : Provides the client side issues to application.
     * @throws ServiceException : Provides information about service side issues to application.
     */
    public static FileTransferManager getDefaultFileTransferManager(final FileTransferAuth fileTransferAuth,
                                                                        final FileTransferManagerConfig managerConfig)
            throws ClientException, ServiceException {
        // Double-checked creation of the shared instance. A missing or shut-down instance is
        // replaced under the class lock, so concurrent callers build only one new manager. The
        // volatile field lets threads that skip the lock see the fully built reference. A
        // shut-down manager is never reused; the next call after shutdown gets a fresh one with a
        // new thread pool.
        if (instance == null || instance.shutdown) {
            synchronized (FileTransferManager.class) {
                if (instance == null || instance.shutdown) {
                    // The API version is read and cached before the first instance is built, so it
                    // is logged when a manager is first created.
                    getApiVersion();
                    instance = new FileTransferManager(managerConfig);
                }
            }
        }
        // This is a reference comparison, so the config is swapped only when a different object is
        // passed. Passing null keeps the current config. Because the instance is shared, a new
        // config here changes behaviour for every caller, including tasks already queued.
        if (managerConfig != null
                && ((instance.getFileTransferManagerConfig() != managerConfig))) {
            instance.setFileTransferManagerConfig(managerConfig);
        }
        // Every call authenticates again and replaces the session on the shared instance, even
        // when the instance already existed. All holders of the instance then use the session
        // created by the most recent call.
        instance.setFileTransferAuth(fileTransferAuth);
        return instance;
    }

    public FileTransferManagerConfig getFileTransferManagerConfig() {
        return managerConfig;
    }

    /**
     * Set the FileTransferManagerConfig
     *
     * @param managerConfig: Manager configuration. See {@link FileTransferManagerConfig}
     */
    public void setFileTransferManagerConfig(final FileTransferManagerConfig managerConfig) {
        this.managerConfig = managerConfig;
    }


    /**
     * Set the FileTransferAuth
     * @param fileTransferAuth: Authentication details for FTM. See {@link FileTransferAuth}
     * @throws ClientException : Provides the client side issues to application.
     * @throws ServiceException : Provides information about service side issues to application.
     */
    public void setFileTransferAuth(final FileTransferAuth fileTransferAuth)
            throws ClientException, ServiceException {
        this.fileTransferAuth = fileTransferAuth;
        // The auth field is set before the session is built. If getSession throws, the new auth is
        // kept but the previous session stays in place. The session uses this instance's current
        // config, so a config swapped in by the factory applies to this authentication.
        this.session = getSession(fileTransferAuth,managerConfig);
    }

    /**
     * Upload a file from local disk to Cloud Object Storage.
     * This is a blocking call.
     *
     * @param containerName - Container name in Cloud Object Storage.
     * @param objectName    - Object name; the file name is used when null or empty.
     * @param file          - File object on local disk to upload to object storage.
     * @param uploadConfig :The configuration that the user wants to apply to this transfer operation. See {@link UploadConfig}
     */
    public TransferResult upload(final UploadConfig uploadConfig, final String containerName, final String objectName,
                                    final File file )
            throws ClientException, ServiceException {

        TransferResult result = null;
        try {
            TransferTask<TransferResult> uploadTask = uploadAsync(uploadConfig, containerName, objectName, file);
            result = uploadTask.getResult();
        } catch (ClientException ce) {
            // Only ClientException goes through throwRootCause. A ServiceException from getResult
            // propagates unchanged. If throwRootCause returns without throwing, the method returns
            // null.
            ExceptionUtils.throwRootCause(ce);
        }

        return result;
    }

    /**
     * Asynchronously upload a file from local disk to Cloud Object Storage. This is a non-blocking call.
     *
     * @param containerName - Container name in Cloud Object Storage.
     * @param objectName    - Object name; the file name is used when null or empty.
     * @param file          - File object on local disk to upload to object storage.
     * @param uploadConfig  - The configuration that the user wants to apply to this transfer operation. See {@link UploadConfig}
     * @return TransferTask TransferTask object. Application can call TransferTask::getResult to get TransferResult.
     * TransferResult has result in case of successful transfer.
     */
    public TransferTask<TransferResult> uploadAsync(final UploadConfig uploadConfig, final String containerName,
                                                    final String objectName, final File file)
            throws ClientException, ServiceException {

        // New work is rejected once shutdown has started. Tasks submitted before the flag was set
        // still run, or are interrupted by shutdownNow.
        checkForShutdown();

        String object = objectName;
        // A null or empty object name falls back to the file's own name. For example, uploading
        // /tmp/data/report.csv creates object "report.csv". In that case a null file throws
        // NullPointerException here, before anything is queued.
        if (objectName == null || objectName.isEmpty()) {
            object = file.getName();
        }

        Future<TransferResult> future =
                threadPool.submit(new FileUploadTask(this, uploadConfig, containerName, object, file, false));
        // Wraps the future. The caller blocks only when it asks the returned task for its result.
        return new TransferTask<>(future);
    }



    /**
     * Upload a list of files from local disk to Cloud Object Storage.
     * This is a blocking call.
     *
     * @param containerName - Container name in Cloud Object Storage.
     * @param fileObjectTransferConfigs - List of request for object and storage specific headers specific for object.
     * @param uploadConfig - The configuration that the user want to apply to this transfer operation. See {@link UploadConfig}
     * @return MultiFileTransferResult MultiFileTransferResult object.
     * @throws ClientException
     * @throws ServiceException
     */
    public MultiFileTransferResult uploadMultipleFiles(final UploadConfig uploadConfig, final String containerName,
                                                            final List<FileObjectTransferConfig> fileObjectTransferConfigs )
            throws ClientException, ServiceException {

        MultiFileTransferResult result = null;
        try {
            TransferTask<MultiFileTransferResult> transferTask = uploadMultipleFilesAsync(uploadConfig, containerName, fileObjectTransferConfigs);
            result = transferTask.getResult();
        } catch (ClientException ce) {
            ExceptionUtils.throwRootCause(ce);
        }

        return result;
    }

    /**
     * Asynchronous upload of list of files from local disk to Cloud Object Storage.
     *
     * @param containerName - Container name in Cloud Object Storage.
     * @param fileObjectTransferConfigs - List of request for object and storage specific headers specific for object.
     * @param uploadConfig - The configuration that the user want to apply to this transfer operation. See {@link UploadConfig}
     * @return TransferTask TransferTask object. Application can call TransferTask::getResult to get TransferResult.
     * @throws ClientException
     * @throws ServiceException
     */
    public TransferTask<MultiFileTransferResult> uploadMultipleFilesAsync(final UploadConfig uploadConfig, final String containerName,
                                                                          final List<FileObjectTransferConfig> fileObjectTransferConfigs)
                                                    throws ClientException, ServiceException {

        checkForShutdown();
        Future<MultiFileTransferResult> future = threadPool.submit(
                new MultiFileUploadTask(this, uploadConfig, containerName, fileObjectTransferConfigs, false));
        return new TransferTask<>(future);
    }


    /**
     * This is a blocking call. The method uploads the files of a local directory to objects under the specified
     * object prefix inside of the specified container.
     *
     * @param containerName       - Container name in Cloud Object Storage.
     * @param objectPrefix - Prefix for the names of the uploaded objects.
     * @param filePath - Base path to upload the files.
     * @param recursive - Whether subdirectories are included.
     * @param uploadConfig - The configuration that the user want to apply to this transfer operation. See {@link UploadConfig}
     * @return MultiFileTransferResult MultiFileTransferResult object. Application can identify failures here.
     * @throws ClientException
     * @throws ServiceException
     */
    public MultiFileTransferResult uploadDirectory(final UploadConfig uploadConfig, final String containerName,
                                                   final String objectPrefix,
                                                   final File filePath,
                                                   final boolean recursive) throws ClientException, ServiceException {

        MultiFileTransferResult result = null;
        try {
            TransferTask<MultiFileTransferResult> transferTask = uploadDirectoryAsync(uploadConfig, containerName, objectPrefix, filePath, recursive);
            result =  transferTask.getResult();
        } catch (ClientException ce) {
            ExceptionUtils.throwRootCause(ce);
        }

        return result;
    }

    /**
     * Asynchronous upload of all files from local disk to Cloud Object Storage.
     *
     * @param containerName - Container name in Cloud Object Storage.
     * @param objectPrefix - Prefix for the names of the uploaded objects.
     * @param filePath - Base path to upload the files.
     * @param recursive - Whether subdirectories are included.
     * @param uploadConfig - The configuration that the user want to apply to this transfer operation. See {@link UploadConfig}
     * @return TransferTask TransferTask object. Application can call TransferTask::getResult to get TransferResult.
     * @throws ClientException
     * @throws ServiceException
     */
    public TransferTask<MultiFileTransferResult> uploadDirectoryAsync(final UploadConfig uploadConfig, final String containerName,
                                                                      final String objectPrefix,
                                                                      final File filePath,
                                                                      final boolean recursive) throws ClientException, ServiceException {
        checkForShutdown();
        Future<MultiFileTransferResult> future = threadPool.submit(
                new DirectoryUploadTask(this, uploadConfig, containerName, objectPrefix, filePath, recursive));
        return new TransferTask<>(future);
    }


    /**
     * Download a file from the cloud Object Storage to local disk.
     * <p>
     * This is a blocking call. Callers are blocked until the download operation completes.
     *
     * @param containerName - Container name in Cloud Object Storage.
     * @param objectName    - The name of the object on Cloud Object Storage.
     * @param toFile        - The file on local disk to download content to.
     * @param downloadConfig:the configuration that the user want to apply to this transfer operation. See {@link DownloadConfig}
     * @return TransferResult object containing the details of successful transfer.
     * @throws ClientException
     * @throws ServiceException
     */
    public TransferResult download(final DownloadConfig downloadConfig, final String containerName, final String objectName,
                                               final File toFile )
            throws ClientException, ServiceException {

        TransferResult result = null;
        try {
            TransferTask<TransferResult> downloadTask = downloadAsync(downloadConfig,containerName, objectName, toFile);
            result = downloadTask.getResult();
        } catch (ClientException ce) {
            ExceptionUtils.throwRootCause(ce);
        }

        return result;
    }
    /**
     * Download a file from the cloud object storage to local disk.
     *
     * This is a non-blocking call. The returned TransferTask allows callers
     * to interact with the download operation before it completes. Use getResult()
     * method to get TransferResult.
     *
     * @param containerName - Container name in Cloud Object Storage.
     * @param objectName    - The name of the object on Cloud Object Storage.
     * @param toFile        - The file on local disk to download content to.
     * @param downloadConfig: the configuration that the user want to apply to this transfer operation. See {@link DownloadConfig}
     * @return TransferTask TransferTask object. Application can call TransferTask::getResult to get TransferResult.
     * TransferResult has result in case of successful transfer.
     * @throws ClientException
     * @throws ServiceException
     */
    public TransferTask<TransferResult> downloadAsync(final DownloadConfig downloadConfig, final String containerName,
                                                      final String objectName,
                                                      final File toFile) throws ClientException, ServiceException {
        checkForShutdown();
        Future<TransferResult> future =
                threadPool.submit(new FileDownloadTask(this,downloadConfig, containerName,
                        objectName, toFile, false));
        return new TransferTask<>(future);
    }

    /**
     *  Download all files (from object) from cloud object storage to local disk.
     * This is a blocking call. The call returns only when download is complete.
     *
     * @param containerName - Container name in Cloud Object Storage.
     * @param fileObjectTransferConfigs - List of request for object and storage specific headers specific for object.
     * @param downloadConfig - The configuration that the user wants to apply to this transfer operation. See {@link DownloadConfig}
     * @return MultiFileTransferResult MultiFileTransferResult object.
     * @throws ClientException
     * @throws ServiceException
     */
    public MultiFileTransferResult downloadMultipleFiles(final DownloadConfig downloadConfig, final String containerName,
                                                                 final List<FileObjectTransferConfig> fileObjectTransferConfigs)
            throws ClientException, ServiceException {

        MultiFileTransferResult result = null;
        try {
            TransferTask<MultiFileTransferResult> transferTask = downloadMultipleFilesAsync(downloadConfig, containerName, fileObjectTransferConfigs);
            result = transferTask.getResult();
        } catch (ClientException ce) {
            ExceptionUtils.throwRootCause(ce);
        }

        return result;
    }

    /**
     *
     * Asynchronously download all files (from object) from cloud object storage to local disk.
     * @param containerName - Container name in Cloud Object Storage.
     * @param fileObjectTransferConfigs - List of request for object and storage specific headers specific for object.
     * @param downloadConfig - The configuration that the user want to apply to this transfer operation. See {@link DownloadConfig}
     * @return TransferTask TransferTask object. Application can call TransferTask::getResult to get TransferResult.
     * @throws ClientException
     * @throws ServiceException
     */
    public TransferTask<MultiFileTransferResult> downloadMultipleFilesAsync(final DownloadConfig downloadConfig, final String containerName,
                                                                            final List<FileObjectTransferConfig> fileObjectTransferConfigs)
            throws ClientException, ServiceException {
            checkForShutdown();
            Future<MultiFileTransferResult> future = threadPool.submit(new MultiFileDownloadTask(this,downloadConfig, containerName,
                                    fileObjectTransferConfigs, false));
            return new TransferTask<>(future);
    }
    /**
     * This is a blocking call. The method download all files relative to virtual directory.
     *
     * @param containerName  - Container name in Cloud Object Storage
     * @param objectPrefix   - For example, specifying a prefix of “myapp/logs” will download all objects from
     *                      the “myapp/logs” virtual directory from cloud storage. downloaded files will under
     *                      destinationDirectory directory and with relative path from “myapp/logs”
     * @param destinationDirectory - Base directory path where all files will be downloaded.
     * @param downloadConfig: the configuration that the user wants to apply to this transfer operation. See {@link DownloadConfig}
     * @return MultiFileTransferResult - object. Application can identify failures here.
     * @throws ClientException
     * @throws ServiceException
     */
    public MultiFileTransferResult downloadDirectory(final DownloadConfig downloadConfig, final String containerName,
                                                     final String objectPrefix, final File destinationDirectory)
            throws ClientException, ServiceException {

        MultiFileTransferResult result = null;
        try {
            TransferTask<MultiFileTransferResult> transferTask = downloadDirectoryAsync(downloadConfig, containerName, objectPrefix, destinationDirectory);
            result = transferTask.getResult();
        } catch (ClientException ce) {
            ExceptionUtils.throwRootCause(ce);
        }

        return result;
    }

    /**
     * Asynchronously downloads all files from the cloud Object Storage to local disk
     * under the specified directory.
     * @param containerName - Container name in Cloud Object Storage
     * @param objectPrefix - Base prefix to download objects from cloud object storage.
     * @param destinationDirectory - Base directory path where all files will be downloaded.
     * @param downloadConfig: the configuration that the user want to apply to this transfer operation. See {@link DownloadConfig}
     * @return TransferTask TransferTask object. Application can call TransferTask::getResult to get TransferResult.
     * @throws ClientException
     * @throws ServiceException
     */
    public TransferTask<MultiFileTransferResult> downloadDirectoryAsync(final DownloadConfig downloadConfig, final String containerName,
                                                                    final String objectPrefix, final File destinationDirectory)
            throws ClientException, ServiceException {
            checkForShutdown();
        Future<MultiFileTransferResult> future = threadPool.submit(new DirectoryDownloadTask(this, downloadConfig,containerName, objectPrefix,
                                destinationDirectory, false));
        return new TransferTask<>(future);
    }

    /**
     * Shuts down the FileTransferManager instance and releases all resources.
     * It performs an orderly shutdown. Instead of aborting the  upload/download requests in progress immediately,
     * it allows the requests to complete. However, new requests are not accepted.
     */
    public void shutdown() {
        // Only the first caller runs the shutdown steps. A caller that arrives while shutdown is
        // in progress, or afterwards, returns at once without waiting for completion.
        if (!shutdown) {

            synchronized (this)  {
                if (shutdown) {
                    return;
                }
                logger.info("Shutdown started for FileTransferManager ...");
                // The flag is set before waiting. From then on checkForShutdown rejects new
                // submissions while the work already in flight drains.
                shutdown = true;
            }
            // This polls the request counter once a second until it reaches zero. Tasks reach the
            // counter through getRequestCount. An interrupt during the sleep is printed and the
            // wait continues.
            waitForAllRequestsToComplete();

            // The pool stops accepting work, then queued and running tasks get up to one day to
            // finish. If the wait is interrupted, shutdown goes on to close the session anyway.
            threadPool.shutdown();
            try {
                threadPool.awaitTermination(1L, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The session is closed only after the pool has drained, so tasks still running keep a
            // usable session.
            if(session != null){
                session.close();
            }
            logger.info("Shutdown completed for FileTransferManager." );
        }
    }

    /**
     * Immediately shuts down the File Transfer Manager and releases all resources.
     * <p>
     * File Transfer Manager will be shutdown immediately.  Current running transfer tasks will be aborted immediately
     * and will not complete. If the File Transfer Manager is already shut down, this method won't do anything.
     */
    public void shutdownNow() {
        if (!shutdown) {
            synchronized (this) {
                if (shutdown) {
                    return;
                }
                shutdown = true;
                logger.info("Shutdown started for FileTransferManager ...");
            }

            // shutdownNow interrupts running tasks and drops queued ones; the list of tasks that
            // never started is discarded. There is no wait, so the session is closed while
            // interrupted tasks may still be unwinding.
            threadPool.shutdownNow();
            if(session != null){
                session.close();
            }
            logger.info("Shutdown completed for FileTransferManager." );
        }
    }

    /**
     * Gets new instance of session.
     *
     * @return the authenticated session object
     * @throws ClientException : Provides the client side issues to application.
     * @throws AuthenticationFailure : Authentication with the service was rejected.
     */
    private static ISession getSession(final FileTransferAuth fileTransferAuth, final FileTransferManagerConfig managerConfig)
            throws ClientException, AuthenticationFailure {
        IAuthReply authReply = null;
        ISession session = null;
        try {
            // A new session is built on every call, using the manager's current config, and is
            // returned to replace the cached one.
            FtmSession ftmSession = new FtmSession(managerConfig);
            session = new FtmSessionBuilder(ftmSession).session();

            // The identity-domain form of the user is used only when both service name and
            // identity domain are non-null and non-empty. With just one of them set, the call
            // falls through to the plain user form.
            if(fileTransferAuth.getServiceName() != null && !fileTransferAuth.getServiceName().isEmpty()
                    && fileTransferAuth.getIdentityDomain() != null && !fileTransferAuth.getIdentityDomain().isEmpty()) {
                // Authenticate with identity.
                 authReply = session.auth()
                    .retry(new DefaultRetryStrategy(managerConfig))
                    .keepAlive(new ReAuthOnResponseStatus(Status.UNAUTHORIZED)) //auto-reauth on 401 failures
                    .url(fileTransferAuth.getServiceUrl())
                    .user(fileTransferAuth.getServiceName(), fileTransferAuth.getIdentityDomain(), fileTransferAuth.getUser())
                    .password(new String(fileTransferAuth.getAuthPassword()))
                    .send();
            }else {
                 authReply = session.auth()
                        .retry(new DefaultRetryStrategy(managerConfig))
                        .keepAlive(new ReAuthOnResponseStatus(Status.UNAUTHORIZED)) //auto-reauth on 401 failures
                        .url(fileTransferAuth.getServiceUrl())
                        .user(fileTransferAuth.getUser())
                        .password(new String(fileTransferAuth.getAuthPassword()))
                        .send();
            }


            // The full reply is logged only at trace level, since it may carry request details.
            logger.trace(authReply.toString());
            // On an unsuccessful reply the session is closed before anything is thrown, so a
            // failed login leaves no open session. A 401 becomes AuthenticationFailure. Any other
            // status is converted to a ServiceException and logged.
            if (!authReply.isSuccessful()) {
                session.close();
                getApiVersion();
                logger.trace(authReply.getContext().buildDetailedMessage());
                if (authReply.getStatus().equals(Status.UNAUTHORIZED)) {
                    logger.error("Authentication Failure! - verify your account information." +
                            ExceptionUtils.getTransDetails(authReply.getContext().buildDetailedMessage()));
                    throw new AuthenticationFailure();
                }

                ServiceException se = RestApiUtils.convertToServiceException(authReply);
                logger.error(se.toStringForLogging());
                throw se;
            }
        } catch (RetryException | InterruptedException e) {
            session.close();
            RestApiUtils.processRESTApiExecException(e);
        } catch (ServiceException |  AuthenticationFailure e) {
            throw e;
        } catch (Exception e) {
            if (session != null) {
                session.close();
            }
            logger.trace(e.toString());
            throw new ClientException(
                    "Failed to create an API session with cloud storage service. " +
                            ExceptionUtils.getRootCauseMessage(e), e);
        }

        return session;
    }

    /**
     * The version is loaded lazily and cached. On an IOException the cache stays null, so the next
     * call tries to read the resource again.
     */
    public static String getApiVersion() {
        if(apiVersion != null) {
            return apiVersion;
        }
        synchronized (FileTransferManager.class) {
            if(apiVersion == null) {
                StringBuilder ver = new StringBuilder();
                Properties prop = new Properties();
                ClassLoader cl = FileTransferManager.class.getClassLoader();
                try (InputStream input = cl.getResourceAsStream(API_VERSION_FILEPATH)) {
                    prop.load(input);
                    String major = prop.getProperty("major");
                    String minor = prop.getProperty("minor");
                    String release = prop.getProperty("release");
                    String build = prop.getProperty("build");
                    String timestamp = prop.getProperty("timestamp");
                    ver.append(major + "." + minor + "." + release);
                    // The version is cached before build and timestamp are appended, so the
                    // returned value carries only the three numeric parts. For example, major=2,
                    // minor=1, release=0 and build=15 caches "2.1.0" and logs "2.1.0 Build#15". A
                    // missing property appears as "null" in its position.
                    apiVersion = ver.toString();
                    if (build != null) {
                        ver.append(" Build#" + build);
                    }
                    if(timestamp != null) {
                        ver.append(" TS:" + timestamp);
                    }
                    logger.info("File Transfer Manager API version: "+ ver.toString());

                } catch (IOException ex) {
                    logger.trace(ex.getMessage());
                    logger.info("Unable to get API version.");

                }
            }
            return apiVersion;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs shutdownNow when the object is collected. If the manager is already shut down this
        // does nothing.
        shutdownNow();
    }

    /**
     * Only the async entry points call this check. The container, object and metadata calls below
     * go straight to the session without it.
     */
    private void checkForShutdown() throws FileTransferMangerShutdown
    {
        if(shutdown) {
            // This is thrown for all async calls after either shutdown method has set the flag.
            // Nothing is submitted to the pool.
            throw new FileTransferMangerShutdown();
        }
    }
    private void waitForAllRequestsToComplete() {
        while(requestCount.intValue() != 0){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean objectExists(final String containerName, final String objectName) throws ClientException, ServiceException {
        // Names are validated first, so invalid input fails before any request uses the session.
        InputValidationUtils.validateContainerName(containerName);
        InputValidationUtils.validateObjectName(objectName);

        return RestApiUtils.objectExists(managerConfig, session, containerName, objectName);
    }

    @Override
    public CloudContainer createContainer(final String containerName, final CloudStorageClass cloudStorageClass) throws ClientException, ServiceException {
        InputValidationUtils.validateContainerName(containerName);
        return RestApiUtils.createContainer(managerConfig, session, containerName, cloudStorageClass, false);
    }

    @Override
    public CloudObject getObject(final String containerName, final String objectName) throws ClientException, ServiceException {
        InputValidationUtils.validateContainerName(containerName);
        InputValidationUtils.validateObjectName(objectName);
        return RestApiUtils.getObject(managerConfig, session, containerName, objectName);
    }

    @Override
    public boolean containerExists(final String containerName) throws ClientException, ServiceException {
        InputValidationUtils.validateContainerName(containerName);
        return RestApiUtils.containerExists(managerConfig, session, containerName);
    }

    @Override
    public List<String> listContainers() throws ClientException, ServiceException {
        return RestApiUtils.listContainers(managerConfig, session);
    }

    @Override
    public List<String> listContainers(final ListContainersRequestConfig listContainersRequestConfig )
            throws ClientException, ServiceException {
        // The request config is validated before the request is built, so an invalid config fails
        // without any call to the service.
        InputValidationUtils.validateListContainersRequestConfig(listContainersRequestConfig);
        return RestApiUtils.listContainers(managerConfig, session, listContainersRequestConfig);
    }

    @Override
    public void deleteContainer(final String containerName) throws ClientException, ServiceException {
        InputValidationUtils.validateContainerName(containerName);
        RestApiUtils.deleteContainer(managerConfig, session, containerName);
    }

    @Override
    public CloudContainer getContainer(final String containerName) throws ClientException, ServiceException {
        InputValidationUtils.validateContainerName(containerName);
        return RestApiUtils.getContainer(managerConfig, session, containerName);
    }

    @Override
    public void deleteObject(final String containerName, final String objectName) throws ClientException, ServiceException {
        InputValidationUtils.validateContainerName(containerName);
        InputValidationUtils.validateObjectName(objectName);
        RestApiUtils.deleteObject(managerConfig, session, containerName, objectName);
    }

    @Override
    public ObjectRestoreJob restoreObject(final String containerName, final String objectName)
            throws ClientException, ServiceException {
        InputValidationUtils.validateContainerName(containerName);
        InputValidationUtils.validateObjectName(objectName);
        return RestApiUtils.restoreObject(managerConfig, session, containerName, objectName);
    }


    @Override
    public List<String> listObjects(final String containerName) throws ClientException, ServiceException {
        InputValidationUtils.validateContainerName(containerName);
        // Passes null as the request config. The overload below forwards the caller's config
        // without validating it, unlike listContainers.
        return  RestApiUtils.listObjects(managerConfig, session, containerName, null);
    }

    @Override
    public List<String> listObjects(final String containerName, final ListObjectsRequestConfig listObjectsRequestConfig)
            throws ClientException, ServiceException {
        InputValidationUtils.validateContainerName(containerName);
        return RestApiUtils.listObjects(managerConfig, session, containerName, listObjectsRequestConfig);
    }

    @Override
    public CloudAccount getAccount() throws ClientException, ServiceException {
        return RestApiUtils.getAccount(managerConfig, session);
    }

    @Override
    public ObjectRestoreJob getObjectRestoreJob(final String containerName, final String objectName)
            throws ClientException, ServiceException {
        InputValidationUtils.validateContainerName(containerName);
        InputValidationUtils.validateObjectName(objectName);
        return RestApiUtils.getObjectRestoreJob(managerConfig, session, containerName, objectName);
    }

    @Override
    public DeleteObjectsResult deleteObjects(final String containerName, final List<String> objectNames)
            throws ClientException, ServiceException {
        InputValidationUtils.validateContainerName(containerName);
        // Bulk delete runs on the transfer pool, so it competes with running transfers for the
        // same 100 threads.
        return RestApiUtils.deleteObjects(managerConfig, session, containerName, objectNames, threadPool);

    }

    @Override
    public CloudContainer createSSEEnabledContainer(final String containerName,
                                                    final CloudStorageClass cloudStorageClass) throws ClientException, ServiceException {
        InputValidationUtils.validateContainerName(containerName);
        // Same call as createContainer; the only difference is the last argument, true here and
        // false there.
        return RestApiUtils.createContainer(managerConfig, session, containerName, cloudStorageClass, true);
    }

    @Override
    public void forceDeleteContainer(final String containerName) throws ClientException, ServiceException {
        InputValidationUtils.validateContainerName(containerName);
        // Like deleteObjects, this hands the transfer pool to RestApiUtils and shares its threads
        // with transfers.
        RestApiUtils.forceDeleteContainer(managerConfig, session, containerName, threadPool);
    }

    @Override
    public void setObjectMetadata(final String containerName,
                                  final String objectName,
                                  final Map<String, String> customMetadata,
                                  final Map<String, String> systemMetadata)
                                        throws ClientException, ServiceException {
        InputValidationUtils.validateContainerName(containerName);
        InputValidationUtils.validateObjectName(objectName);
        InputValidationUtils.validateObjectMetadataInput(customMetadata, systemMetadata);

        // Validation runs on the caller's maps, and the request receives the results of
        // MetadataUtils.cloneMetadata rather than the caller's own maps.
        RestApiUtils.setObjectMetadata(managerConfig,session, containerName, objectName,
                MetadataUtils.cloneMetadata(customMetadata), MetadataUtils.cloneMetadata(systemMetadata));
    }

    @Override
    public void updateObjectMetadata(final String containerName,
                                     final String objectName,
                                     final Map<String, String> customMetadata,
                                     final Map<String, String> systemMetadata)
            throws ClientException, ServiceException {
        InputValidationUtils.validateContainerName(containerName);
        InputValidationUtils.validateObjectName(objectName);
        InputValidationUtils.validateObjectMetadataInput(customMetadata, systemMetadata);

        RestApiUtils.updateObjectMetadata(managerConfig,session, containerName, objectName,
                MetadataUtils.cloneMetadata(customMetadata), MetadataUtils.cloneMetadata(systemMetadata));
    }

    @Override
    public void updateContainerMetadata(final String containerName,
                                        final Map<String, String> customMetadata,
                                        final Map<String, String> systemMetadata)
            throws ClientException, ServiceException {
        InputValidationUtils.validateContainerName(containerName);
        InputValidationUtils.validateObjectMetadataInput(customMetadata, systemMetadata);

        RestApiUtils.updateContainerMetadata(managerConfig, session, containerName,
                MetadataUtils.cloneMetadata(customMetadata), MetadataUtils.cloneMetadata(systemMetadata));
    }

    @Override
    public void updateAccountMetadata(final Map<String, String> customMetadata,
                                        final Map<String, String> systemMetadata)
            throws ClientException, ServiceException {

        InputValidationUtils.validateObjectMetadataInput(customMetadata, systemMetadata);

        RestApiUtils.updateAccountMetadata(managerConfig, session,
                MetadataUtils.cloneMetadata(customMetadata), MetadataUtils.cloneMetadata(systemMetadata));
    }
}
