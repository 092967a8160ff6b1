/*
 * Gives the ftm test classes one StorageStub server per class on a free loopback port, credentials
 * for direct FileTransferManager use, and a way to run ftmcli commands and read what they logged.
 * A command goes from ftmcli to run to FileTransferManagerCLI.processArgs. Its INFO output is
 * gathered into console by a handler that the static block installs on cliLogger.
 */
package oracle.cloudstorage.ftm;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import oracle.cloudstorage.ftm.cli.FileTransferManagerCLI;
import oracle.cloudstorage.ftm.cli.tools.Parser;
import storagestub.StorageStub;

/**
 * Starts the storage stand-in on a free loopback port for a test class, and runs ftmcli commands
 * through FileTransferManagerCLI.processArgs with the password already typed in.
 */
public abstract class StandInSupport {

  protected static final String PASSWORD = "secret";
  protected static StorageStub standIn;
  protected static String url;

  /** What ftmcli logged at INFO and above in the last run, one entry a message. */
  protected static final List<String> console = new ArrayList<String>();

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  static {
    // With parent handlers off, ftmcli messages reach only console.
    FileTransferManagerCLI.cliLogger.setUseParentHandlers(false);
    FileTransferManagerCLI.cliLogger.addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        // Levels below INFO are dropped, and the raw message is stored without being formatted
        // with its parameters.
        if (record.getLevel().intValue() >= java.util.logging.Level.INFO.intValue()) {
          // Guarded by console's lock, the same lock that printed takes.
          synchronized (console) {
            console.add(record.getMessage());
          }
        }
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
  }

  @BeforeClass
  public static void startStandIn() throws IOException {
    // Port 0 lets the system choose a free port; restores take 2 seconds and tokens last 3600
    // seconds.
    standIn = StorageStub.start(0, "Storage-acme:user1", PASSWORD, 2, 3600);
    url = "http://127.0.0.1:" + standIn.getPort();
  }

  @AfterClass
  public static void stopStandIn() {
    standIn.stop();
  }

  protected static FileTransferAuth auth() {
    return new FileTransferAuth("user1", PASSWORD.toCharArray(), "Storage", url, "acme");
  }

  /**
   * Runs "ftmcli command -A url -S Storage -I acme -U user1 args..." and returns its success.
   */
  protected static boolean ftmcli(String command, String... args) {
    List<String> all = new ArrayList<String>(Arrays.asList(command, "-A", url, "-S", "Storage", "-I", "acme", "-U", "user1"));
    all.addAll(Arrays.asList(args));
    return run(new Parser(), all.toArray(new String[0]));
  }

  protected static boolean run(Parser parser, String... args) {
    // A password or auth key already set on the parser is kept; only when neither is set is
    // PASSWORD filled in.
    if (parser.params.password == null && parser.params.authkey == null) {
      parser.params.password = PASSWORD.toCharArray();
    }
    // Cleared first, so console holds only this run's messages.
    console.clear();
    return FileTransferManagerCLI.processArgs(parser, args, null);
  }

  protected static boolean printed(String text) {
    synchronized (console) {
      for (String line : console) {
        if (line.contains(text)) {
          return true;
        }
      }
    }
    return false;
  }

  protected File file(String name, String content) throws IOException {
    return file(name, content.getBytes(StandardCharsets.UTF_8));
  }

  protected File file(String name, byte[] content) throws IOException {
    // name may contain slashes, so any missing parent folders are created.
    File file = new File(temp.getRoot(), name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content);
    return file;
  }

  protected static byte[] bytes(int size) {
    byte[] bytes = new byte[size];
    // Seeded with size, so equal sizes always give equal bytes.
    new java.util.Random(size).nextBytes(bytes);
    return bytes;
  }
}
