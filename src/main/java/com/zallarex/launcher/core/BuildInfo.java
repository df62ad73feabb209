/*
 * Holds the launcher's version string as a constant, and the private constructor prevents
 * instances.
 */
package com.zallarex.launcher.core;

public final class BuildInfo
{
	public static final String LAUNCHER_VERSION = "1.2.10";

	private BuildInfo()
	{
	}
}
