package oracle.cloudstorage.ftm;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import oracle.cloudstorage.ftm.exception.ClientException;

/**
 * A transfer submitted to the File Transfer Manager. getResult() waits for it to finish.
 *
 * @param <T> the transfer's result type
 */
public class TransferTask<T> {
  private Future<T> future;

  public TransferTask(Future<T> future) {
    this.future = future;
  }

  /**
   * Waits for the transfer and returns its result. A ClientException (or ServiceException) that
   * ended the transfer is thrown as it is; any other failure is wrapped in a ClientException.
   */
  public T getResult() throws ClientException {
    try {
      return future.get();
    }
    catch (ExecutionException ee) {
      if (ee.getCause() instanceof ClientException) {
        throw (ClientException) ee.getCause();
      }
      throw new ClientException(ee.getCause());
    }
    catch (InterruptedException | CancellationException e) {
      throw new ClientException(e);
    }
  }
}
