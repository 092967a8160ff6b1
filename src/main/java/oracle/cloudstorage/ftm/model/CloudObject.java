/*
 * Holds what an object's HEAD reports: name, owning container, dates, length, ETag, content type,
 * large-object markers and metadata, as plain get/set properties. The two large-object markers are
 * separate fields, manifest for a dynamic large object and slo for a static one, and nothing here
 * keeps them consistent. toString prints every field for logs.
 */
package oracle.cloudstorage.ftm.model;

import java.util.Date;

/**
 * An object as its HEAD describes it.
 */
public class CloudObject {

	private String name;
	private String container;
	private Date lastModifiedDate;
	private Date creationDate;
	private long contentLength;
	/**
	 * Stored exactly as given to setETag; this class strips no surrounding quotes.
	 */
	private String eTag;
	private String contentType;
	/**
	 * Null for an object that is not a dynamic large object; set independently of slo.
	 */
	private String manifest;
	/**
	 * False until setSLO(true) is called.
	 */
	private boolean slo;
	/**
	 * Final, so getObjectMetadata returns the same ObjectMetadata each time and its maps are
	 * filled in place.
	 */
	private final ObjectMetadata objectMetadata = new ObjectMetadata();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContainer() {
		return container;
	}

	public void setContainer(String container) {
		this.container = container;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public long getContentLength() {
		return contentLength;
	}

	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}

	public String getETag() {
		return eTag;
	}

	public void setETag(String eTag) {
		this.eTag = eTag;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * The X-Object-Manifest of a dynamic large object ("container/prefix"), or null.
	 */
	public String getManifest() {
		return manifest;
	}

	public void setManifest(String manifest) {
		this.manifest = manifest;
	}

	/**
	 * True for a static large object.
	 */
	public boolean isSLO() {
		return slo;
	}

	public void setSLO(boolean slo) {
		this.slo = slo;
	}

	public ObjectMetadata getObjectMetadata() {
		return objectMetadata;
	}

	@Override
	public String toString() {
		return "CloudObject [name=" + name + ", container=" + container + ", lastModifiedDate=" + lastModifiedDate
				+ ", creationDate=" + creationDate + ", contentLength=" + contentLength + ", eTag=" + eTag
				+ ", contentType=" + contentType + ", manifest=" + manifest + ", slo=" + slo + ", objectMetadata="
				+ objectMetadata + "]";
	}
}
