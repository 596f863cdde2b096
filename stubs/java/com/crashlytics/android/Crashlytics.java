/*
 * Stand-in for the Crashlytics crash reporter, which no registry here serves and which is not
 * rebuilt: a kit handed to Fabric.with, which logs it.
 */
package com.crashlytics.android;

public class Crashlytics {
}
