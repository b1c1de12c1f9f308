package com.syrorio.app;

import java.util.Arrays;

/**
 * Stand-in for the application server's J2EE client container, which can't be had here. It runs
 * no client: it prints the download flag and the args it was given, and returns 0.
 */
public class Agsj2eeClientContainerRunner
{
	public static Integer runJ2EEClient(Boolean download, String[] args)
	{
		System.out.println("Agsj2eeClientContainerRunner: download=" + download + " args=" + Arrays.asList(args));
		return new Integer(0);
	}
}
