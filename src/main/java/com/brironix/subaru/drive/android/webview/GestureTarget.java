/*
 * Three constants, WEBVIEW, CENTRAL and UNKNOWN, naming a gesture target.
 */
package com.brironix.subaru.drive.android.webview;

public enum GestureTarget {
  WEBVIEW,
  CENTRAL,
  UNKNOWN
}
