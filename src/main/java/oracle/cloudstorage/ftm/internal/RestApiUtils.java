/*
 * Wraps a storage REST session in static helpers for account, container and object calls. Each
 * helper builds a request on the given ISession with a retry strategy from the config and
 * URI-encodes container and object names. It then sends the request and turns a failed reply into
 * a ServiceException, or into a narrower exception such as ObjectNotFound or ContainerNotFound,
 * through convertToServiceException. Failures from the retry layer go through
 * convertRESTApiExecExceptionToServiceEx instead, and successful replies have their headers mapped
 * into CloudAccount, CloudContainer and CloudObject models. Larger flows build on these calls:
 * bulk and forced deletes, SLO manifest upload and copy, and archive restore, which restores an
 * SLO manifest before its segments. The class keeps no mutable state; only static constants are
 * shared.
 */
package oracle.cloudstorage.ftm.internal;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.json.JsonArray;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.delete.IDeleteContainerReply;
import oracle.cloudstorage.api.delete.IDeleteObjectReply;
import oracle.cloudstorage.api.get.IGetAccountReply;
import oracle.cloudstorage.api.get.IGetContainerReply;
import oracle.cloudstorage.api.get.IGetRequestBuilder;
import oracle.cloudstorage.api.head.IHeadAccountReply;
import oracle.cloudstorage.api.head.IHeadContainerReply;
import oracle.cloudstorage.api.head.IHeadObjectReply;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.post.IPostContainerReply;
import oracle.cloudstorage.api.post.IPostObjectReply;
import oracle.cloudstorage.api.put.IPutContainerReply;
import oracle.cloudstorage.api.put.IPutObjectReply;
import oracle.cloudstorage.api.queryparam.QueryParam;
import oracle.cloudstorage.api.retry.RetryException;
import oracle.cloudstorage.ftm.ArchiveRestoreStatus;
import oracle.cloudstorage.ftm.CloudStorageClass;
import oracle.cloudstorage.ftm.FileTransferManagerConfig;
import oracle.cloudstorage.ftm.exception.ClientException;
import oracle.cloudstorage.ftm.exception.ContainerNotEmpty;
import oracle.cloudstorage.ftm.exception.ContainerNotFound;
import oracle.cloudstorage.ftm.exception.ForceDeleteContainerException;
import oracle.cloudstorage.ftm.exception.NotAnArchiveContainer;
import oracle.cloudstorage.ftm.exception.ObjectNotFound;
import oracle.cloudstorage.ftm.exception.ServiceException;
import oracle.cloudstorage.ftm.model.AccountMetadata;
import oracle.cloudstorage.ftm.model.CloudAccount;
import oracle.cloudstorage.ftm.model.CloudContainer;
import oracle.cloudstorage.ftm.model.CloudObject;
import oracle.cloudstorage.ftm.model.ContainerMetadata;
import oracle.cloudstorage.ftm.model.DeleteObjectsResult;
import oracle.cloudstorage.ftm.model.ListContainersRequestConfig;
import oracle.cloudstorage.ftm.model.ListObjectsRequestConfig;
import oracle.cloudstorage.ftm.model.ObjectMetadata;
import oracle.cloudstorage.ftm.model.ObjectRestoreJob;
import oracle.cloudstorage.ftm.model.RestoreJobStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers only; every call receives the config and session as arguments, so nothing here
 * ties a caller to one session.
 */
public class RestApiUtils {

	static final Logger logger = LoggerFactory.getLogger(DownloadFile.class);
	/**
	 * Used in two ways: as the listing limit when forceDeleteContainer empties a container, and in
	 * getObjects as the page size, where a page with fewer ids than this is taken as the last one.
	 */
	static final int MAX_OBJECTS_LISTED = 10000;
	static final int MAX_PUT_RETRIES = 2;
	static final int MAX_CLIENT_RETRY_ATTEMPTS = 3;
	/**
	 * Reply headers with these names are left out when other headers are copied into system
	 * metadata. The match is exact and case-sensitive against the keys as the reply map returns
	 * them.
	 */
	private static final String[] transactionHeaders = {"connection", "date", "x-trans-id", "server"};
	private static final List<String> TRANS_STD_HEADERS = Arrays.asList(transactionHeaders);
	
	/**
	 * Sent on container PUT when server-side encryption is requested, and read back in lower case
	 * in getContainer.
	 */
	static final String CONTAINER_METADATA_SSE_POLICY_HEADER_KEY = "X-Server-Side-Encryption";
	static final String CONTAINER_METADATA_SSE_POLICY_NONE = "NONE";
	static final String CONTAINER_METADATA_SSE_POLICY_BASE_ENCRYPTION = "BASE_ENCRYPTION";
	

	/**
	 * Never returns normally, because it always throws. Callers inside catch blocks still need a
	 * following return statement, such as return null, to satisfy the compiler.
	 */
	public static void processRESTApiExecException(final Exception e) throws ServiceException {
	    throw convertRESTApiExecExceptionToServiceEx(e);
	}
	
	/**
	 * Returns the exception rather than throwing it, so doSloManifestPut can keep it as the last
	 * error and retry. A RetryException carries named details: when its status detail is present,
	 * the status name is mapped through Status.valueOf to its numeric code and paired with the
	 * trans-id and message. A status detail whose text is "null" means no HTTP status was
	 * captured, so only the root-cause message is kept. Any other exception also yields a
	 * root-cause-only ServiceException.
	 */
	public static ServiceException convertRESTApiExecExceptionToServiceEx(final Exception e) throws ServiceException {
		logger.trace("REST API execution exception: ", e);

		if(e instanceof RetryException) {
			String status = ExceptionUtils.getRetryExceptionDetail((RetryException)e, "status");
			String message = ExceptionUtils.getRetryExceptionDetail((RetryException)e, "message");
			String txId = ExceptionUtils.getRetryExceptionDetail((RetryException)e, "trans-id");
			String exMessage = ExceptionUtils.getTransDetails(((RetryException) e).getMessage());
			logger.error(exMessage);
			
			if (!status.equals("null"))
				return new ServiceException(Status.valueOf(status).getStatusCode(), txId, message);
			else
				return new ServiceException(ExceptionUtils.getRootCauseMessage(e));
		} 
		
		logger.error(ExceptionUtils.getRootCauseMessage(e));
		return new ServiceException(ExceptionUtils.getRootCauseMessage(e));
		     
	}
	
	/**
	 * HEAD on the account itself, with no container or object. On success the storage URL and the
	 * reply headers are mapped into a CloudAccount; a failed reply becomes a ServiceException
	 * carrying the HTTP status.
	 */
	public static CloudAccount getAccount(FileTransferManagerConfig managerConfig, ISession session) throws ServiceException {
		try {
			final IHeadAccountReply headAccountReply = session.head().
					retry(new DefaultRetryStrategy(managerConfig)).send();
			if(headAccountReply.isSuccessful()) {
				return getAccount(headAccountReply.getContext().getStorageUrl(), headAccountReply);
			} else {
				logger.trace("HEAD detailed message:" + headAccountReply.getContext().buildDetailedMessage());
				throw convertToServiceException(headAccountReply);
			}
		} catch(RetryException | InterruptedException e) {
			// Always throws, so this null is never returned to a caller.
			processRESTApiExecException(e);
			return null;
		}
	}
	
	/**
	 * The account name is the last path segment of the storage URL; for a URL ending in /v1/myacct
	 * the name is myacct. The bytes-used, object-count and container-count headers must be
	 * present, since Long.parseLong throws NumberFormatException on null. The quota,
	 * georeplication and archive-policy headers are optional and are set only when present.
	 */
	private static CloudAccount getAccount(String storageUrl, IHeadAccountReply headAccountReply) {
		
		final CloudAccount cloudAccount = new CloudAccount();
		
		cloudAccount.setName(storageUrl.substring(storageUrl.lastIndexOf('/') + 1));
		cloudAccount.setLastModifiedDate(getDateFromHeaderValue(
				headAccountReply.getHeader("x-last-modified-timestamp")));
		cloudAccount.setBytesUsed(
				Long.parseLong(headAccountReply.getHeader("x-account-bytes-used")));
		cloudAccount.setObjectCount(
				Long.parseLong(headAccountReply.getHeader("x-account-object-count")));
		cloudAccount.setContainerCount(
				Long.parseLong(headAccountReply.getHeader("x-account-container-count")));
				
		final AccountMetadata metadata = cloudAccount.getMetadata();

		if(headAccountReply.getHeader("x-account-meta-quota-bytes") != null)
			metadata.setQuotaBytes(Long.parseLong(
				headAccountReply.getHeader("x-account-meta-quota-bytes")));
		if(headAccountReply.getHeader("x-account-meta-policy-georeplication") != null)
			metadata.setPolicyGeoreplication(
				headAccountReply.getHeader("x-account-meta-policy-georeplication"));
		if(headAccountReply.getHeader("x-account-meta-policy-archive") != null)
			metadata.setPolicyArchive(
				headAccountReply.getHeader("x-account-meta-policy-archive"));
		
		metadata.setCustomMetadata(getAccountCustomMetadata(headAccountReply.getHeaders()));
		
		
		return cloudAccount;
	}
	
	/**
	 * Keeps every x-account-meta- header except the three already mapped into typed
	 * AccountMetadata fields. Keys keep their prefix, and the prefix match is case-sensitive.
	 */
	private static Map<String, String> getAccountCustomMetadata(final Map<String, String> metadata) {
		final Map<String, String> customMetadata = new HashMap<String, String>();
		for( Map.Entry<String, String> entry : metadata.entrySet()) {
			String key = entry.getKey();
			if(key.startsWith("x-account-meta-")) {
				if(!key.equals("x-account-meta-quota-bytes") &&
						!key.equals("x-account-meta-policy-georeplication") &&
						!key.equals("x-account-meta-policy-archive")) {
					customMetadata.put(key, entry.getValue());
				} 				
			} 
		}
		return customMetadata;
	}
	
	
	/**
	 * Normalizes the custom keys under the x-account-meta- prefix and then POSTs them. Nothing is
	 * read from the account first, so this sends only the given entries and does not merge them
	 * with existing metadata.
	 */
	public static void updateAccountMetadata(FileTransferManagerConfig managerConfig, 
			ISession session, Map<String, String> customMetadata, Map<String, String> systemMetadata) {
		doAccountPost(managerConfig, session, 
				MetadataUtils.normalizedKeyCustomMetadata(customMetadata, "x-account-meta-"), MetadataUtils.normalizedKeySystemMetadata(systemMetadata));
	}
	
