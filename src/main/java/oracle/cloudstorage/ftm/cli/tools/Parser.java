/*
 * Fills one shared params object with the CLI settings, taking values from a properties file, a
 * map of environment variables and the command-line arguments for each action. Each method
 * overwrites only the fields it finds, so the order in which the caller runs them decides which
 * source wins. Each per-action parse method builds a fresh jopt-simple parser from the general
 * options and adds its own options. It then parses the arguments, prints help or validates, and
 * copies values into params. A false return tells the caller to stop, both after an error and
 * after help has been printed.
 */
package oracle.cloudstorage.ftm.cli.tools;

import static java.util.Arrays.asList;
import static oracle.cloudstorage.ftm.cli.FileTransferManagerCLI.cliLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import oracle.cloudstorage.ftm.CloudStorageClass;
import oracle.cloudstorage.ftm.cli.FTMParameters;
import oracle.cloudstorage.ftm.cli.logging.LogLevel;

/**
 * Parses FTM CLI command line options, properties files and environment
 * variables into {@link FTMParameters}.
 */
public class Parser {
  /**
   * Shared result of every method here. Fields that a step does not touch keep their earlier
   * value, so a command-line value overrides a file or environment value only because the parse
   * methods run after those readers.
   */
  public FTMParameters params = new FTMParameters();
  /**
   * Count of non-option arguments when both a container and a file are given. Minus one, it is the
   * file's index, so the file is entry 2 of the non-option list.
   */
  private static final int OPTIONAL_ARG_WITH_FILE = 3;
  /**
   * Count of non-option arguments when only a container is given. Minus one, it is the container's
   * index, entry 1. Entry 0 is never read as a container or file name.
   */
  private static final int OPTIONAL_ARG_WITH_CONTAINER = 2;

  /**
   * These general specs are assigned by parseGeneralOptions and read by
   * validateAndSetGeneralOptions. The OptionSet passed to the latter must come from the parser
   * most recently built by the former.
   */
  private OptionSpec<String> url;
  private OptionSpec<String> identityDomain;
  private OptionSpec<String> service;
  private OptionSpec<String> user;
  /**
   * meta and custommeta are assigned only in parseSetOptions, so they are null for every other
   * action.
   */
  private OptionSpec<String> meta;
  private OptionSpec<String> custommeta;
  private OptionSpec<Void> debug;
  private OptionSpec<Void> silent;
  private OptionSpec<Void> saveAuthKey;
  private OptionSpec<Integer> maxThreads;
  private OptionSpec<Integer> retries;

  /**
   * Upper limit in MB for the segment size, checked at the end of parseUploadOptions. 5024 passes
   * and 5025 is rejected.
   */
  public final int MAX_OBJECT_SIZE_MB = 5024;
  /**
   * Lower limit in MB for the segment size. 0 or any negative size is rejected in
   * parseUploadOptions.
   */
  public final int MIN_SEGMENT_SIZE_MB = 1;

  /**
   * Reads settings from a Java properties file.
   * 
   * @param propertiesFile
   *          path of the properties file
   * @return false if the file could not be read or parsed
   */
  public boolean readPropertiesFile(String propertiesFile) {
    Properties ftmcliProperties = new Properties();
    // Load properties from file
    try (InputStream is = new FileInputStream(propertiesFile)){
      // After loading, each key below replaces its params field only when present, and absent keys
      // leave earlier values alone. If a number fails to parse, the fields assigned before it stay
      // set and the keys after it are skipped.
      ftmcliProperties.load(is);

      if (ftmcliProperties.containsKey("auth-url"))
        params.authUrl = ftmcliProperties.getProperty("auth-url");

      if (ftmcliProperties.containsKey("service"))
        params.service = ftmcliProperties.getProperty("service");

      if (ftmcliProperties.containsKey("identity-domain"))
        params.identityDomain = ftmcliProperties.getProperty("identity-domain");

      if (ftmcliProperties.containsKey("user"))
        params.user = ftmcliProperties.getProperty("user");

      if (ftmcliProperties.containsKey("auth-key"))
        params.authkey = ftmcliProperties.getProperty("auth-key").toCharArray();

      // Integer.parseInt throws NumberFormatException for text such as "ten" or a number beyond
      // int range. The catch below turns that into a false return.
      if (ftmcliProperties.containsKey("max-threads"))
        params.maxThreads = Integer
            .parseInt(ftmcliProperties.getProperty("max-threads"));

      if (ftmcliProperties.containsKey("retries"))
        params.retries = Integer
            .parseInt(ftmcliProperties.getProperty("retries"));

      if (ftmcliProperties.containsKey("segment-size"))
        params.segmentSize = Integer
            .parseInt(ftmcliProperties.getProperty("segment-size"));

      if (ftmcliProperties.containsKey("segments-container"))
        params.segmentsContainer = ftmcliProperties
            .getProperty("segments-container");

      // Unlike the other keys, storageClass is always assigned once the file loads. It becomes
      // Archive only when the value equals Archive ignoring case, such as "archive". A different
      // value or a missing key resets it to Standard.
      if (ftmcliProperties.containsKey("storage-class")
          && ftmcliProperties.getProperty("storage-class")
              .equalsIgnoreCase(CloudStorageClass.Archive.toString()))
        params.storageClass = CloudStorageClass.Archive;
      else
        params.storageClass = CloudStorageClass.Standard;

      // These set JVM-wide system properties, so they affect HTTPS connections made anywhere in
      // the process. An empty value is skipped rather than clearing a proxy set elsewhere.
      if (ftmcliProperties.containsKey("https-proxy-host")
          && !ftmcliProperties.getProperty("https-proxy-host").isEmpty())
        System.setProperty("https.proxyHost",
            ftmcliProperties.getProperty("https-proxy-host"));

      if (ftmcliProperties.containsKey("https-proxy-port")
          && !ftmcliProperties.getProperty("https-proxy-port").isEmpty())
        System.setProperty("https.proxyPort",
            ftmcliProperties.getProperty("https-proxy-port"));

    } catch (FileNotFoundException fileNotFoundException) {
      // properties file not found, but that should be ok
      cliLogger.log(LogLevel.FINE,
          "Properties file not found: " + propertiesFile
              + ". Moving forward with the request.");
    } catch (NumberFormatException ne) {
      // A malformed number is fatal, unlike a missing file. Fields assigned earlier in the try
      // block are not rolled back.
      cliLogger.log(LogLevel.ERROR,
          "Failure to parse values in properties file: " + propertiesFile);
      cliLogger.log(LogLevel.ERROR, ne.toString());
      return false;
    } catch (IOException e) {
      // Any other I/O failure while opening or reading the file also stops the command.
      cliLogger.log(LogLevel.ERROR, "Failure to process " + propertiesFile);
      cliLogger.log(LogLevel.ERROR, e.toString());
      return false;
    }
    // Also reached after a missing file, so the caller sees a missing file as success with params
    // unchanged.
    return true;
  }

