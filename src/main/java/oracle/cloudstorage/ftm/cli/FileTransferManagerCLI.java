/*
 * Serves as the command-line entry point: main sets up logging, loads parameters into a Parser
 * from an optional properties file and the environment, then dispatches the first argument to a
 * command run by FileTransferManagerApiDriver and exits with status 0 or 1. cliLogger,
 * consoleHandler and logHandler are static state shared by every method, and propFilePath is
 * overwritten once a properties file has been read. setupLogging must run first, because it turns
 * off the parent handlers and attaches the console and file handlers that all later messages rely
 * on. processPropertiesFile then runs before the environment is handed to the parser and before
 * processArgs parses the command's own options.
 */
package oracle.cloudstorage.ftm.cli;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import oracle.cloudstorage.ftm.cli.logging.ConsoleFormatter;
import oracle.cloudstorage.ftm.cli.logging.FileFormatter;
import oracle.cloudstorage.ftm.cli.logging.LogLevel;
import oracle.cloudstorage.ftm.cli.tools.Parser;

import org.apache.log4j.PropertyConfigurator;

/**
 * FTM CLI main Class
 */
public class FileTransferManagerCLI {

  /**
   * Default properties file path, resolved against the working directory; processPropertiesFile
   * replaces it with the path it actually read, and only after a successful read.
   */
  public static String propFilePath = "ftmcli.properties";

  /**
   * Global java.util.logging manager; setupLogging registers cliLogger with it once the handlers
   * are attached.
   */
  private static final LogManager logManager = LogManager.getLogManager();
  /**
   * Messages logged before setupLogging runs go through the parent handlers; afterwards they go
   * only to consoleHandler and logHandler.
   */
  public static final Logger cliLogger = Logger
      .getLogger("oracle.cloudstorage.ftm.cli");


  /**
   * log4j PatternLayout format: date with milliseconds, level padded to five characters, thread
   * name, source file name, then the message and a line separator.
   */
  private static final String logHeaderformat =
      "%d{yyyy/MM/dd HH:mm:ss.SSS} [%5p] %t (%F) - %m%n";

  /**
   * Customized formatter for messages written to the console
   */
  public static final ConsoleFormatter consoleFormatter =
      new ConsoleFormatter();

  /**
   * Sets the message handler where the messages are written to the console.
   */
  public static final Handler consoleHandler =
      new StreamHandler(System.out, consoleFormatter);

  /**
   * Handler for the log file, created in setupLogging
   */
  protected static Handler logHandler = null;


  /**
   * Configures log4j, which is separate from the java.util.logging cliLogger, so that everything
   * logged through log4j at any level goes to a rolling file at logFile.
   */
  public static void initLogging(String logFile) {
    // The log4j settings are built in memory, so no log4j properties file is needed on the
    // classpath.
    Properties properties = new Properties(); 
    properties.setProperty("log4j.appender.MyFile.File", logFile);
    properties.setProperty("log4j.rootCategory", "ALL");
    properties.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
    properties.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
    properties.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%d{yyyy/MM/dd HH:mm:ss.SSS} [%5p] %t (%F) - %m%n");    
    // Sets the root level to ALL and makes MyFile the only appender on the root logger.
    properties.setProperty("log4j.rootLogger","ALL,MyFile");
    properties.setProperty("log4j.appender.MyFile","org.apache.log4j.RollingFileAppender");
    // Once the file reaches 1024MB it is renamed with a .1 suffix and older files shift up,
    // keeping at most 100 backups before the oldest is dropped.
    properties.setProperty("log4j.appender.MyFile.MaxFileSize","1024MB");
    properties.setProperty("log4j.appender.MyFile.MaxBackupIndex","100");
    properties.setProperty("log4j.appender.MyFile.layout","org.apache.log4j.PatternLayout");
    properties.setProperty("log4j.appender.MyFile.layout.ConversionPattern","%d{yyyy/MM/dd HH:mm:ss.SSS} [%5p] %t (%F) - %m%n");
    
    // Applies the settings to log4j's repository, so this affects code that logs through log4j
    // rather than cliLogger.
    PropertyConfigurator.configure(properties);
  }


