/*
 * Serves the portal's JSP pages and grants or revokes network access for client devices by editing
 * the PORTAL_AUTHORIZED chain of the iptables mangle table. A client IP is resolved to its MAC
 * through /proc/net/arp, and a grant appends a MARK rule on that MAC after any older rules for it
 * are deleted. A grant with a timeout schedules a removalTimer on the shared static Timer, tracked
 * per IP in removalTasks so that a later grant or revoke cancels it. Each request puts this
 * servlet in the session as "servlet" so pages can call these methods. Settings are read from a
 * YAML file on every lookup.
 */
package com.mitavo.portal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.jasper.servlet.JspServlet;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

@SuppressWarnings("unused")
public class WebPortal extends JspServlet implements Serializable
{

  /**
   * Not final because init assigns it again before adding the file appender.
   */
  private static Logger       logger = Logger.getLogger(WebPortal.class);   

  private static final long   serialVersionUID = 1L;
  private static final String IFCONFIG_CMD    = "/sbin/ifconfig ";
  private static final String IPTABLE_CMD     = "/sbin/iptables ";
  private static final String PORTAL_AUTHORIZED = "PORTAL_AUTHORIZED";
  /**
   * Group 1 is the IP, group 3 the MAC in lowercase hex; the header line of the ARP table does not
   * match and is skipped.
   */
  private static final Pattern ARP_LINE_PATTERN     = Pattern.compile("([0-9\\.]+).*\\s+(0x[0-9a-f]+).*\\s+([0-9a-f]{2}:[0-9a-f]{2}:[0-9a-f]{2}:[0-9a-f]{2}:[0-9a-f]{2}:[0-9a-f]{2}).*\\s+(.*)");
  /**
   * Group 1 is the text before the first whitespace, the interface name; group 2 is the
   * 17-character MAC after "HWaddr".
   */
  private static final Pattern IFC_MAC_LINE_PATTERN = Pattern.compile("(.*?)\\s+.*HWaddr ([0-9A-Fa-f:]{17}).*");

  /**
   * One timer thread shared by all instances runs both the timeout revocations and the delayed
   * conntrack clears, one after another.
   */
  private static final Timer backgroundTimer       = new Timer();
  /**
   * Holds at most one pending timeout per client IP, because enableAccess removes and cancels the
   * old task before it schedules a new one.
   */
  private static ConcurrentHashMap<String, TimerTask> removalTasks = new ConcurrentHashMap<String, TimerTask>();  

  private static final String YAML_CONFIG_FILENAME = OmgUtils.getConfDirectory() + "/webportal.yaml";
  /**
   * Parsed when the YAML file is missing, so a mode lookup then yields "basic".
   */
  private static final String DEFAULT_YAML         ="---\nenable: yes\nmode: basic\n...\n";

  public WebPortal()
  {
  }

  @Override
  public void init(ServletConfig servletConfig) throws ServletException
  {
    super.init(servletConfig);

    // If building the appender throws, the fatal entry is logged and init carries on without the
    // file output.
    WebPortal.logger = Logger.getLogger(WebPortal.class);
    logger.setLevel(Level.DEBUG);
    try
    {
      OmgAppender logAppender = new OmgAppender(
          new PatternLayout("%d{yyyy-MM-dd HH:mm:ss,SSS 'GMT'Z} %p [%c] - %m%n"),
          OmgUtils.getLogDirectory() + "/webportal.log","yyyy-MM-dd");
      logger.addAppender(logAppender);
    }
    catch (IOException e1)
    {
      logger.fatal(e1);
    }

    logger.info("WebPortal servlet initialization");

    // With a null group only top-level scalar keys match, so under the default YAML this sends
    // "basic".
    OmgDels.sendPortalStartup(getConfigString(null,"mode"));

  }

  @Override
  public void destroy()
  {
    // The timer thread ends with the servlet, so that Tomcat can stop and unload the portal.
    backgroundTimer.cancel();
    super.destroy();
  }
  
