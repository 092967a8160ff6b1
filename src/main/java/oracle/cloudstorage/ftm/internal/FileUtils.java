package oracle.cloudstorage.ftm.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

import oracle.cloudstorage.ftm.exception.ClientException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

	final static Logger logger = LoggerFactory.getLogger(FileUtils.class);

	/**
	 * createTempDirectory appends its own unique suffix to this prefix. deleteOnExit removes the
	 * directory only if it is empty at exit. The trailing separator lets callers append file names
	 * directly.
	 */
	public static String createTempDir(String objectName) throws IOException {
		String dirPrefix = objectName.replace('/', '_').replace(File.separatorChar, '_') + "_"
				+ String.valueOf(System.currentTimeMillis()) + "_";

		Path dirPath = Files.createTempDirectory(dirPrefix);
		dirPath.toFile().deleteOnExit();

		return (dirPath.toString() + File.separator);
	}

	/**
	 * Get SLO manifest JSON file and return as list
	 * 
	 * @param jsonFile
	 * @return List<SLOSegmentManifest>
	 */
	public static List<SLOSegmentManifest> getSLOSegementManifest(File jsonFile) {
		// An unreadable file throws ClientException; an empty array yields an empty list.
		List<SLOSegmentManifest> sloManifestList = new ArrayList<>();

		try (InputStream fis = new FileInputStream(jsonFile);
				JsonReader jsonReader = Json.createReader(fis)) {
			JsonArray manifestJsonArray = jsonReader.readArray();
			for (int i = 0; i < manifestJsonArray.size(); i++) {
				JsonObject jObj = manifestJsonArray.getJsonObject(i);
				// Handle ClassCastException when reading optional fields.
				String lasModified = "";
				// A missing or non-string last_modified or content_type is kept as an empty string.
				try {
					lasModified = jObj.getString("last_modified");
				} catch (ClassCastException | NullPointerException e) {
				}

				String contenType = "";
				try {
					contenType = jObj.getString("content_type");
				} catch (ClassCastException | NullPointerException e) {
				}

				// hash, bytes and name are required. longValueExact throws ArithmeticException for
				// fractional or out-of-range sizes.
				sloManifestList.add(new SLOSegmentManifest(
						jObj.getString("hash"), lasModified,
						jObj.getJsonNumber("bytes").longValueExact(),
						jObj.getString("name"), contenType));
			}
		} catch (IOException e) {
			logger.debug("Failed to get SLO manifest. " + e.getMessage());
			throw new ClientException("Failed to get SLO manifest. " + e.getMessage(), e);
		}

		return sloManifestList;
	}
	
	/**
     * Get first valid existing Parent.
     *
     * @param dir file or directory to start from
     * @return the nearest existing directory, or null if none exists
     */
    public static File getExistingParent(File dir) {
        // A path that is not a directory, including one that does not exist, starts from its
        // parent. For example, /a/b/c.txt with only /a existing returns /a.
        File ret = dir;
        if (!dir.isDirectory())
            ret = dir.getParentFile();
        while (ret != null && !ret.exists())
            ret = ret.getParentFile();
        return ret;
    }
}
