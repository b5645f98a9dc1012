/*
 * Collects facts about the local machine and JVM into static fields: the host name and addresses,
 * the user name, the outermost class and method on the call stack, and a 12-byte code for OS
 * version, name and architecture. Each constructor call runs the four private setters in turn and
 * overwrites that shared state, which the static getters then read. Before any instance is built
 * the getters return the field defaults, and getIPAddress needs ipAddressArray to have been
 * filled.
 */
package com.selberix;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.StringTokenizer;

public class MachineInfo {

  private static final String loopBackAddress = "127.0.0.1";
  // Under the command line java.exe is going to be the initial routine caller so
  // that must be set in a property
  private static String exeName = "java.exe";
  private static String ipAddress;
  private static String [] ipAddressArray = null;
  private static String hostName;
  private static String myUserName;
  /**
   * Filled by setOSInfo: bytes 0-1 hold the major version and 2-3 the minor version, low byte
   * first, 8-9 the OS name code and 10-11 the architecture code; bytes 4-7 are never written and
   * stay zero.
   */
  private static byte[] osInfo = new byte[12];

  public MachineInfo() {

    this.setExeName();
    this.setOSInfo();
    this.setIPAddress();
    this.setUserName();
  }
  
  /**
   ** create an array of IP adresses that are in array InetAddress. If an unknown host then 
   ** we know we need to use the loopback address.
   **/
  private static final void setIPAddress() {
    InetAddress inetAddress[] = null;
    InetAddress ia = null;
    try {
      // getAllByName resolves the local name again to collect every address it maps to, not only
      // the primary one.
      ia = InetAddress.getLocalHost();
      hostName = ia.getHostName();
      ipAddress = ia.getHostAddress();

      inetAddress = InetAddress.getAllByName(hostName);
      ipAddressArray = new String[inetAddress.length];
      for (int i = 0; i< inetAddress.length; i++) {
        ipAddressArray[i] = inetAddress[i].getHostAddress(); 
      }
    } catch (Exception e) { // Catching the UnknownHostException
      hostName = "localhost";
      ipAddress = loopBackAddress;
      ipAddressArray = new String[1];
      ipAddressArray[0] = loopBackAddress;
      return;
    }
  }
  /**
   * Answers with loopback when the host names this machine and with this machine's primary address
   * otherwise; the argument itself is never returned.
   */
  public static final String getIPAddress(String userSpecifiedHostName) {

    if (userSpecifiedHostName.regionMatches(0, loopBackAddress, 0, 4)) {
      return loopBackAddress;
    }
		for (int i = 0; i < ipAddressArray.length; i++) {
      // The whole address must match: one that only starts with a local address is another host.
      if (ipAddressArray[i].equals(userSpecifiedHostName)) {
        return loopBackAddress;
      }
    }
    return ipAddress;
  }
  public static final String getUserName() {
    return myUserName;
  }
  private static final void setUserName() {
    myUserName = System.getProperty("user.name");
  }
  public static final String getMachineName() {
    return hostName;
  }
  public static final String getExeName() {
    return exeName;
  }

  /**
   * Throws and catches an exception to print the current stack into memory, then keeps the last
   * space-separated token up to its first "(". A trace ending "at
   * com.selberix.MachineInfo.main(MachineInfo.java:207)" yields "com.selberix.MachineInfo.main".
   */
  private static final void setExeName() {
    String outString = "";
    String stackTrace = "";
    CharArrayWriter charArrayWriter = new CharArrayWriter();
    PrintWriter ps = new PrintWriter(charArrayWriter);
    try {
      throw new Exception("Get Stack");
    } catch (Exception e) {
      e.printStackTrace(ps);
      stackTrace = charArrayWriter.toString();
    }

    StringTokenizer stringTok = new StringTokenizer(stackTrace, " ");
    while (stringTok.hasMoreTokens()) {
      outString = stringTok.nextToken();
    }
    if (outString != "") {
      stringTok = new StringTokenizer(outString, "(");
      if (stringTok.hasMoreTokens()) {
        exeName = stringTok.nextToken();
      }
    }
  }

  public static final byte[] getOSInfo() {
    return osInfo;
  }

