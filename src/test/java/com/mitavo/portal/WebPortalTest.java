package com.mitavo.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.junit.Test;

/**
 * WebPortal's own methods on the router stand-in, with the guest device at 10.77.0.2.
 */
public class WebPortalTest
{
  static final String GUEST_IP  = "10.77.0.2";
  static final String GUEST_MAC = "02:00:00:77:00:02";
  /**
   * Has no neighbour entry, so lookups and grants for it find nothing.
   */
  static final String NO_ARP_IP = "10.77.0.9";

  private final WebPortal portal = new WebPortal();

  static String run(String... command) throws Exception
  {
    // Merging stderr means error text comes back as output. A failing command does not throw.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    // The \A delimiter makes next() return the whole stream as one token. With no output, hasNext
    // is false and run returns "".
    Scanner scanner = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A");
    String output = scanner.hasNext() ? scanner.next() : "";
    // The output is read before waiting, so a command with a lot of output cannot block on a full
    // pipe.
    p.waitFor();
    return output;
  }

  static String chain() throws Exception
  {
    // -S prints each rule of the chain as a command, one per line.
    return run("iptables", "-t", "mangle", "-S", "PORTAL_AUTHORIZED");
  }

  /** How many rules of PORTAL_AUTHORIZED name the text, in any case. */
  static int rules(String text) throws Exception
  {
    int count = 0;
    // Both sides are lowercased because iptables lists MACs in lowercase. A line naming the text
    // twice still counts once.
    for (String line : chain().toLowerCase().split("\n")) {
      if (line.contains(text.toLowerCase())) {
        count++;
      }
    }
    return count;
  }

  static String read(String path) throws Exception
  {
    return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
  }

  @Test
  public void arpLookups()
  {
    // getMACAddress answers in uppercase, and getIpAddress accepts the MAC in either case.
    assertEquals(GUEST_MAC.toUpperCase(), portal.getMACAddress(GUEST_IP));
    assertEquals(GUEST_IP, portal.getIpAddress(GUEST_MAC));
    assertEquals(GUEST_IP, portal.getIpAddress(GUEST_MAC.toUpperCase()));
    assertNull(portal.getMACAddress(NO_ARP_IP));
    assertNull(portal.getIpAddress("02:00:00:77:00:09"));
  }

  @Test
  public void interfaceMACAddress() throws Exception
  {
    String mac = read("/sys/class/net/lan0/address").trim();
    // /sys gives the MAC in lowercase, so the portal's answer is lowercased before comparing.
    assertEquals(mac, portal.getInterfaceMACAddress("lan0").toLowerCase());
    try {
      portal.getInterfaceMACAddress("nosuch0");
      fail("no exception for an unknown interface");
    }
    catch (RuntimeException e) {
    }
  }

  @Test
  public void enableAndDisableAccess() throws Exception
  {
    portal.enableAccess(GUEST_IP);
    assertEquals(1, rules(GUEST_MAC));
    // A second grant for the same device must not add a duplicate rule.
    portal.enableAccess(GUEST_IP);
    assertEquals(1, rules(GUEST_MAC));
    portal.disableAccess(GUEST_IP);
    assertEquals(0, rules(GUEST_MAC));
    String before = chain();
    // An address with no neighbour entry has no MAC, so the chain must stay unchanged.
    portal.enableAccess(NO_ARP_IP);
    assertEquals(before, chain());
  }

  @Test
  public void timedAccessIsRevoked() throws Exception
  {
    String dels = OmgUtils.getLogDirectory() + "/dels.log";
    new File(OmgUtils.getLogDirectory()).mkdirs();
    // Emptying dels.log means the final check sees only this test's events.
    Files.write(Paths.get(dels), new byte[0]);
    // The test expects the 500 to run out well within the 2500 ms sleep below, so the rule is gone
    // when checked.
    portal.enableAccess(GUEST_IP, 500);
    assertEquals(1, rules(GUEST_MAC));
    Thread.sleep(2500);
    assertEquals(0, rules(GUEST_MAC));
    // The timeout is recorded with the device's MAC. The case is ignored because the MAC may be
    // written in either case.
    assertTrue(read(dels).toLowerCase().contains("user-timeout " + GUEST_MAC));
  }

  @Test
  public void configFromYaml() throws Exception
  {
    // With no webportal.yaml present, mode is basic.
    assertEquals("basic", portal.getConfigString(null, "mode"));
    File yaml = new File(OmgUtils.getConfDirectory(), "webportal.yaml");
    yaml.getParentFile().mkdirs();
    Files.write(yaml.toPath(), "mode: full\ntimeout: 30\nradius:\n  server: auth.lan\n".getBytes());
    try {
      assertEquals("full", portal.getConfigString(null, "mode"));
      assertEquals(30, portal.getConfigInt(null, "timeout"));
      // A nested key is read by passing its section, here radius, as the first argument.
      assertEquals("auth.lan", portal.getConfigString("radius", "server"));
      assertNull(portal.getConfigString(null, "missing"));
      // A missing key gives null as a string and 0 as an int.
      assertEquals(0, portal.getConfigInt(null, "missing"));
    }
    finally {
      // Deleting the file restores the basic mode for the tests that run after this one.
      yaml.delete();
    }
  }
}
