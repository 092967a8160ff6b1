/*
 * Static helpers for exceptions: rethrowing the deepest ClientException in a cause chain, reading
 * the deepest cause's message, and pulling key: value lines out of a multi-line error message to
 * build a one-line transaction summary.
 */
package oracle.cloudstorage.ftm.internal;

import java.net.UnknownHostException;

import oracle.cloudstorage.api.retry.RetryException;
import oracle.cloudstorage.ftm.exception.ClientException;

public class ExceptionUtils {
	
	 /**
     * Finds the deepest ClientException in the cause chain and throws it,
     * otherwise throws the given exception
     * 
     */
    public static void throwRootCause(ClientException ce) throws ClientException {
        // A null argument returns without throwing anything.
        if(ce == null) return;
        
        ClientException lastException = null;
        //walk down the chain until root cause
        if(ce.getCause() != null)
        {       
            Throwable t = ce.getCause();
            if (t instanceof ClientException) {
                lastException = (ClientException) t;
            }            
            // Keeps overwriting lastException, so the deepest ClientException wins; e.g. ce caused
            // by ClientException A, caused by an IOException, caused by ClientException B, throws
            // B, while a chain with no ClientException below ce throws ce itself.
            while(t != null && t.getCause() != null){
                t = t.getCause();
                if (t instanceof ClientException) {
                    lastException = (ClientException) t;
                }
            }
            if(lastException != null) {
                throw lastException;
            }           
        }
        throw ce;
    }
    
	public static String getRootCauseMessage(Throwable throwable) {
		String lastMsg = "";
		Throwable t = throwable;
		while (t != null) {
			lastMsg = t.getMessage();
			// Stops at the first UnknownHostException and prefixes its message; otherwise returns
			// the message of the last cause, which may be null. A null throwable gives an empty
			// string.
			if (t instanceof UnknownHostException) {
				return "Unknown host " + lastMsg;
			}
			if (t.getCause() == null) {
				return lastMsg;
			} else {
				t = t.getCause();
			}
		}
		return lastMsg;
	}

	/**
	 * Get exception detail from a detailed message according to key
	 * 
	 */
	public static String getExceptionDetail(String detailedMsg, String key) {
		if(detailedMsg != null && !detailedMsg.isEmpty() && key != null && !key.isEmpty()) {
			String[] tokens = detailedMsg.split("\n");
			for (int i = 0; i < tokens.length; i++) {
				String token = tokens[i].trim();
				// Takes the first trimmed line that starts with the key and a colon and has more
				// after that prefix; e.g. key status and line "  status: 404 " give 404, while a
				// bare "status:" line is skipped and yields an empty string if nothing else
				// matches.
				if (token.startsWith(key + ":") && token.length() > (key + ":").length()) {
					return token.substring((key + ":").length()).trim();
				}
			}
		}

		return "";
	}

	/**
	 * Get exception detail message from RetryException according key
	 */
	public static String getRetryExceptionDetail(RetryException re, String key) {
		if (re != null) {
			return getExceptionDetail(re.getMessage(), key);
		}

		return "";
	}

	public static String getTransDetails(String detailedMsg) {
		StringBuilder sb = new StringBuilder();
		sb.append("[method: " + getExceptionDetail(detailedMsg, "method") + ", ");
		sb.append("url: " + getExceptionDetail(detailedMsg, "url") + ", ");
		sb.append("status: " + getExceptionDetail(detailedMsg, "status") + ", ");
		sb.append("trans-id: " + getExceptionDetail(detailedMsg, "trans-id") + ", ");
		sb.append("message: " + getExceptionDetail(detailedMsg, "message") + "]");
		return sb.toString();
	}

}
