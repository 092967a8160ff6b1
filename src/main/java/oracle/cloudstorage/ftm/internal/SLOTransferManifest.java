/*
 * Keeps, per segmented upload of a local file, a small text file of its settings under the user's
 * home directory, and finds an earlier one that matches. getSLOTransferManifest builds a candidate
 * from the file and upload config, lists manifest files whose names fit fileName-timestamp-suffix,
 * and parses each with Properties. It returns the first whose settings compare equal, or else
 * writes the candidate as a new file. The path of the file read or written is kept in
 * manifestFilePath, which deleteManifestFile needs.
 */
package oracle.cloudstorage.ftm.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import oracle.cloudstorage.ftm.CloudStorageClass;
import oracle.cloudstorage.ftm.UploadConfig;
import oracle.cloudstorage.ftm.exception.ClientException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the Static Large Object manifest file. Some
 * information like filePath,fileName,objectName,
 * segmentSize,segmentPrefix,timestamp etc is saved in manifest file for
 * every file uploaded (segmented) to cloud.
 * This information is useful to find segments already uploaded to cloud.
 * When previously transfer is paused and re-run with same file, segments already
 * uploaded to cloud from earlier instance will be treated as processed
 * partition parts.
 * Manifest file is stored in ~/.oscs/ftm home folder in location and
 * is named as Filename-Timestamp-FtmSloTxManifest.txt.
 *
 */
public class SLOTransferManifest {

	static final Logger logger = LoggerFactory.getLogger(SLOTransferManifest.class);

	/**
	 * Read once when the class loads; writing, listing and looking up manifests all use this same
	 * directory.
	 */
	private static final String SLO_MANIFESTFILE_HOME = System
			.getProperty("user.home") + File.separator + FtmConfigParams.FTM_API_HOME_DIR;

	/**
	 * Ends every manifest name; listManifestFiles filters on it and getTimestampInFileName cuts
	 * the timestamp off just before it.
	 */
	private static final String SLO_MANIFESTFILE_SUFFIX = "-FtmSloTxManifest.txt";

	private String path;
	private String fileName;
	private long segmentSize;
	private String objectName;
	private String containerName;
	private String segmentContainerName;
	private CloudStorageClass storageClass;
	/**
	 * Appears both in the manifest's file name and in its content; a file whose two values differ
	 * is rejected when read.
	 */
	private long timestamp;
	private String segmentPrefix;

	/**
	 * Stays null until createManifestFile writes a file or createSLOTransferManifestFromFile reads
	 * one; while null, deleteManifestFile does nothing.
	 */
	private Path manifestFilePath;

	public SLOTransferManifest(File file, String objectName,
			String containerName, UploadConfig uploadConfig, long timestamp,
			String segmentPrefix) {
		this.path = file.getAbsolutePath();
		this.fileName = file.getName();
		this.segmentSize = uploadConfig.getSegmentSize();
		this.objectName = objectName;
		this.containerName = containerName;
		this.segmentContainerName = uploadConfig.getSegmentsContainer();
		this.storageClass = uploadConfig.getStorageClass();
		this.timestamp = timestamp;
		this.segmentPrefix = segmentPrefix;
	}

