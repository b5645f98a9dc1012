/*
 * Holds the driver's fixed version and naming data as constants, each exposed through its own
 * static getter; nothing is computed at run time.
 */
package com.selberix;

/**
 ***Major Version:  First Number
 ***Minor Version <<Two Digits >>
 ***Build Number  <<Next four digits >>
 ***Patch Number  <<Last four digits >>
 **/

public class VersionInfo {
  
  /*****                    4.1.1811.0                                ****/
  /*****                     ^ ^   ^ ^                                ****/
  /*****                     1 2 3 4                                  ****/
  /*****   1 - MAJOR_VERSION                                          ****/
  /*****   2 - MINOR_VERSION                                          ****/
  /*****   3 - BUILD_NUMBER                                           ****/
  /*****   4 - PATCH_NUMBER                                           ****/

  private static final String CLIENT_VERSION = "4.1.1811.0";
  /**
   * The four ints repeat the dotted fields of CLIENT_VERSION in order (4, 1, 1811, 0), so a
   * version change must edit both the string and the matching int.
   */
  private static final int MAJOR_VERSION = 4;
  private static final int MINOR_VERSION = 1;
  private static final int BUILD_NUMBER  = 1811;
  private static final int PATCH_NUMBER  = 0;
 
  private static final String JAR_FILE_NAME = "CacheJDBC.jar";
  private static final String JDBC_VERSION = "2.0";
  /**
   * compiledAt returns this value as is, a single space.
   */
  private static final String COMPILED_AT = " ";

  /**
   * Independent of the four version numbers: getJDBCVersion gives "2.0" whatever they are set to.
   */
  public static final String getJDBCVersion() {
    return JDBC_VERSION;
  }


  public static final int getMinorVersion() {
    return MINOR_VERSION;
  }

  public static final int getMajorVersion() {
    return MAJOR_VERSION;
  }

  public static final int getBuildNumber() {
    return BUILD_NUMBER;
  }

  public static final int getPatchNumber() {
    return PATCH_NUMBER;
  }
  
  public static final String getClientVersion() {
    return CLIENT_VERSION;
  }

  public static final String getJarFileName() {
    return JAR_FILE_NAME;
  }

  public static final String compiledAt() {
    return COMPILED_AT;
  }
}