  /**
   * The timeout is a delay in milliseconds passed to Timer.schedule; zero or less grants access
   * with no expiry.
   */
  public void enableAccess(String ip, long timeout, int maxbpsup, int maxbpsdown)
  {
    enableAccess(ip, true, timeout);    
  }
  
  public synchronized void enableAccess(String ip, long timeout)
  {
    enableAccess(ip, true, timeout);
  }
  
  public synchronized void enableAccess(String ip)
  {
    enableAccess(ip, true, 0);
  }

  /**
   * Revoking also cancels any pending timeout for the IP and deletes every rule for its MAC.
   */
  public synchronized void disableAccess(String ip)
  {
    enableAccess(ip, false, 0);
  }
  
  /**
   * Returns the exit status of the last process run: the listing when a rule for the subnet
   * already exists, otherwise the append; any exception gives false.
   */
  public synchronized boolean enableAccessTo(String sourceip, String subnet)
  {
    //
    // set default rule on portal_authorized chain to allow/deny access to subnet
    //
    try {
      boolean enabled = false;
      String command = IPTABLE_CMD + "-nL "+PORTAL_AUTHORIZED+" -t mangle";
      Process p = Runtime.getRuntime().exec(command);
      InputStream inputStream = p.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(
              inputStream));
      String line;
      while ((line = reader.readLine()) != null)
      {
        // A MARK line whose destination is the subnet counts as already enabled, which prevents
        // adding a duplicate rule on each call.
        if (line.startsWith("MARK") && line.split("\\s+")[4].equals(subnet)) {
          enabled = true;
          break;
        }
      }
      reader.close();
      inputStream.close();
      if (!enabled) {
        // The argument-array form hands the subnet to iptables as a single argument with no shell
        // splitting.
        String[] addCommand = { IPTABLE_CMD.trim(), "-A", PORTAL_AUTHORIZED, "-t", "mangle",
            "-s", "0.0.0.0/0", "-d", subnet, "-j", "MARK", "--or-mark", "1" };
        logger.info("Enabling access to "+ subnet);
        p = Runtime.getRuntime().exec(addCommand);
        inputStream = p.getInputStream();
        reader = new BufferedReader(new InputStreamReader(
              inputStream));
        while ((line = reader.readLine()) != null)
        {
          logger.info(line);
        }
        reader.close();
        inputStream.close();

        //clear old local flows
        OmgUtils.rmConntrack(sourceip);
      }
      return p.waitFor() == 0;
    }
    catch (Exception e)
    {
      logger.warn("Failed to retrieve disable firewall access to " + subnet, e);
    }
    return false;
  }

  /**
   * Deleting a rule that is not in the chain makes iptables exit non-zero, so this then returns
   * false.
   */
  public synchronized boolean disableAccessTo(String subnet)
  {
    //
    // set default rule on portal_authorized chain to allow/deny access to subnet
    //
    try
    {
      String[] command = { IPTABLE_CMD.trim(), "-D", PORTAL_AUTHORIZED, "-t", "mangle",
          "-s", "0.0.0.0/0", "-d", subnet, "-j", "MARK", "--or-mark", "1" };
      
      Process p = Runtime.getRuntime().exec(command);
      InputStream inputStream = p.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(
                                                                       inputStream));
      String line;
      while ((line = reader.readLine()) != null)
      {
        log(line);
      }
      reader.close();
      inputStream.close();
      return p.waitFor() == 0;
    }
    catch (Exception e)
    {
      log("Failed to retrieve disable firewall access to " + subnet,e);
    }
    return false;
  }

  
  public synchronized boolean isEnabled(String ip)
  {
    boolean enabled = false;
    // The MAC is looked up in the ARP table at call time.
    String macAddress = getMACAddress(ip);
    if (macAddress != null) {
      try
      {
        String command = IPTABLE_CMD + "-S "+PORTAL_AUTHORIZED+" -t mangle";
        
        Process p = Runtime.getRuntime().exec(command);
        InputStream inputStream = p.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                                                         inputStream));
        String line;
        while ((line = reader.readLine()) != null)
        {
          log(line);
          // This is a substring match of the MAC against the rule listing, without regard to case.
          // An IP with no ARP entry always reports false.
          if (line.toLowerCase().indexOf(macAddress.toLowerCase()) != -1) {
            enabled = true;
            break;
          }
        }
        reader.close();
        inputStream.close();
      }
      catch (Exception e)
      {
        logger.fatal("Failed to retrieve device enabled status " + macAddress, e);
      }
    }
    return enabled;
  }
  
  @Override
  public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
      IOException
  {
    // getSession() creates a session when none exists.
    HttpSession sess = request.getSession();
    if (sess != null)
    {
      sess.setAttribute("servlet", this);
    }
    super.service(request, response);
  }

  public String getMACAddress(String ip)
  {
    List<String> lines = OmgUtils.readFile("/proc/net/arp");
    for (String line : lines)
    {
      Matcher m = ARP_LINE_PATTERN.matcher(line); 
      if (m.matches()) {
        String ipFromArp = m.group(1).trim();
        String macFromArp = m.group(3).trim();
        if (ipFromArp.equalsIgnoreCase(ip)) {
          return macFromArp.toUpperCase();
        }
      }
    }
    return null;
  }

  /**
   * The MAC is compared without regard to case, so the uppercase form from getMACAddress finds its
   * row.
   */
  public String getIpAddress(String mac)
  {
    List<String> lines = OmgUtils.readFile("/proc/net/arp");
    for (String line : lines)
    {
      Matcher m = ARP_LINE_PATTERN.matcher(line);
      if (m.matches()) {
        String ipFromArp = m.group(1).trim();
        String macFromArp = m.group(3).trim();
        if (macFromArp.equalsIgnoreCase(mac)) {
          return ipFromArp;
        }
      }
    }
    return null;
  }

  /**
   * Throws RuntimeException when no line names the interface, which also covers ifconfig failing
   * to run.
   */
  public String getInterfaceMACAddress(String ifc)
  {
    String macaddress = null;
    try
    {
      Process p = Runtime.getRuntime().exec(IFCONFIG_CMD);
      InputStream inputStream = p.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
      String line;
      while ((line = reader.readLine()) != null)
      {
        Matcher m = IFC_MAC_LINE_PATTERN.matcher(line);
        if (m.matches() && ifc.equalsIgnoreCase(m.group(1))) {
            macaddress = m.group(2);
            break;
        }
      }
      reader.close();
      inputStream.close();
    }
    catch (Exception e)
    {
      logger.error("Failed to retrieve ifc configuration ", e);
    }
    if (macaddress == null) {
      throw new RuntimeException("Failed to locate mac address for: " + ifc);
    }
    return macaddress;
  }

  /**
   * One-shot task that revokes a timed grant using the IP and MAC recorded when access was
   * granted.
   */
  protected class removalTimer extends TimerTask {
    
    private String ip;
    private String macAddress;
    public removalTimer(String ip, String mac) {
      this.ip = ip;
      this.macAddress = mac;
    }

    @Override
    public void run()
    {
      this.cancel();
      logger.info("Session timeout for " + macAddress + " (" + ip + ")");
      // Uses the stored MAC instead of a fresh ARP lookup, so the rules still go even after the
      // device's ARP entry has expired.
      enableAccess(ip, macAddress, false, 0);
      OmgDels.sendUserTimeout(macAddress);      
      // The map entry is dropped after the rules are revoked, unless a newer grant has replaced it.
      // The enableAccess call above has usually removed it already.
      removalTasks.remove(ip, this);
    }
    
  }
  
  /**
   * A missing ARP entry turns the call into a logged no-op.
   */
  protected synchronized void enableAccess(String ip, boolean enabled, long timeout)
  {
    String macAddress = getMACAddress(ip);
    enableAccess(ip, macAddress, enabled, timeout);
  }

  /**
   * Steps run in order: cancel the pending timeout, on revoke schedule a conntrack clear, delete
   * every rule for the MAC, then on grant append one rule and schedule the timeout; running
   * cleanupMac on each call makes a regrant replace rules instead of piling them up.
   */
  protected synchronized void enableAccess(String ip, String macAddress, boolean enabled, long timeout)
  {
    //
    // add rules to authorized subnet
    //
    try
    {
      if (macAddress == null)
      {
        logger.warn("MAC address is no longer present for " + ip +
                       (enabled ?
                        ". Ignoring request to enable access. " :
                        ". Ignoring request to disable access."));
        return;
      }

      // The task is removed before it is cancelled, so a racing removalTimer's remove(ip, this)
      // cannot drop a newer task.
      TimerTask existing_remover = removalTasks.remove(ip);
      if (existing_remover != null)
      {
        existing_remover.cancel();
      }
      
      if (!enabled)
      {
        // The conntrack clear runs 500 ms later on the timer thread, after the rule deletions
        // below.
        backgroundTimer.schedule(new TimerTask()
        {
          
          @Override
          public void run()
          {
            OmgUtils.rmConntrack(ip); 
          }
        },500);
      }
      
      // search for duplicate macs for  reconnect support
      cleanupMac(macAddress);

      if (enabled)
      {
        String[] command = { IPTABLE_CMD.trim(), "-A", PORTAL_AUTHORIZED, "-m", "mac", "--mac-source",
            macAddress, "-j", "MARK", "--or-mark", "1", "-t", "mangle" };
        // Waiting for iptables makes the rule exist before any timeout is scheduled.
        Runtime.getRuntime().exec(command).waitFor();

        // For example, 3600000 revokes access one hour later.
        if (timeout > 0)
        {
          removalTimer remover= new removalTimer(ip,macAddress);
          removalTasks.put(ip, remover);
          backgroundTimer.schedule(remover, timeout);
        }
      }
    }
    catch (Exception e)
    {
      if (enabled)
      {
        logger.warn("Failed to authorize device mac address " + macAddress, e);
      }
      else
      {
        logger.warn("Failed to de-authorize device mac address " + macAddress, e);
      }
    }
  }

  /**
   * Deletes every MARK rule in the chain whose line holds the MAC, found by substring match
   * without regard to case.
   */
  private void cleanupMac(String macAddress)
  {
    try
    {
      String command = IPTABLE_CMD + " -nL "+ PORTAL_AUTHORIZED + " -t mangle";
      Process p = Runtime.getRuntime().exec(command);
      InputStream inputStream = p.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(
                                                                       inputStream));
      String line;
      int idx = -1;
      List<Integer> rulenums = new ArrayList<Integer>();
      while ((line = reader.readLine()) != null)
      {
        // The header line sets idx to 0 and each later line adds one, so the first rule line gets
        // 1, matching iptables rule numbers.
        if (line.startsWith("target")) {
          idx = 0;
        } else if (idx >= 0) {
          idx++;
        }
        if (line.startsWith("MARK") && line.toLowerCase().contains(macAddress.toLowerCase())) {
          rulenums.add(idx);
        }
      }
      reader.close();
      inputStream.close();
      //descending order
      Collections.reverse(rulenums);
      for (int rulenum: rulenums) {
        //delete
        command = IPTABLE_CMD + "-D "+ PORTAL_AUTHORIZED + " "+rulenum+" -t mangle";
        Runtime.getRuntime().exec(command).waitFor();
      }
    }
    catch (Exception e)
    {
      logger.warn("Exception caught during mac address removal: ", e);
    }
  }

  
  /**
   * The file is reparsed on each call; a missing key, a non-Integer value such as a Long or
   * Double, or any other exception yields 0.
   */
  public int getConfigInt(String group, String parmName) {
    
    try {
      YamlConfig config = new YamlConfig(YAML_CONFIG_FILENAME,DEFAULT_YAML);
      return (Integer)config.getValue(group,parmName);
    }
    catch (Exception e) {
    }
    return 0;
  }
  
  /**
   * Returns null when the key is missing, the value is not a String, or loading fails.
   */
  public String getConfigString(String group, String parmName) {
    try {
      YamlConfig config = new YamlConfig(YAML_CONFIG_FILENAME,DEFAULT_YAML);
      return (String)config.getValue(group,parmName);
    }
    catch (Exception e) {
    }
    return null;
  }
}
