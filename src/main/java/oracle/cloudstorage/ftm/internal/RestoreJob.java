/*
 * Holds the state of an archive restore job, built either empty and filled through setters or by
 * parsing a JSON job description. The parsing constructor reads the top-level id, progress,
 * percentage, completed flag and times, then fills a RestoreJobDetails from the nested jobDetails
 * object, and finally lets the segment counts override the completed flag. Required fields that
 * are absent or of the wrong type make the constructor throw, while restoredSegments,
 * totalSegments and the timestamps are optional.
 */
package oracle.cloudstorage.ftm.internal;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import oracle.cloudstorage.ftm.model.RestoreJobStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreJob {

    static final Logger logger = LoggerFactory.getLogger(UploadFile.class);

    private String jobId;

    private RestoreJobStatus jobStatus;

    private int completedPercentage;

    private boolean completed;

    private long startTime;

    private long endTime;

    private RestoreJobDetails restoreJobDetails;

    public RestoreJob() {
    }

    public RestoreJob(String jsonJobDetails) {
        try (JsonReader reader = Json.createReader(new StringReader(jsonJobDetails))) {
            JsonObject obj = reader.readObject();

            // javax.json getters throw NullPointerException for a missing key and
            // ClassCastException for a wrong type, so these fields are mandatory.
            completedPercentage = obj.getInt("completedPercentage");
            completed = obj.getBoolean("completed");
            this.jobId = obj.getString("jobId");
            // progress is upper-cased with Locale.US so that a lower-case value can match the enum
            // constant; an unknown value makes valueOf throw IllegalArgumentException.
            this.jobStatus = RestoreJobStatus.valueOf(obj.getString("progress").toUpperCase(Locale.US));

            JsonObject innerJsonObject = obj.getJsonObject("jobDetails");
            restoreJobDetails = new RestoreJobDetails();
            restoreJobDetails.setObjectEtag(innerJsonObject.getString("objectEtag"));

            String restoredSegments;
            try {
                // Segment counts arrive as strings; a missing key or a non-string value leaves
                // restoredSegments null, and it is then skipped below.
                restoredSegments = innerJsonObject.getString("restoredSegments");
            } catch (NullPointerException | ClassCastException e) {
                restoredSegments = null;
            }

            String timeStamp = null;
            try {
                // Minute precision in the default time zone. If startTime is missing or parsing
                // fails, both times keep their previous values (0 when not yet set) and the rest
                // of the job is still read.
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd,HH:mm");
                timeStamp = obj.getString("startTime");
                Date d = f.parse(timeStamp);
                startTime = d.getTime();
                // endTime is only read once startTime has parsed. A missing endTime leaves it
                // unchanged, but a malformed one falls to the outer catch after startTime was
                // already set.
                try {
                    timeStamp = obj.getString("endTime");
                    d = f.parse(timeStamp);
                    endTime = d.getTime();
                } catch (NullPointerException npe) {
                    // endTime may not be there if the restore is not
                    // completed
                }
            } catch (ParseException | ClassCastException | NullPointerException e) {
                logger.debug("Unable to parse time stamp " + timeStamp + ". " + e.getMessage());
            }

            if (restoredSegments != null && !restoredSegments.isEmpty()) {
                // Integer.parseInt is not guarded here, so a non-numeric count throws
                // NumberFormatException out of the constructor.
                restoreJobDetails.setRestoredSegments(Integer.parseInt(restoredSegments));
            }

            String totalSegments = null;
            try {
                // Any failure reading totalSegments is ignored, leaving the count at 0.
                totalSegments = innerJsonObject.getString("totalSegments");
            } catch (Exception e) {

            }
            if (totalSegments != null && !totalSegments.isEmpty()) {
                restoreJobDetails.setTotalSegments(Integer.parseInt(totalSegments));
            }

            // Unlike the segment counts, objectExpiration is read without a guard and parsed as a
            // long, so it must be present.
            String objectExpiration = innerJsonObject.getString("objectExpiration");
            if (objectExpiration != null && !objectExpiration.isEmpty()) {
                restoreJobDetails.setObjectExpiration(Long.parseLong(objectExpiration));
            }

            // The segment counts override the server's completed flag: with totalSegments 5 and
            // restoredSegments 3, completed becomes false even if the JSON said true. A total of
            // 0, meaning none was given, keeps the flag as sent.
            if (restoreJobDetails.getTotalSegments() > 0) {
                if (restoreJobDetails.getRestoredSegments() < restoreJobDetails.getTotalSegments()) {
                    this.completed = false;
                }
            }

        }
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public RestoreJobStatus getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(RestoreJobStatus jobStatus) {
        this.jobStatus = jobStatus;
    }

    public int getCompletedPercentage() {
        return completedPercentage;
    }

    public void setCompletedPercentage(int completedPercentage) {
        this.completedPercentage = completedPercentage;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public RestoreJobDetails getRestoreJobDetails() {
        return restoreJobDetails;
    }

    public void setRestoreJobDetails(RestoreJobDetails restoreJobDetails) {
        this.restoreJobDetails = restoreJobDetails;
    }
}
