/*
 * Serves one byte range of a file as an InputStream by reading through a RandomAccessFile. The
 * constructor only checks the range against the file length and records it. init() must run before
 * any read or skip, because it opens the file and seeks to the range start. segmentOffset counts
 * the bytes consumed inside the range, and the read and skip calls measure against remaining() so
 * that the stream ends at the range end even when the file goes on. reset() goes back to the range
 * start by closing and reopening the file.
 */
package oracle.cloudstorage.ftm.internal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileSegmentInputStream is wrapper for file range to implement InputStream.
 * Caller should call init() before reading the input stream.
 *
 */
class FileSegmentInputStream extends InputStream
{

	final static Logger logger = LoggerFactory.getLogger(FileSegmentInputStream.class);
	private RandomAccessFile file;
	private File srcFile;
	private final long fileOffset;
	private final long streamSize;
	/**
	 * Position within the range, counted from fileOffset; runs from 0 up to streamSize.
	 */
	private long segmentOffset;

	public FileSegmentInputStream (File file, long offset, long size) throws IOException	{
		// The offset must point inside the file, so a 100-byte file accepts offsets 0 to 99.
		if (offset >= file.length()) throw new IOException("Invalid offset "+ offset + 
				": file length " + file.length() + " bytes");
		// The size must fit in the bytes after the offset, so offset 90 in a 100-byte file allows
		// sizes up to 10; a size of 0 passes.
		if (size > file.length() - offset) throw new IOException("Invalid offset "+ offset + " and length " + size + ": file length " + file.length() + " bytes");

		this.fileOffset = offset;
		this.segmentOffset = 0;
		this.streamSize = size;
		this.srcFile = file;
		logger.trace("FileSegmentInputStream created for segment ["+ offset + " / "+size+"]");
	}

	public long remaining() {
		// For a size of 10 with 4 bytes consumed, this returns 6.
		return this.streamSize - this.segmentOffset;
	}

	public void init() throws IOException {
		try {
			this.file = new RandomAccessFile(srcFile, "r");
			// The seek lines the file pointer up with the range start, and after that the reads
			// advance the pointer and segmentOffset together.
			this.file.seek(this.fileOffset);
		} catch (FileNotFoundException ex) {
			throw new IOException("File " + srcFile.getCanonicalPath() + " not found: " + ex.getMessage());
		}
	}

	@Override
	public int read() throws IOException {
		if (this.remaining() > 0) {				
			this.segmentOffset++;
			return this.file.read();
		} else {
			return -1;
		}
	}

	@Override
	public int read(byte b[]) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException {
		long remaining = this.remaining();

		if (remaining == 0) {
			return -1; 
		}

		try {
			// The cast only happens when remaining is below the int len, so it cannot overflow;
			// with 3 bytes remaining and len 8, at most 3 bytes are requested.
			int numToRead = remaining < len ? (int)remaining : len;
			int result = this.file.read(b, off, numToRead);
			// RandomAccessFile may return fewer bytes than requested, so the offset advances by
			// the returned count and not by numToRead.
			this.segmentOffset+=result;
			return result;
		} catch (IOException ex) {
			throw new IOException("Unable to read " + len + " bytes from file segment [" + this.fileOffset + " / " + this.streamSize +"] : " +
					ex.getMessage());
		}   	
	}

	@Override
	public long skip(long len) throws IOException {
		// A skip past the range end is clamped to what remains, and the file pointer moves by the
		// same amount to stay in step with segmentOffset.
		long numToSkip = len > this.remaining() ? this.remaining() : len;
		this.segmentOffset+=numToSkip;
		this.file.seek(this.file.getFilePointer() + numToSkip);

		return numToSkip;
	}

	@Override
	public int available() throws IOException {
		// A range with more than Integer.MAX_VALUE bytes left, such as 3 GB, reports
		// Integer.MAX_VALUE.
		if (this.remaining() > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE; 
		} 

		return (int)this.remaining();
	}

	@Override
	public void close() throws IOException {
		// Before init() no file is open, so close() does nothing.
		if (this.file != null) {
			this.file.close();
		}
	}

	@Override
	public boolean markSupported () {
		return false;
	}

	/**
	 * Even though markSupported is false, reset always rewinds to the start of the range by
	 * reopening the file through init().
	 */
	@Override
	public synchronized void reset() throws IOException {
		// reset the position within the segment
		this.segmentOffset = 0;
		// reopen the file and seek to the segment start
		if (file != null) {
			this.file.close();
		}

		init();
	}

}
