package oracle.cloudstorage.ftm.model;

/**
 * Query options of an object listing: those of a container listing plus path.
 */
public class ListObjectsRequestConfig extends ListContainersRequestConfig {

	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
