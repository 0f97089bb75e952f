/*
 * A command-line dispatcher that prints the usage text to standard error on every run. It then
 * starts the tool named by the first argument and passes it the remaining arguments. An unknown or
 * missing switch ends after the usage text.
 */
package com.welmelix.quabevik.tools;

import com.quabevik.jni.Gui;
import com.welmelix.quabevik.tools.library.LibraryImport;
import com.welmelix.quabevik.tools.library.LibraryUI;
import com.welmelix.quabevik.tools.library.LibraryWizard;

/**
 *	Command line entry point for the QuabeVik tools.
 */
public class Main
{
	public static void main(String[] args)
	{
		try
		{
			System.err.println("Usage:  java -jar tools.jar <switch>   ... where switch is one of the following: ");
			System.err.println("   -miss     Records missing announcements.");
			System.err.println("   -wiz      Launches the new Library Builder Wizard and latest tools. Produces the new style (version 2) xml libraries.");
			System.err.println("   -cmd      Runs the new command line and conversion utilities.  Usage is 'java -jar tools.jar -cmd <options>'");
			System.err.println("   -v1       Runs the old style tools GUI and command line utilities.");
			System.err.println("   -v0       Runs the very old style tools that used the filesystem to generate libraries.");
			System.err.println("   -classic  Runs the classic quabevik class com.quabevik.jni.Gui");
			System.err.println("");

			if (args.length > 0)
			{
				// Computed before dispatch, so each tool receives only the arguments after the
				// switch.
				String[] switchArgs = subtract(args, args[0]);

				// Comparing indexOf with 0 requires the switch to be the first argument.
				if (indexOf("-wiz", args) == 0)
				{
					LibraryWizard wiz = new LibraryWizard();
					wiz.showUI();
				}
				else if (indexOf("-cmd", args) == 0)
				{
					LibraryImport.main(switchArgs);
				}
				else if (indexOf("-v1", args) == 0)
				{
					LibraryUI.main(switchArgs);
				}
				else if (indexOf("-v0", args) == 0)
				{
					LibGen.main(switchArgs);
				}
				else if (indexOf("-classic", args) == 0)
				{
					Gui.main(switchArgs);
				}
				else if (indexOf("-miss", args) == 0)
				{
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first position of s in args, or -1.
	 */
	protected static int indexOf(String s, String[] args)
	{
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals(s))
				return i;
		}
		return -1;
	}

	/**
	 * Copies args, leaving out every element equal to arg, into an array one shorter, e.g.
	 * {"-cmd","a","b"} minus "-cmd" gives {"a","b"}.
	 */
	protected static String[] subtract(String[] args, String arg)
	{
		String[] args2 = new String[args.length - 1];
		int j = 0;
		for (int i = 0; i < args.length; i++)
		{
			if (!args[i].equals(arg))
				args2[j++] = args[i];
		}
		return args2;
	}

}
