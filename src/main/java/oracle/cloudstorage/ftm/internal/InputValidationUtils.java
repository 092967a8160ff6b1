/*
 * Static checks on caller input: each method returns normally when the input is accepted and
 * otherwise throws the matching exception from the ftm exception package. The destination checks
 * create missing directories as they go, so a call can change the file system even when it then
 * throws.
 */
package oracle.cloudstorage.ftm.internal;

import java.io.File;
import java.util.Map;

import oracle.cloudstorage.ftm.exception.FailedToCreateParentDirectory;
import oracle.cloudstorage.ftm.exception.FileNotWritable;
import oracle.cloudstorage.ftm.exception.InvalidContainerName;
import oracle.cloudstorage.ftm.exception.InvalidDestinationDirectory;
import oracle.cloudstorage.ftm.exception.InvalidDestinationFile;
import oracle.cloudstorage.ftm.exception.InvalidMetadataInput;
import oracle.cloudstorage.ftm.exception.InvalidObjectName;
import oracle.cloudstorage.ftm.exception.InvalidQueryParameterLimit;
import oracle.cloudstorage.ftm.exception.InvalidSourceDirectory;
import oracle.cloudstorage.ftm.model.ListContainersRequestConfig;

public class InputValidationUtils {

    public static void validateContainerName(String containerName) throws InvalidContainerName {
        if (containerName == null || containerName.isEmpty()) {
            // Container names must be non-null and non-empty and must contain neither '/' nor '\'.
            throw new InvalidContainerName();
        } else if (containerName.contains("/")) throw new InvalidContainerName();
        else if (containerName.contains("\\")) throw new InvalidContainerName();
    }

    public static void validateObjectName(String objectName) throws InvalidContainerName {
        // Object names may contain '/' but must not start with one, so "a/b.txt" passes and "/a"
        // is rejected.
        if (objectName == null || objectName.isEmpty()) {
            throw new InvalidObjectName();
        } else if (objectName.startsWith("/")) throw new InvalidObjectName();
    }

    public static void validateObjectMetadataInput(Map<String, String> customMetaData,
                                                   Map<String, String> systemMetaData) throws
                                                                                       InvalidMetadataInput {
        // At least one map must be present and non-empty; two nulls, two empty maps, or a null
        // with an empty map are all rejected.
        if (customMetaData == null && systemMetaData == null) {
            throw new InvalidMetadataInput();
        }

        if ((customMetaData != null && !customMetaData.isEmpty()) ||
                (systemMetaData != null && !systemMetaData.isEmpty())) {
            return;
        } else {
            throw new InvalidMetadataInput();
        }
    }

    public static void validateSourceDirectory(File sourceDirectory) throws
                                                                      InvalidSourceDirectory {
        if (sourceDirectory == null || !sourceDirectory.exists()) {
            throw new InvalidSourceDirectory();
        }

        // The directory must exist, be a directory and be readable; a regular file or an
        // unreadable directory is rejected.
        if (!sourceDirectory.isDirectory() || !sourceDirectory.canRead()) {
            throw new InvalidSourceDirectory();
        }
    }

    public static void validateDestinationDirectory(File destDirectory) throws
                                                                        InvalidDestinationDirectory {
        if (destDirectory == null) {
            throw new InvalidDestinationDirectory();
        }

        if (destDirectory.exists()) {
            // Ensure it's a directory and writable
            if (!destDirectory.isDirectory() || !destDirectory.canWrite()) {
                throw new InvalidDestinationDirectory();
            }
        } else { // Does not exist
            // Try to create it
            try {
                // If creation fails and it doesn't exist anyway, throw error
                if (!destDirectory.mkdirs() && !destDirectory.exists()) {
                    throw new InvalidDestinationDirectory();
                }
            } catch (InvalidDestinationDirectory f) {
                throw f;
            } catch (Exception e) {
                // If creation throws an exception (e.g., SecurityException), wrap it
                throw new InvalidDestinationDirectory(e);
            }
        }
    }

    public static void validateDestinationFile(File destFile) throws
                                                              FailedToCreateParentDirectory,
                                                              FileNotWritable,
                                                              InvalidDestinationFile {
        if (destFile == null) {
            throw new InvalidDestinationFile();
        }

        // An existing target must be a regular file and writable: a directory gives
        // InvalidDestinationFile and a read-only file gives FileNotWritable.
        if (destFile.exists()) {
            // Ensure it's a file and writable
            if (!destFile.isFile()) {
                throw new InvalidDestinationFile();
            }
            if (!destFile.canWrite()) {
                throw new FileNotWritable();
            }
        } else { // File does not exist
            File parentDir = destFile.getParentFile();
            if (parentDir == null) { // e.g. "myFile.txt" relative to current dir
                return; // Relative path in current directory is accepted without further checks
            }

            if (parentDir.exists()) {
                // If parent exists, ensure it's a directory and writable
                if (!parentDir.isDirectory() || !parentDir.canWrite()) {
                    throw new InvalidDestinationFile();
                }
            } else { // Parent does not exist
                // Try to create the parent directory
                try {
                    // mkdirs also returns false when the directory appeared between the exists
                    // check and this call, and the second exists check accepts that case.
                    if (!parentDir.mkdirs() && !parentDir.exists()) {
                        throw new FailedToCreateParentDirectory(parentDir.getAbsolutePath());
                    }
                } catch (FailedToCreateParentDirectory f) {
                    throw f;
                } catch (Exception e) {
                    // Catch exceptions from mkdirs (e.g., SecurityException)
                    throw new FailedToCreateParentDirectory(parentDir.getAbsolutePath(), e);
                }
            }
        }
    }

    public static void validateListContainersRequestConfig(ListContainersRequestConfig listContainersRequestConfig) throws InvalidQueryParameterLimit {
        if (listContainersRequestConfig != null) {
            // Accepted limits are 1 to 10000, and Integer.MIN_VALUE also passes because it is
            // excluded from this lower bound check; 0, -5 and 10001 are rejected, and a null
            // config is accepted.
            if ((listContainersRequestConfig.getLimit() > Integer.MIN_VALUE) && (
                    listContainersRequestConfig.getLimit() < 1)) {
                throw new InvalidQueryParameterLimit();
            }
            if (listContainersRequestConfig.getLimit() > 10000) {
                throw new InvalidQueryParameterLimit();
            }

        }

    }
}
