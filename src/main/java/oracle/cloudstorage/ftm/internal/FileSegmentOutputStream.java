/*
 * Writes caller bytes into a fixed range of a FileChannel it is given, using positional writes at
 * fileChannelOffset plus streamPosition; those writes leave the channel's own position unchanged.
 * A write longer than the space left in the range throws IndexOutOfBoundsException. Once the range
 * is full, the stream calls close() on itself.
 */
package oracle.cloudstorage.ftm.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileSegmentOutputStream is wrapper for file range to implement OutputStream.
 */
class FileSegmentOutputStream extends OutputStream {

	final static Logger logger = LoggerFactory
			.getLogger(FileSegmentOutputStream.class);

	private FileChannel fileChannel;
	private final long streamSize;
	private long fileChannelOffset;
	/**
	 * Count of bytes already written into the range.
	 */
	private long streamPosition = 0;

	public FileSegmentOutputStream(FileChannel channel, long offset, long size) {
		this.streamSize = size;
		this.fileChannelOffset = offset;
		this.fileChannel = channel;

		logger.trace("FileSegmentOutputStream created for segment [" + offset
				+ " / " + size + "]");
	}

	private long remaining() {
		return this.streamSize - this.streamPosition;
	}

	@Override
	public void write(int b) throws IOException {
	}

	@Override
	public void write(byte b[]) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte b[], int off, int len) throws IOException {
		long remaining = this.remaining();

		// After the range is full, further writes are dropped without error.
		if (remaining > 0) {
			if (remaining < len) {
				// shouldn't get here, log and fail
				logger.error("Write buffer len ("
						+ len
						+ " bytes) is larger than available space "
						+ remaining
						+ " bytes in the channel. fileChannelOffset: "
						+ this.fileChannelOffset + ", streamPosition: "
						+ this.streamPosition
						+ ", throwing IndexOutOfBoundsException.");
				throw new IndexOutOfBoundsException();
			}

			// For an offset of 1000 with 300 bytes already written, the next write lands at
			// channel position 1300.
			long writeOffset = this.fileChannelOffset + this.streamPosition;
			int bytesWritten = this.fileChannel.write(ByteBuffer.wrap(b, off, len), writeOffset);

			if (bytesWritten != len) {
				logger.warn("Unexpected #bytes written. bytesWritten  "
						+ bytesWritten + ", len: " + len);
			}

			// The position advances by the count the channel reports, which can differ from len.
			this.streamPosition += bytesWritten;

			if (remaining() <= 0) {
				// segment write completed, close the stream
				close();
			}
		}
	}

	public long getStreamSize() {
		return streamSize;
	}

	public long getFileChannelOffset() {
		return fileChannelOffset;
	}

	public FileChannel getFileChannel() {
		return fileChannel;
	}

}
