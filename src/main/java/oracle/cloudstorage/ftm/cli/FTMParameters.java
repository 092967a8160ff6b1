/*
 * Gathers the command-line vocabulary and the parsed values for the transfer tool in one mutable
 * holder. The string constants are long option names and environment variable names that a parser
 * can match against, while the public instance fields carry each value once read, starting from
 * the empty string, zero, false or null until set. The constructor replaces a few of those
 * starting values with working defaults, and the usage strings are fixed help texts, one general
 * text plus one per command. toString reports the connection and transfer settings but leaves out
 * the key, password, metadata maps, storage class and boolean flags.
 */
package oracle.cloudstorage.ftm.cli;

import java.util.HashMap;

import oracle.cloudstorage.ftm.CloudStorageClass;

/**
 * This class facilitates the use of the FTM APIs in a command line application and provides constants and data structures used by the CLIParser.
 */

public class FTMParameters {

	/**
	 * Long option names, written without leading dashes; the usage texts show them with a
	 * double-dash prefix, and most of them also with a one-letter short form such as -A for
	 * auth-url.
	 */
	public static final String URL="auth-url";
	public static final String SERVICE="service";
	public static final String IDENTITY_DOMAIN="identity-domain";
	public static final String USER="user";
	public static final String AUTH_KEY="auth-key";
	public static final String RETRIES="retries";
	public static final String MAX_THREADS="max-threads";
	public static final String STORAGE_CLASS="storage-class";
	public static final String DEBUG="debug";
	public static final String SILENT="silent";
	public static final String SAVE_KEY="save-auth-key";
	public static final String PROPERTIES_FILE="properties-file";
	/**
	 * Environment variable names, kept apart from the option names; the four of them pair with the
	 * URL, SERVICE, IDENTITY_DOMAIN and USER options, and there is none for the auth key.
	 */
	public static final String ENV_URL="FTM_AUTH_URL";
	public static final String ENV_SERVICE="FTM_SERVICE";
	public static final String ENV_IDENTITY_DOMAIN="FTM_IDOMAIN";
	public static final String ENV_USER="FTM_USER";
	public static final String OVERWRITE = "overwrite";
	public static final String SKIP = "skip";
	public static final String ARCHIVE = "archive";
	public static final String SEGMENT_SIZE = "segment-size";
	public static final String SEGMENTS_CONTAINER = "segments-container";
	public static final String OBJECT_NAME = "object-name";
	public static final String SERVER_SIDE_ENCRYPTION = "server-side-encryption";
	public static final String OUTPUT_FILE = "output-file";
	public static final String DIRECTORY = "directory";
	public static final String STATUS_ONLY = "status-only";
	/**
	 * The constant is named FORCE_DELETE but its value is the option text force, which is the -f
	 * flag in DELETE_USAGE; matching against input must use the value, not the constant name.
	 */
	public static final String FORCE_DELETE = "force";
	public static final String PREFIX = "prefix";
	/**
	 * The constant name is spelled DELIMETER while its value is delimiter; code referring to it
	 * must use the constant name exactly as written here.
	 */
	public static final String DELIMETER = "delimiter";
	public static final String MARKER = "marker";
	public static final String END_MARKER = "end-marker";
	public static final String LIMIT = "limit";
	public static final String ALL = "all";
	public static final String METADATA = "metadata";
	public static final String CUSTOM_METADATA = "custom-metadata";
	public static final String HELP = "help";
	public static final String HTTPS_PROXYHOST = "https-proxy-host";
	public static final String HTTPS_PROXYPORT = "https-proxy-port";
	/**
	 * Suffix for segments container names; appending it to a container name such as logs gives
	 * logs_segments.
	 */
	public static final String DEFAULT_SEGMENTS_CONTAINER_POSTFIX = "_segments";
	
	/**
	 * String fields start as the empty string rather than null, so the concatenation in toString
	 * prints empty text, not the word null, for any of them never set.
	 */
	public String authUrl = "";
	public String service = "";
	public String identityDomain = "";
	public String user = "";
	public String container = "";
	public String segmentsContainer = "";
	public String destinationObjectName = "";
	public String outputFilePath = "";
	public String fileName = "";
	public String delimiter = "";
	public String prefix = "";
	public String marker ="";
	public String endMarker ="";
	public String propertiesFile = "";

