/*
 * Models one segment entry of a segmented-object manifest and turns lists of them into a total
 * size or into the JSON array sent on upload. The segment name is expected as '/container/rest'.
 * setName, which the full constructor also uses, splits it into segmentContainer and objectName,
 * so these two fields follow the name unless they are set directly afterwards. The static helpers
 * only read the list and keep its order.
 */
package oracle.cloudstorage.ftm.internal;

import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

public class SLOSegmentManifest {
    /**
     * This class can be used to get a segmented manifest json object 
     * 
     */

    private String hash;

    private String lastModified;

    private long bytes;

    private String name;

    private String contentType;

    private String segmentContainer;

    private String objectName;

    public SLOSegmentManifest() {

    }

    public SLOSegmentManifest(String hash, String lastModified, long bytes, String name, String contentType) {
        this.hash = hash;
        this.lastModified = lastModified;
        this.bytes = bytes;
        setName(name);
        this.contentType = contentType;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public String getName() {
        return name;
    }

    /**
     * Both derived fields are recomputed on every call: '/segs/file/part001' gives
     * segmentContainer 'segs' and objectName 'file/part001'. A name with no '/' after its first
     * character makes indexOf return -1 and substring throw StringIndexOutOfBoundsException; null
     * throws NullPointerException.
     */
    public void setName(String name) {
        this.name = name;
        setSegmentContainerUsingSegmentName(name);
        setObjectNameUsingSegmentName(name);
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getSegmentContainer() {
        return this.segmentContainer;
    }

    /**
     * Overrides the derived container until the next setName call replaces it.
     */
    public void setSegmentContainer(String segmentContainer) {
        this.segmentContainer = segmentContainer;
    }

    private void setSegmentContainerUsingSegmentName(String segmentName) {
        // Starts at index 1 to drop the leading separator and stops at the next '/'.
        segmentContainer = segmentName.substring(1, segmentName.indexOf("/", 1));
    }

    public String getObjectName() {
        return this.objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    private void setObjectNameUsingSegmentName(String segmentName) {
        // Everything after the second separator, including any further '/', belongs to the object
        // name.
        objectName = segmentName.substring(segmentName.indexOf("/", 1) + 1);
    }

    @Override
    public String toString() {
        return "name: " + name + ", hash: " + hash + ", last_modified: " + lastModified + ", bytes: " + bytes
                + ", content_type: " + contentType + ", segmentContainer: " + segmentContainer + ", objectName: "
                + objectName;
    }

    public static String toString(List<SLOSegmentManifest> segmentManifestList) {
        StringBuffer sb = new StringBuffer();
        for (SLOSegmentManifest sm : segmentManifestList) {
            // Each entry ends with a newline; an empty list yields an empty string.
            sb.append(sm.toString() + "\n");
        }
        return sb.toString();
    }

    public static long getSLOSize(List<SLOSegmentManifest> sloSegmentManifestList) {

        long size = 0;
        // Example: three segments of 100, 100 and 40 bytes give 100*2 + 40 = 240; a list of one
        // returns its bytes, and an empty list returns 0.
        if (sloSegmentManifestList.size() > 1) {
            // assumes every segment except the last one has the size of the first
            size = sloSegmentManifestList.get(0).getBytes() * (sloSegmentManifestList.size() - 1);
            size += sloSegmentManifestList.get(sloSegmentManifestList.size() - 1).getBytes();
        } else if (sloSegmentManifestList.size() == 1) {
            size = sloSegmentManifestList.get(0).getBytes();
        }
        return size;
    }

    public static JsonArray getSLOSegmentManifestForUpload(List<SLOSegmentManifest> sloSegmentManifestList) {

        JsonArrayBuilder builder = Json.createArrayBuilder();
        for (SLOSegmentManifest sm : sloSegmentManifestList) {
            // The hash goes out as etag and the byte count as size_bytes; javax.json rejects a
            // null name or hash with NullPointerException.
            JsonObjectBuilder objBuilder = Json.createObjectBuilder()
                    .add("path", sm.getName())
                    .add("etag", sm.getHash())
                    .add("size_bytes", sm.getBytes());
            builder.add(objBuilder);
        }
        return builder.build();

    }

}
