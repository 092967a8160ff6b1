/*
 * Carries the outcome of one segment download: the container and object it came from, the eTag the
 * server reported, whether the checksum matched, and a file reference. All fields are plain values
 * set through constructors or setters.
 */
package oracle.cloudstorage.ftm.internal;

import java.io.File;

/**
 * Object information of a downloaded segment.
 *
 *
 */
public class DownloadSegmentResult {
	/**
	 * Segment parent container.
	 */
	private String container;

	/**
	 * Segment name.
	 */
	private String object;

	/**
	 * The MD5 of the segment. 
	 */
	private String etag;

	/**
	 * Whether the segment was downloaded successfully.
	 */
	private boolean downloadResult;

	/**
	 * Segment file
	 */
	private File file;

	public DownloadSegmentResult() {

	}

	/**
	 * Leaves etag and file null and downloadResult false, so a result counts as failed until
	 * setDownloadResult(true) is called.
	 */
	public DownloadSegmentResult(String container, String object) {
		this.container = container;
		this.object = object;
	}
	
	public DownloadSegmentResult(String container, String object, String etag) {
		this.container = container;
		this.object = object;
		this.etag = etag;
	}

	public String getContainer() {
		return container;
	}

	public void setContainer(String container) {
		this.container = container;
	}

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public String getETag() {
		return etag;
	}

	public void setETag(String eTag) {
		this.etag = eTag;
	}

	public boolean isDownloadResult() {
		return downloadResult;
	}

	public void setDownloadResult(boolean downloadResult) {
		this.downloadResult = downloadResult;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
