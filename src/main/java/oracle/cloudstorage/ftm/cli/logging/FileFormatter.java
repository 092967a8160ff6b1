package oracle.cloudstorage.ftm.cli.logging;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * ftmcli.log lines: time, level and message, e.g.
 * "2026/12/17 20:58:11.042 [INFO] File successfully uploaded: notes.txt".
 */
public class FileFormatter extends Formatter {

  @Override
  public String format(LogRecord record) {
    return String.format("%1$tY/%1$tm/%1$td %1$tH:%1$tM:%1$tS.%1$tL [%2$s] %3$s%n", record.getMillis(),
        record.getLevel().getName(), formatMessage(record));
  }
}