  /**
   * Allow environment variables to set variables
   * 
   * @param map
   *          of environment variables
   */
  public void setEnvVars(Map<String, String> map) {
    // Only these four keys are read. A key that is present but empty still overwrites the field,
    // which can make validateAndSetGeneralOptions fail later unless the command line supplies a
    // value.
    if (map.containsKey("FTM_AUTH_URL"))
      params.authUrl = map.get("FTM_AUTH_URL");

    if (map.containsKey("FTM_SERVICE"))
      params.service = map.get("FTM_SERVICE");

    if (map.containsKey("FTM_IDOMAIN"))
      params.identityDomain = map.get("FTM_IDOMAIN");

    if (map.containsKey("FTM_USER"))
      params.user = map.get("FTM_USER");
  }

  /**
   * Parsing general options - account-related - common for all FTM actions
   * 
   */
  private OptionParser parseGeneralOptions() {
    // A new parser is built on every call, so each action's short letters are independent. For
    // example, -M is metadata in set and marker in list, and -a is archive in upload and all in
    // list.
    OptionParser parser = new OptionParser();

    // withRequiredArg makes the parse throw OptionException when the option is the last token with
    // no value after it.
    url = parser.acceptsAll(asList("A", "auth-url")).withRequiredArg();

    identityDomain = parser.acceptsAll(asList("I", "identity-domain"))
        .withRequiredArg();

    service = parser.acceptsAll(asList("S", "service")).withRequiredArg();

    user = parser.acceptsAll(asList("U", "user")).withRequiredArg();

    // ofType(Integer.class) makes jopt-simple reject a non-integer value with OptionException
    // during parse, before any of the validation here runs.
    maxThreads = parser.acceptsAll(asList("T", "max-threads")).withRequiredArg()
        .ofType(Integer.class);

    // debug, silent and save-auth-key take no argument; only their presence is checked later.
    debug = parser.acceptsAll(asList("d", "debug"));

    silent = parser.acceptsAll(asList("i", "silent"));

    saveAuthKey = parser.accepts("save-auth-key");

    retries = parser.acceptsAll(asList("R", "retries")).withRequiredArg()
        .ofType(Integer.class);

    // Registered so that parse accepts -P instead of rejecting it as unknown. Its spec is not
    // kept, so no value from it is read in this class.
    parser.acceptsAll(asList("P", "properties-file")).withRequiredArg();

    return parser;
  }

