/*
 * Fluent helpers that split text into lists and join values into one string, plus static utilities
 * for emptiness, hex, MD5, identity hashes, the user-agent header and left padding. Split and Join
 * share a self-typed base, so and, using and trim return the subclass for chaining. Sources are
 * gathered through and; Split.on trims each part if asked and filters it through
 * fromStringAdapter, while Join.with renders each source through toStringAdapter and skips nulls.
 */
package oracle.cloudstorage.text;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.util.ApiVersion;

public abstract class Strings<T extends Strings<T>> {
	
	private static final String HTTP_USER_AGENT_HEADER = "user-agent";
	private static final String HTTP_USER_AGENT_API_NAME = "Oracle-LLAPI";
	
	public static Split split(Object... sources) {
		return new Split(sources);
	}
	
	public static Join join(Object...sources) {
		return new Join(sources);
	}
	
	public static class Split extends Strings<Split> implements Iterable<String> {
		public static enum Pattern {
			     newline( "[\\n\\r]" ),
			     /**
			      * Built from newline's pattern text, so this matches one or more newline
			      * characters, and commaOrNewline then matches a comma or such a run.
			      */
			     newlines( newline+"+" ),
			     whitespace( "\\s+" ),
			     comma( "," ),
			     commaOrNewline( comma+"|"+newlines ) ;
			
			private final String pattern;
			
			private Pattern( String pattern ) {
				this.pattern = pattern;
			}
			
			@Override
            public String toString() {
				return this.pattern;
			}
		}
		
		private Split(Object[] sources) {
			super(sources);
		}
		
		public List<String> on(Pattern pattern) {
			return on(pattern.pattern);
		}
		
		public List<String> on(String pattern) {
			ArrayList<String> parts = new ArrayList<String>();
			
			for (Object source : sources) {
				if (source == null) {
					continue;
				} else {
					java.util.regex.Pattern p = java.util.regex.Pattern.compile( pattern, java.util.regex.Pattern.MULTILINE ) ;
					String[] moreParts = p.split(source.toString());
					
					parts.ensureCapacity(parts.size() + moreParts.length);
					for (String part : moreParts) {
						if (trim) {
							part = part.trim();
						}
						
						// The default adapter turns empty parts into null, which is dropped. With
						// trim set, "a, ,b" split on comma gives a and b; without trim, the lone
						// space survives as a part.
						part = fromStringAdapter.fromString(part);
						if (part != null) {
							parts.add(part);
						}
					}
				}
			}
			
			return parts;
		}

		@Override
		public Iterator<String> iterator() {
			// Iterating splits on commas or runs of newlines, so x,y followed by a newline and z
			// yields x, y and z.
			return on(Pattern.commaOrNewline).iterator();
		}
	}
	
	public static class Join extends Strings<Join> {
		private boolean removeTrailingSep = true;
		
		private Join(Object[] sources) {
			super(sources);
		}
		
		public Join keepTrailingSeperator() {
			this.removeTrailingSep = false;
			return this;
		}
		
		/**
		 * Appends each non-null text plus the separator, then cuts the last separator unless
		 * keepTrailingSeperator was called. For example, sources a, null, b joined with "-" build
		 * "a-b-" and return "a-b". Returns null when there are no sources or all of them are null.
		 */
		public String with(String join) {
			boolean allNull = true;
			StringBuilder joined = new StringBuilder();

			for (Object object : sources) {
				String source = toStringAdapter.toString(object);
				if (source == null) {
					continue;
				}
				
				allNull = false;
				joined.append(source).append(join);
			}
			
			if (removeTrailingSep && joined.length() >= join.length()) {
				joined.setLength(joined.length() - join.length());
			}
			
			return allNull ? null : joined.toString();
		}
		
		public String toString() {
			return with(", ");
		}
	}

	public interface IToStringAdapter {
		String toString(Object source);
	}
	
	public interface IFromStringAdapter<F> {
		F fromString(String part);
	}
	
	protected final ArrayList<Object> sources = new ArrayList<Object>();
	protected IToStringAdapter toStringAdapter = defaultToStringAdapter;
	protected IFromStringAdapter<String> fromStringAdapter = defaultFromStringAdapter;
	protected boolean trim = false;

	private Strings(Object... sources) {
		and(sources);
	}
	