	/**
	 * The key and password are char arrays that start as null, unlike the string fields above;
	 * toString does not include either of them.
	 */
	public char[] authkey = null;
    public char[] password = null;
	
	/**
	 * Numeric fields start at zero, but the constructor replaces retries, maxThreads and
	 * segmentSize with nonzero defaults, so only limit keeps zero on a fresh instance.
	 */
	public int retries = 0;
	public int maxThreads = 0;
	public int limit = 0;
	/**
	 * Counted in the unit UPLOAD_USAGE calls MB, not in bytes; UploadConfig, by contrast, keeps
	 * its segment size in bytes and its setter rejects values outside 1048576 to 5368709122.
	 */
	public long segmentSize = 0;
	
	public boolean debug = false;
	public boolean silent = false;
	/**
	 * overwrite and skip are separate flags that both start false; nothing in this class derives
	 * one from the other, although UPLOAD_USAGE describes skip as turning off the default
	 * overwrite.
	 */
	public boolean overwrite = false;
	public boolean statusOnly = false;
	public boolean force = false;
	public boolean directory = false;
	public boolean ssencryption = false;
	public boolean isGuidUser = false;
	public boolean saveAuthKey = false;
	public boolean listAll = false;
	public boolean skip = false;
	
	/**
	 * Same value the constructor assigns again, so a fresh instance always reports Standard.
	 */
	public CloudStorageClass storageClass = CloudStorageClass.Standard;

	/**
	 * Both maps start as null and the constructor does not create them, so code that stores
	 * name:value pairs from repeated metadata options must create the map before its first put.
	 */
	public HashMap<String, String> metadata;
	public HashMap<String, String> custommetadata;
	
	/**
	 * VERSION_STR is built from VERSION_NUMBER when the class initializes, so changing the number
	 * changes the printed version text as well.
	 */
	public final static String VERSION_NUMBER = "2.2.5";
	public final static String VERSION_STR = "Version " + VERSION_NUMBER;

	/**
	 * Lists the shared connection options and the seven commands; each command has its own usage
	 * constant below, with set described by META_USAGE.
	 */
	public final static String GENERAL_USAGE = "Usage: java -jar ftmcli.jar <command> [-A, --auth-url <auth url>] \n" +
            "                                      [-S, --service <service>] \n" +
            "                                      [-I, --identity-domain <identity domain>] \n" +
            "                                      [-U, --user <user>] \n" +
            "                                      [-d, --debug] \n" +
            "                                      [-i, --silent] \n" +
            "                                      [-v, --version] \n" +
            "                                      [-h, --help] \n" +
            "                                      [--properties-file < file path>] \n" +
            "                                      [--save-auth-key] \n" +
            "\nCommands: \n" +
            "upload      Upload a file or a directory to a container.\n" +
            "download    Download an object or a virtual directory from a container.\n" +
            "restore     Restore an object from an Archive container.\n" +
            "list        List containers in the account or objects in a container.\n" +
            "delete      Delete a container in the account or an object in a container.\n" +
            "describe    Describes the attributes of a container in the account or an object in a container.\n" +
            "set         Set the metadata attribute(s) of a container in the account or an object in a container.\n" +
            "\nTo get a list of the options and arguments for a specific command, run that command\n" +
            "with the --help option\n" +
            "\nExamples: \n" +
            "java -jar ftmcli.jar upload --help \n" +
            "\njava -jar ftmcli.jar download --auth-url https://storage.us.oraclecloud.com --service Storage \\ \n" +
            "--identity-domain acme --user sample.user@mail.example mycontainer data.txt \n"+
            "\njava -jar ftmcli.jar upload mycontainer log.txt \n" +
	        "\njava -jar ftmcli.jar list -A https://storage.us.oraclecloud.com -S Storage -I acme \\ \n" +
	        "-U sample.user@mail.example mycontainer\n" +
	        "\nFor more examples, see the reference documentation at\n"+
	        "http://docs.oracle.com/en/cloud/iaas/storage-cloud/csclr/preparing-use-oracle-storage-cloud-file-transfer-manager-cli.html";