  private static final void setOSInfo() {
    short major   = 0;
    short minor   = 0;

    // First get the OS version
    String os_ver = System.getProperty("os.version");
    // The first dotted field that parses as a short becomes major and the next parseable one
    // becomes minor; fields that fail to parse are skipped. "5.15.0-91-generic" gives 5 and 15,
    // and "10.0" gives 10 and 0.
    StringTokenizer st = new StringTokenizer(os_ver, ".");
    while (st.hasMoreTokens()) { 
      try {
        major = Short.parseShort(st.nextToken());
        break;
      } catch (Exception ex) { 
        continue; 
      }
    }
    while (st.hasMoreTokens()) {
      try {
        minor = Short.parseShort(st.nextToken());
        break;
      } catch (Exception ex) {
        continue;
      }
    }
    // Low byte first: major 10 stores 10 in osInfo[0] and 0 in osInfo[1].
    osInfo[0] = (byte)(major&0xFF);
    osInfo[1] = (byte)(major>>8);
    osInfo[2] = (byte)(minor&0xFF);
    osInfo[3] = (byte)(minor>>8);
   

    // Now get the OS name
    int os_name = 0xFF;
    // Matches ignore case; an unlisted name starting with "Windows" also gets 0x02 and anything
    // else gets 0xFF, so "Mac OS X", which is not equal to "Mac OS", gets 0xFF.
    String names = System.getProperty("os.name");
    if (names.equalsIgnoreCase("Windows 95")) {
      os_name = 0x01;
    } else if (names.equalsIgnoreCase("Windows 98")) {
      os_name = 0x01;
    } else if (names.equalsIgnoreCase("Windows ME")) {
      os_name = 0x01;
    } else if (names.equalsIgnoreCase("Windows NT")) {
      os_name = 0x02;
    } else if (names.equalsIgnoreCase("Windows 2000")) {
      os_name = 0x02;
    } else if (names.equalsIgnoreCase("Windows XP")) {
      os_name = 0x02;
    } else if (names.regionMatches(true, 0, "Windows", 0, 7)) {
      // Make adjustment for undocumented windows releases
      os_name = 0x02;
    } else if (names.equalsIgnoreCase("AIX")) {        
      os_name = 0x40;
    } else if (names.equalsIgnoreCase("Digital Unix")) {        
      os_name = 0x41;
    } else if (names.equalsIgnoreCase("FreeBSD")) {        
      os_name = 0x42;
    } else if (names.equalsIgnoreCase("HP-UX")) {        
      os_name = 0x43;
    } else if (names.equalsIgnoreCase("Linux")) {        
      os_name = 0x44;
    } else if (names.equalsIgnoreCase("Solaris")) {        
      os_name = 0x45;
    } else if (names.equalsIgnoreCase("Irix")) {        
      os_name = 0x46;
    } else if (names.equalsIgnoreCase("Mac OS")) {        
      os_name = 0x47;
    } else if (names.equalsIgnoreCase("OS/2")) {        
      os_name = 0x4E;
    } else {
      os_name = 0xFF;
    }
    osInfo[8] = (byte)(os_name&0xFF);
    osInfo[9] = (byte)(os_name>>8);
    

    // Finally get the Architecture
    int os_arch = 0;
    names = System.getProperty("os.arch");

    // Only "Power" is a prefix match, as in "PowerPC"; every other value must match whole, so
    // "amd64" gets 0xFF.
    if (names.equalsIgnoreCase("x86")) {
      os_arch = 0x00;
    } else if (names.equalsIgnoreCase("Pentium")) { 
      os_arch = 0x00;
    } else if (names.equalsIgnoreCase("Alpha")) { 
      os_arch = 0x01;
    } else if (names.equalsIgnoreCase("MIPS")) { 
      os_arch = 0x02;
    } else if (names.regionMatches(true, 0, "Power", 0, 5)) { 
      os_arch = 0x03;
    } else if (names.equalsIgnoreCase("sparc")) { 
      os_arch = 0x10;
    } else if (names.equalsIgnoreCase("PA-RISC")) { 
      os_arch = 0x11;
    } else {
      os_arch = 0xFF;
    }
    osInfo[10] = (byte)(os_arch&0xFF);
    osInfo[11] = (byte)(os_arch>>8);
  }
  
  /**
   * Builds one instance so the static fields are filled, then prints the address answer for a
   * sample host and the user, host and exe names.
   */
  public static void main(String args[]) {
    System.out.print("\nMachineInfo class\n");
    MachineInfo mi = new MachineInfo();

    String theValue = mi.getIPAddress("192.168.1.101");
    System.out.print("\n" + theValue + "\n");
    theValue = mi.getUserName();
    System.out.print("\nUser Name: " + theValue + "\n");

    theValue = mi.getMachineName();
    System.out.print("\nHost Name: " + theValue + "\n");

    theValue = mi.getExeName();
    System.out.print("\nInitial Class Application Name: " + theValue + "\n");

    mi.getOSInfo();
    
  }
}
