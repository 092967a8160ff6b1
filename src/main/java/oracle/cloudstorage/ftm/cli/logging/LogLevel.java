package oracle.cloudstorage.ftm.cli.logging;

import java.util.logging.Level;

/**
 * The levels of the CLI's log: java.util.logging's levels plus ERROR, which lies between WARNING
 * and SEVERE. Silent mode shows ERROR and above on the console.
 */
public class LogLevel extends Level {

  private static final long serialVersionUID = 1L;

  public static final Level ERROR = new LogLevel("ERROR", 950);

  protected LogLevel(String name, int value) {
    super(name, value);
  }
}
