package oracle.cloudstorage.api.get;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import oracle.cloudstorage.api.IReply;

/**
 * Reply to a GET of an object. getData() streams the body; close() releases it.
 */
public interface IGetObjectReply extends IReply, Closeable {
	InputStream getData() throws IOException;

	@Override
	void close() throws IOException;
}
