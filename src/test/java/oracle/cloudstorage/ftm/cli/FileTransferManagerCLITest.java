/*
 * Tests FileTransferManagerCLI itself. The cases are help and version output, refusing an unknown
 * command, signing in with a saved auth key, with a wrong password and with settings from
 * environment variables, and main's exit status in a separate JVM. Most tests go through
 * StandInSupport.run and read console, while the usage text goes to System.out, which the first
 * test captures.
 */
package oracle.cloudstorage.ftm.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import oracle.cloudstorage.ftm.StandInSupport;
import oracle.cloudstorage.ftm.cli.tools.FTMKeyManager;
import oracle.cloudstorage.ftm.cli.tools.Parser;

public class FileTransferManagerCLITest extends StandInSupport {

  @Test
  public void printsUsageAndVersionAndRefusesAnUnknownCommand() {
    PrintStream stdout = System.out;
    ByteArrayOutputStream printedOut = new ByteArrayOutputStream();
    // The original stream is restored in finally, so a failure here does not leave System.out
    // redirected.
    System.setOut(new PrintStream(printedOut, true));
    try {
      assertTrue(run(new Parser(), "help"));
      // upload --help prints the upload usage but counts as a failed run.
      assertFalse(run(new Parser(), "upload", "--help"));
    } finally {
      System.setOut(stdout);
    }
    assertTrue(printedOut.toString().contains("Usage: java -jar ftmcli.jar <command>"));
    assertTrue(printedOut.toString().contains("java -jar ftmcli.jar upload <container> < file or directory>"));

    assertTrue(run(new Parser(), "--version"));
    assertTrue(printed("Version 2.2.5"));
    assertFalse(run(new Parser(), "frobnicate"));
    assertTrue(printed("Invalid Command: frobnicate"));
  }

  @Test
  public void savedAuthKeyLetsALaterRunSignInWithoutPassword() throws Exception {
    // The properties give the full /auth/v1.0 URL and the account:user form of the user name.
    File properties = file("ftmcli.properties", "auth-url=" + url + "/auth/v1.0\nuser=Storage-acme:user1\n");
    FTMKeyManager keyManager = new FTMKeyManager();
    keyManager.storePassword(PASSWORD.toCharArray());
    // saveKey writes a generated key into the properties file, which must not then contain the
    // password in plain text.
    keyManager.saveKey(properties.getPath(), keyManager.generateKey().toCharArray());
    assertFalse(new String(Files.readAllBytes(properties.toPath())).contains(PASSWORD));

    Parser parser = new Parser();
    assertTrue(parser.readPropertiesFile(properties.getPath()));
    // With an auth key read from the file, run leaves the password unset, so list must sign in
    // through the key alone.
    assertNotNull(parser.params.authkey);
    assertTrue(run(parser, "list"));
  }

  @Test
  public void wrongPasswordFailsTheSignIn() {
    Parser parser = new Parser();
    // run keeps a password that is already set, so the wrong one reaches the server, which answers
    // 401.
    parser.params.password = "wrong".toCharArray();
    assertFalse(run(parser, "list", "-A", url, "-U", "Storage-acme:user1"));
    assertTrue(printed("Authentication failed"));
  }

  @Test
  public void signInSettingsComeFromTheEnvironmentAndAUserIsRequired() {
    Map<String, String> environment = new HashMap<String, String>();
    environment.put("FTM_AUTH_URL", url);
    environment.put("FTM_SERVICE", "Storage");
    environment.put("FTM_IDOMAIN", "acme");
    environment.put("FTM_USER", "user1");
    Parser parser = new Parser();
    // The FTM_ variables supply the URL, service, identity domain and user, so list needs no
    // options.
    parser.setEnvVars(environment);
    assertTrue(run(parser, "list"));

    assertFalse(run(new Parser(), "list", "-A", url));
    assertTrue(printed("--user not provided in config file or as a parameter."));
  }

  @Test
  public void mainExitsWithStatusOneWhenLoggingOrACommandFails() throws Exception {
    // The test uses a folder of its own, since main works with ftmcli.log in its working
    // directory.
    File run = temp.newFolder("run");
    File properties = file("run/ftmcli.properties", "auth-url=" + url + "\nuser=Storage-acme:user1\n");
    FTMKeyManager keyManager = new FTMKeyManager();
    keyManager.storePassword(PASSWORD.toCharArray());
    keyManager.saveKey(properties.getPath(), keyManager.generateKey().toCharArray());

    // The command throws after the progress indicator has started.
    assertEquals(1, main(run, "upload", "bad/name", properties.getPath()));
    assertTrue(Files.readString(new File(run, "out.txt").toPath()).contains("Exception: Invalid container name."));

    // ftmcli.log cannot be opened in the working directory.
    new File(run, "ftmcli.log").delete();
    new File(run, "ftmcli.log").mkdir();
    assertEquals(1, main(run, "--version"));
    assertTrue(Files.readString(new File(run, "out.txt").toPath()).contains("Failure creating log file"));
  }

  /** Runs FileTransferManagerCLI.main in a new JVM in the directory; its output goes to out.txt there. */
  private static int main(File directory, String... args) throws Exception {
    // The child process uses this JVM's java binary, class path and user.home.
    List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
        FileTransferManagerCLI.class.getName()));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true)
        .redirectOutput(new File(directory, "out.txt")).start();
    // A child still running after 60 seconds is killed and reported as -1, which fails the status
    // assertions.
    if (!process.waitFor(60, TimeUnit.SECONDS)) {
      process.destroyForcibly();
      return -1;
    }
    return process.exitValue();
  }
}