	/**
	 * Used when rebuilding a manifest from disk; manifestFilePath is not set here and must be set
	 * afterwards.
	 */
	public SLOTransferManifest(String path, String filename, long segmentSize,
			String objectName, String containerName,
			String segmentContainerName, CloudStorageClass storageClass,
			long timestamp, String segmentPrefix) {
				this.path = path;
				this.fileName = filename;
				this.segmentSize = segmentSize;
				this.objectName = objectName;
				this.containerName = containerName;
				this.segmentContainerName = segmentContainerName;
				this.storageClass = storageClass;
				this.timestamp = timestamp;
				this.segmentPrefix = segmentPrefix;
    }

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String filename) {
		this.fileName = filename;
	}

	public long getSegmentSize() {
		return segmentSize;
	}

	public void setSegmentSize(long segmentSize) {
		this.segmentSize = segmentSize;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getSegmentContainerName() {
		return segmentContainerName;
	}

	public void setSegmentContainerName(String segmentContainerName) {
		this.segmentContainerName = segmentContainerName;
	}

	public CloudStorageClass getStorageClass() {
		return storageClass;
	}

	public void setStorageClass(CloudStorageClass storageClass) {
		this.storageClass = storageClass;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getSegmentPrefix() {
		return segmentPrefix;
	}

	public void setSegmentPrefix(String segmentPrefix) {
		this.segmentPrefix = segmentPrefix;
	}

	public Path getManifestFilePath() {
		return manifestFilePath;
	}

	public void setManifestFilePath(Path manifestFilePath) {
		this.manifestFilePath = manifestFilePath;
	}

	@Override
	public String toString() {
		return "SLOTransferManifest [path=" + path +
				", fileName=" + fileName +
				", segmentSize=" + segmentSize +
				", objectName=" + objectName +
				", containerName=" + containerName +
				", segmentContainerName=" + segmentContainerName +
				", storageClass=" + storageClass +
				", timestamp=" + timestamp +
				", segmentPrefix=" + segmentPrefix +
				", manifestFilePath=" + manifestFilePath + "]";
	}

	/**
	 * Writes one name="value" line per field; Properties.load keeps the quotes, so the reader
	 * strips them with trimQuotes. The path is written with forward slashes, which Properties.load
	 * would otherwise read as escape characters if they were backslashes. A null segment container
	 * becomes empty quotes, while other null fields are written as the text null.
	 */
	private String toManifestFileFormat() {
		StringBuilder sb = new StringBuilder();

		sb.append("path=\"" + StringUtils.convertToUnixPath(this.path) + "\""
				+ "\n");
		sb.append("fileName=\"" + this.fileName + "\""
				+ "\n");
		sb.append("objectName=\"" + this.objectName + "\""
				+ "\n");
		sb.append("segmentSize=\"" + this.segmentSize + "\""
				+ "\n");
		sb.append("containerName=\"" + this.containerName + "\""
				+ "\n");
		sb.append("segmentContainerName=\""
				+ (this.segmentContainerName == null ? ""
						: this.segmentContainerName) + "\""
						+ "\n");
		sb.append("storageClass=\"" + this.storageClass + "\""
				+ "\n");
		sb.append("timestamp=\"" + this.timestamp + "\""
				+ "\n");
		sb.append("segmentPrefix=\"" + this.segmentPrefix + "\""
				+ "\n");
		return sb.toString();
	}

	/**
	 * Creates the manifest directory if needed, then writes the file, creating or overwriting it,
	 * and records its path; an IOException is logged and rethrown as ClientException.
	 */
	public void createManifestFile() {

		File manifestDir= new File(SLO_MANIFESTFILE_HOME);
		try {
			if (!manifestDir.exists()) {
				//It is possible that multiple instances are trying to create the same folder.
				//So check again if the directory was created by the first instance.
				boolean createStatus = manifestDir.mkdirs();
				// mkdirs returns false when another process made the directory first, so failure
				// is reported only if the directory still does not exist.
				if ((!createStatus) && (!manifestDir.exists())) {
					throw new ClientException(
							"Failed to create FTM API home directory for manifest files.");
				}
			}
			String manifestFileName = getManifestFileName(fileName, timestamp);
			// For fileName "data.bin" and timestamp 42, the file is
			// "data.bin-42-FtmSloTxManifest.txt" in the manifest directory.
			manifestFilePath = Paths.get(manifestDir
					+ File.separator + manifestFileName);
			Files.write(manifestFilePath,
					toManifestFileFormat().getBytes(StandardCharsets.UTF_8));

		} catch (IOException e) {
			logger.error("Failed to create SLO transfer manifest file."
					+ e.getMessage());
			logger.debug("Failed to create SLO transfer manifest file."
					+ e);
			throw new ClientException("Failed to create SLO transfer manifest file." , e);
		}
	}

	private static String getManifestFileName(String filename, long timestamp) {
		return filename + "-" + timestamp + SLO_MANIFESTFILE_SUFFIX;
	}

	/**
	 * Takes the text between uploadFileName plus "-" and the last suffix. For
	 * "data.bin-42-FtmSloTxManifest.txt" and "data.bin", it returns the characters from index 9 to
	 * 11, "42". If the name stored in the content does not fit the file name, substring can throw;
	 * the reader's catch turns that into a null manifest.
	 */
	private static String getTimestampInFileName(String manifestFileName,
			String uploadFileName) {
		return (manifestFileName.substring(
				(uploadFileName + "-").length(),
				manifestFileName.lastIndexOf(SLO_MANIFESTFILE_SUFFIX)));
	}

	/**
	 * Failures here are only logged at debug level, so a leftover manifest never stops the caller.
	 */
	public void deleteManifestFile() {
		try {
			if(manifestFilePath != null) {
				Files.deleteIfExists(manifestFilePath);
			}

		} catch (IOException e) {
			logger.debug("Failed to delete SLO transfer manifest file." + e);
		}

	}

	/**
	 * Returns a manifest on disk whose settings equal those of this upload, or else a new one
	 * written with the given timestamp and prefix. A reused manifest keeps its stored timestamp
	 * and segmentPrefix, because compareManifest ignores both.
	 */
	public static SLOTransferManifest getSLOTransferManifest(File file,
			String objectName,
			String containerName, UploadConfig config, long timestamp,
			String segmentPrefix) {

		File manifestDir = new File(SLO_MANIFESTFILE_HOME);

		SLOTransferManifest manifest = null;
		SLOTransferManifest manifestNew = new SLOTransferManifest(file,
				objectName, containerName,
				config, timestamp, segmentPrefix);

		if (manifestDir.exists()) {
			// The first match found in listing order wins; the loop stops there.
			File manifestFiles[] = listManifestFiles(file.getName());

			for (File f : manifestFiles) {

				// A null result, from a bad or mismatched file, makes compareManifest return
				// false, so such files are skipped.
				SLOTransferManifest manifestCurrent = createSLOTransferManifestFromFile(f);

				if (manifestNew.compareManifest(manifestCurrent)) {
					manifest = manifestCurrent;
					break;
				}

			}
		}

		// Reached when the directory is missing or nothing matched; only then is a new file
		// written.
		if (manifest == null) {
			//No matching manifest found. So set this object as manifest
			//and create the file
			manifest = manifestNew;
			manifest.createManifestFile();
		}

		return manifest;
	}

	/**
	 * Accepts names of the form fileName-number-suffix. For "data.bin",
	 * "data.bin-42-FtmSloTxManifest.txt" splits after the prefix into "42" and the suffix and is
	 * accepted. The manifest of a file named "data.bin-old",
	 * "data.bin-old-42-FtmSloTxManifest.txt", yields three tokens and is rejected.
	 */
	private static File[] listManifestFiles(String fileName) {

		final File f = new File(SLO_MANIFESTFILE_HOME);
		//The filter only accepts the file which is in manifestFile directory
		//and matches the fileName-timestamp-suffix pattern.
		return f.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {

				if (dir.getAbsolutePath()
						.equals(f.getAbsolutePath())
						&& (name.startsWith(fileName + "-"))
						&& (name.endsWith(SLO_MANIFESTFILE_SUFFIX))) {

					String suffix = name.substring((fileName + "-").length());
					String[] tokens = suffix.split("-");

					if (tokens.length == 2) {
						try {
							// Only checks that the middle token is a whole number; the value
							// itself is read again from the file content.
							Long.parseLong(tokens[0]);
							return true;
						} catch (NumberFormatException e) {
							return false;
						}
					} else {
						return false;
					}
				} else {
					return false;
				}

			}
		});
	}

	/**
	 * Returns null, so the file is skipped, when a key is missing, the timestamp in the content
	 * differs from the one in the name, a number does not parse, or the storage class name is
	 * unknown.
	 */
	private static SLOTransferManifest createSLOTransferManifestFromFile(
			File manifestFile) {

		Properties prop = new Properties();
		SLOTransferManifest manifest = null;
		String value;

		String path = null;
		String filename = null;
		String objectName = null;
		String containerName = null;
		String segmentContainerName = null;
		String storageClass = null;
		String segmentPrefix = null;
		long timestamp = 0;
		long segmentSize = 0;

		// timestamp is listed last so that fileName and objectName are already read when its check
		// runs.
		String properties[] = { "path", "fileName", "objectName",
				"segmentSize", "containerName", "segmentContainerName",
				"storageClass", "segmentPrefix", "timestamp" };

		try {
            // load a properties file
			try (InputStream fin = new FileInputStream(manifestFile)) {
				prop.load(fin);

				for (String propName : properties) {
					value = prop.getProperty(propName);

                    if (value == null) {
						return null;
					}

					// Trimming as the value is returned with quotes
					value = StringUtils.trimQuotes(value);
					switch (propName) {
					case "path":
						path = value;
						break;
					case "fileName":
						filename = value;
						break;
					case "objectName":
						objectName = value;
						break;
					case "segmentSize":
						segmentSize = Long.parseLong(value);
						break;
					case "containerName":
						containerName = value;
						break;
					case "segmentContainerName":
						segmentContainerName = value;
						break;
					case "storageClass":
						storageClass = value;
						break;
					case "segmentPrefix":
						segmentPrefix = value;
						break;
					case "timestamp":
						// Both names must already be present, since the name check below needs
						// filename.
						if ((objectName == null || (filename == null))) {
							return null;
						}
						String tsFileName = getTimestampInFileName(manifestFile
								.getName(), filename);
						// Guards against content that was copied or renamed: "data.bin-42-..."
						// must contain timestamp="42".
						if (!(value.equals(tsFileName))) {
							return null;
						}
						timestamp = Long.parseLong(value);
						break;
					}
				}

				// CloudStorageClass.valueOf throws on a name that is not a constant, including the
				// text null, and the general catch below turns that into null.
				manifest = new oracle.cloudstorage.ftm.internal.SLOTransferManifest(
						path, filename, segmentSize, objectName,
						containerName, segmentContainerName, CloudStorageClass.valueOf(storageClass),
						timestamp, segmentPrefix);
				manifest.setManifestFilePath(manifestFile.toPath());
			}

		} catch (FileNotFoundException ex) {
		    logger.debug("SLO transfer manifest file " + manifestFile.getAbsolutePath() + " not found."
					+ ex);
			manifest = null;
		} catch (Exception ex) {
			//For all other exception during processing, ignore and proceed
			logger.debug("Error while reading SLO transfer manifest file " + manifestFile.getAbsolutePath() + ". "
					+ ex);
			manifest = null;
        }

		return manifest;
	}

	/**
	 * Matches on container, file name, object name, path, segment container, segment size and
	 * storage class. Timestamp, segmentPrefix and manifestFilePath are not compared.
	 */
	private boolean compareManifest(SLOTransferManifest obj) {

		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		SLOTransferManifest other = obj;
		if (containerName == null) {
			if (other.containerName != null) {
				return false;
			}
		} else if (!containerName.equals(other.containerName)) {
			return false;
		}
		if (fileName == null) {
			if (other.fileName != null) {
				return false;
			}
		} else if (!fileName.equals(other.fileName)) {
			return false;
		}
		if (objectName == null) {
			if (other.objectName != null) {
				return false;
			}
		} else if (!objectName.equals(other.objectName)) {
			return false;
		}
		// Both paths are converted to forward slashes so that a stored path, always written with
		// forward slashes, matches a live path that uses backslashes.
		if (path == null) {
			if (other.path != null) {
				return false;
			}
		} else if (!StringUtils.convertToUnixPath(path).equals(
				StringUtils.convertToUnixPath(other.path))) {
			return false;
		}
		// A null segment container matches a stored null or empty value, since null is written as
		// empty quotes.
		if (segmentContainerName == null) {
			// A null segment container is stored as an empty string.
			if (other.segmentContainerName != null && !other.segmentContainerName.isEmpty()) {
				return false;
			}
		} else if (!segmentContainerName.equals(other.segmentContainerName)) {
			return false;
		}
		if (segmentSize != other.segmentSize) {
			return false;
		}
		// Storage classes are enum constants, so an identity comparison is enough.
		if (storageClass != other.storageClass) {
			return false;
		}

		return true;
	}

}