  /**
   * Validating and setting general options
   * 
   */
  private boolean validateAndSetGeneralOptions(OptionSet options) {
    // A command-line value wins. Otherwise the value already held from the file or environment
    // must be non-empty, and length() is called on it.
    if (url.value(options) != null)
      params.authUrl = url.value(options);
    else if (params.authUrl.length() == 0) {
      cliLogger.log(LogLevel.ERROR,
          "--auth-url not provided in config file or as a parameter.");
      return false;
    }

    /*
     * In case auth url is given with /auth/v1.0, remove from the URL.
     */
    if (params.authUrl.endsWith("/auth/v1.0")) {
      // For example, "host/auth/v1.0" becomes "host". Only one trailing occurrence is removed, and
      // "host/auth/v1.0/" is left as is because it does not end with the suffix.
      params.authUrl = params.authUrl.substring(0,
          params.authUrl.length() - "/auth/v1.0".length());
    }

    if (user.value(options) != null)
      params.user = user.value(options);

    // The colon test runs on the merged value, so a colon from any source marks a GUID user. That
    // skips the identity-domain and service checks below. An empty user is rejected only when it
    // has no colon, which an empty string never has.
    if (params.user.contains(":"))
      params.isGuidUser = true;
    else if (params.user.length() == 0) {
      cliLogger.log(LogLevel.ERROR,
          "--user not provided in config file or as a parameter.");
      return false;
    }

    // Identity domain and service are still copied for GUID users; only the emptiness checks are
    // skipped for them.
    if (identityDomain.value(options) != null)
      params.identityDomain = identityDomain.value(options);

    if (service.value(options) != null)
      params.service = service.value(options);

    // identity-domain and service are required if not using a
    // GUID (for that we assume that identity-domain and service
    // are already part of the user name)
    if (!params.isGuidUser) {
      // Non-GUID users need both values. The identity domain is checked first, so when both are
      // missing only its error is logged.
      if (params.identityDomain.length() == 0) {
        cliLogger.log(LogLevel.ERROR,
            "--identity-domain not specified in config file or as a parameter. It is required for your user.");
        return false;
      }

      if (params.service.length() == 0) {
        cliLogger.log(LogLevel.ERROR,
            "--service not specified in config file or as a parameter. It is required for your user.");
        return false;
      }
    }

    // Threads and retries are copied without any range check here.
    if (maxThreads.value(options) != null)
      params.maxThreads = maxThreads.value(options);

    if (retries.value(options) != null)
      params.retries = retries.value(options);

    // These flags can only be switched on. A true value already in params stays true when the flag
    // is absent from the command line.
    if (options.has(silent))
      params.silent = true;

    if (options.has(saveAuthKey))
      params.saveAuthKey = true;

    if (options.has(debug))
      params.debug = true;

    return true;
  }

  /**
   * Validating and setting container and file name
   * 
   */
  private boolean validateAndSetContainerAndFileName(
      OptionSpec<String> nonOptions, OptionSet options) {
    // Exactly three non-option arguments are required: entry 0 is skipped, entry 1 is the
    // container and entry 2 is the file. Fewer gives this error and more gives the one below.
    if (nonOptions.values(options).size() < OPTIONAL_ARG_WITH_FILE) {
      cliLogger.log(LogLevel.ERROR, "Specify both container name and file name.");
      return false;
    }

    if (nonOptions.values(options).size() > OPTIONAL_ARG_WITH_FILE) {
      // The message names the first surplus argument, entry 3, alongside the container and file it
      // will not replace.
      cliLogger.log(LogLevel.ERROR,
          "Unexpected parameter: "
              + nonOptions.values(options).get(OPTIONAL_ARG_WITH_FILE)
              + ", where container: "
              + nonOptions.values(options).get(OPTIONAL_ARG_WITH_CONTAINER - 1)
              + " and file: "
              + nonOptions.values(options).get(OPTIONAL_ARG_WITH_FILE - 1));
      return false;
    }

    // For example, non-options [x, photos, a.jpg] give container "photos" and fileName "a.jpg".
    params.container = nonOptions.values(options)
        .get(OPTIONAL_ARG_WITH_CONTAINER - 1);
    params.fileName = nonOptions.values(options)
        .get(OPTIONAL_ARG_WITH_FILE - 1);

    return true;
  }

