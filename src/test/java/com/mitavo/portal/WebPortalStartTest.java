/*
 * Starts an embedded Tomcat once for the class, serving the webapp in src/main/webapp, and keeps
 * the WebPortal servlet instance that Tomcat created. Tests either call that instance directly or
 * fetch the page with curl from inside the lan network namespace, then inspect the logs and the
 * PORTAL_AUTHORIZED mangle chain through WebPortalTest's helpers. Every test shares the one
 * server, which stops after the last test.
 */
package com.mitavo.portal;

import static com.mitavo.portal.WebPortalTest.GUEST_IP;
import static com.mitavo.portal.WebPortalTest.GUEST_MAC;
import static com.mitavo.portal.WebPortalTest.NO_ARP_IP;
import static com.mitavo.portal.WebPortalTest.chain;
import static com.mitavo.portal.WebPortalTest.read;
import static com.mitavo.portal.WebPortalTest.rules;
import static com.mitavo.portal.WebPortalTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The portal as Tomcat starts it from src/main/webapp, on the router stand-in.
 */
public class WebPortalStartTest
{
  private static Tomcat    tomcat;
  private static WebPortal portal;
  private static String    url;

  @BeforeClass
  public static void start() throws Exception
  {
    tomcat = new Tomcat();
    tomcat.setBaseDir("target/tomcat");
    // Port 0 lets the system choose a free port, which is read back once the server has started.
    tomcat.setPort(0);
    // Calling getConnector creates the default HTTP connector, so it exists before start.
    tomcat.getConnector();
    Context context = tomcat.addWebapp("/webportal", new File("src/main/webapp").getAbsolutePath());
    tomcat.start();
    // allocate returns the servlet Tomcat created under the name webportal. The cast fails unless
    // that servlet is a WebPortal.
    portal = (WebPortal) ((Wrapper) context.findChild("webportal")).allocate();
    url = "http://10.77.0.1:" + tomcat.getConnector().getLocalPort() + "/webportal/";
  }

  @AfterClass
  public static void stop() throws Exception
  {
    tomcat.stop();
    tomcat.destroy();
  }

  /** What the guest device gets from the portal page, with curl's options. */
  private static String guest(String... curlOptions) throws Exception
  {
    // The extra curl options follow the url, so passing "-d action=Connect" turns the fetch into a
    // form POST.
    List<String> command = new ArrayList<String>(Arrays.asList("ip", "netns", "exec", "lan", "curl", "-s", url));
    command.addAll(Arrays.asList(curlOptions));
    return run(command.toArray(new String[0]));
  }

  @Test
  public void startServesThePortalPage() throws Exception
  {
    // Startup should log the servlet's initialization and record portal-startup with mode basic,
    // the mode used when no webportal.yaml exists.
    assertTrue(read(OmgUtils.getLogDirectory() + "/webportal.log").contains("WebPortal servlet initialization"));
    assertTrue(read(OmgUtils.getLogDirectory() + "/dels.log").contains("portal-startup basic"));
    // The page shows the guest's MAC in uppercase, the form getMACAddress returns.
    assertTrue(guest().contains(GUEST_MAC.toUpperCase()));
    guest("-d", "action=Connect");
    // Connect should add exactly one rule naming the guest's MAC, and Disconnect should remove it.
    assertEquals(1, rules(GUEST_MAC));
    guest("-d", "action=Disconnect");
    assertEquals(0, rules(GUEST_MAC));
  }

  @Test
  public void isEnabledFollowsAccess() throws Exception
  {
    // A device whose MAC has letters, which iptables lists in lowercase.
    run("ip", "neigh", "replace", "10.77.0.5", "lladdr", "02:aa:bb:cc:dd:05", "dev", "lan0", "nud", "permanent");
    try {
      assertFalse(portal.isEnabled("10.77.0.5"));
      portal.enableAccess("10.77.0.5");
      assertTrue(portal.isEnabled("10.77.0.5"));
      portal.disableAccess("10.77.0.5");
      assertFalse(portal.isEnabled("10.77.0.5"));
      // An address with no neighbour entry never counts as enabled.
      assertFalse(portal.isEnabled(NO_ARP_IP));
    }
    finally {
      // Removes the neighbour entry even after a failed assertion, so later tests never see
      // 10.77.0.5.
      run("ip", "neigh", "del", "10.77.0.5", "dev", "lan0");
    }
  }

  @Test
  public void accessToSubnet() throws Exception
  {
    // Enabling the same subnet twice must leave one rule. Disabling it must restore the chain
    // exactly, and disabling a subnet that was never enabled must change nothing.
    String before = chain();
    portal.enableAccessTo(GUEST_IP, "10.99.0.0/16");
    portal.enableAccessTo(GUEST_IP, "10.99.0.0/16");
    assertEquals(1, rules("10.99.0.0/16"));
    portal.disableAccessTo("10.99.0.0/16");
    assertEquals(before, chain());
    portal.disableAccessTo("10.98.0.0/16");
    assertEquals(before, chain());
  }
}
