package oracle.cloudstorage.ftm.cli.logging;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Console output: the message alone, one line each.
 */
public class ConsoleFormatter extends Formatter {

  @Override
  public String format(LogRecord record) {
    return formatMessage(record) + System.lineSeparator();
  }
}
