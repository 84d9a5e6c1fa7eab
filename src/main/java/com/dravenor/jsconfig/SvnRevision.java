/*
 * Holds the revision string shown in the window's version label and printed when the receive
 * thread starts.
 */
package com.dravenor.jsconfig;

public class SvnRevision {
	public static final String SVN_REVISION = "3858";
}