	// Iterables and collections are flattened into their elements
	@SuppressWarnings("unchecked")
	public T and(Object... moreSources) {
		// Flattening goes one level deep: an Iterable's elements are added as they are, even if
		// they are Iterables themselves.
		sources.ensureCapacity(sources.size() + moreSources.length);
		
		for (Object source : moreSources) {
			if (source instanceof Iterable) {
				for (Object item : (Iterable<?>) source) {
					sources.add(item);
				}
			} else if (source instanceof Collection) {
				sources.addAll((Collection<?>) source);
			} else {
				sources.add(source);
			}
		}
		
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T using(IToStringAdapter toStringAdapter) {
		// Passing null restores the default adapter, which maps null to null and otherwise calls
		// toString.
		this.toStringAdapter = (toStringAdapter == null) ? defaultToStringAdapter : toStringAdapter;

		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T trim() {
		this.trim = true;

		return (T) this;
	}

	
	///
	/// Typical defaults
	///
	
	private static final IToStringAdapter defaultToStringAdapter = new IToStringAdapter() {
		public String toString(Object source) {
			if (source == null) {
				return null;
			} else {
				return source.toString();
			}
		}
	};
	
	private static final IFromStringAdapter<String> defaultFromStringAdapter = new IFromStringAdapter<String>() {
		@Override
		public String fromString(String part) {
			if (part == null || part.isEmpty()) {
				return null;
			}
			return part;
		}
	};
	
	///
	/// Strings Interface
	///
	
	public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        } else {
            String valueString = value.toString();
            // Whitespace-only text counts as empty, so "  " gives true while 0 gives false.
            if (valueString == null || valueString.trim().isEmpty()) {
                return true;
            } else {
                return false;
            }
        }
    }
	
	public static String toHex(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// Masking before the shift keeps the sign of negative bytes out, so byte -1 gives "ff"
			// and 0x3C gives "3c"; Character.forDigit yields lowercase digits.
			sb.append(Character.forDigit((bytes[i] & 0xf0) >> 4, 16));
			sb.append(Character.forDigit((bytes[i] & 0x0f), 16));
		}

		return sb.toString();
	}
	
	public static String md5(String value) throws NoSuchAlgorithmException  {
		MessageDigest md5er = MessageDigest.getInstance("MD5");
		// getBytes uses the platform default charset, so non-ASCII input may hash differently
		// across platforms. The result is 32 lowercase hex characters.
		byte[] digest = md5er.digest(value.getBytes());
		
		return toHex(digest);
	}
	
	public static String identity(Object value) {
		if (value == null) {
			return null;
		} else {
			return Integer.toHexString(System.identityHashCode(value));
		}
	}

	
	public static void updateUserAgent(Map headers) {
		if (headers != null) {
			String apiUserAgent = HTTP_USER_AGENT_API_NAME+"/"+ApiVersion.getApiVersion();
			String userAgent = getSystemPropertyHttpAgent()+ apiUserAgent + getJavaVersionForUserAgentName();
			// headers is the project's header Map, not java.util.Map. An existing header that
			// lacks the API token gets the token and Java version appended, so "client/1" becomes
			// "client/1 Oracle-LLAPI/<version> Java/<java>". Otherwise setHeader receives the
			// freshly built value, led by any http.agent property.
			if (headers.getHeader(HTTP_USER_AGENT_HEADER) != null) {
				String currentAgent = headers.getHeader(HTTP_USER_AGENT_HEADER);
				if (!currentAgent.contains(apiUserAgent)) {
					userAgent = currentAgent + " " + apiUserAgent + getJavaVersionForUserAgentName();
					headers.remove(HTTP_USER_AGENT_HEADER);
				}
			}
			headers.setHeader(Header.provide(HTTP_USER_AGENT_HEADER, userAgent));
		}
	}
	
	private static String getSystemPropertyHttpAgent() {
		String sysPropValue = System.getProperty("http.agent", "");
		// The trailing space is added only when the property is set, so the built agent never
		// starts with a space.
		return sysPropValue.isEmpty() ? sysPropValue : sysPropValue+" ";
	}

	private static String getJavaVersionForUserAgentName() {
		String sysPropValue = getJavaVersion();
		return sysPropValue.isEmpty() ? sysPropValue : " Java/"+sysPropValue;
	}
	
	private static String getJavaVersion() {
		return System.getProperty("java.version", "");
	}
	
	
	
	private static final String PAD = "                                       ";
	public static String pad(Object value, int length) {
		String msg = value.toString();
		// Left-pads with spaces. Length minus the text's length must lie between 0 and PAD's
		// length, or substring throws; for example, pad(42, 5) gives three spaces followed by 42.
		return PAD.substring(0, length-msg.length()) + msg;
	}
}