	/**
	 * An empty container name makes the POST target the account path itself. Custom values are
	 * URI-encoded, while system values are sent as given; a null map is skipped.
	 */
	public static void doAccountPost(FileTransferManagerConfig managerConfig, 
			ISession session, Map<String, String> customMetadata, Map<String, String> systemMetadata) throws ServiceException {
		try {
			oracle.cloudstorage.api.header.Map headers = new oracle.cloudstorage.api.header.Map();
			if(customMetadata != null) {
				for(String key : customMetadata.keySet()) {
					headers.put(Header.provide(key, uriEncode(customMetadata.get(key))));
				}
			}
			if(systemMetadata != null) {
				for(String key : systemMetadata.keySet()) {
					headers.put(Header.provide(key, systemMetadata.get(key)));
				}
			}
			
			final IPostContainerReply postContainerReply = session.post().
					retry(new DefaultRetryStrategy(managerConfig)).
					header(headers).
					container("").send();
			if(!postContainerReply.isSuccessful()) {
				logger.trace("POST detailed message:" + postContainerReply.getContext().buildDetailedMessage());
				throw convertToServiceException(postContainerReply);
			}
		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
		}
	}
	

	
	/**
	 * The multipart-manifest=get parameter makes the HEAD address an SLO's manifest rather than
	 * the assembled object. Only the outcome matters here: any failure, including 404, becomes a
	 * ServiceException.
	 */
	public static void doObjectHead(FileTransferManagerConfig managerConfig,
			ISession session, String containerName, String objectName) throws ServiceException {

		try {
			IHeadObjectReply headObjectReply = session.head().
					retry(new DefaultRetryStrategy(managerConfig)).
					param(QueryParam.multipartManifest.provide("get")).
					container(uriEncode(containerName)).
					object(uriEncode(objectName)).send();
			if(!headObjectReply.isSuccessful()) {
				logger.trace("HEAD detailed message:" + headObjectReply.getContext().buildDetailedMessage());
				throw convertToServiceException(headObjectReply);
			}
		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
		}

	}
	


	/**
	 * Replaces the object's metadata with exactly the given entries. Custom values are encoded
	 * here, because doObjectPost does not encode them.
	 */
	public static void setObjectMetadata(FileTransferManagerConfig managerConfig,
			ISession session, String containerName, String objectName, Map<String, String> customMetadata, Map<String, String> systemMetadata) {
		
		final Map<String, String> inputCustomMetadata = MetadataUtils.normalizedKeyCustomMetadata(customMetadata, "x-object-meta-");
		MetadataUtils.encodeMetadata(inputCustomMetadata);
		
		doObjectPost(managerConfig, session, containerName, objectName,
				inputCustomMetadata, MetadataUtils.normalizedKeySystemMetadata(systemMetadata));
	}
	
	/**
	 * Reads the current object first and merges the new entries into its existing custom and
	 * system metadata. The merge matters because the POST below sends the full header set, so keys
	 * left out of it would not be kept.
	 */
	public static void updateObjectMetadata(FileTransferManagerConfig managerConfig,
			ISession session, String containerName, String objectName, Map<String, String> customMetadata, Map<String, String> systemMetadata) {
		
		final Map<String, String> inputCustomMetadata = MetadataUtils.normalizedKeyCustomMetadata(customMetadata, "x-object-meta-");	
		MetadataUtils.encodeMetadata(inputCustomMetadata);
		
		// Throws ObjectNotFound when the object is absent, so no POST is sent in that case.
		CloudObject co = getObject(managerConfig, session, containerName, objectName);
		
		doObjectPost(managerConfig, session, containerName, objectName,
				MetadataUtils.mergeCustomMetadata(inputCustomMetadata, co.getObjectMetadata().getCustomMetadata(), "x-object-meta-"),
				MetadataUtils.mergeSystemMetadata(systemMetadata, co.getObjectMetadata().getSystemMetadata()));
	}

	/**
	 * Custom keys lose their stored prefix and are re-prefixed through Header.object. Values go
	 * out unencoded, so callers encode them first, as setObjectMetadata and updateObjectMetadata
	 * do. A 404 reply becomes ObjectNotFound; any other failure becomes a ServiceException.
	 */
	public static void doObjectPost(FileTransferManagerConfig managerConfig,
			ISession session, String containerName, String objectName, Map<String, String> customMetadata, Map<String, String> systemMetadata) throws ServiceException {
		try {
			oracle.cloudstorage.api.header.Map headers = new oracle.cloudstorage.api.header.Map();
			if(customMetadata != null) {
				for(String key : customMetadata.keySet()) {
					headers.put(Header.object(StringUtils.trimMetadataKeyPrefix(key), customMetadata.get(key)));
				}
			}
			if(systemMetadata != null) {
				for(String key : systemMetadata.keySet()) {
					headers.put(Header.provide(key, systemMetadata.get(key)));
				}
			}
			final IPostObjectReply postObjectReply = session.post().
					retry(new DefaultRetryStrategy(managerConfig)).
					header(headers).
					container(uriEncode(containerName)).
					object(uriEncode(objectName)).send();
			if(!postObjectReply.isSuccessful()) {
				if(postObjectReply.getStatus() == Status.NOT_FOUND) {
					throw new ObjectNotFound();
				}
				logger.trace("POST detailed message:" + postObjectReply.getContext().buildDetailedMessage());
				throw convertToServiceException(postObjectReply);
			}
		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
		}
	}
	


	/**
	 * Reports false for a 404 and throws ServiceException for any other failure. Because
	 * multipart-manifest=get is sent, an SLO counts as existing when its manifest exists.
	 */
	public static boolean objectExists(FileTransferManagerConfig managerConfig,
			ISession session, String containerName, String objectName) throws ServiceException {

		try {
			IHeadObjectReply headObjectReply = session.head().
					retry(new DefaultRetryStrategy(managerConfig)).
					param(QueryParam.multipartManifest.provide("get")).
					container(uriEncode(containerName)).
					object(uriEncode(objectName)).send();
			if(!headObjectReply.isSuccessful()) { 
				if(headObjectReply.getStatus().getStatusCode() == Status.NOT_FOUND.getStatusCode()) {
					return false; 
				} else {
					logger.trace("HEAD detailed message:" + headObjectReply.getContext().buildDetailedMessage());
					throw convertToServiceException(headObjectReply);
				}
				
			} else {
				return true;
			}

		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
			return false;
		}

	}	
	
	/**
	 * The container check runs first, so a missing container yields ContainerNotFound rather than
	 * an ObjectNotFound from the object HEAD. The HEAD uses multipart-manifest=get so that the
	 * x-static-large-object header belongs to the manifest itself. A value of True, in any case,
	 * selects doMultipartDelete; any other value selects a plain delete.
	 */
	public static void deleteObject(FileTransferManagerConfig managerConfig,
			ISession session, String containerName, String objectName) throws ClientException, ServiceException {

		
		if(!containerExists(managerConfig, session, containerName)) {
			throw new ContainerNotFound();
		}
		
		Map<String, String> objHeaders = new HashMap<String, String>();
		try {
			objHeaders = getObjectHeadersWithMultipartManifest(managerConfig, session, containerName, objectName);
		} catch(ServiceException se) {
			// Only a 404 is turned into ObjectNotFound; other service failures are rethrown
			// unchanged.
			if(se.getHttpStatusCode() == Status.NOT_FOUND.getStatusCode()) {
				throw new ObjectNotFound();
			} else {
				throw se;
			}
		}
		
		String staticLargeObject = null;
		if(objHeaders != null) {
			staticLargeObject = objHeaders.get("x-static-large-object");
		}
		
		boolean isSlo = false;
		if(staticLargeObject != null && staticLargeObject.equalsIgnoreCase("True")) {
			isSlo = true;
		}
		
		if(isSlo) {
			doMultipartDelete(managerConfig, session, containerName, objectName);
		} else {
			doObjectDelete(managerConfig, session, containerName, objectName);
		}
	}	
	