  /**
   * Volatile, so a value written by one thread is visible to other threads without locking; it
   * starts at 0.
   */
  public static volatile int kilobytesPerSec = 0;

  /**
   * Formatter that setupLogging installs on the log file handler.
   */
  public static final FileFormatter fileFormatter = new FileFormatter();
  
  /**
   * Main method
   * @param args - arguments
   */
  public static void main(String[] args) {

    // Java's HTTP client sends this system property as the User-Agent, so it is set before any
    // connection is opened.
    System.setProperty("http.agent", "Oracle-FTMCLI/2.2.5");
    
    // Logging is setup before everything else
    if (!setupLogging(args)) {
      // setupLogging has already reported the failure on the console, so main only exits here.
      System.exit(1);
    }

    // Collects parameters from the properties file and the environment, and later from the
    // command's own options.
    Parser ftmParser = new Parser();

    // Use the properties file, if given, to get the parameters
    if (!processPropertiesFile(args, ftmParser)) {
        cliLogger.log(LogLevel.ERROR,
                "Failure to process the specified properties file.");
        System.exit(1);
    }

    // The environment is handed over after the properties file has been read.
    ftmParser.setEnvVars(System.getenv());

    // The spinner thread is only built here and is never started in main; upload, download and
    // delete receive it as an argument.
    Thread progressThread = new Thread(new Runnable() {
      public void run() {
        // Starts at three '#' characters, and each line printed adds three more in front, so the
        // first frame shows six.
        String progressBar = "###";
        long btime = System.currentTimeMillis();
        long ctime = btime;

        // Runs until the thread is interrupted, which happens either directly or through the catch
        // below re-setting the flag.
        while (!Thread.interrupted()) {
          // indicate on screen we are still working
          // progress indicator '#' every 20 seconds
          if (progressBar.length() > 100) {
            System.out.print("\r                                                                                \r");
            progressBar = "###";
          }
          // btime marks the last growth; for example, if ctime is 20.2 seconds past btime, one '#'
          // is added and btime moves to ctime.
          if (btime + 20000L < ctime) {
            btime = ctime;
            progressBar = progressBar + '#';
          }
          // Each pass redraws the same line with '\r' and cycles the tail through '-', '\', '|'
          // and '/', sleeping 200 ms between frames, so a pass takes about 0.6 seconds.
          try {
            System.out.print("\r");
            System.out.print("###" + progressBar + "-");
            Thread.sleep(200);
            System.out.print("\r");
            System.out.print("###" + progressBar + "\\");
            Thread.sleep(200);
            System.out.print("\r");
            System.out.print("###" + progressBar + "|");
            Thread.sleep(200);
            System.out.print("\r");
            System.out.print("###" + progressBar + "/");
            // StreamHandler buffers records, so flushing between frames pushes pending log
            // messages onto the console alongside the spinner.
            consoleHandler.flush();
          } catch (InterruptedException e) {
            // Sets the flag again, so the loop ends and the spinner stops.
            Thread.currentThread().interrupt();
          } catch (Exception e) {
          }
          // ctime is refreshed only after a full pass, so growth is checked roughly every 0.6
          // seconds.
          ctime = System.currentTimeMillis();
        }
      }
    });

    // With no arguments, the usage text is printed and main returns without calling System.exit.
    if (args.length == 0) {
      System.out.println("Usage: java -jar ftmcli.jar <command> " +
              "[-A, --auth-url <auth url>] \n" +
              "                                      " +
              "[-S, --service <service>] \n" +
              "                                      " +
              "[-I, --identity-domain <identity domain>] \n" +
              "                                      " +
              "[-U, --user <user>] \n" +
              "                                      " +
              "[-d, --debug] \n" +
              "                                      " +
              "[-i, --silent] \n" +
              "                                      " +
              "[-v, --version] \n" +
              "                                      " +
              "[-h, --help] \n" +
              "                                      [--properties-file "
              + "< file path>] \n" +
              "                                      [--save-auth-key] \n" +
              "\nCommands: \n" +
              "upload      Upload a file or a directory to a container.\n" +
              "download    Download an object or a virtual directory from a "
              + "container.\n" +
              "restore     Restore an object from an Archive container.\n" +
              "list        List containers in the account or objects in a "
              + "container.\n" +
              "delete      Delete a container in the account or an object"
              + " in a " +
              "container.\n" +
              "describe    Describes the attributes of a container in the "
              + "account or an object in a container.\n" +
              "set         Set the metadata attribute(s) of a container in "
              + "the account or an object in a container.\n" +
              "\nTo get a list of the options and arguments for a specific "
              + "command, run that command\n" +
              "with the --help option\n" +
              "\nExamples: \n" +
              "java -jar ftmcli.jar upload --help \n" +
              "\njava -jar ftmcli.jar download --auth-url "
              + "https://storage.us.oraclecloud.com --service Storage" +
              " \\ \n" +
              "--identity-domain acme --user user@company.example mycontainer "
              + "data.txt \n" +
              "\njava -jar ftmcli.jar upload mycontainer log.txt \n" +
              "\njava -jar ftmcli.jar list -A https://storage.us.oraclecloud"
              + ".com -S Storage -I acme" +
              " \\ \n" +
              "-U user@company.example mycontainer\n" +
              "\nFor more examples, see the reference documentation at\n" +
              "http://docs.oracle.com/en/cloud/iaas/storage-cloud"
              + "/csclr/preparing-use-oracle-storage-cloud-file" +
              "-transfer-manager-cli.html");
    } else {

      try {
        // The command's boolean result becomes the process exit status: true gives 0 and false
        // gives 1.
        if(processArgs(ftmParser, args, progressThread)) {
          System.exit(0);
        } else {
          System.exit(1);
        }
      } catch (Exception e) {
        // An exception escaping the command is logged, its message at ERROR and its stack trace at
        // FINE. main then exits with status 1, which also ends the progress thread.
        cliLogger.log(LogLevel.ERROR, "Exception: " + e.getMessage());
        cliLogger.log(LogLevel.FINE, "Exception: " + Arrays.toString(e
                .getStackTrace()));
        System.exit(1);
      }
    }


  }

