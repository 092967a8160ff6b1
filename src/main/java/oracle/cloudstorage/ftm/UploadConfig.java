package oracle.cloudstorage.ftm;

import oracle.cloudstorage.ftm.exception.InvalidSegmentSize;
import oracle.cloudstorage.ftm.internal.FtmConfigParams;

/**
 * Contains configuration parameters for upload operations.
 *
 */
@SuppressWarnings("serial")
public class UploadConfig extends TransferConfig {

	/**
	 * File is split into segments for upload. This parameter configures the segment size in bytes. 
	 * Defaults to 200 MiB.
	 */
	private long segmentSize = FtmConfigParams.DEFAULT_SEGMENT_SIZE;

	/**
	 * Storage class of the stored object. 
	 */
	private CloudStorageClass storageClass = CloudStorageClass.Standard;

	/**
	 * Container in which the file segments are stored.
	 */
	private String segmentsContainer;

	/**
	 * If set to true, existing file with same name in the same location will be overwritten. 
	 */
	private boolean overwrite = true;

	/**
	 * Only the five-argument constructor and the setter change this; the other constructors leave
	 * it false.
	 */
	private boolean excludeHiddenFiles;

	/**
	 * Default constructor
	 */
	public UploadConfig() {
		// Keeps the field defaults: 209715200-byte segments, the Standard class, a null segments
		// container, overwrite true and hidden files not excluded.
		super();
	}

	/**
	 * Constructor to initialize all private members
	 * 
	 * @param segmentSize either defaulted to a value or set by user
	 * @param storageClass either defaulted to a value or set by user
	 * @param segmentsContainer either defaulted to a value or set by user
	 */
	public UploadConfig(int maxThreadsPerLargeObjectTransfer, long segmentSize, CloudStorageClass storageClass, String segmentsContainer, boolean overwrite){
		super(maxThreadsPerLargeObjectTransfer);
		// Taken as given; no constructor applies the range check in setSegmentSize.
		this.segmentSize = segmentSize;
		// A null storage class is stored as is, replacing the Standard default.
		this.storageClass = storageClass;
		this.segmentsContainer = segmentsContainer;
		this.overwrite = overwrite;
	}

	/**
	 * Constructor (without ThreadPool Size) 
	 * 
	 * @param segmentSize either defaulted to a value or set by user
	 * @param storageClass either defaulted to a value or set by user
	 * @param segmentsContainer either defaulted to a value or set by user
	 */
	public UploadConfig(long segmentSize, CloudStorageClass storageClass, String segmentsContainer, boolean overwrite){
		super();
		this.segmentSize = segmentSize;
		this.storageClass = storageClass;
		this.segmentsContainer = segmentsContainer;
		this.overwrite =  overwrite;
	}

	public UploadConfig(long segmentSize, CloudStorageClass storageClass, String segmentsContainer, boolean overwrite, boolean excludeHiddenFiles){
		// Delegates first so the four shared fields are set the same way, then adds the
		// hidden-file flag.
		this(segmentSize, storageClass,segmentsContainer,overwrite);
		this.excludeHiddenFiles = excludeHiddenFiles;
	}

	/**
	 * Gets the segment size applicable for Segmented Upload.
	 * Maximum segment size that can be configured is 5GB
	 * @return segmentSize for upload
	 */
	public long getSegmentSize() {
		return segmentSize;
	}

	/**
	 * Sets the segment size for a upload. Should be a minimum of 1 MiB (1048576)  and 
	 * a maximum of 5 GiB (5368709122). Values outside this range result in 
	 * InvalidSegmentSize exception 
	 * 
	 * @param segmentSize segment size for upload
	 * @throws InvalidSegmentSize exception
	 * 
	 */
	public void setSegmentSize(long segmentSize){

		// The 5L makes the upper bound a long: 5*1024*1024*1024 is 5368709120, beyond int's
		// maximum of 2147483647, and as int arithmetic it would overflow. The accepted range is
		// 1048576 to 5368709122 bytes inclusive.
		if (segmentSize < (1 * 1024 * 1024) || segmentSize > ((5L*1024 * 1024 * 1024) + 2)){
			throw new InvalidSegmentSize("1 MiB", "5 GiB");
		}

		this.segmentSize = segmentSize;
	}

	/**
	 * Gets the storage class for a upload
	 * @return storageClass for upload
	 */
	public CloudStorageClass getStorageClass() {
		return storageClass;
	}

	/**
	 * Sets the storage class for a upload
	 * @param storageClass
	 */
	public void setStorageClass(CloudStorageClass storageClass) {
		this.storageClass = storageClass;
	}

	/**
	 * Gets the overwrite option for a upload
	 * @return overwrite value for upload
	 */
	public boolean isOverwrite() {
		return overwrite;
	}

	/**
	 * Sets the overwrite option for a upload
	 * @param overwrite
	 */
	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	/**
	 * Gets the segments container
	 * @return segmentsContainer
	 */
	public String getSegmentsContainer() {
		return this.segmentsContainer;
	}

	/**
	 * Sets the segments Container for a upload
	 * @param segmentsContainer
	 */
	public void setSegmentsContainer(String segmentsContainer) {
		this.segmentsContainer = segmentsContainer;
	}

	/**
	 * Gets the file exclusion filter for a upload
	 * @return is excludeHiddenFiles value for upload
	 */
	public boolean isExcludeHiddenFiles() {
		return excludeHiddenFiles;
	}

	/**
	 * Sets the exclude hidden files option for a directory upload
	 * @param excludeHiddenFiles
	 */
	public void setExcludeHiddenFiles(boolean excludeHiddenFiles) {
		this.excludeHiddenFiles = excludeHiddenFiles;
	}

	@Override
	public Object clone() {
		return super.clone();
	}	
}
