package com.syrorio.appstub;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * Stand-in for the application server's update check, which can't be had here. It downloads
 * nothing: it answers a line [c]<name> for each .jar in <root>/lib, then [-], the line protocol
 * that JRunner.processLine reads.
 */
public class UpdateZip
{
	public static String[] mainEnt(String[] args)
	{
		String root = ".";
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].toUpperCase().startsWith("-AS_ROOT="))
				root = args[i].substring("-AS_ROOT=".length());
		}
		Vector lines = new Vector();
		String[] names = new File(root, "lib").list();
		if (names != null)
		{
			Arrays.sort(names);
			for (int i = 0; i < names.length; i++)
			{
				if (names[i].toLowerCase().endsWith(".jar"))
					lines.addElement("[c]" + names[i]);
			}
		}
		lines.addElement("[-]");
		String[] ret = new String[lines.size()];
		lines.copyInto(ret);
		return ret;
	}
}
