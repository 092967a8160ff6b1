package oracle.cloudstorage.ftm.internal;

import java.util.StringTokenizer;

public class StringUtils {

	/**
	 * Removes one pair of matching outer quotes, so "\"abc\"" gives abc. Mismatched quotes and
	 * strings shorter than two characters come back unchanged.
	 */
	static public String trimQuotes(String str) {
		if (str == null || str.length() < 2) {
			return str;
		}

		// check for double quotes
		if (str.startsWith("\"") && str.endsWith("\"")) {
			if (str.length() == 2) {
				return "";
			}
			return str.substring(1, str.length() - 1);
		}

		// check for single quotes
		if (str.startsWith("'") && str.endsWith("'")) {
			if (str.length() == 2) {
				return "";
			}
			return str.substring(1, str.length() - 1);
		}

		return str;
	}

	static public String convertToUnixPath(String str) {
		if (str == null) {
			return str;
		}
		// The regex "\\\\" matches a single backslash.
		return str.replaceAll("\\\\", "/");
	}

	static public String trimLeadingSlash(String str) {
		if (str == null) {
			return str;
		}
		String ret = str;
		// Removes every leading slash, so "//a" gives "a".
		while (!ret.isEmpty() && ret.startsWith("/")) {
			ret = ret.substring(1);
		}
		return ret;
	}

	public static String trimMetadataKeyPrefix(String metaKey) {
		if (metaKey == null) {
			return metaKey;
		}
		// trim object, account or container metadata key prefix
		String ret = metaKey;
		if (!ret.isEmpty()) {

			// Trim prefix specified for all object metadata.
			if (ret.toLowerCase().startsWith("x-object-meta-")) {
				ret = metaKey.substring("x-object-meta-".length());
			}

			// Trim prefix specified for all account metadata.
			if (ret.toLowerCase().startsWith("x-account-meta-")) {
				ret = metaKey.substring("x-account-meta-".length());
			}

			// Trim prefix specified for all container metadata.
			if (ret.toLowerCase().startsWith("x-container-meta-")) {
				ret = metaKey.substring("x-container-meta-".length());
			}
		}
		return ret;
	}

	/**
	 * This function replaces multiple contiguous "/" in objectName with "/"
	 */
	static public String normalizeObjectName(String objectName) {
		if ((objectName == null) || (objectName.isEmpty())) {
			return objectName;
		}
		StringBuilder ret = new StringBuilder();
		// Delimiters are returned as tokens, so runs of slashes collapse to one. "a//b///c" gives
		// "a/b/c" and "//a" gives "/a".
		StringTokenizer st= new StringTokenizer(objectName, "/", true);
		while(st.hasMoreTokens()) {
			String tok = st.nextToken();
			if (tok.equals("/")) {
				if (!ret.toString().endsWith("/")) {
					ret.append("/");
				}
			} else {
				ret.append(tok);
			}
		}
		return ret.toString();
	}

}
