package oracle.cloudstorage.ftm.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers that normalize and merge metadata maps; the normalizing and merging methods return new
 * maps, while encodeMetadata rewrites values in the caller's map.
 */
public class MetadataUtils {
    static final Logger logger = LoggerFactory.getLogger(MetadataUtils.class);
    public static final String OBJ_META_DATA_KEY_PREFIX ="x-object-meta-";
    public static final String CONTAINER_META_DATA_KEY_PREFIX ="x-container-meta-";
    public static final String ACCOUNT_META_DATA_KEY_PREFIX ="x-account-meta-";

    /**
     * Takes user input of custom metadata, merges with the current metadata.
     * User input has priority over the current metadata.
     * @param		cusMetadataInput		
     * user input metadata
     * @param		currentCustomMetadata
     * original metadata
     * @param 		keyPrefix
     *		     The metadata key prefix
     * @return		merged metadata
     */
    public static Map<String, String> mergeCustomMetadata(Map<String, String> cusMetadataInput, 
                Map<String, String> currentCustomMetadata, String keyPrefix)  {
        // Only the input keys are normalized and prefixed; current keys are only lowercased, so
        // they must already be stored in prefixed, hyphenated form to be overridden.
        Map<String, String> normInputMetadata = normalizedKeyCustomMetadata(cusMetadataInput, keyPrefix);

        Map<String, String> mergedCustomMetadata = new HashMap<String, String>();
        mergedCustomMetadata.putAll(normInputMetadata);
        // The input may be null (treated as empty), but the current metadata must not be null.
        for(Entry<String, String> entry : currentCustomMetadata.entrySet()) {
            String metakey = entry.getKey().toLowerCase();
            if (!normInputMetadata.containsKey(metakey)) {
                mergedCustomMetadata.put(metakey, entry.getValue());
            }
        }
        return mergedCustomMetadata;
    }
    
    
    /**
     * merge system metadata 
     * @param 	systemMetadataInput
     * user input of system metadata, lowered case and got "_" replaced
     * @param 	currentSystemMetadata
     * current metadata
     * @return	merged metadata
     */
    public static Map<String, String> mergeSystemMetadata(Map<String, String> systemMetadataInput, 
                Map<String, String> currentSystemMetadata) {
        Map<String, String> normInputMetadata = normalizedKeySystemMetadata(systemMetadataInput);

        Map<String, String> mergedSystemMetadata = new HashMap<String, String>();
        mergedSystemMetadata.putAll(normInputMetadata);
        for(Entry<String, String> entry : currentSystemMetadata.entrySet()) {
            String metakey = entry.getKey().toLowerCase();
            if (!normInputMetadata.containsKey(metakey)) {
                String value = entry.getValue();
                // Strips a charset suffix from kept values, e.g. "text/plain;charset=UTF-8"
                // becomes "text/plain"; this needs the exact ";charset=" with no space.
                if (metakey.equals("content-type") && value.contains(";charset=")) {
                    value = value.substring(0,value.indexOf(";charset="));
                }
                mergedSystemMetadata.put(metakey, value);
            }
        }
        return mergedSystemMetadata;
    }


    /**
     * This method will normalize the custom metadata key
     * For example, '"xx_xx-ff_mykey":valueAbc' will the convert to 'x-object-meta-xx-xx-ff-mykey':valueAbc
     * @param 		customMetadata
     * @param 		keyPrefix
     * 		     Prefix put in front of each normalized key.
     * @return		normalized metadata
     */
    public static Map<String, String> normalizedKeyCustomMetadata(Map<String, String> customMetadata, String keyPrefix){
        Map<String, String> ret = new HashMap<String, String>();
        if( customMetadata == null) {
            return ret;
        }
        for(Entry<String, String> entry : customMetadata.entrySet()) {
            // For example "My_Key" becomes "my-key" before the prefix is added. Keys differing
            // only in case or "_" versus "-" collapse into one, and which value survives depends
            // on HashMap iteration order.
            String newKey = entry.getKey().toLowerCase().replaceAll("_", "-");
            newKey = keyPrefix + StringUtils.trimMetadataKeyPrefix(newKey);
            ret.put(newKey, entry.getValue());
        }
        return ret;
    }
    
    /**
     * This method will normalize the system metadata key
     * For example, '"xx_x-metadatatype":value' will the convert to 'xx-x-metadatatype':value
     * @param 		systemMetadata
     * @return		normalized metadata
     */
    public static Map<String, String> normalizedKeySystemMetadata(Map<String, String> systemMetadata){
        Map<String, String> ret = new HashMap<String, String>();
        if( systemMetadata == null) {
            return ret;
        }
        for(Entry<String, String> entry : systemMetadata.entrySet()) {
            ret.put(entry.getKey().toLowerCase().replaceAll("_", "-"), entry.getValue());
        }
        return ret;
    }
    
    /**
     * Shallow copy. Unlike the normalizers, a null map returns null rather than an empty map.
     */
    public static Map<String, String> cloneMetadata(Map<String, String> metadata){
        Map<String, String> ret = new HashMap<String, String>();
        if( metadata == null) {
            return null;
        }
        for(Entry<String, String> entry : metadata.entrySet()) {
            ret.put(entry.getKey(), entry.getValue());
        }
        return ret;
    }

    /**
     * Encodes values in place and leaves keys unchanged. Replacing values of existing keys during
     * iteration does not change the map's structure, so iteration can continue.
     */
    public static void encodeMetadata(Map<String, String> metadata) {
        if (metadata == null || metadata.isEmpty()) {
            return ;
        }
        for (Entry<String, String> entry: metadata.entrySet()) {
            metadata.put(entry.getKey(), RestApiUtils.uriEncode(entry.getValue()));
        }
    }
}