  /**
   * Handles the properties file if given
   * @param args command arguments
   * @param parser parser that reads the properties file
   * @return true if properly processed, else false
   */
  public static boolean processPropertiesFile(
          String[] args, Parser parser) {
    // Stays false only when a properties file exists but the parser fails to read it.
    boolean result = false;

    String propertiesPath = FileTransferManagerCLI.propFilePath;
    // The loop stops one element early so that every flag it matches has a following value; a flag
    // given as the last argument is ignored, and the last match wins, so "-P a.props -P b.props"
    // reads b.props.
    for (int i = 0; i < args.length - 1; ++i) {
      if (args[i].equalsIgnoreCase("--properties-file") ||
              args[i].equalsIgnoreCase("-P") ||
              args[i].equalsIgnoreCase("--P")) {
        propertiesPath = args[i + 1];
      }
    }
    // A missing file, whether the default or one named on the command line, is only reported at
    // INFO and processing continues.
    if (!(new File(propertiesPath)).exists()) {
      cliLogger.log(LogLevel.INFO, "The properties file was not found - "
            + "proceeding without it...");
        // no properties file - no problem
        result = true;
    } else if (!parser.readPropertiesFile(propertiesPath)) {
      // properties file found but error reading it -
      // i.e. stop processing
      result = false;
    } else {
      result = true;
      // The shared path is updated only after the parser has read the file successfully.
      FileTransferManagerCLI.propFilePath = propertiesPath;
    }
    return result;
  }
  