	/**
	 * Download takes the container and the file or directory positionally; with --directory the
	 * given name acts as a prefix that selects several objects.
	 */
	public final static String DOWNLOAD_USAGE = "Usage: java -jar ftmcli.jar download <container> < file or directory> \n" +
            "\nDescription: Downloads the object from the specified container.\n" +
            "\nOptional Arguments: \n" +
            "-O, --output-file       < file> \n" +
            "                         Download the object and save the file with the specified name on the \n" +
            "                         local file system. \n" +
            "-T, --max-threads       <threads> \n" +
            "                         Maximum number of threads to be used in this download request. \n" +
            "-R, --retries           <retries> \n" +
            "                         Number of times the request must be retried in case of failure.\n" +
            "--directory             Downloads a directory with the specified file name being the prefix.\n" +
            "\nFor more examples, see the reference documentation at\n"+
	        "http://www.oracle.com/pls/topic/lookup?ctx=cloud&id=CSCLR-GUID-5BB8647F-DDAD-4371-A519-1116402245FB";

	/**
	 * Restore accepts only retries and status-only, matching the RETRIES and STATUS_ONLY option
	 * names; status-only reports progress without starting a restore.
	 */
	public final static String RESTORE_USAGE = "java -jar ftmcli.jar restore <container> < file or directory> \n" +
            "\nDescription: Restores the archived object in an archive container.\n" +
            "\nOptional Arguments: \n" +
            "-R, --retries           <retries> \n" +
            "                         Number of times the request must be retried in case of failure.\n" +
            "-s, --status-only       Report the restore status without initiating a restore. \n" +
            "\nFor more examples, see the reference documentation at\n"+
	        "http://docs.oracle.com/en/cloud/iaas/storage-cloud/csclr/preparing-use-oracle-storage-cloud-file-transfer-manager-cli.html";

	/**
	 * With no object named the container itself is deleted, and the force flag only affects that
	 * container case; it is ignored for objects.
	 */
	public final static String DELETE_USAGE = "java -jar ftmcli.jar delete <container> < file or directory> \n" +
            "\nDescription: Deletes object in the container if object is specified. \n" +
            "Otherwise deletes container in the account.\n" +
            "\nOptional Arguments: \n" +
            "-R, --retries           <retries> \n" +
            "                         Number of times the request is retried in case of failure(s).  \n" +
            "-f, --force             Delete a container and all its contents. Option ignored for objects. \n" +
            "\nFor more examples, see the reference documentation at\n"+
	        "http://docs.oracle.com/en/cloud/iaas/storage-cloud/csclr/preparing-use-oracle-storage-cloud-file-transfer-manager-cli.html";

	/**
	 * The listing text gives 10000 as both default and maximum for --limit, while the limit field
	 * itself starts at zero; --all lets a listing run several queries to pass that maximum.
	 */
	public final static String LIST_USAGE = "java -jar ftmcli.jar list <container>\n" +
            "\nDescription: Lists objects in the container if container is specified.\n"+
            " Otherwise lists containers in the account.\n"+
            "\nOptional Arguments: \n" +
            "-R, --retries           <retries> \n" +
            "                         Number of times the request must be retried in case of failure.\n" +
            "-X, --prefix            <prefix> \n" +
            "                         Lists the objects with names that start with the specified prefix\n" +
            "-D, --delimiter         <delimiter> \n" +
            "                         Delimiter for the listing query.\n" +
            "-M, --marker            <marker> \n" +
            "                         Return objects with names greater than the specified string.\n" +
            "-E, --end-marker        <end-marker> \n" +
            "                         Return objects with names less than the specified string.\n" +
            "-L, --limit             <limit> \n" +
            "                         Limit the number of objects listed to the specified value.\n" +
            "                         The default and maximum value is 10000.\n" +
            "-a, --all               Returns all objects even if it has to run multiple queries to get more\n" +
            "                        than 10000 objects.\n" +
            "\nFor more examples, see the reference documentation at\n"+
	        "http://docs.oracle.com/en/cloud/iaas/storage-cloud/csclr/preparing-use-oracle-storage-cloud-file-transfer-manager-cli.html";

