package com.mitavo.portal;

import java.io.IOException;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;

/**
 * The portal's log file, rolled over by date.
 */
class OmgAppender extends DailyRollingFileAppender {

  /**
   * The date pattern is a SimpleDateFormat pattern, and the file rolls over whenever its formatted
   * value changes.
   */
  public OmgAppender(Layout layout, String filename, String datePattern) throws IOException {
    super(layout, filename, datePattern);
  }
}