  /**
   * Runs the command given as the first argument
   * @param ftmParser parser holding the parameters
   * @param args command arguments
   * @param progressThread thread showing the progress indicator
   * @return true if the command succeeded, else false
   */
  public static boolean processArgs(Parser ftmParser, String[] args, 
          Thread progressThread) {
    
    // The command must be the first argument; it is lowercased so that, for example, "UPLOAD" also
    // matches. main only calls this method with a non-empty array.
    switch (args[0].toLowerCase()) {
      // In each command case, a failed option parse falls through to break and the final return
      // false, and the driver is built only from parameters that parsed successfully.
      case "upload":
        if(ftmParser.parseUploadOptions(args)) {
          FileTransferManagerApiDriver ftmDriver = 
                  new FileTransferManagerApiDriver(ftmParser.params);
          return ftmDriver.upload(progressThread);
        }
      break;
      
      case "download":
        if(ftmParser.parseDownloadOptions(args)) {
          FileTransferManagerApiDriver ftmDriver = 
                  new FileTransferManagerApiDriver(ftmParser.params);
          return ftmDriver.download(progressThread);
        }
      break;

      case "restore":
        if(ftmParser.parseRestoreOptions(args)) {
          FileTransferManagerApiDriver ftmDriver = 
                  new FileTransferManagerApiDriver(ftmParser.params);
          // Unlike upload, download and delete, restore is not given the progress thread.
          return ftmDriver.restore(); 
        }
      break;

      case "delete":
        if(ftmParser.parseDeleteOptions(args)) {
          FileTransferManagerApiDriver ftmDriver = 
                  new FileTransferManagerApiDriver(ftmParser.params);
          return ftmDriver.delete(progressThread);
        }
      break;

      case "list":
        if(ftmParser.parseListOptions(args)) {
          FileTransferManagerApiDriver ftmDriver = 
                  new FileTransferManagerApiDriver(ftmParser.params);
          // An empty container name means the account's containers are listed; otherwise the
          // objects in that container are listed.
          if(ftmParser.params.container.isEmpty()) {
            return ftmDriver.listContainers();
          } else {
            return ftmDriver.listObjects();
          }
        }
      break;

      case "describe":
        if(ftmParser.parseDescribeOptions(args)) {
          FileTransferManagerApiDriver ftmDriver = 
                  new FileTransferManagerApiDriver(ftmParser.params);        
          // Picks the target from the parsed names: an object name means the object, a container
          // name alone means the container, and neither means the account.
          if(!ftmParser.params.fileName.isEmpty()){
            return ftmDriver.describeObject();
          } else if(!ftmParser.params.container.isEmpty() &&
                  ftmParser.params.fileName.isEmpty()) {
            return ftmDriver.describeContainer();
          } else {
            return ftmDriver.describeAccount();
          }
        }
      break;

      case "set":
        if(ftmParser.parseSetOptions(args)) {
          FileTransferManagerApiDriver ftmDriver = 
                  new FileTransferManagerApiDriver(ftmParser.params);        
          // Uses the same selection as describe: object name first, then container, then the
          // account.
          if(!ftmParser.params.fileName.isEmpty()){
            return ftmDriver.setObjectMetadata();
          } else if(!ftmParser.params.container.isEmpty() &&
                  ftmParser.params.fileName.isEmpty()) {
            return ftmDriver.setContainerMetadata();
          } else {
            return ftmDriver.setAccountMetadata();
          }
        }
      break;
      case "-v":
      case "-version":
      case "--version":
          // The version goes through the logger rather than straight to stdout, so the handler
          // levels set in setupLogging decide where it appears.
          cliLogger.log(LogLevel.INFO, "Version " + "2.2.5");
          return true;
      case "--help":
      case "-help":
      case "-h":
      case "help":
              // Help is printed straight to System.out, so silent mode does not hide it, and the
              // command counts as a success.
              System.out.println("Usage: java -jar ftmcli.jar <command> " +
                      "[-A, --auth-url <auth url>] \n" +
                      "                                      " +
                      "[-S, --service <service>] \n" +
                      "                                      " +
                      "[-I, --identity-domain <identity domain>] \n" +
                      "                                      " +
                      "[-U, --user <user>] \n" +
                      "                                      " +
                      "[-d, --debug] \n" +
                      "                                      " +
                      "[-i, --silent] \n" +
                      "                                      " +
                      "[-v, --version] \n" +
                      "                                      " +
                      "[-h, --help] \n" +
                      "                                      [--properties-file "
                      + "< file path>] \n" +
                      "                                      [--save-auth-key] " +
                      "\n" +
                      "\nCommands: \n" +
                      "upload      Upload a file or a directory to a container.\n"+ 
                      "download    Download an object or a virtual directory from a " +
                      "container.\n" +
                      "restore     Restore an object from an Archive container.\n" +
                      "list        List containers in the account or objects in a " +
                      "container.\n" + 
                      "delete      Delete a container in the account or an object"
                      + " in a " +
                      "container.\n" + 
                      "describe    Describes the attributes of a container in the " +
                      "account or an object in a container.\n" +
                      "set         Set the metadata attribute(s) of a container in " +
                      "the account or an object in a container.\n"+
                      "\nTo get a list of the options and arguments for a specific " +
                      "command, run that command\n" +
                      "with the --help option\n" +
                      "\nExamples: \n" +
                      "java -jar ftmcli.jar upload --help \n" +
                      "\njava -jar ftmcli.jar download --auth-url "
                      + "https://storage.us.oraclecloud.com --service Storage" +
                      " \\ \n" +
                      "--identity-domain acme --user user@company.example mycontainer "
                      + "data.txt \n" +
                      "\njava -jar ftmcli.jar upload mycontainer log.txt \n" +
                      "\njava -jar ftmcli.jar list -A https://storage.us.oraclecloud"
                      + ".com -S Storage -I acme" +
                      " \\ \n" +
                      "-U user@company.example mycontainer\n" +
                      "\nFor more examples, see the reference documentation at\n" +
                      "http://docs.oracle.com/en/cloud/iaas/storage-cloud" 
                      + "/csclr/preparing-use-oracle-storage-cloud-file" +
                      "-transfer-manager-cli.html");
              return true;
      default:
          // An unknown command is reported as an error, followed by the usage text at INFO, and
          // the false result makes main exit with status 1.
          cliLogger.log(LogLevel.ERROR, "Invalid Command: " + args[0]);
          cliLogger.log(LogLevel.INFO, "Usage: java -jar ftmcli.jar <command> " +
                          "[-A, --auth-url <auth url>] \n" +
                          "                                      " +
                          "[-S, --service <service>] \n" +
                          "                                      " +
                          "[-I, --identity-domain <identity domain>] \n" +
                          "                                      " +
                          "[-U, --user <user>] \n" +
                          "                                      " +
                          "[-d, --debug] \n" +
                          "                                      " +
                          "[-i, --silent] \n" +
                          "                                      " +
                          "[-v, --version] \n" +
                          "                                      " +
                          "[-h, --help] \n" +
                          "                                      [--properties-file "
                          + "< file path>] \n" +
                          "                                      [--save-auth-key] " +
                          "\n" +
                          "\nCommands: \n" +
                          "upload      Upload a file or a directory to a container.\n"+ 
                          "download    Download an object or a virtual directory from a " +
                          "container.\n" +
                          "restore     Restore an object from an Archive container.\n" +
                          "list        List containers in the account or objects in a " +
                          "container.\n" + 
                          "delete      Delete a container in the account or an object"
                          + " in a " +
                          "container.\n" + 
                          "describe    Describes the attributes of a container in the " +
                          "account or an object in a container.\n" +
                          "set         Set the metadata attribute(s) of a container in " +
                          "the account or an object in a container.\n"+
                          "\nTo get a list of the options and arguments for a specific " +
                          "command, run that command\n" +
                          "with the --help option\n" +
                          "\nExamples: \n" +
                          "java -jar ftmcli.jar upload --help \n" +
                          "\njava -jar ftmcli.jar download --auth-url "
                          + "https://storage.us.oraclecloud.com --service Storage" +
                          " \\ \n" +
                          "--identity-domain acme --user user@company.example mycontainer "
                          + "data.txt \n" +
                          "\njava -jar ftmcli.jar upload mycontainer log.txt \n" +
                          "\njava -jar ftmcli.jar list -A https://storage.us.oraclecloud"
                          + ".com -S Storage -I acme" +
                          " \\ \n" +
                          "-U user@company.example mycontainer\n" +
                          "\nFor more examples, see the reference documentation at\n" +
                          "http://docs.oracle.com/en/cloud/iaas/storage-cloud" 
                          + "/csclr/preparing-use-oracle-storage-cloud-file" +
                          "-transfer-manager-cli.html");
          return false;
    }
    
    // Reached only when a command's option parser returned false.
    return false;
  }

