/*
 * Carries the nested details of a restore job: the object's etag, how many of its segments are
 * restored out of the total, and the object expiration as a long. RestoreJob fills it from JSON,
 * where a totalSegments of 0 means no count was given and leaves the job's completed flag
 * untouched.
 */
package oracle.cloudstorage.ftm.internal;

public class RestoreJobDetails {

    private String objectEtag;
    private int restoredSegments;
    private int totalSegments;
    /**
     * Stored as parsed by RestoreJob with Long.parseLong; no unit conversion happens here.
     */
    private long objectExpiration;

    public RestoreJobDetails() {
    }

    public RestoreJobDetails(String objectEtag, int restoredSegments,
            int totalSegments, long objectExpiration) {
        this.objectEtag = objectEtag;
        this.restoredSegments = restoredSegments;
        this.totalSegments = totalSegments;
        this.objectExpiration = objectExpiration;
    }

    public String getObjectEtag() {
        return objectEtag;
    }

    public void setObjectEtag(String objectEtag) {
        this.objectEtag = objectEtag;
    }

    public int getRestoredSegments() {
        return restoredSegments;
    }

    public void setRestoredSegments(int restoredSegments) {
        this.restoredSegments = restoredSegments;
    }

    public int getTotalSegments() {
        return totalSegments;
    }

    public void setTotalSegments(int totalSegments) {
        this.totalSegments = totalSegments;
    }

    public long getObjectExpiration() {
        return objectExpiration;
    }

    public void setObjectExpiration(long objectExpiration) {
        this.objectExpiration = objectExpiration;
    }

}
