/*
 * Reads the "version" property from a classpath resource once and caches it in a static field, so
 * later calls return it without locking; the load runs inside a class-level lock so that
 * concurrent first callers read the resource only once.
 */
package oracle.cloudstorage.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiVersion {

    private static final Logger logger = LoggerFactory.getLogger(ApiVersion.class);
    private static final String API_VERSION_FILEPATH = "oracle/cloudstorage/api/api-version.txt";

    private static String apiVersion = null;

    public static String getApiVersion() {
        if (apiVersion != null) {
            return apiVersion;
        }
        synchronized (ApiVersion.class) {
            // re-check
            if (apiVersion != null) {
                return apiVersion;
            }

            final Properties prop = new Properties();
            ClassLoader cl = ApiVersion.class.getClassLoader();
            InputStream input = null;
            try {
                input = cl.getResourceAsStream(API_VERSION_FILEPATH);
                // A missing resource returns null without caching anything, so a later call tries
                // to load again.
                if (input == null) {
                    logger.info("Unable to get API version.");
                    return apiVersion;
                }
                prop.load(input);
                apiVersion = prop.getProperty("version");
                // Mapping an absent key to an empty string caches that result, so the resource is
                // not read again.
                if (apiVersion == null) {
                    apiVersion = "";
                }
                logger.info("Low Level API version: " + apiVersion);
                return apiVersion;
            } catch (IOException ex) {
                // On a read failure the field stays null, and the method returns null after the
                // stream is closed.
                logger.trace(ex.getMessage());
                logger.info("Unable to get API version.");
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        logger.trace(e.getMessage());
                    }
                }
            }
        }
        return apiVersion;
    }
}
