/*
 * Signals that an archived object is still being restored, and keeps the container, object name
 * and completed percentage readable through getters.
 */
package oracle.cloudstorage.ftm.internal;

import oracle.cloudstorage.ftm.exception.ClientException;

public class RestoreInProgressException extends ClientException {

    private int completedPercentage;
    private String object;
    private String container;

    private static final long serialVersionUID = 1L;

    /**
     * The message embeds all three values; for container c, object o and 40 it ends with
     * 'Completed percentage:40'.
     */
    public RestoreInProgressException(String container, String object, int completedPercentage) {
        super("Object " + object + " in archive container " + container + 
              " is being restored. Completed percentage:" + completedPercentage);
        this.completedPercentage = completedPercentage;
        this.container = container;
        this.object = object;
    }

    public int getCompletedPercentage() {
        return completedPercentage;
    }

    public String getObject() {
        return object;
    }

    public String getContainer() {
        return container;
    }

}