  /**
   * Parse options for set action
   * 
   * @param args
   *          arguments supplied to the command
   * @return true if successful
   */
  public boolean parseSetOptions(String[] args) {
    // This method has no OptionException catch, unlike the other parse methods. An unknown option
    // or a missing option value therefore propagates to the caller instead of returning false.
    OptionParser parser = parseGeneralOptions();

    OptionSpec<Void> help = parser.acceptsAll(asList("h", "help"));

    // Both metadata options may repeat, and valuesOf later returns every occurrence in
    // command-line order.
    meta = parser.acceptsAll(asList("M", "metadata")).withRequiredArg();

    custommeta = parser.acceptsAll(asList("C", "custom-metadata"))
        .withRequiredArg();

    OptionSpec<String> nonOptions = parser.nonOptions();

    OptionSet options = parser.parse(args);

    // The count check runs before the help check, so -h with too many arguments logs this error
    // and prints no help.
    if (nonOptions.values(options).size() > OPTIONAL_ARG_WITH_FILE) {
      cliLogger.log(LogLevel.ERROR,
          "Unexpected parameter: "
              + nonOptions.values(options).get(OPTIONAL_ARG_WITH_FILE)
              + ", where container: "
              + nonOptions.values(options).get(OPTIONAL_ARG_WITH_CONTAINER - 1));
      return false;
    }

    // Three entries target an object and two target a container. One entry clears both names. With
    // zero entries, container and fileName keep their earlier values.
    if (nonOptions.values(options).size() == OPTIONAL_ARG_WITH_FILE) {
      params.container = nonOptions.values(options)
          .get(OPTIONAL_ARG_WITH_CONTAINER - 1);
      params.fileName = nonOptions.values(options)
          .get(OPTIONAL_ARG_WITH_FILE - 1);
    } else if (nonOptions.values(options).size() == OPTIONAL_ARG_WITH_CONTAINER) {
      params.container = nonOptions.values(options)
          .get(OPTIONAL_ARG_WITH_CONTAINER - 1);
      params.fileName = "";
    } else if (nonOptions.values(options).size() == 1) {
      params.container = "";
      params.fileName = "";
    }

    // Help returns false so that the caller performs no action.
    if (options.has(help)) {
      System.out.println(
              "java -jar ftmcli.jar set <container>\n" + "\n"
              + "Description: Set metadata for a container or object if specified.\n"
              + "Otherwise set metadata on account.\n" + "\n"
              + "-M, --metadata          <name:value> \n"
              + "                         Sets the metadata item. The option can be repeated.\n"
              + "                         e.g. -M X-Delete-After:86400\n"
              + "-C, --custom-metadata   <name:value> \n"
              + "                         Sets the metadata item. The option can be repeated.\n"
              + "                         Differs from --metadata because FTM adds a prefix to \n"
              + "                         distinguish custom metadata.\n"
              + "                         e.g. -M org:findev -M account:b99\n"
              + "-R, --retries           <retries> \n"
              + "                         Number of times the request must be retried in case of failure.\n"
              + "\n"
              + "For more examples, see the reference documentation at\n"
              + "http://docs.oracle.com/en/cloud/iaas/storage-cloud/csclr/preparing-use-oracle-storage-cloud-file-transfer-manager-cli.html");
      return false;
    }

    // Container and fileName are already written by this point, so they stay in params even when
    // validation fails.
    if (!validateAndSetGeneralOptions(options)) {
      return false;
    }

    // getting metadata
    if (options.valuesOf(meta) != null) {
      // getMetadataMap returns null on the first malformed pair, and that null is stored as is.
      // The method still returns true.
      params.metadata = getMetadataMap(options.valuesOf(meta));
    }

    // getting custom metadata
    if (options.valuesOf(custommeta) != null) {
      params.custommetadata = getMetadataMap(options.valuesOf(custommeta));
    }

    return true;
  }