	/**
	 * Metadata entries take name:value form and may repeat, which fits the two String-to-String
	 * HashMap fields; custom metadata differs only in the prefix the text says is added to each
	 * name.
	 */
	public final static String META_USAGE = "java -jar ftmcli.jar set <container>\n" +
            "\nDescription: Set metadata for a container or object if specified.\n"+
            "Otherwise set metadata on account.\n"+
            "\n-M, --metadata          <name:value> \n" +
            "                         Sets the metadata item. The option can be repeated.\n"+
            "                         e.g. -M X-Delete-After:86400\n" +
            "-C, --custom-metadata   <name:value> \n" +
            "                         Sets the metadata item. The option can be repeated.\n"+
            "                         Differs from --metadata because FTM adds a prefix to \n"+
            "                         distinguish custom metadata.\n"+
            "                         e.g. -M org:findev -M account:b99\n"+
            "-R, --retries           <retries> \n" +
            "                         Number of times the request must be retried in case of failure.\n" +
    		"\nFor more examples, see the reference documentation at\n"+
    		"http://docs.oracle.com/en/cloud/iaas/storage-cloud/csclr/preparing-use-oracle-storage-cloud-file-transfer-manager-cli.html";
	
	/**
	 * Segment size is asked for in MB, the same unit as the segmentSize default of 200; -s
	 * switches off the default of overwriting an object that already exists.
	 */
	public final static String UPLOAD_USAGE = "java -jar ftmcli.jar upload <container> < file or directory> \n" +
            "\nDescription: Uploads the object to the specified container.\n" +
            "\nOptional Arguments: \n" +
            "-N, --object-name       <object name> \n" +
            "                         Upload the file and store with the specified name in the container.\n" +
            "-T, --max-threads       <threads> \n" +
            "                         Maximum number of threads to be used in this upload request. \n" +
            "-G, --segment-size      <size> \n" +
            "                         The segment size in MB. \n" +
            "-C, --segment-container <container> \n" +
            "                         The container in which the segments must be stored.\n" +
            "-R, --retries           <retries> \n" +
            "                         Number of times the request must be retried in case of failure.\n" +
            "-s, --skip              Skips a file if an object with the same name exists in the destination\n" +
            "                        container. If option not specified, overwrites the object.\n" +
            "-a, --archive           The object must be archived in the specified Archive container.\n" +
            "-e, --server-side-encryption \n" +
            "                        Upload the file to Server Side Encryption enabled container.\n" +
            "\nFor more examples, see the reference documentation at\n" +
            "http://www.oracle.com/pls/topic/lookup?ctx=cloud&id=CSCLR-GUID-5BB8647F-DDAD-4371-A519-1116402245FB";

    /**
     * Describe has no optional arguments; with neither container nor object given it describes the
     * account.
     */
    public final static String DESCRIBE_USAGE = "java -jar ftmcli.jar describe <container> <object> \n" +
            "\nDescription: Display key attributes of an object or container if specified.\n" +
            "Otherwise describe the account.\n" +
            "\nFor more examples, see the reference documentation at\n" +
            "http://docs.oracle.com/en/cloud/iaas/storage-cloud/csclr/preparing-use-oracle-storage-cloud-file-transfer-manager-cli.html";

	/**
	 * Constructor
	 * 
	 * initialize class members
	 */
	public FTMParameters(){
		/*
		 * Default container storage class is standard,
		 * retries 5, max threads 15 and segment size is 200 MB
		 */
		this.retries = 5;
		this.maxThreads = 15;
		// A count of MB; UploadConfig holds bytes, so the default needs multiplying first, for
		// example 200 * 1048576 = 209715200 bytes, which lies inside the range that
		// UploadConfig.setSegmentSize accepts.
		this.segmentSize = 200;
		// Repeats the field initializer, so the default holds even if that initializer is changed.
		this.storageClass = CloudStorageClass.Standard;
	}
	
	/**
	 * returns the string representation of FTMParameters object
	 */
	@Override
	public String toString() {		 
		// Joins ten fields in a fixed order into one comma-separated line; a fresh instance prints
		// empty text for the strings and ends with retries: 5, max threads: 15, segment size: 200.
		return "auth url: " + this.authUrl
				+ ", identity domain: " + this.identityDomain
				+ ", service: " + this.service
				+ ", user: " + this.user
				+ ", container: " + this.container
				+ ", segments container: " + this.segmentsContainer
				+ ", file Name: " + this.fileName
				+ ", retries: " + this.retries
				+ ", max threads: " + this.maxThreads
				+ ", segment size: " + this.segmentSize;
	}
}