	/**
	 * Submits one delete task per name and keeps at most 10 pending at once. When 10 are pending,
	 * it waits for the oldest one in submission order before submitting the next. Each task
	 * validates the name and then runs deleteObject. The futures map is keyed by name, so a
	 * repeated name replaces the earlier future in the map, and only the later one is awaited and
	 * reported. The result lists the names deleted and the per-name ClientException errors.
	 */
	public static DeleteObjectsResult deleteObjects(
			final FileTransferManagerConfig managerConfig, final ISession session, 
			final String containerName, List<String> objectNames, ExecutorService threadPool) throws ClientException, ServiceException  {
		
		final List<String> deletedObjects = new ArrayList<String>();
		List<DeleteObjectsResult.DeleteObjectError> deleteObjectErrors = new ArrayList<DeleteObjectsResult.DeleteObjectError>();
		LinkedHashMap<String, Future<Void>> futures = new LinkedHashMap<String, Future<Void>>();
		
		for (final String objectName : objectNames) {
			
			boolean skipMsg = false;
			// Waits on one future per pass; the loop ends once a slot frees, since each pass
			// removes exactly one entry.
			while (futures.size() == 10) { 
				if(!skipMsg) {
					logger.trace("Waiting for current threads to complete...");
					skipMsg = true;
				}
				waitForDeleteTaskCompletion(futures, deletedObjects, deleteObjectErrors, false);
			}
			
			Future<Void> f = threadPool.submit(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
						InputValidationUtils.validateObjectName(objectName);
						deleteObject(managerConfig, session, containerName, objectName);
						return null;
				}
			});
			futures.put(objectName, f);
		}

		waitForDeleteTaskCompletion(futures, deletedObjects, deleteObjectErrors, true);
		
		return new DeleteObjectsResult(deletedObjects, deleteObjectErrors);
	}
	
	/**
	 * Walks the futures in insertion order and blocks on each in turn. A success records the name.
	 * A ContainerNotFound cause is rethrown and ends the whole batch, leaving later futures
	 * unawaited. Any other ClientException cause, which includes ServiceException since that is
	 * assigned to a ClientException elsewhere here, becomes a per-name error. Causes of any other
	 * type are recorded nowhere. When waitForAll is false, only the first entry is handled.
	 */
	private static void waitForDeleteTaskCompletion(
			LinkedHashMap<String, Future<Void>> futures, List<String> deletedObjects,
			List<DeleteObjectsResult.DeleteObjectError> deleteObjectErrors, boolean waitForAll) {
		
		Iterator<Map.Entry<String, Future<Void>>> entryItr = futures.entrySet().iterator();
		while(entryItr.hasNext()) {
		    Map.Entry<String, Future<Void>> entry = entryItr.next();
		    
		    try {
				entry.getValue().get();
				deletedObjects.add(entry.getKey());
			} catch (ExecutionException ee) { 
				Throwable cause = ee.getCause();
				if(cause != null) {
					if(cause instanceof ContainerNotFound) {
						throw (ContainerNotFound)cause;
					} else if(cause instanceof ClientException) {
						deleteObjectErrors.add(new DeleteObjectsResult.DeleteObjectError(entry.getKey(), (ClientException)cause));
					}					
			    } 
			} catch(InterruptedException ie) {
					deleteObjectErrors.add(new DeleteObjectsResult.DeleteObjectError(entry.getKey(), new ClientException(ie)));
			} finally { 
				// The entry is removed even on the rethrow path, so the map never keeps a future
				// that has already been examined.
				entryItr.remove(); 
			}
			if(!waitForAll) {
				break;
			}
		}
	}
	
	/**
	 * Raises ServiceException on any failed HEAD, 404 included, and returns nothing on success.
	 */
	public static void doContainerHead(FileTransferManagerConfig managerConfig,
			ISession session, String containerName) throws ServiceException {

		try {
			final IHeadContainerReply headContainerReply = session.head().
					retry(new DefaultRetryStrategy(managerConfig)).
					container(uriEncode(containerName)).send();
			if(!headContainerReply.isSuccessful()) {
				logger.trace("HEAD detailed message:" + headContainerReply.getContext().buildDetailedMessage());
				throw convertToServiceException(headContainerReply);
			}
		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
		}

	}
	
	/**
	 * Reports false only for 404; any other failed reply becomes a ServiceException.
	 */
	public static boolean containerExists(FileTransferManagerConfig managerConfig,
			ISession session, String containerName) throws ServiceException {

		try {
			final IHeadContainerReply headContainerReply = session.head().
					retry(new DefaultRetryStrategy(managerConfig)).
					container(uriEncode(containerName)).send();
			if(!headContainerReply.isSuccessful()) {
				if(headContainerReply.getStatus().getStatusCode() == Status.NOT_FOUND.getStatusCode()) {
					return false;
				} else {
					logger.trace("HEAD detailed message:" + headContainerReply.getContext().buildDetailedMessage());
					throw convertToServiceException(headContainerReply);
				}
			} else {
				return true;
			}

		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
			return false;
		}

	}
	
	/**
	 * Uses PutRetryStrategy rather than the default strategy. cloudStorageClass must not be null,
	 * because equals is called on it. Only Archive adds an X-Storage-Class header; other classes
	 * send none and leave the choice to the service default. The SSE header is added only when
	 * sseEnabled is true.
	 */
	public static void putContainer(FileTransferManagerConfig managerConfig, ISession session,
			String containerName, CloudStorageClass cloudStorageClass, boolean sseEnabled) throws ServiceException {
		IPutContainerReply putContainerReply = null;
		try {
			oracle.cloudstorage.api.header.Map headers = new oracle.cloudstorage.api.header.Map();

			if (cloudStorageClass.equals(CloudStorageClass.Archive)) {
				headers.put(Header.provide("X-Storage-Class", "Archive"));
			}
			
			if(sseEnabled) {
				headers.put(CONTAINER_METADATA_SSE_POLICY_HEADER_KEY, CONTAINER_METADATA_SSE_POLICY_BASE_ENCRYPTION);
			}
			
			
			putContainerReply = session.put().
					retry(new PutRetryStrategy(managerConfig)).
					header(headers).
					container(uriEncode(containerName)).send();
			if(!putContainerReply.isSuccessful()) {
				logger.trace("PUT container detailed message:" + putContainerReply.getContext().buildDetailedMessage());
				throw convertToServiceException(putContainerReply);
			}
		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
		}

	}
	
	

	/**
	 * Existence check, PUT, then HEAD, so the returned model reflects what the service reports
	 * after creation. An existing container raises a ServiceException that carries a message but
	 * no HTTP status.
	 */
	public static CloudContainer createContainer(FileTransferManagerConfig managerConfig, ISession session,
			String containerName, CloudStorageClass cloudStorageClass, boolean sseEnabled) throws ServiceException {
		if(containerExists(managerConfig, session, containerName)) {
			logger.trace("Following container already exists: "+ containerName);
			throw new ServiceException("Following container already exists: " + containerName);
		}
		putContainer(managerConfig, session, containerName, cloudStorageClass, sseEnabled);
		return getContainer(managerConfig, session, containerName);
	}

	/**
	 * On a failed HEAD, 404 included, this raises ServiceException. On success the headers are
	 * mapped with the container name exactly as passed, not encoded.
	 */
	public static CloudContainer getContainer(FileTransferManagerConfig managerConfig, ISession session,
			String containerName) throws ServiceException {
		
		try {
			final IHeadContainerReply headContainerReply = session.head().
					retry(new DefaultRetryStrategy(managerConfig)).
					container(uriEncode(containerName)).send();
			
			if(!headContainerReply.isSuccessful()) {
				logger.trace("HEAD detailed message:" + headContainerReply.getContext().buildDetailedMessage());
				throw convertToServiceException(headContainerReply);
			}
			
			return getContainer(containerName, headContainerReply);

		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
			return null;
		}

	}
	
	/**
	 * Normalizes custom keys under x-container-meta- and POSTs them without merging with existing
	 * metadata.
	 */
	public static void updateContainerMetadata(FileTransferManagerConfig managerConfig, ISession session,
			String containerName, Map<String, String> customMetadata, Map<String, String> systemMetadata) {
		
		doContainerPost(managerConfig, session, containerName,
				MetadataUtils.normalizedKeyCustomMetadata(customMetadata, "x-container-meta-"), MetadataUtils.normalizedKeySystemMetadata(systemMetadata));
	}
	
	/**
	 * Unlike doObjectPost, custom values are URI-encoded here. A 404 becomes ContainerNotFound.
	 */
	public static void doContainerPost(FileTransferManagerConfig managerConfig, ISession session,
			String containerName, Map<String, String> customMetadata, Map<String, String> systemMetadata) throws ServiceException {
		try {
			oracle.cloudstorage.api.header.Map headers = new oracle.cloudstorage.api.header.Map();
			if(customMetadata != null) {
				for(String key : customMetadata.keySet()) {
					headers.put(Header.container(StringUtils.trimMetadataKeyPrefix(key), uriEncode(customMetadata.get(key))));
				}
			}
			if(systemMetadata != null) {
				for(String key : systemMetadata.keySet()) {
					headers.put(Header.provide(key, systemMetadata.get(key)));
				}
			}
			IPostContainerReply postContainerReply = session.post().
					retry(new DefaultRetryStrategy(managerConfig)).
					header(headers).
					container(uriEncode(containerName)).send();
			if(!postContainerReply.isSuccessful()) {
				if(postContainerReply.getStatus() == Status.NOT_FOUND) {
					throw new ContainerNotFound();
				}
				logger.trace("POST detailed message:" + postContainerReply.getContext().buildDetailedMessage());
				throw convertToServiceException(postContainerReply);
			}
		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
		}
	}
	
	/**
	 * Both names are taken as unencoded and are encoded before the request.
	 */
	public static CloudObject getObject(final FileTransferManagerConfig managerConfig, final ISession session, 
			String containerName, final String objectName) throws ServiceException {
		return getObject(managerConfig, session, containerName, objectName, false, false);
	}

	/**
	 * The two flags tell the method the name is already encoded, so it is not encoded a second
	 * time. No multipart-manifest parameter is sent, unlike in objectExists. The model keeps the
	 * names exactly as passed, whether or not they are encoded. A 404 becomes ObjectNotFound.
	 */
	public static CloudObject getObject(final FileTransferManagerConfig managerConfig, final ISession session, 
			String containerName, final String objectName, boolean isContainerNameEncoded, boolean isObjectNameEncdoed) throws ServiceException {

		try {
			final IHeadObjectReply headObjectReply = session.head().
					retry(new DefaultRetryStrategy(managerConfig)).
					container(isContainerNameEncoded ? containerName : uriEncode(containerName)).
					object(isObjectNameEncdoed ? objectName : uriEncode(objectName)).send();
			if(!headObjectReply.isSuccessful()) {
				if(headObjectReply.getStatus() == Status.NOT_FOUND) {
					throw new ObjectNotFound();
				}
				logger.trace("HEAD detailed message:" + headObjectReply.getContext().buildDetailedMessage());
				throw convertToServiceException(headObjectReply);
			}
			return getObject(containerName, objectName, headObjectReply);

		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
			return null;
		}
	}
	
	/**
	 * 404 maps to ContainerNotFound and 409 CONFLICT maps to ContainerNotEmpty;
	 * forceDeleteContainer relies on the latter to decide when to empty the container.
	 */
	public static void deleteContainer(FileTransferManagerConfig managerConfig, ISession session,
			String containerName) throws ContainerNotFound, ServiceException {

		try {
			IDeleteContainerReply deleteContainerReply = session.delete().
					retry(new DefaultRetryStrategy(managerConfig)).
					container(uriEncode(containerName)).send();
			if(!deleteContainerReply.isSuccessful()) {
				if(deleteContainerReply.getStatus() == Status.NOT_FOUND) {
					throw new ContainerNotFound();
				} else if(deleteContainerReply.getStatus() == Status.CONFLICT) {
					throw new ContainerNotEmpty();
				}
				logger.trace("DELETE detailed message:" + deleteContainerReply.getContext().buildDetailedMessage());
				throw convertToServiceException(deleteContainerReply);
			}
		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
		}
	}
	
	/**
	 * First tries a plain delete. Only ContainerNotEmpty starts the emptying path;
	 * ContainerNotFound and other failures propagate. The emptying path lists at most 10000 names
	 * per round, deletes them in parallel, and then relists until none of the just-deleted names
	 * still show. The final delete can again raise ContainerNotEmpty.
	 */
	public static void forceDeleteContainer(FileTransferManagerConfig managerConfig,
			ISession session, String containerName, ExecutorService threadPool) throws ClientException, ServiceException{

		try {
			deleteContainer(managerConfig, session, containerName);
			return;
		} catch(ContainerNotFound cnf) {
			throw cnf;
		} catch(ContainerNotEmpty cne) {
			
			ListObjectsRequestConfig reqConfig = new ListObjectsRequestConfig();
			reqConfig.setLimit(MAX_OBJECTS_LISTED);
			
			List<String> objectNames = listObjects(managerConfig, session, containerName, reqConfig);
			// The listing can lag behind the delete conflict; poll until objects show up, at most
			// 10 times
			int retries = 10;
			// At most 10 waits of 20 seconds each, so up to 200 seconds in total. If the listing
			// is still empty after that, the code goes straight to the final delete.
			while(objectNames.isEmpty() && retries > 0) {
				try {
					Thread.sleep(20000);
				} catch (InterruptedException e) {
					throw new ClientException(e);
				}
				objectNames = listObjects(managerConfig, session, containerName, reqConfig);
				retries--;
			}
			
			// objectNames is refreshed only inside the relist loop below, which runs only when at
			// least one object was reported deleted.
			while(!objectNames.isEmpty()) { 
				
				DeleteObjectsResult deleteResult = deleteObjects(managerConfig, session, containerName, objectNames, threadPool);
				if(!deleteResult.getDeleteObjectErrors().isEmpty()) {
					// Any per-object failure stops the whole operation, and every collected error
					// is carried in the exception.
					throw new ForceDeleteContainerException(deleteResult.getDeleteObjectErrors());
				} else {
					boolean foundDeletedObj = false;
					// Relists after each 20-second pause until no name from this round still
					// appears. The last listing then becomes the next round's input, so objects
					// beyond the first 10000 are picked up in later rounds.
					while (!deleteResult.getObjectsDeleted().isEmpty()) {
						objectNames = listObjects(managerConfig, session, containerName, reqConfig);
						foundDeletedObj = false;
						for(String deleteObj : deleteResult.getObjectsDeleted()) {
							if (objectNames.contains(deleteObj)) {
								foundDeletedObj = true;
								try {
									Thread.sleep(20000);
								} catch (InterruptedException e) {
									throw new ClientException(e);
								}
								break;
							}
						}
						if(!foundDeletedObj)
							break;
					}
				}
			}
			deleteContainer(managerConfig, session, containerName);
			return;
		} 
		
	}
	
	/**
	 * Timestamps are header values in seconds and are converted by getDateFromHeaderValue.
	 * Bytes-used and object-count must be present, while the quota fields are optional. System
	 * metadata takes every header that is neither x-container-meta- nor a transaction header, so
	 * it repeats fields already mapped above, such as bytes-used.
	 */
	private static CloudContainer getContainer(String containerName,
			IHeadContainerReply headContainerReply) {

		final CloudContainer cloudContainer = new CloudContainer();
		oracle.cloudstorage.api.header.Map headerMap = headContainerReply.getHeaders();
		
		cloudContainer.setName(containerName);
		cloudContainer.setLastModifiedDate(getDateFromHeaderValue(headerMap.get("x-last-modified-timestamp")));
		cloudContainer.setCreationDate(getDateFromHeaderValue(headerMap.get("x-timestamp")));
		cloudContainer.setStorageClass(headerMap.get("x-storage-class"));
		// The SSE key is lower-cased with Locale.US, matching the lower-case keys this map is read
		// with elsewhere in this method.
		cloudContainer.setServerSideEncryptionPolicy(headerMap.get(CONTAINER_METADATA_SSE_POLICY_HEADER_KEY.toLowerCase(Locale.US)));
		cloudContainer.setBytesUsed(Long.parseLong(headerMap.get("x-container-bytes-used")));
		cloudContainer.setObjectCount(Long.parseLong(headerMap.get("x-container-object-count")));

		final ContainerMetadata metadata = cloudContainer.getMetadata();

		if(headerMap.get(Header.containerQuotaBytes) != null)
			metadata.setQuotaBytes(
					Long.parseLong(headerMap.get(Header.containerQuotaBytes)));
		if(headerMap.get(Header.containerQuotaCount) != null)
			metadata.setQuotaCount(
					Long.parseLong(headerMap.get(Header.containerQuotaCount)));
		metadata.setReadAcl(headerMap.get("x-container-read"));
		metadata.setWriteAcl(headerMap.get("x-container-write"));
		
		metadata.setCustomMetadata(getContainerCustomMetadata(headContainerReply.getHeaders()));

		for(String mapKey : headerMap.keySet()) {
			if(!mapKey.toLowerCase().startsWith("x-container-meta-") && !TRANS_STD_HEADERS.contains(mapKey)) { 
				metadata.getSystemMetadata().put(mapKey, headerMap.get(mapKey));
			}
		}
		
		return cloudContainer;
	}

	/**
	 * Content-Length is required for parseLong. Headers starting with x-object-meta-, in any case,
	 * become custom metadata with the prefix kept; everything else except the transaction headers
	 * becomes system metadata. The SLO flag is set only when X-Static-Large-Object is True in any
	 * case.
	 */
	private static CloudObject getObject(String container, String objectName, IHeadObjectReply headObjectReply) {

		final CloudObject cloudObject = new CloudObject();

		cloudObject.setName(objectName);
		cloudObject.setContainer(container);

		cloudObject.setLastModifiedDate(getDateFromHeaderValue(headObjectReply.getHeader("x-last-modified-timestamp")));
		cloudObject.setCreationDate(getDateFromHeaderValue(headObjectReply.getHeader("x-timestamp")));
		cloudObject.setContentLength(Long.parseLong(headObjectReply.getHeader("Content-Length")));
		
		cloudObject.setETag(headObjectReply.getHeader("ETag"));
		cloudObject.setContentType(headObjectReply.getHeader("Content-Type"));
		cloudObject.setManifest(headObjectReply.getHeader("X-Object-Manifest"));
		
		final ObjectMetadata metadata = cloudObject.getObjectMetadata();
		oracle.cloudstorage.api.header.Map headerMap = headObjectReply.getHeaders();
		
		for(String mapKey : headerMap.keySet()) {
			if(mapKey.toLowerCase().startsWith("x-object-meta-")) { 
				metadata.getCustomMetadata().put(mapKey, headerMap.get(mapKey));
			} else if(!TRANS_STD_HEADERS.contains(mapKey)) {
				metadata.getSystemMetadata().put(mapKey, headerMap.get(mapKey));
			}
		}
		
		if(headObjectReply.getHeader("X-Static-Large-Object") != null && 
				headObjectReply.getHeader("X-Static-Large-Object").equalsIgnoreCase("True")) {
			cloudObject.setSLO(true);
		}
		
		return cloudObject;
	}	
	
	/**
	 * Case-sensitive prefix match; keys keep the x-container-meta- prefix.
	 */
	private static Map<String, String> getContainerCustomMetadata(final Map<String, String> metadata) {
		final Map<String, String> customMetadata = new HashMap<String, String>();
		for(Map.Entry<String, String> entry : metadata.entrySet()) {
			String key = entry.getKey();
			if(key.startsWith("x-container-meta-")) {
				customMetadata.put(key, entry.getValue());
			}
		}
		return customMetadata;
	}
	
	/**
	 * Compares x-storage-class with Archive ignoring case; a missing header counts as not archive.
	 * A failed HEAD, 404 included, becomes a ServiceException, which restoreObject turns into
	 * ContainerNotFound for a 404.
	 */
	public static boolean isArchiveContainer(FileTransferManagerConfig managerConfig,
			ISession session, String containerName) throws ServiceException {

		try {
			IHeadContainerReply headContainerReply = session.head().
					retry(new DefaultRetryStrategy(managerConfig)).
					container(uriEncode(containerName)).send();
			if(!headContainerReply.isSuccessful()) {
				logger.trace("HEAD detailed message:" + headContainerReply.getContext().buildDetailedMessage());
				throw convertToServiceException(headContainerReply);
			} else {
				if (!"Archive".equalsIgnoreCase(headContainerReply.getHeader("x-storage-class"))) {
					return false;
				} else {
					return true;
				}
			}
		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
			return false;
		}
	}
	
	/**
	 * Sends a single GET with no retry strategy and no query parameters, so the result is whatever
	 * one listing reply returns.
	 */
	public static List<String> listContainers(FileTransferManagerConfig managerConfig,
			ISession session) throws ServiceException {
		
		List<String> containerList = new ArrayList<String>();
		IGetAccountReply getAccountReply = null;
		try {
			getAccountReply = session.get().send();
			if(!getAccountReply.isSuccessful()) {
				logger.trace("HEAD detailed message:" + getAccountReply.getContext().buildDetailedMessage());
				throw convertToServiceException(getAccountReply);
			} 

			containerList.addAll(getAccountReply.getContainerIds());
		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
		}

		return containerList;
	}
	
	/**
	 * A null config falls back to the unparameterized listing. Each non-empty string field becomes
	 * a query parameter, and limit is sent only when it is positive. With no parameters, the
	 * request is sent bare.
	 */
	public static List<String> listContainers(FileTransferManagerConfig managerConfig,
			ISession session, ListContainersRequestConfig listContainersRequestConfig) throws ServiceException {
		
		List<String> containerList = new ArrayList<String>();
		
		if(listContainersRequestConfig == null) {
			return listContainers(managerConfig, session);
		}
		
		IGetAccountReply getAccountReply = null;
		try {
			getAccountReply = null;
			IGetRequestBuilder.ConnectTimeout ct = session.get().
					retry(new DefaultRetryStrategy(managerConfig));
			oracle.cloudstorage.api.queryparam.Map queryParamMap = new oracle.cloudstorage.api.queryparam.Map();

			if(listContainersRequestConfig.getPrefix() != null && !listContainersRequestConfig.getPrefix().isEmpty()) {
				queryParamMap.put(QueryParam.prefix.provide(listContainersRequestConfig.getPrefix()));
			} 
			if(listContainersRequestConfig.getMarker() != null && 
					!listContainersRequestConfig.getMarker().isEmpty()) {
				queryParamMap.put(QueryParam.marker.provide(listContainersRequestConfig.getMarker()));
			}
			if(listContainersRequestConfig.getLimit() > 0) {
				queryParamMap.put(QueryParam.limit.provide(listContainersRequestConfig.getLimit() + ""));
			}
			if(listContainersRequestConfig.getEndMarker() != null && 
					!listContainersRequestConfig.getEndMarker().isEmpty()) {
				queryParamMap.put(QueryParam.endMarker.provide(listContainersRequestConfig.getEndMarker()));
			}
			if(listContainersRequestConfig.getDelimiter() != null && 
					!listContainersRequestConfig.getDelimiter().isEmpty()) {
				queryParamMap.put(QueryParam.delimiter.provide(listContainersRequestConfig.getDelimiter()));
			}
			
			if(!queryParamMap.isEmpty()) {
				getAccountReply = ct.param(queryParamMap.encode()).send();
			} else {
				getAccountReply = ct.send();
			}
			
			if(!getAccountReply.isSuccessful()) {
				logger.trace("HEAD detailed message:" + getAccountReply.getContext().buildDetailedMessage());
				throw convertToServiceException(getAccountReply);
			} 

			containerList.addAll(getAccountReply.getContainerIds());
		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
		}

		return containerList;
	}
	
	/**
	 * One listing request; for containers larger than one page, callers pass a marker or use
	 * getObjects. A null config sends no parameters, and a 404 becomes ContainerNotFound.
	 */
	public static List<String> listObjects(FileTransferManagerConfig managerConfig, ISession session,
			String containerName, ListObjectsRequestConfig listObjectsRequestConfig) throws ServiceException {
		
		List<String> objList = new ArrayList<String>();
		IGetContainerReply getContainerReply = null;
		
		try {
			getContainerReply = null;
			IGetRequestBuilder.ConnectTimeout ct = session.get().
					retry(new DefaultRetryStrategy(managerConfig));
			
			oracle.cloudstorage.api.queryparam.Map queryParamMap = new oracle.cloudstorage.api.queryparam.Map();
			if(listObjectsRequestConfig != null) {
				if(listObjectsRequestConfig.getPrefix() != null && !listObjectsRequestConfig.getPrefix().isEmpty()) {
					queryParamMap.put(QueryParam.prefix.provide(listObjectsRequestConfig.getPrefix()));
				} 

				if(listObjectsRequestConfig.getMarker() != null && 
						!listObjectsRequestConfig.getMarker().isEmpty()) {
					queryParamMap.put(QueryParam.marker.provide(listObjectsRequestConfig.getMarker()));
				}
				if(listObjectsRequestConfig.getLimit() > 0) {
					queryParamMap.put(QueryParam.limit.provide(listObjectsRequestConfig.getLimit() + ""));
				}
				if(listObjectsRequestConfig.getEndMarker() != null && 
						!listObjectsRequestConfig.getEndMarker().isEmpty()) {
					queryParamMap.put(QueryParam.endMarker.provide(listObjectsRequestConfig.getEndMarker()));
				}
				if(listObjectsRequestConfig.getDelimiter() != null && 
						!listObjectsRequestConfig.getDelimiter().isEmpty()) {
					queryParamMap.put(QueryParam.delimiter.provide(listObjectsRequestConfig.getDelimiter()));
				}
				if(listObjectsRequestConfig.getPath() != null && 
						!listObjectsRequestConfig.getPath().isEmpty()) {
					queryParamMap.put(QueryParam.path.provide(listObjectsRequestConfig.getPath()));
				}
			}

			if(!queryParamMap.isEmpty()) {
				getContainerReply = ct.param(queryParamMap.encode()).
						container(uriEncode(containerName)).send();
			} else {
				getContainerReply = ct.container(uriEncode(containerName)).send();
			}
			if(!getContainerReply.isSuccessful()) {
				if(getContainerReply.getStatus() == Status.NOT_FOUND) { 
					throw new ContainerNotFound();
				}
				logger.trace("HEAD detailed message:" + getContainerReply.getContext().buildDetailedMessage());
				throw convertToServiceException(getContainerReply);
			} 

			objList.addAll(getContainerReply.getObjectIds());

		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
		}

		return objList;
	}	
	

	/**
	 * The manifest value has the form container/prefix and is split at the first slash; for
	 * example, segs/big.iso/ gives container segs and prefix big.iso/. Both parts are used as
	 * given, without encoding. A value with no slash makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public static List<String> listDloSegments(FileTransferManagerConfig managerConfig, ISession session,
			String manifest, String marker, int limit) throws ServiceException {
		
		String encodedContainerName = manifest.substring(0, manifest.indexOf('/')); 
		String encodedPrefix = manifest.substring(manifest.indexOf('/') + 1); 
				
		List<String> objList = new ArrayList<String>();
		IGetContainerReply getContainerReply = null;
		
		try {
			getContainerReply = null;
			IGetRequestBuilder.ConnectTimeout ct = session.get().
					retry(new DefaultRetryStrategy(managerConfig));
			
			oracle.cloudstorage.api.queryparam.Map queryParamMap = new oracle.cloudstorage.api.queryparam.Map();

			if(marker != null && 
					!marker.isEmpty()) {
				queryParamMap.put(QueryParam.marker.provide(marker));
			}
			if(limit > 0) {
				queryParamMap.put(QueryParam.limit.provide(limit + ""));
			}
			
			if(!queryParamMap.isEmpty()) {
				getContainerReply = ct.param(queryParamMap.encode()).
						param(QueryParam.prefix.provide(encodedPrefix)).container(encodedContainerName).send();
			} else {
				getContainerReply = ct.param(QueryParam.prefix.provide(encodedPrefix)).container(encodedContainerName).send();
			}
			if(!getContainerReply.isSuccessful()) {
				if(getContainerReply.getStatus() == Status.NOT_FOUND) { 
					throw new ContainerNotFound();
				}
				logger.trace("HEAD detailed message:" + getContainerReply.getContext().buildDetailedMessage());
				throw convertToServiceException(getContainerReply);
			} 

			objList.addAll(getContainerReply.getObjectIds());

		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
		}

		return objList;
	}	
		
	/**
	 * Pages through the container using the last id of each full page as the next marker. It stops
	 * on an empty page, on a page smaller than MAX_OBJECTS_LISTED (which is added and ends the
	 * loop), or when the new marker equals the old one. For example, 25000 names give pages of
	 * 10000, 10000 and 5000. The marker is the last element in the returned set's iteration order.
	 */
	public static List<String> getObjects(FileTransferManagerConfig managerConfig, ISession session,
			String containerName, String objectPrefix) throws ServiceException {
		IGetContainerReply getContainerReply = null;
		List<String> objIds = new ArrayList<String>();
		try {

			String marker = "";
			Set<String> objIdSet = null;

			IGetRequestBuilder.ConnectTimeout ct = null;

			while(true) {
				
				// The builder is rebuilt on every pass, so parameters from the previous page are
				// not carried over.
				ct = session.get().
						retry(new DefaultRetryStrategy(managerConfig));

				IGetRequestBuilder.QueryParam qp = null;

				if(objectPrefix != null && !objectPrefix.isEmpty()) {
					qp = ct.param(QueryParam.prefix.provide(objectPrefix));
				}
				if(!marker.isEmpty()) {
					qp = ct.param(QueryParam.marker.provide(marker));
				}

				if(qp != null) {
					getContainerReply = qp.param(QueryParam.prefix.provide(objectPrefix)).
							container(uriEncode(containerName)).send();
				} else {
					getContainerReply = ct.container(uriEncode(containerName)).send();
				}

				if(!getContainerReply.isSuccessful()) {
					logger.trace("HEAD detailed message:" + getContainerReply.getContext().buildDetailedMessage());
					throw convertToServiceException(getContainerReply);
				} 

				objIdSet = getContainerReply.getObjectIds(); 
				if(objIdSet == null || objIdSet.isEmpty()) {
					break;
				} else if(objIdSet.size() < MAX_OBJECTS_LISTED) {
					objIds.addAll(objIdSet);
					break;
				} else {

					List<String> itrObjIds = new ArrayList<String>(objIdSet);

					if(!itrObjIds.isEmpty()) {
						String newMarker = itrObjIds.get(itrObjIds.size() - 1);
						if(newMarker.equals(marker)) {
							break;
						} else {
							marker = newMarker;
						}

						objIds.addAll(itrObjIds);

					}
				}
			}

		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
		}

		return objIds;
	}

	
	/**
	 * Plain HEAD without multipart-manifest, so for an SLO these are the headers of the assembled
	 * object. The same header map the reply returns is handed back.
	 */
	public static Map<String, String> getObjectHeaders(FileTransferManagerConfig managerConfig,
			ISession session, String containerName, String objectName) throws ServiceException {
		
		Map<String, String> retHeaders = null;
		try {
			IHeadObjectReply headObjectReply = session.head().
					retry(new DefaultRetryStrategy(managerConfig)).
					container(uriEncode(containerName)).
					object(uriEncode(objectName)).send();

			if(!headObjectReply.isSuccessful()) { 
				logger.trace("HEAD detailed message:" + headObjectReply.getContext().buildDetailedMessage());
				throw convertToServiceException(headObjectReply);
			}
			retHeaders =  headObjectReply.getHeaders();
		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
		}
		return retHeaders;

	}	
	
	/**
	 * Same as getObjectHeaders except that multipart-manifest=get is sent, so an SLO manifest's
	 * own headers, such as x-static-large-object, are returned.
	 */
	public static Map<String, String> getObjectHeadersWithMultipartManifest(FileTransferManagerConfig managerConfig,
			ISession session, String containerName, String objectName) throws ServiceException {
		
		Map<String, String> retHeaders = null;
		try {
			IHeadObjectReply headObjectReply = session.head().
					retry(new DefaultRetryStrategy(managerConfig)).
					param(QueryParam.multipartManifest.provide("get")).
					container(uriEncode(containerName)).
					object(uriEncode(objectName)).send();
			
			if(!headObjectReply.isSuccessful()) { 
				logger.trace("HEAD detailed message:" + headObjectReply.getContext().buildDetailedMessage());
				throw convertToServiceException(headObjectReply);
			}
			retHeaders =  headObjectReply.getHeaders();
		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
		}
		return retHeaders;

	}	
	
	/**
	 * A 404 during the archive check becomes ContainerNotFound, and a 404 when starting the
	 * restore becomes ObjectNotFound. A positive segment count in the job details marks an SLO:
	 * while the manifest restore is running, only manifest progress is reported. Once it is done,
	 * the manifest is downloaded, a restore is started for every segment, and their jobs are
	 * merged into one status. A plain object copies the single job's fields directly.
	 */
	public static ObjectRestoreJob restoreObject(FileTransferManagerConfig managerConfig,
			ISession session, String containerName, String objectName) 
					throws ClientException, ServiceException {
		
		final ObjectRestoreJob objectRestoreJob = new ObjectRestoreJob();
		objectRestoreJob.setContainerName(containerName);
		objectRestoreJob.setObjectName(objectName);
		
		try {
			if(!isArchiveContainer(managerConfig, session, containerName)) {
				throw new NotAnArchiveContainer();
			}
		} catch(ServiceException se) {
			if(se.getHttpStatusCode() == Status.NOT_FOUND.getStatusCode()) {
				throw new ContainerNotFound();
			}
			throw se;
		}

		String jobId = null;
		try {
			jobId = startRestore(managerConfig, session, containerName, objectName);	
		} catch(ServiceException se) {
			if(se.getHttpStatusCode() == Status.NOT_FOUND.getStatusCode()) {
				throw new ObjectNotFound();
			}
			throw se;
		}
		
		final RestoreJob restoreJob = getRestoreJob(managerConfig, session, containerName, jobId);
		
		if(restoreJob.getRestoreJobDetails().getTotalSegments() > 0) { //For SLO, first monitor manifest restore progress
			if(!restoreJob.isCompleted()) {	
				updateSLOManifestRestoreJobInProgress(objectRestoreJob, restoreJob);
			} else {

				//Manifest restore was successful...preparing for segment restore..
				try {
					List<SLOSegmentManifest> segmentManifestList = 
							getSLOSegmentManifest(managerConfig, session, containerName, objectName, null);

					final RestoreJob segmentsRestoreJob = getSLOSegementsRestoreJob(managerConfig, session,
							startSLOSegementsRestore(managerConfig, session, segmentManifestList));
					updateObjectRestoreJobForSegmentsRestore(objectRestoreJob, segmentsRestoreJob, restoreJob);
				} catch (IOException e) {
        			logger.error("IOException caught while retrieving manifest file for SLO " + 
        						containerName + "/" + objectName + ". " + e.getMessage());
        			throw new ClientException("IOException caught while retrieving manifest file for SLO " + 
        						containerName + "/" + objectName, e);
        		} 
			}

		} else {
			updateObjectRestoreJob(objectRestoreJob, restoreJob);
		}
		
		return objectRestoreJob;
	}

	/**
	 * Single-object case; every field comes from the one restore job.
	 */
	private static void updateObjectRestoreJob(
			ObjectRestoreJob objectRestoreJob, RestoreJob restoreJob) {
		objectRestoreJob.setCompleted(restoreJob.isCompleted());
		objectRestoreJob.setCompletedPercentage(restoreJob.getCompletedPercentage());
		objectRestoreJob.setEndTime(restoreJob.getEndTime());
		objectRestoreJob.setJobId(restoreJob.getJobId());
		objectRestoreJob.setJobStatus(restoreJob.getJobStatus());
		objectRestoreJob.setObjectEtag(restoreJob.getRestoreJobDetails().getObjectEtag());
		objectRestoreJob.setObjectExpiration(restoreJob.getRestoreJobDetails().getObjectExpiration());
		objectRestoreJob.setRestoredSegments(restoreJob.getRestoreJobDetails().getRestoredSegments());
		objectRestoreJob.setStartTime(restoreJob.getStartTime());
		objectRestoreJob.setTotalSegments(restoreJob.getRestoreJobDetails().getTotalSegments());
	}

	/**
	 * The percentage is fixed at 1 and the restored segments at 0 while the manifest is still
	 * restoring, so progress never shows 0 or anything above 1 in this phase. No end time is set.
	 */
	private static void updateSLOManifestRestoreJobInProgress(
			ObjectRestoreJob objectRestoreJob, RestoreJob restoreJob) {
		objectRestoreJob.setCompleted(false);
		objectRestoreJob.setCompletedPercentage(1);
		objectRestoreJob.setJobId(restoreJob.getJobId());
		objectRestoreJob.setJobStatus(restoreJob.getJobStatus());
		objectRestoreJob.setObjectEtag(restoreJob.getRestoreJobDetails().getObjectEtag());
		objectRestoreJob.setObjectExpiration(restoreJob.getRestoreJobDetails().getObjectExpiration());
		objectRestoreJob.setRestoredSegments(0);
		objectRestoreJob.setStartTime(restoreJob.getStartTime());
		objectRestoreJob.setTotalSegments(restoreJob.getRestoreJobDetails().getTotalSegments());
	}

	/**
	 * The job id, etag, expiration and start time come from the manifest job, while completion,
	 * status, segment counts and end time come from the segment aggregate. INPROGRESS or
	 * PROCESSING maps to archive status INPROGRESS and SUCCESS maps to RESTORED; any other status
	 * leaves the archive status unset.
	 */
	private static void updateObjectRestoreJobForSegmentsRestore(
			ObjectRestoreJob objectRestoreJob, RestoreJob segmentsRestoreJob, RestoreJob manifestRestoreJob) {
		objectRestoreJob.setCompleted(segmentsRestoreJob.isCompleted());
		objectRestoreJob.setCompletedPercentage(segmentsRestoreJob.getCompletedPercentage());
		objectRestoreJob.setEndTime(segmentsRestoreJob.getEndTime());
		objectRestoreJob.setJobId(manifestRestoreJob.getJobId());
		objectRestoreJob.setJobStatus(segmentsRestoreJob.getJobStatus());
		objectRestoreJob.setObjectEtag(manifestRestoreJob.getRestoreJobDetails().getObjectEtag());
		objectRestoreJob.setObjectExpiration(manifestRestoreJob.getRestoreJobDetails().getObjectExpiration());
		objectRestoreJob.setRestoredSegments(segmentsRestoreJob.getRestoreJobDetails().getRestoredSegments());
		objectRestoreJob.setTotalSegments(segmentsRestoreJob.getRestoreJobDetails().getTotalSegments());
		objectRestoreJob.setStartTime(manifestRestoreJob.getStartTime());
		if(segmentsRestoreJob.getJobStatus().equals(RestoreJobStatus.INPROGRESS) ||
				segmentsRestoreJob.getJobStatus().equals(RestoreJobStatus.PROCESSING)) {
			objectRestoreJob.setArchiveRestoreStatus(ArchiveRestoreStatus.INPROGRESS);
		} else if(segmentsRestoreJob.getJobStatus().equals(RestoreJobStatus.SUCCESS)) {
			objectRestoreJob.setArchiveRestoreStatus(ArchiveRestoreStatus.RESTORED);
		} 
	}

	/**
	 * ?restore is appended after encoding, so it stays a query string rather than becoming part of
	 * the object name. The job id comes from the x-archive-restore-jobid reply header and is null
	 * when that header is absent.
	 */
	public static String startRestore(FileTransferManagerConfig managerConfig,
			ISession session, String containerName, String objectName) 
					throws ServiceException {

		try {
			IPostObjectReply postObjectReply = session.post().
					retry(new DefaultRetryStrategy(managerConfig)).
					container(uriEncode(containerName)).
					object(uriEncode(objectName) + "?restore").send();

			if(!postObjectReply.isSuccessful()) { 
				logger.trace("HEAD detailed message:" + postObjectReply.getContext().buildDetailedMessage());
				throw convertToServiceException(postObjectReply);
			}

			Map<String, String> headers = postObjectReply.getHeaders();
			return headers.get("x-archive-restore-jobid");
		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
			return null;
		}
	}

	

	/**
	 * The jobs query is appended to the encoded container path, and jobId itself is not encoded.
	 * The first entry of the listing reply is handed to RestoreJob. An empty reply is treated as
	 * invalid and raises ServiceException.
	 */
	public static RestoreJob getRestoreJob(FileTransferManagerConfig managerConfig,
			ISession session, String containerName, String jobId) 
					throws ServiceException {

		try {
			IGetContainerReply getContainerReply = session.get().
					retry(new DefaultRetryStrategy(managerConfig)).
					container(uriEncode(containerName) + "?jobs&jobId=" + jobId).send();

			if(!getContainerReply.isSuccessful()) {
				logger.trace("HEAD detailed message:" + getContainerReply.getContext().buildDetailedMessage());
				throw convertToServiceException(getContainerReply);
			}  

			Iterator<String> itr = getContainerReply.getObjectIds().iterator();

			if(!itr.hasNext()) {
				throw new ServiceException("Invalid response from cloud storage service for job-id " + jobId);
			}
			
			return new RestoreJob(itr.next());

		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
			return null;
		}
	}
	

	/**
	 * Reads restore state without starting a new restore of the object itself. The
	 * x-archive-restore-status header must be present, and its upper-cased value must name an
	 * ArchiveRestoreStatus, or valueOf throws. Without a tracking header, only the status and etag
	 * are filled in. Each call that finds a completed SLO manifest starts a restore POST for every
	 * segment before reading their jobs.
	 */
	public static ObjectRestoreJob getObjectRestoreJob(FileTransferManagerConfig managerConfig,
			ISession session, String containerName, String objectName) {

		final ObjectRestoreJob objectRestoreJob = new ObjectRestoreJob();
		objectRestoreJob.setContainerName(containerName);
		objectRestoreJob.setObjectName(objectName);
		
		try {
			if(!isArchiveContainer(managerConfig, session, containerName)) {
				throw new NotAnArchiveContainer();
			}
		} catch(ServiceException se) {
			if(se.getHttpStatusCode() == Status.NOT_FOUND.getStatusCode()) {
				throw new ContainerNotFound();
			}
			throw se;
		}

		Map<String, String> headers = null;
		try {
			headers = getObjectHeadersWithMultipartManifest(managerConfig, session, containerName, objectName);
		} catch(ServiceException se) {
			if(se.getHttpStatusCode() == Status.NOT_FOUND.getStatusCode()) {
				throw new ObjectNotFound();
			}
			throw se;
		}

		ArchiveRestoreStatus restoreStatus = ArchiveRestoreStatus.valueOf(headers.get("x-archive-restore-status").toUpperCase(Locale.US));

		objectRestoreJob.setArchiveRestoreStatus(restoreStatus);
		objectRestoreJob.setObjectEtag(headers.get("etag"));
		
		String trackingId = headers.get("x-archive-restore-tracking");
		if(trackingId != null) {
			
			RestoreJob restoreJob = getRestoreJob(managerConfig, session,
					containerName, getRestoreJobIdbyTrackingId(trackingId));

			if(restoreJob.getRestoreJobDetails().getTotalSegments() > 0) { //For SLO, first monitor manifest restore progress
				if(!restoreJob.isCompleted()) {
					
					updateSLOManifestRestoreJobInProgress(objectRestoreJob, restoreJob);
					
				} else {

					//Manifest restore was successful...preparing for segment restore..
					try {
						List<SLOSegmentManifest> segmentManifestList = 
								getSLOSegmentManifest(managerConfig, session, containerName, objectName, null);
						final RestoreJob segmentsRestoreJob = getSLOSegementsRestoreJob(managerConfig, session, 
								startSLOSegementsRestore(managerConfig, session, segmentManifestList));
						
						updateObjectRestoreJobForSegmentsRestore(objectRestoreJob, segmentsRestoreJob, restoreJob);
						
					} catch (IOException e) {
            			logger.error("IOException caught while retrieving manifest file for SLO " + containerName + "/" + objectName + 
            					". " + e.getMessage());
						throw new ClientException("IOException caught while retrieving manifest file for SLO " + containerName + "/" + objectName, e);
            		} 
				}
			} else {
				
				updateObjectRestoreJob(objectRestoreJob, restoreJob);
				
			}
			
		}
		return objectRestoreJob;
	}

	/**
	 * Starts one restore per segment in list order and keys the result by the returned job id. Two
	 * segments that return the same id, or both return null, collapse into one entry, which lowers
	 * the segment total seen by getSLOSegementsRestoreJob.
	 */
	public static LinkedHashMap<String, SLOSegmentManifest> startSLOSegementsRestore(
			FileTransferManagerConfig managerConfig, ISession session,
			List<SLOSegmentManifest> segmentManifestList) {
		
		LinkedHashMap<String, SLOSegmentManifest> jobIdMap = new LinkedHashMap<String, SLOSegmentManifest>();
		
		for(SLOSegmentManifest manifest : segmentManifestList) {
			jobIdMap.put(startRestore(managerConfig, session, manifest.getSegmentContainer(), manifest.getObjectName()), manifest);
		}
		
		return jobIdMap;
	}
	
	/**
	 * Queries every segment job and merges them. The total is the number of map entries. The
	 * percentage is the lowest among unfinished jobs, and the status is that of the last
	 * unfinished job in iteration order. The end time is always the last job's end time. For
	 * example, three segments at 40%, done and 70% give completed=false, percentage 40 and
	 * restored segments 1. If every job is done, the result is 100% and SUCCESS.
	 */
	public static RestoreJob getSLOSegementsRestoreJob(FileTransferManagerConfig managerConfig, ISession session,
			LinkedHashMap<String, SLOSegmentManifest> jobIdMap) throws ServiceException {
		
		final RestoreJob sloRestoreJob = new RestoreJob();
		final RestoreJobDetails jobDetails = new RestoreJobDetails();
		sloRestoreJob.setRestoreJobDetails(jobDetails);
		jobDetails.setTotalSegments(jobIdMap.size());
		
		RestoreJob segmentRestoreJob = null;
		int jobsInProgress = 0;
		// Starts above any real percentage, so the first unfinished job always replaces it.
		int leastCompletedPercentage = 101;
		for(Map.Entry<String, SLOSegmentManifest> entry : jobIdMap.entrySet()) {
			
			segmentRestoreJob = getRestoreJob(managerConfig, session, 
					entry.getValue().getSegmentContainer(), entry.getKey());
			
			if(!segmentRestoreJob.isCompleted()) {
				jobsInProgress++;
				sloRestoreJob.setJobStatus(segmentRestoreJob.getJobStatus());
				if(segmentRestoreJob.getCompletedPercentage() < leastCompletedPercentage) {
					leastCompletedPercentage = segmentRestoreJob.getCompletedPercentage();
				}
			} 
			sloRestoreJob.setEndTime(segmentRestoreJob.getEndTime());
		}
		
		if(jobsInProgress > 0) {
			sloRestoreJob.setCompleted(false);
			// A real 0% is reported as 1, matching the floor used while the manifest is restoring.
			sloRestoreJob.setCompletedPercentage(leastCompletedPercentage == 0 ? 1 : leastCompletedPercentage);
		} else {
			sloRestoreJob.setCompleted(true);
			sloRestoreJob.setCompletedPercentage(100);
			sloRestoreJob.setJobStatus(RestoreJobStatus.SUCCESS);
		}
		jobDetails.setRestoredSegments(jobIdMap.size() - jobsInProgress);
		return sloRestoreJob;
	}
	
	/**
	 * Returns -1 when headers is null or content-length is missing or empty. The key is looked up
	 * in lower case.
	 */
	public static long getObjectSize(Map<String, String> headers) {
		long ret = -1;

		if(headers != null) {
			String contentLen = headers.get("content-length");
			if((contentLen != null) && (!contentLen.isEmpty())) {
				ret = Long.parseLong(contentLen);
			}
		}

		return ret;
	}
	


	/**
	 * Plain delete; for an SLO this would remove only the manifest object, which is why
	 * deleteObject routes SLOs to doMultipartDelete.
	 */
	public static void doObjectDelete(FileTransferManagerConfig managerConfig,
			ISession session, String containerName, String objectName) throws ServiceException{
		
		try {
			IDeleteObjectReply deleteObjectReply = session.delete().
					retry(new DefaultRetryStrategy(managerConfig)).
					container(uriEncode(containerName)).
					object(uriEncode(objectName)).send();
			
			if(!deleteObjectReply.isSuccessful()) {
				logger.info("DELETE detailed message:" + deleteObjectReply.getContext().buildDetailedMessage());
				throw convertToServiceException(deleteObjectReply);
			} 
		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
		}
	}
	
	/**
	 * multipart-manifest=delete asks the service to delete the manifest together with the segments
	 * it lists.
	 */
	public static void doMultipartDelete(FileTransferManagerConfig managerConfig,
			ISession session, String containerName, String objectName) throws ServiceException{
		
		try {
			IDeleteObjectReply deleteObjectReply = session.delete().
					retry(new DefaultRetryStrategy(managerConfig)).
					param(QueryParam.multipartManifest.provide("delete")).
					container(uriEncode(containerName)).
					object(uriEncode(objectName)).send();
			
			if(!deleteObjectReply.isSuccessful()) {
				logger.info("DELETE detailed message:" + deleteObjectReply.getContext().buildDetailedMessage());
				throw convertToServiceException(deleteObjectReply);
			} 
		} catch(RetryException | InterruptedException e) {
			processRESTApiExecException(e);
		}
	}
	

	/**
	 * Each attempt first HEADs the target. Any failure other than 404 stops the upload at once,
	 * because ServiceException is a ClientException and lands in that catch with retry left false.
	 * The manifest PUT sends the JSON array with X-Static-Large-Object True and
	 * multipart-manifest=put. A 403, 500 or 400 reply, or a RetryException, sets retry to true. An
	 * interrupt does not.
	 */
	public static void doSloManifestPut(FileTransferManagerConfig managerConfig,
			ISession session, String containerName, 
			String objectName, JsonArray jsonArray) throws ServiceException {
		
		logger.debug("Uploading manifest file for " + objectName);
		
		int retryCount = 0;
		boolean retry = false;
		IPutObjectReply putObjectReply = null;
		IHeadObjectReply headObjectReply = null;
		ClientException lastError = null;
		do {
			
			retry = false;
			
			if(retryCount > 0) {
				logger.warn("Retrying SLO manifest upload...retry count: " + retryCount);
			}
			
			try {
				headObjectReply = session.head().retry(new DefaultRetryStrategy(managerConfig)).
						container(uriEncode(containerName)).
						object(uriEncode(objectName)).send();
				if(!headObjectReply.isSuccessful() && !headObjectReply.getStatus().equals(Status.NOT_FOUND)) {
					lastError = convertToServiceException(headObjectReply);
					retry = false;
					throw lastError;
				}
				putObjectReply = session.put().
						retry(new PutRetryStrategy(managerConfig)).
						header(Header.provide("X-Static-Large-Object","True")).
						param(QueryParam.multipartManifest.provide("put")).
						container(uriEncode(containerName)).
						object(uriEncode(objectName)).data(jsonArray.toString()).send();
				if(!putObjectReply.isSuccessful()) {
					ServiceException se = convertToServiceException(putObjectReply);
					lastError = new ClientException(se);
			        Status status =  putObjectReply.getStatus();
					if( status.getStatusCode() == Status.FORBIDDEN.getStatusCode() ||
					        status.equals(Status.INTERNAL_SERVER_ERROR) ||
					        status.equals(Status.BAD_REQUEST)) 
						retry = true;
					else
						retry = false;
					logger.info("PUT failed: retry:" + retry);
				} else { //Successfully uploaded
					logger.info("Manifest uploaded successfully for " + objectName);
					return;
				}
			} catch(RetryException e) {
				logger.trace("Exception caught for uploading " + objectName + ". Upload will be retried. current retry count: " 
						+ retryCount + "\n" + e.getMessage());
				retry = true;
				lastError = convertRESTApiExecExceptionToServiceEx(e);
			}catch (ClientException ce) {
				lastError = ce;
			} catch (InterruptedException e) {
        		logger.error("Failure uploading file: " + objectName + "\n" + e.getMessage());
				retry = false;
				lastError = new ClientException(e.getMessage(), e);
			}
			
			// The counter is checked before it is incremented. With a configured maximum of 2,
			// attempts run at counts 0, 1 and 2, so there are at most 3 uploads.
			if(retryCount >= managerConfig.getMaxRestApiRetries()) {
				retry = false;
			}
			retryCount++;
			
		} while (retry);
		
		logger.error("ERROR: Failure uploading manifest for object: " + objectName);
		// lastError is set on every failing path above, so the generic message is only a fallback.
		if(lastError == null) {
			throw new ClientException("Unknown Exception while uploading manifest for object: " + objectName);
		} else {
			throw lastError;
		}
	}	
	

	/**
	 * Reads the source SLO's segment list and uploads it as a new manifest under objectCopyName in
	 * the same container. The new object references the same segment objects; no segment data is
	 * copied.
	 */
	public static void copySlo(FileTransferManagerConfig managerConfig, ISession session, 
			String containerName, String objectName, String objectCopyName) 
					throws ClientException, ServiceException {
		
		try {
			List<SLOSegmentManifest> sloManifestList;
			sloManifestList = getSLOSegmentManifest(managerConfig, session, containerName, objectName, null);
			JsonArray jsonArray = SLOSegmentManifest.getSLOSegmentManifestForUpload(sloManifestList);
			
			doSloManifestPut(managerConfig, session, containerName, objectCopyName, jsonArray);
			
		} catch (IOException e) {
			throw new ClientException(e);
		}
		
	}
	
	/**
	 * Calls run() directly, so the download completes on the caller's thread before this returns.
	 */
	public static void downloadRegularFile(final FileTransferManagerConfig managerConfig,
			final ISession session, final String containerName, final String objectName, final File file, final boolean isMultiPartManifest) {
		final DownloadFullObject fullObjectDownload = new DownloadFullObject(managerConfig, session, file, containerName, objectName, isMultiPartManifest);
		fullObjectDownload.run();
	}
	
	/**
	 * Downloads the manifest (isMultiPartManifest true) into an ftmapi-*.manifest temp file, in
	 * the given directory or in the default temp directory when none is given. The temp file is
	 * deleted in the finally block whether or not parsing succeeds; a failed delete is only
	 * traced.
	 */
	public static List<SLOSegmentManifest> getSLOSegmentManifest(FileTransferManagerConfig managerConfig, ISession session, String containerName,
			String objectName, String tempDownloadDirPath) throws IOException {
		
		File manifestFile = null;
		
		try {
			File dir = null;
			if(tempDownloadDirPath != null && !tempDownloadDirPath.isEmpty()) {
				dir = new File(tempDownloadDirPath);
			}
			manifestFile = File.createTempFile("ftmapi-", ".manifest", dir);
			downloadRegularFile(managerConfig, session, containerName, objectName, manifestFile, true);
			logger.debug("Downloaded a SLO manifest file " + manifestFile.getAbsolutePath());
			
			return FileUtils.getSLOSegementManifest(manifestFile);
		} finally {
			
			if(manifestFile != null && manifestFile.exists()) {
				if(!manifestFile.delete()) {
					logger.trace("Failed to delete manifest file " + manifestFile.getAbsolutePath());
				}
			}
		}
	}
	
	/**
	 * Lists every segment under the prefix with paging, then sends one HEAD per segment to build
	 * its manifest entry, so the cost grows with the number of segments.
	 */
	public static List<SLOSegmentManifest> getPartiallyUploadedSLOSegments(FileTransferManagerConfig managerConfig,
			ISession session, String segmentContainerName, String segmentPrefix) {
		
		List<SLOSegmentManifest> segmentManifestList;

		List<String> segObjects = getObjects(managerConfig, session, segmentContainerName, segmentPrefix);
		segmentManifestList = new ArrayList<SLOSegmentManifest>(segObjects.size());
		for(String objName : segObjects) {
			segmentManifestList.add(getSLOSegmentManifest(managerConfig, session, segmentContainerName, objName));
		}
			
		return segmentManifestList;
	}
	
	/**
	 * The segment name is written as /container/object. Content-Length must be present for
	 * parseLong; the etag becomes the hash.
	 */
	private static SLOSegmentManifest getSLOSegmentManifest(FileTransferManagerConfig managerConfig,
			ISession session, String segmentContainerName, String segmentObjectName) {
		
		SLOSegmentManifest segmentManifest = new SLOSegmentManifest();
		
		Map<String, String> headers = getObjectHeaders(managerConfig, session, segmentContainerName, segmentObjectName);
		segmentManifest.setContentType(headers.get(Header.contentType));
		segmentManifest.setName("/" + segmentContainerName + "/" + segmentObjectName);
		segmentManifest.setHash(headers.get(Header.eTag));
		segmentManifest.setLastModified(headers.get(Header.lastModified));
		segmentManifest.setBytes(Long.parseLong(headers.get(Header.contentLength)));
		
		return segmentManifest;
	}
	
	/**
	 * Splits on slash and space and keeps both as tokens. Slashes are kept literally and spaces
	 * become %20, because URLEncoder alone would turn a space into a plus sign. Every other run is
	 * URL-encoded as UTF-8. For example, my dir/a+b.txt becomes my%20dir/a%2Bb.txt. Null and empty
	 * input are returned unchanged.
	 */
	public static String uriEncode(String s) {
		
		
		if (s == null || s.isEmpty()) {
			return s;
		}
		
		final StringBuilder encodedStr = new StringBuilder();
		
		StringTokenizer st = new StringTokenizer(s, "/ ", true); //Spaces are set as return delimiters so that they can be encoded separately as %20
		while(st.hasMoreTokens()) {
			String tok = st.nextToken();
			if(tok.equals("/")) {
				encodedStr.append("/");
			} else if(tok.equals(" ")) {
				encodedStr.append("%20");
			} else {
				try {
					encodedStr.append(URLEncoder.encode(tok, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return encodedStr.toString();
	}
	
	/**
	 * Header timestamps are seconds with a fraction. They are multiplied by 1000 and truncated, so
	 * 1500000000.12345 becomes 1500000000123 milliseconds. A null header gives a null date.
	 */
	private static Date getDateFromHeaderValue(String time) {
		if(time != null) {
			return new Date((long)(Double.parseDouble(time) * 1000));
		}
		return null;
	}

	/**
	 * Takes everything after the last ?jobs&jobId= marker; a tracking value ending in
	 * ?jobs&jobId=abc123 yields abc123.
	 */
	private static String getRestoreJobIdbyTrackingId(String trackingId) {
		return trackingId.substring(trackingId.lastIndexOf("?jobs&jobId=") + "?jobs&jobId=".length());
	}
	
	/**
	 * A null reply or null headers yields a ServiceException with only a message and no status.
	 * Otherwise the status code, reason phrase and x-trans-id header are carried, so callers can
	 * test getHttpStatusCode, as deleteObject does for 404.
	 */
	public static ServiceException convertToServiceException(final IReply reply) {
		String txId = null;
		
		if((reply != null) && (reply.getHeaders() != null)) {
			txId = reply.getHeaders().get("x-trans-id");
		} else {
			logger.info("Invalid server response.");
			return new ServiceException("Invalid server response.");
		}
		
		final ServiceException se = 
				new ServiceException(reply.getStatus().getStatusCode(), txId, reply.getStatus().getReasonPhrase());
		logger.info("Service exception: " + ExceptionUtils.getTransDetails(reply.getContext().buildDetailedMessage()));
		return se;
	}
}