  /**
   * Parse options for upload action
   * 
   * @param args
   *          arguments supplied to the command
   * @return true if successful
   */
  public boolean parseUploadOptions(String[] args) {
    // The catch below turns jopt-simple parse errors, such as a non-numeric -G value or an unknown
    // option, into a logged false return.
    try {
      OptionParser parser = parseGeneralOptions();

      OptionSpec<Void> overwrite = parser
          .acceptsAll(asList("o", "overwrite"));

      OptionSpec<Void> skip = parser.acceptsAll(asList("s", "skip"));

      OptionSpec<Void> archive = parser.acceptsAll(asList("a", "archive"));

      OptionSpec<Void> help = parser.acceptsAll(asList("h", "help"));

      OptionSpec<Void> ssencryption = parser
          .acceptsAll(asList("e", "server-side-encryption"));

      // Segment size is parsed as a Long. The range check at the end applies to whichever source
      // set params.segmentSize: this option or the properties file.
      OptionSpec<Long> segmentSize = parser.acceptsAll(asList("G", "segment-size"))
          .withRequiredArg().ofType(Long.class);

      OptionSpec<String> segmentsContainer = parser
          .acceptsAll(asList("C", "segments-container")).withRequiredArg();

      OptionSpec<String> objectName = parser
          .acceptsAll(asList("N", "object-name")).withRequiredArg();

      OptionSpec<String> nonOptions = parser.nonOptions();

      OptionSet options = parser.parse(args);

      // Help is checked before any validation, so it prints even when no credentials are
      // configured.
      if (options.has(help)) {
        System.out.println("java -jar ftmcli.jar upload <container> "
            + "< file or directory> \n"
            + "\n"
            + "Description: Uploads the object to the specified container.\n"
            + "\n"
            + "Optional Arguments: \n"
            + "-N, --object-name       <object name> \n"
            + "                         Upload the file and store with the specified name in the container.\n"
            + "-T, --max-threads       <threads> \n"
            + "                         Maximum number of threads to be used in this upload request. \n"
            + "-G, --segment-size      <size> \n"
            + "                         The segment size in MB. \n"
            + "-C, --segment-container <container> \n"
            + "                         The container in which the segments must be stored.\n"
            + "-R, --retries           <retries> \n"
            + "                         Number of times the request must be retried in case of failure.\n"
            + "-s, --skip              Skips a file if an object with the same name exists in the destination\n"
            + "                        container. If option not specified, overwrites the object.\n"
            + "-a, --archive           The object must be archived in the specified Archive container.\n"
            + "-e, --server-side-encryption \n"
            + "                        Upload the file to Server Side Encryption enabled container.\n"
            + "\n"
            + "For more examples, see the reference documentation at\n"
            + "http://www.oracle.com/pls/topic/lookup?ctx=cloud&id=CSCLR-GUID-5BB8647F-DDAD-4371-A519-1116402245FB");
        return false;
      }

      if (!validateAndSetGeneralOptions(options)) {
        return false;
      }

      // no need to validate overwrite
      if (options.has(overwrite)) {
        params.overwrite = true;
      }

      // This branch sets overwrite in both cases, so afterwards overwrite is true exactly when -s
      // is absent. Neither -o nor any earlier value changes that outcome.
      if (options.has(skip)) {
        params.skip = true;
        params.overwrite = false;
      } else {
        // no need to skip. we can overwrite
        params.overwrite = true;
      }

      // no need to validate encryption
      if (options.has(ssencryption)) {
        params.ssencryption = true;
      }

      // Without -a, storageClass keeps its earlier value, such as the one readPropertiesFile
      // derived from storage-class.
      if (options.has(archive)) {
        params.storageClass = CloudStorageClass.Archive;
      }

      if (segmentSize.value(options) != null)
        params.segmentSize = segmentSize.value(options);

      // Upload always needs exactly a container and a file, as three non-option entries.
      if (!validateAndSetContainerAndFileName(nonOptions, options)) {
        return false;
      }

      // This must run after validateAndSetContainerAndFileName, because the default is derived
      // from params.container: container "photos" gives "photos_segments". Without -C, a
      // segments-container read from the properties file is kept.
      if (segmentsContainer.value(options) != null)
        params.segmentsContainer = segmentsContainer.value(options);
      else if (params.segmentsContainer.isEmpty())
        params.segmentsContainer = params.container + "_segments";

      // A comma in fileName marks several files. A single destination name cannot apply to all of
      // them, so -N is refused in that case.
      if (objectName.value(options) != null) {
        if (params.fileName.contains(",")) {
          cliLogger.log(LogLevel.ERROR,
              "--object-name is not supported with multiple files.");
          return false;
        }
        // Backslashes become forward slashes, e.g. "dir\a.txt" becomes "dir/a.txt". Leading
        // slashes are stripped in the next step, whether the name came from -N or from fileName.
        params.destinationObjectName = objectName.value(options).replace("\\", "/");
      } else {
        params.destinationObjectName = params.fileName.replace("\\", "/");
      }

      // object names must not start with a slash
      while (params.destinationObjectName.startsWith("/")) {
        // Loops rather than stripping once, so "//dir/a.txt" loses both slashes and becomes
        // "dir/a.txt". A name made only of slashes ends up empty.
        params.destinationObjectName = params.destinationObjectName.substring(1);
      }

      // Validate segment size
      if (params.segmentSize > MAX_OBJECT_SIZE_MB) {
        // The accepted range is 1 to 5024 MB inclusive. These checks run after the container and
        // name steps, so errors from those steps are reported first and their values are already
        // in params.
        cliLogger.log(LogLevel.ERROR,
            "Specified Segment Size is too large. It may not exceed "
                + MAX_OBJECT_SIZE_MB + "MB.");
        return false;
      }
      // Throw error if segment size is too small
      if (params.segmentSize < MIN_SEGMENT_SIZE_MB) {
        // A size of 0 reaches this branch; a size of 1 passes.
        cliLogger.log(LogLevel.ERROR,
            "Specified Segment Size is too small. It must be " + MIN_SEGMENT_SIZE_MB + "MB or higher.");
        return false;
      }
    } catch (joptsimple.OptionException oe) {
      cliLogger.log(LogLevel.ERROR, "Parsing Exception - " + oe.getMessage());
      return false;
    }

    return true;
  }

