/*
 * Appends one timestamped line per portal event to dels.log in the directory OmgUtils reports. The
 * synchronized send keeps concurrent events from interleaving, and a failed write is only logged
 * as a warning.
 */
package com.mitavo.portal;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The portal's event record: one line per event in dels.log in the log directory.
 */
class OmgDels {

  private static Logger       logger = Logger.getLogger(WebPortal.class);

  public static void sendPortalStartup(String mode) {
    send("portal-startup", mode);
  }

  public static void sendUserTimeout(String macAddress) {
    send("user-timeout", macAddress);
  }

  private static synchronized void send(String event, String value) {
    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date());
    // The file opens in append mode and closes after each line, so every event is written out
    // before send returns.
    try (Writer writer = new FileWriter(OmgUtils.getLogDirectory() + "/dels.log", true)) {
      writer.write(time + " " + event + " " + value + "\n");
    }
    catch (IOException e) {
      logger.warn("Failed to record " + event + " " + value, e);
    }
  }
}
