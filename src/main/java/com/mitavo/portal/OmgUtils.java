package com.mitavo.portal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The router's folders, files and connection tracking, as WebPortal uses them.
 */
class OmgUtils {

  private static Logger       logger = Logger.getLogger(WebPortal.class);

  private static final String CONNTRACK_CMD = "/usr/sbin/conntrack";

  public static String getConfDirectory() {
    // A system property overrides the default path.
    return System.getProperty("omg.conf.dir", "/etc/omg");
  }

  public static String getLogDirectory() {
    return System.getProperty("omg.log.dir", "/var/log/omg");
  }

  /**
   * Gives the lines of a file, or an empty list when it cannot be read.
   */
  public static List<String> readFile(String path) {
    // A missing file and an empty file both give an empty list.
    try {
      return Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      logger.warn("Failed to read " + path, e);
    }
    return new ArrayList<String>();
  }

  /**
   * Clears the tracked flows from an address, so that its open connections take the new rules.
   */
  public static void rmConntrack(String ip) {
    try {
      // Passed as an array, so no shell parses the address.
      String[] command = { CONNTRACK_CMD, "-D", "-s", ip };
      // Waits for conntrack to finish before returning, but its exit status is not read.
      Runtime.getRuntime().exec(command).waitFor();
    }
    catch (Exception e) {
      logger.warn("Failed to clear tracked flows from " + ip, e);
    }
  }
}