  /**
   * Parse options for download action
   * 
   * @param args
   *          arguments supplied to the command
   * @return true if successful
   */
  public boolean parseDownloadOptions(String[] args) {
    try {
      OptionParser parser = parseGeneralOptions();

      OptionSpec<Void> help = parser.acceptsAll(asList("h", "help"));

      // --directory has no short form and only marks the file name as a prefix for the download.
      OptionSpec<Void> directory = parser.accepts("directory");

      OptionSpec<String> outputFilePath = parser
          .acceptsAll(asList("O", "output-file")).withRequiredArg();

      OptionSpec<String> nonOptions = parser.nonOptions();

      OptionSet options = parser.parse(args);

      if (options.has(help)) {
        System.out.println("Usage: java -jar ftmcli.jar download <container> "
            + "< file or directory> \n"
            + "\n"
            + "Description: Downloads the object from the specified container.\n"
            + "\n"
            + "Optional Arguments: \n"
            + "-O, --output-file       < file> \n"
            + "                         Download the object and save the file with the specified name on the \n"
            + "                         local file system. \n"
            + "-T, --max-threads       <threads> \n"
            + "                         Maximum number of threads to be used in this download request. \n"
            + "-R, --retries           <retries> \n"
            + "                         Number of times the request must be retried in case of failure.\n"
            + "--directory             Downloads a directory with the specified file name being the prefix.\n"
            + "\n"
            + "For more examples, see the reference documentation at\n"
            + "http://www.oracle.com/pls/topic/lookup?ctx=cloud&id=CSCLR-GUID-5BB8647F-DDAD-4371-A519-1116402245FB");
        return false;
      }

      // This flag is recorded before validation, so it stays set in params even if a later check
      // fails.
      if (options.has(directory)) {
        params.directory = true;
      }

      if (!validateAndSetGeneralOptions(options)) {
        return false;
      }

      // Download needs exactly a container and a file name, as three non-option entries.
      if (!validateAndSetContainerAndFileName(nonOptions, options)) {
        return false;
      }

      // A path given with -O is used exactly as typed; the Windows replacement below applies only
      // to the default taken from fileName.
      if (outputFilePath.value(options) != null)
        params.outputFilePath = outputFilePath.value(options);
      else {
        // On Windows every ":/" becomes "/", so a fileName of "C:/data/a.txt" gives the local path
        // "C/data/a.txt". On other systems the object name is used unchanged.
        if (System.getProperty("os.name").startsWith("Windows"))
          params.outputFilePath = params.fileName.replace(":/", "/");
        else
          params.outputFilePath = params.fileName;
      }

    } catch (joptsimple.OptionException oe) {
      cliLogger.log(LogLevel.ERROR, "Parsing Exception - " + oe.getMessage());
      return false;
    }

    return true;
  }

  /**
   * Parse options for restore action
   * 
   * @param args
   *          arguments supplied to the command
   * @return true if successful
   */
  public boolean parseRestoreOptions(String[] args) {
    try {
      OptionParser parser = parseGeneralOptions();

      OptionSpec<Void> help = parser.acceptsAll(asList("h", "help"));

      // Here -s means status-only; it is unrelated to upload's -s because each action builds its
      // own parser.
      OptionSpec<Void> statusOnly = parser.acceptsAll(asList("s", "status-only"));

      OptionSpec<String> nonOptions = parser.nonOptions();

      OptionSet options = parser.parse(args);

      if (options.has(help)) {
        System.out.println("java -jar ftmcli.jar restore <container> "
            + "< file or directory> \n"
            + "\n"
            + "Description: Restores the archived object in an archive container.\n"
            + "\n"
            + "Optional Arguments: \n"
            + "-R, --retries           <retries> \n"
            + "                         Number of times the request must be retried in case of failure.\n"
            + "-s, --status-only       Report the restore status without initiating a restore. \n"
            + "\n"
            + "For more examples, see the reference documentation at\n"
            + "http://docs.oracle.com/en/cloud/iaas/storage-cloud/csclr/preparing-use-oracle-storage-cloud-file-transfer-manager-cli.html");
        return false;
      }

      if (!validateAndSetGeneralOptions(options)) {
        return false;
      }

      // Restore needs exactly a container and an object name, as three non-option entries.
      if (!validateAndSetContainerAndFileName(nonOptions, options)) {
        return false;
      }

      if (options.has(statusOnly)) {
        params.statusOnly = true;
      }
    } catch (joptsimple.OptionException oe) {
      cliLogger.log(LogLevel.ERROR, "Parsing Exception - " + oe.getMessage());
      return false;
    }

    return true;
  }

