/*
 * Prints a fixed usage text to standard output, ignoring args, returning nothing.
 */
package com.syrorio.app;

/**
 * Stand-in for the application server's usage text of the J2EE client, which can't be had here.
 */
public class SilverJ2EEClientUsage
{
	public static void main(String[] args)
	{
		System.out.println("Usage: AgsJ2eeClientWrapper [options] <server> <database> <client>");
		System.out.println("   or: AgsJ2eeClientWrapper [options] <file.sjr> [more args]");
		System.out.println("Options:");
		System.out.println("  -h, -?, -help                 show this usage");
		System.out.println("  -AS_NOSPLASH                  no splash window");
		System.out.println("  -AS_ROOT=<dir>                root folder, whose lib/ holds the application jars");
		System.out.println("  -AS_JR_FLAGS=V                verbose");
		System.out.println("  -n                            do not download the client's jars");
		System.out.println("  -as_didupdatezip=true         the update check has run already");
		System.out.println("  -as_updatedzips=<a.jar;b.jar> the application jars in <root>/lib to run from");
		System.out.println("  -as_updatedtempzips=<list>    the updated jars waiting to replace them");
		System.out.println("  -AS_VMPATH=<java>             the java executable for a second VM");
		System.out.println("  -as_no_silver_launch          no SilverLaunch for a second VM");
		System.out.println("  -as_profile                   keep the application jar in place");
	}
}
