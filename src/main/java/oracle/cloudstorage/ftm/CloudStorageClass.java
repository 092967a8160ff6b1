package oracle.cloudstorage.ftm;

/**
 * Storage class of a container and the objects in it. The names are sent and read back as text
 * (X-Storage-Class).
 */
public enum CloudStorageClass {
	Standard, Archive
}