  /**
   * Parse options for delete action
   * 
   * @param args
   *          arguments supplied to the command
   * @return true if successful
   */
  public boolean parseDeleteOptions(String[] args) {
    try {
      OptionParser parser = parseGeneralOptions();

      OptionSpec<String> nonOptions = parser.nonOptions();

      OptionSpec<Void> help = parser.acceptsAll(asList("h", "help"));

      OptionSpec<Void> force = parser.acceptsAll(asList("f", "force"));

      OptionSet options = parser.parse(args);

      if (options.has(help)) {
        System.out.println("java -jar ftmcli.jar delete <container> "
            + "< file or directory> \n"
            + "\n"
            + "Description: Deletes object in the container if object is specified. \n"
            + "Otherwise deletes container in the account.\n"
            + "\n"
            + "Optional Arguments: \n"
            + "-R, --retries           <retries> \n"
            + "                         Number of times the request is retried in case of failure(s).  \n"
            + "-f, --force             Delete a container and all its contents. Option ignored for objects. \n"
            + "\n"
            + "For more examples, see the reference documentation at\n"
            + "http://docs.oracle.com/en/cloud/iaas/storage-cloud/csclr/preparing-use-oracle-storage-cloud-file-transfer-manager-cli.html");
        return false;
      }

      if (!validateAndSetGeneralOptions(options)) {
        return false;
      }

      // Up to three non-options are allowed. The error message is built from entries 3, 1 and 2,
      // which all exist once the size exceeds three.
      if (nonOptions.values(options).size() > OPTIONAL_ARG_WITH_FILE) {
        cliLogger.log(LogLevel.ERROR,
            "Unexpected parameter: "
                + nonOptions.values(options).get(OPTIONAL_ARG_WITH_FILE)
                + ", where container: "
                + nonOptions.values(options).get(OPTIONAL_ARG_WITH_CONTAINER - 1)
                + " and file: "
                + nonOptions.values(options).get(OPTIONAL_ARG_WITH_FILE - 1));
        return false;
      }

      // Two entries set only the container and leave fileName at its earlier value. Three entries
      // set both. One or zero entries change neither field.
      if (nonOptions.values(options).size() == OPTIONAL_ARG_WITH_CONTAINER) {
        params.container = nonOptions.values(options)
            .get(OPTIONAL_ARG_WITH_CONTAINER - 1);
      } else if (nonOptions.values(options).size() == OPTIONAL_ARG_WITH_FILE) {
        params.container = nonOptions.values(options)
            .get(OPTIONAL_ARG_WITH_CONTAINER - 1);
        params.fileName = nonOptions.values(options)
            .get(OPTIONAL_ARG_WITH_FILE - 1);
      }

      // force is only recorded here; the help text says it is ignored for objects.
      if (options.has(force)) {
        params.force = true;
      }
    } catch (joptsimple.OptionException oe) {
      cliLogger.log(LogLevel.ERROR, "Parsing Exception - " + oe.getMessage());
      return false;
    }

    return true;
  }

  /**
   * Parse options for list action
   * 
   * @param args
   *          arguments supplied to the command
   * @return true if successful
   */
  public boolean parseListOptions(String[] args) {
    try {
      OptionParser parser = parseGeneralOptions();

      OptionSpec<Void> help = parser.acceptsAll(asList("h", "help"));

      // Prefix, delimiter, marker and end-marker are copied as given, with no format checks.
      OptionSpec<String> prefix = parser.acceptsAll(asList("X", "prefix"))
          .withRequiredArg();

      OptionSpec<String> delimeter = parser
          .acceptsAll(asList("D", "delimiter")).withRequiredArg();

      // In this action -M is a marker, not metadata as in set.
      OptionSpec<String> marker = parser.acceptsAll(asList("M", "marker"))
          .withRequiredArg();

      OptionSpec<String> endMarker = parser.acceptsAll(asList("E", "end-marker"))
          .withRequiredArg();

      // Limit is parsed as an Integer, so non-numeric text fails in parse. No range check is made
      // here.
      OptionSpec<Integer> limit = parser.acceptsAll(asList("L", "limit"))
          .withRequiredArg().ofType(Integer.class);

      // In this action -a means list all; in upload it selects archive storage.
      OptionSpec<Void> all = parser.acceptsAll(asList("a", "all"));

      OptionSpec<String> nonOptions = parser.nonOptions();

      OptionSet options = parser.parse(args);

      if (options.has(help)) {
        System.out.println("java -jar ftmcli.jar list <container>\n"
            + "\n"
            + "Description: Lists objects in the container if container is specified.\n"
            + " Otherwise lists containers in the account.\n"
            + "\n"
            + "Optional Arguments: \n"
            + "-R, --retries           <retries> \n"
            + "                         Number of times the request must be retried in case of failure.\n"
            + "-X, --prefix            <prefix> \n"
            + "                         Lists the objects with names that start with the specified prefix\n"
            + "-D, --delimiter         <delimiter> \n"
            + "                         Delimiter for the listing query.\n"
            + "-M, --marker            <marker> \n"
            + "                         Return objects with names greater than the specified string.\n"
            + "-E, --end-marker        <end-marker> \n"
            + "                         Return objects with names less than the specified string.\n"
            + "-L, --limit             <limit> \n"
            + "                         Limit the number of objects listed to the specified value.\n"
            + "                         The default and maximum value is 10000.\n"
            + "-a, --all               Returns all objects even if it has to run multiple queries to get more\n"
            + "                        than 10000 objects.\n"
            + "\n"
            + "For more examples, see the reference documentation at\n"
            + "http://docs.oracle.com/en/cloud/iaas/storage-cloud/csclr/preparing-use-oracle-storage-cloud-file-transfer-manager-cli.html");
        return false;
      }

      if (!validateAndSetGeneralOptions(options)) {
        return false;
      }

      // List accepts at most a container, so the limit is two entries. The message names entry 2,
      // the first extra argument.
      if (nonOptions.values(options).size() > OPTIONAL_ARG_WITH_CONTAINER) {
        cliLogger.log(LogLevel.ERROR,
            "Unexpected parameter: "
                + nonOptions.values(options).get(OPTIONAL_ARG_WITH_CONTAINER)
                + ", where container: "
                + nonOptions.values(options).get(OPTIONAL_ARG_WITH_CONTAINER - 1));
        return false;
      }

      // Two entries set the container and clear fileName. One entry clears both. Zero entries keep
      // earlier values.
      if (nonOptions.values(options).size() == OPTIONAL_ARG_WITH_CONTAINER) {
        params.container = nonOptions.values(options)
            .get(OPTIONAL_ARG_WITH_CONTAINER - 1);
        params.fileName = "";
      } else if (nonOptions.values(options).size() == 1) {
        params.container = "";
        params.fileName = "";
      }

      if (prefix.value(options) != null)
        params.prefix = prefix.value(options);

      if (delimeter.value(options) != null)
        params.delimiter = delimeter.value(options);

      if (marker.value(options) != null)
        params.marker = marker.value(options);

      if (endMarker.value(options) != null)
        params.endMarker = endMarker.value(options);

      if (limit.value(options) != null)
        params.limit = limit.value(options);

      // listAll is only switched on; an absent flag leaves any earlier value unchanged.
      if (options.has(all)) {
        params.listAll = true;
      }
    } catch (joptsimple.OptionException oe) {
      cliLogger.log(LogLevel.ERROR, "Parsing Exception - " + oe.getMessage());
      return false;
    }

    return true;
  }

