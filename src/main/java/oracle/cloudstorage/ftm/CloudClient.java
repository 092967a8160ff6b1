/*
 * Declares the operations a storage client offers on an account, its containers and the objects in
 * them: existence checks, creating and getting, listing, deleting, archive restore and metadata
 * changes. Each method declares both ClientException and ServiceException, so callers handle the
 * same two failure types everywhere. The restore methods work as a pair: restoreObject and
 * getObjectRestoreJob take the same container and object names and both return an
 * ObjectRestoreJob.
 */
package oracle.cloudstorage.ftm;

import java.util.List;
import java.util.Map;

import oracle.cloudstorage.ftm.exception.ClientException;
import oracle.cloudstorage.ftm.exception.ServiceException;
import oracle.cloudstorage.ftm.model.CloudAccount;
import oracle.cloudstorage.ftm.model.CloudContainer;
import oracle.cloudstorage.ftm.model.CloudObject;
import oracle.cloudstorage.ftm.model.DeleteObjectsResult;
import oracle.cloudstorage.ftm.model.ListContainersRequestConfig;
import oracle.cloudstorage.ftm.model.ListObjectsRequestConfig;
import oracle.cloudstorage.ftm.model.ObjectRestoreJob;

/**
 * Account, container and object operations on cloud object storage.
 */
public interface CloudClient {

    boolean objectExists(String containerName, String objectName) throws ClientException, ServiceException;

    /**
     * The storage class is given when the container is made, as Standard or Archive.
     */
    CloudContainer createContainer(String containerName, CloudStorageClass cloudStorageClass) throws ClientException, ServiceException;

    CloudObject getObject(String containerName, String objectName) throws ClientException, ServiceException;

    boolean containerExists(String containerName) throws ClientException, ServiceException;

    List<String> listContainers() throws ClientException, ServiceException;

    List<String> listContainers(ListContainersRequestConfig listContainersRequestConfig) throws ClientException, ServiceException;

    void deleteContainer(String containerName) throws ClientException, ServiceException;

    CloudContainer getContainer(String containerName) throws ClientException, ServiceException;

    void deleteObject(String containerName, String objectName) throws ClientException, ServiceException;

    ObjectRestoreJob restoreObject(String containerName, String objectName) throws ClientException, ServiceException;

    List<String> listObjects(String containerName) throws ClientException, ServiceException;

    /**
     * Same listing as the one-argument form, shaped by the given config.
     */
    List<String> listObjects(String containerName, ListObjectsRequestConfig listObjectsRequestConfig) throws ClientException, ServiceException;

    CloudAccount getAccount() throws ClientException, ServiceException;

    ObjectRestoreJob getObjectRestoreJob(String containerName, String objectName) throws ClientException, ServiceException;

    /**
     * Takes several object names of one container in a single call and returns one
     * DeleteObjectsResult for them all.
     */
    DeleteObjectsResult deleteObjects(String containerName, List<String> objectNames) throws ClientException, ServiceException;

    CloudContainer createSSEEnabledContainer(String containerName, CloudStorageClass cloudStorageClass) throws ClientException, ServiceException;

    void forceDeleteContainer(String containerName) throws ClientException, ServiceException;

    /**
     * Custom and system metadata come as separate maps, here and in the three update methods
     * below.
     */
    void setObjectMetadata(String containerName, String objectName, Map<String, String> customMetadata,
                           Map<String, String> systemMetadata) throws ClientException, ServiceException;

    void updateObjectMetadata(String containerName, String objectName, Map<String, String> customMetadata,
                              Map<String, String> systemMetadata) throws ClientException, ServiceException;

    void updateContainerMetadata(String containerName, Map<String, String> customMetadata,
                                 Map<String, String> systemMetadata) throws ClientException, ServiceException;

    void updateAccountMetadata(Map<String, String> customMetadata, Map<String, String> systemMetadata)
            throws ClientException, ServiceException;
}