  /**
   * Prepares the logging
   *
   * @param args command arguments (providing for --debug or -d debug mode
   *             and --silent or -i silent mode)
   * @return true if properly setup, else false
   */
  public static boolean setupLogging(String[] args) {
    // The logger accepts every level, so filtering is left to each handler: the console at INFO,
    // or ERROR in silent mode, and the log file at FINE.
    cliLogger.setLevel(Level.ALL);
    // Keeps records from also reaching the root logger's default console handler, which would
    // print each message twice.
    cliLogger.setUseParentHandlers(false);

    consoleHandler.setLevel(LogLevel.INFO);
    consoleHandler.setFormatter(consoleFormatter);

    boolean silent = false;
    boolean enableTrace = false;
    try {
      // Opens ftmcli.log in append mode in the working directory; this happens before the
      // arguments are scanned, so failing to open it stops the run whatever the mode.
      logHandler = new FileHandler("ftmcli.log", true);
      // Check for debug and silent modes
      for (String arg: args) {
        // Mode flags are found anywhere in the arguments and compared case-insensitively, except
        // "-i".
        if (arg.equalsIgnoreCase("--debug") ||
                arg.equalsIgnoreCase("-debug") ||
                arg.equalsIgnoreCase("-d")) {
          enableTrace = true;
        }
        // "-i" is matched case-sensitively so that it does not clash with "-I", the
        // identity-domain option.
        if (arg.equalsIgnoreCase("--silent") ||
                arg.equalsIgnoreCase("-silent") ||
                arg.equals("-i")) {
          silent = true;
        }
      }
      
      // In debug mode log4j output goes to ftmcli.trace; otherwise it is written to /dev/null and
      // discarded.
      if (enableTrace) {
        initLogging("ftmcli.trace");
      } else {
        initLogging("/dev/null");
      }
      
      if (silent) {
        // Silent mode raises only the console threshold; the log file still receives FINE and
        // above.
        consoleHandler.setLevel(LogLevel.ERROR);
      }
    } catch (Exception e) {
      // No handler is attached yet, so the console handler is added for this error.
      cliLogger.addHandler(consoleHandler);
      cliLogger.log(LogLevel.ERROR, "Failure creating log file: " +
          e.getMessage());
      consoleHandler.flush();
      return false;
    }
    // At FINE, the log file also receives the stack traces that main logs at FINE when a command
    // throws.
    logHandler.setLevel(LogLevel.FINE);
    logHandler.setFormatter(fileFormatter);
    // Both handlers are attached only after the log file has opened; on failure only the console
    // handler was added.
    cliLogger.addHandler(logHandler);
    cliLogger.addHandler(consoleHandler);
    // Registers the configured logger with the LogManager under its name.
    logManager.addLogger(cliLogger);
    return true;
  }

  
}