  /**
   * Parse options for describe action
   * 
   * @param args
   *          arguments supplied to the command
   * @return true if successful
   */
  public boolean parseDescribeOptions(String[] args) {
    try {
      OptionParser parser = parseGeneralOptions();

      OptionSpec<String> nonOptions = parser.nonOptions();

      OptionSpec<Void> help = parser.acceptsAll(asList("h", "help"));

      OptionSet options = parser.parse(args);

      if (options.has(help)) {
        System.out.println("java -jar ftmcli.jar describe <container> <object> \n"
            + "\n"
            + "Description: Display key attributes of an object or container if specified.\n"
            + "Otherwise describe the account.\n"
            + "\n"
            + "For more examples, see the reference documentation at\n"
            + "http://docs.oracle.com/en/cloud/iaas/storage-cloud/csclr/preparing-use-oracle-storage-cloud-file-transfer-manager-cli.html");
        return false;
      }

      if (!validateAndSetGeneralOptions(options)) {
        return false;
      }

      // Up to three non-options are accepted. The message names entry 3 and the container but not
      // the file.
      if (nonOptions.values(options).size() > OPTIONAL_ARG_WITH_FILE) {
        cliLogger.log(LogLevel.ERROR,
            "Unexpected parameter: "
                + nonOptions.values(options).get(OPTIONAL_ARG_WITH_FILE)
                + ", where container: "
                + nonOptions.values(options).get(OPTIONAL_ARG_WITH_CONTAINER - 1));
        return false;
      }

      // Same mapping as in set: three entries describe an object, two a container, one clears
      // both, and zero keeps earlier values.
      if (nonOptions.values(options).size() == OPTIONAL_ARG_WITH_FILE) {
        params.container = nonOptions.values(options)
            .get(OPTIONAL_ARG_WITH_CONTAINER - 1);
        params.fileName = nonOptions.values(options)
            .get(OPTIONAL_ARG_WITH_FILE - 1);
      } else if (nonOptions.values(options).size() == OPTIONAL_ARG_WITH_CONTAINER) {
        params.container = nonOptions.values(options)
            .get(OPTIONAL_ARG_WITH_CONTAINER - 1);
        params.fileName = "";
      } else if (nonOptions.values(options).size() == 1) {
        params.container = "";
        params.fileName = "";
      }
    } catch (joptsimple.OptionException oe) {
      cliLogger.log(LogLevel.ERROR, "Parsing Exception - " + oe.getMessage());
      return false;
    }

    return true;
  }

  /**
   * Parse metadata option key:value and add to metadata collection
   * 
   * ':' not allowed in metadata key
   * 
   * @param pairs
   *          list of key:value pairs specifying metadata
   * @return map of metadata, or null if a pair is invalid
   */
  private HashMap<String, String> getMetadataMap(List<String> pairs) {
    // An empty input list gives an empty map; null is returned only for a malformed pair.
    HashMap<String, String> map = new HashMap<>();

    for (String meta : pairs) {
      // String.split drops trailing empty strings, so "key:" yields a single part and is rejected.
      // ":v" yields an empty key "" with value "v".
      String pair[] = meta.split(":");

      if (pair.length < 2) {
        cliLogger.log(LogLevel.ERROR, "Invalid metadata key/value pair: " + meta);
        // The first malformed pair discards every pair already parsed, and the caller receives
        // null.
        return null;
      }

      // Get value by removing key and ':' from option
      String val = meta.substring(pair[0].length() + 1);

      // Only the first colon separates key from value. "X-Delete-After:86400" gives key
      // "X-Delete-After" and val "86400", and "a:b:c" gives key "a" and val "b:c".
      cliLogger.log(LogLevel.FINE, "Adding metadata key: " + pair[0] + " val: " + val);

      // A repeated key keeps the last value given, since put replaces the earlier entry.
      map.put(pair[0], val);
    }

    return map;
  }
}
