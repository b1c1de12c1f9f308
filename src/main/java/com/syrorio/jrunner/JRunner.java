/*
 * Launches a client application from jars in a lib directory under a root folder. It first lets an
 * UpdateZip class, loaded from a loader jar, refresh those jars, then starts the client either by
 * reflection in this VM or as a child VM. run drives everything: processArguments fills the shared
 * state (root, VM path, user arguments, flags) and checkUsage may print help and exit.
 * runUpdateZip then feeds UpdateZip's bracketed reply lines into processLine, which collects jar
 * names, temp names and extra arguments. If jars were downloaded, reentry restarts this class in a
 * new VM, whose copyFiles moves the temp jars into place; because the loader jar is renamed while
 * in use, exits go through undoTempSilverApplication in run's finally block or in systemExit.
 */
package com.syrorio.jrunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class JRunner
{
	/**
	 * Default loader jar name in the lib directory, used when SilverJRunner.props gives no
	 * LoaderZip value and always used by checkUsage to load its usage class.
	 */
	private final static String DEFAULT_ZIP = "SilverApplication50.jar";
	/**
	 * Each option below has an -as_ form and an older -ss_ form that processArguments treats
	 * alike; reentry writes the -as_ forms for the restarted VM.
	 */
	private final static String DIDUPDATEZIP = "-as_didupdatezip=";
	private final static String DIDUPDATEZIP_OLD = "-ss_didupdatezip=";
	private final static String UPDATEDZIPS = "-as_updatedzips=";
	private final static String UPDATEDZIPS_OLD = "-ss_updatedzips=";
	private final static String UPDATEDTEMPZIPS = "-as_updatedtempzips=";
	private final static String UPDATEDTEMPZIPS_OLD = "-ss_updatedtempzips=";
	private final static String DO_NOT_USE_SLAUNCH = "-as_no_silver_launch";
	private final static String DO_NOT_USE_SLAUNCH_OLD = "-ss_no_silver_launch";
	/**
	 * Any Throwable escaping run is printed and becomes exit status 1.
	 */
	public static final void main(String[] args)
	{
		try
		{
			JRunner j = new JRunner();
			j.run(args);
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Class loader for the application jars. runUpdateZip sets it to a loader over the renamed
	 * loader jar or to the context loader, and runSilverClientInProc or runJ2EEClient may replace
	 * it with one over the jars in m_zips.
	 */
	private ClassLoader m_silverAppLoader = null;
	/**
	 * Context class loader saved just before runUpdateZip installs m_silverAppLoader.
	 */
	private ClassLoader m_tempLoader = null;
	/**
	 * Set by processLine when any reply line contains "[m]"; it selects the jview command line in
	 * the exec builders and the runSilverClient branch in run on Windows.
	 */
	private boolean isMsVm = false;
	/**
	 * Arguments must be parsed before usage is checked, because usage loads from the lib directory
	 * derived from the root. Since m_isJ2ee starts true, any update result is discarded and the
	 * J2EE client path is taken; the other branches either restart after an update or move updated
	 * jars into place before starting the client. A zero exit code returns normally, and any other
	 * code exits through systemExit.
	 */
	private void run(String[] args) throws Exception
	{
		try
		{
			processArguments(args);
			checkUsage(args);
			boolean update = false;
			// A restarted VM receives -as_didupdatezip=true, so within one launch chain the update
			// step runs only in the first VM.
			if (!m_didUpdateZip)
				update = runUpdateZip();
		
			if (m_isJ2ee)
				update = false;
		
			int exitCode = -1;
			if (update)
				reentry(args);
			else if (m_isJ2ee)
				exitCode = runJ2EEClient();
			else
			{
				copyFiles();
				if(m_verbose)
				{
					if(isMsVm)
					{
						System.out.println("We are going to use the Microsoft VM.");
					}
					else
					{
						System.out.println("We are going to use the Sun VM.");
					}
				}
				// Only the isMsVm case on Windows goes to runSilverClient, which just reports the
				// old server; every other case tries the in-process client first.
				if(isMsVm && System.getProperty("os.name").startsWith("Windows"))
					exitCode = runSilverClient();
				else
					exitCode = runSilverClientInProc();
			}
			if (exitCode != 0)
				systemExit(exitCode);
		}
		finally
		{
			// Runs even when a step throws, so the loader jar renamed by makeTempSilverApplication
			// gets its original name back.
			undoTempSilverApplication();
		}
	}
	/**
	 * Walks the arguments once, consuming known launcher options and keeping the rest in
	 * m_userArgs in order. An argument ending in .sjr or .sjc stops the walk and goes to
	 * handleSjrFile, which puts the file's arguments first and calls this method again on the
	 * combined list. Options match ignoring case with surrounding quotes removed; a repeated root
	 * or VM option keeps its last value, while repeated zip lists accumulate.
	 */
	private void processArguments(String[] args) throws Exception
	{
	  // Stays true until the first argument not starting with '-' is seen, which decides whether
	  // an .sjr name arrived whole or split at spaces.
	  boolean firstArg = true;
	  int realargcount = 0;
	  boolean gotSJR = false;
		for (int i = 0; i < args.length; i++)
		{
			String s = args[i];
			if (args[i].equals("-?") || args[i].equals("-h") || args[i].equals("-help"))
			{
				m_displayUsage = true;
				continue;
			}
			if (args[i].equalsIgnoreCase(DO_NOT_USE_SLAUNCH))
			{
				m_useSLaunch = false;
				continue;
			}
			if (args[i].equalsIgnoreCase(DO_NOT_USE_SLAUNCH_OLD))
			{
				m_useSLaunch = false;
				continue;
			}
			if (args[i].equalsIgnoreCase("-as_profile"))
			{
				m_profile = true;
				continue;
			}
			if (args[i].equalsIgnoreCase("-ss_profile"))
			{
				m_profile = true;
				continue;
			}
			String x = processArgument(s, "-AS_ROOT=");
			if (x != null)
			{
				m_root = new File(x);
				continue;
			}
			x = processArgument(s, "-SS_ROOT=");
			if (x != null)
			{
				m_root = new File(x);
				continue;
			}
			x = processArgument(s, DIDUPDATEZIP);
			if (x != null)
			{
				// new Boolean(x) is true only for the text true in any letter case; any other
				// value gives false.
				m_didUpdateZip = new Boolean(x).booleanValue();
				continue;
			}
			x = processArgument(s, DIDUPDATEZIP_OLD);
			if (x != null)
			{
				m_didUpdateZip = new Boolean(x).booleanValue();
				continue;
			}
			x = processArgument(s, UPDATEDZIPS);
			if (x != null)
			{
				// Semicolon-separated jar names as written by reentry; StringTokenizer returns no
				// empty tokens, so "a.jar;b.jar;" gives two names.
				StringTokenizer st = new StringTokenizer(x, ";");
				while (st.hasMoreElements())
					m_zips.add(st.nextElement());
				continue;
			}			
			x = processArgument(s, UPDATEDZIPS_OLD);
			if (x != null)
			{
				StringTokenizer st = new StringTokenizer(x, ";");
				while (st.hasMoreElements())
					m_zips.add(st.nextElement());
				continue;
			}			
			// Parallel to the updated zip list: entry i names the temp file holding the new copy
			// of zip i, or is the text null when there is none.
			x = processArgument(s, UPDATEDTEMPZIPS);
			if (x != null)
			{
				StringTokenizer st = new StringTokenizer(x, ";");
				while (st.hasMoreElements())
					m_tempZips.add(st.nextElement());
				continue;
			}			
			x = processArgument(s, UPDATEDTEMPZIPS_OLD);
			if (x != null)
			{
				StringTokenizer st = new StringTokenizer(x, ";");
				while (st.hasMoreElements())
					m_tempZips.add(st.nextElement());
				continue;
			}			
			x = processArgument(s, "-AS_VMPATH=");
			if (x != null)
			{
				m_vm = x;
				continue;
			}
			x = processArgument(s, "-SS_VMPATH=");
			if (x != null)
			{
				m_vm = x;
				continue;
			}
			x = processArgument(s, "-AS_JR_FLAGS=");
			if (x != null)
			{
				processJRunnerFlags(x);
				continue;
			}
			x = processArgument(s, "-SS_JR_FLAGS=");
			if (x != null)
			{
				processJRunnerFlags(x);
				continue;
			}
			if(s.toLowerCase().endsWith(".sjr")||s.toLowerCase().endsWith(".sjc"))
			{
			  //we need to pull the args out of the file - then reprocess
			  String[] moreargs= new String[args.length-i-1];
			  // The arguments after the file name are copied so they follow the file's own tokens;
			  // for example, "x.sjr -n" yields the file's tokens and then -n.
			  for (int z=i+1;z < args.length;z++)
			  	moreargs[z-i-1]=args[z];
			  if(firstArg)
			  {
			    handleSjrFile(s,moreargs);
			    gotSJR=true;
			  }
			  else
			  {
			    // the non-option arguments up to here are joined to form the file name
			    StringBuffer sb = new StringBuffer();
			    // Example: "My" and "App.sjr" arrive separately; "My" was already kept as a user
			    // argument, so the joined name is "My App.sjr", and the kept user arguments are
			    // cleared before the file is processed.
			    int k=0;
			    for (k=0; k<=i;k++)
			    	if (!args[k].startsWith("-"))
			    	{
			    		sb.append(args[k]);
			    		sb.append(" ") ;
			    	}
			    m_userArgs.clear();
			  	handleSjrFile(sb.toString().trim(),moreargs);
			    gotSJR=true;
			  }
			  break;
			}
			m_userArgs.addElement(s);
			if(s.charAt(0) != '-')	// must be realargcount
			{
			  realargcount++;
			  firstArg=false;
			}
			
		}
		//We need at least 3 real args to continue, unless an .sjr file supplied them
		if(realargcount < 3 && !gotSJR)
		{
			m_displayUsage = true;
		}
		// With no root given, new File(null, "lib") is just the relative path lib, which resolves
		// against the same current directory as the default root set below.
		m_lib = new File(m_root, "lib");
		m_bin = new File(m_root, "bin");
		if (m_root == null)
		{
			// root not set - use current working directory
			m_root = new File(".");
		}
		if (m_vm == null)
		{
			// The default VM is jre/bin/java under the root; for example, root /opt/app gives
			// /opt/app/jre/bin/java.
			m_vm = m_root.toString() + File.separatorChar + "jre" + File.separatorChar + "bin" + File.separatorChar + "java";
		}
		if (m_slaunch == null)
		{
			// Stored with surrounding quotes and placed first by getExecArgs when the launcher is
			// used on Windows.
			m_slaunch = "\"" + m_root.toString() + File.separatorChar + "bin" + File.separatorChar + "SilverLaunch.exe" + "\"";
		}
		// This VM's class path is the base class path for every child VM started through
		// getExecArgs and getExecArgsReentry.
		m_classpath = System.getProperty("java.class.path");
	}
	private void checkUsage(String[] args) throws Exception
	{
		// determine if usage is to be displayed - we need to do it here in order to
		// know which version of JRunner is being used.
		// We call the method through reflection because it is in the application jar,
		// which may have a different version than this class.
		if (!m_displayUsage)
			return;
		// System.exit below skips run's finally block, so the loader jar name is restored here
		// first.
		undoTempSilverApplication();
		String usageclass = "com.syrorio.app.SilverJRunnerUsage";
		// m_isJ2ee starts true, so the J2EE usage class is chosen unless that field has been
		// changed.
		if (m_isJ2ee)
			usageclass = "com.syrorio.app.SilverJ2EEClientUsage";
		File applicationzip = new File(m_lib, DEFAULT_ZIP);
		URL[] urls = new URL[] { applicationzip.toURL() };
		ClassLoader loader = new URLClassLoader(urls);
		Thread.currentThread().setContextClassLoader(loader);
		Class cls = loader.loadClass(usageclass);
		Class[] params = new Class[] { args.getClass() };
		Method meth = cls.getMethod("main", params);
		Object[] mainargs = new Object[] { args };
		meth.invoke(null, mainargs);
		// Exits with 0 after the usage text, so neither an update nor a client run follows a help
		// request.
		System.exit(0);
	}
	
	/**
	 * Returns FALSE when any user argument is exactly -n (case matters) and TRUE otherwise. The
	 * result is a Boolean object because runJ2EEClient builds the reflective parameter types from
	 * it.
	 */
	private Boolean shouldDownloadJar()
	{
		String[] args = new String[m_userArgs.size()];
		//"-n" avoids downloading jars
		m_userArgs.toArray(args);
		boolean shouldDown = true;
		for (int i=0; i<args.length;i++)
		{
			if (args[i].equals("-n"))
				shouldDown=false;
		}

		if (shouldDown)
			return Boolean.TRUE;
		else
			return Boolean.FALSE;
	}
	
	private static String JAR_LOC = "/SilverStream/Objectstore/Jars/";
	/**
	 * Parser states for parseSjrArgString: between arguments, inside an unquoted argument and
	 * inside a quoted one.
	 */
	private static final int M_WS = 0;
	private static final int M_ARG = 1;
	private static final int M_QUOTE = 2;
	private File m_root;
	private File m_lib;
	private File m_bin;
	private String m_slaunch;
	private String m_vm;
	private String m_classpath;
	/**
	 * Loads UpdateZip from m_silverAppLoader and calls its mainEnt(String[]) with the given
	 * arguments, ignoring its return value. A failure to load the class or find the method exits
	 * the process with -1 through systemExit.
	 */
	private void invokeUpdateZip(String[] args) throws Exception
	{
		Class updateZip=null;
		
		try
		{
			updateZip = m_silverAppLoader.loadClass("com.syrorio.appstub.UpdateZip");
		}
		catch(Throwable e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			if(m_verbose)
			{
				e.printStackTrace();
				if(e instanceof java.lang.reflect.InvocationTargetException)
				{
					InvocationTargetException ex = (InvocationTargetException)e;
					System.out.println(ex.getTargetException().getMessage());
					ex.getTargetException().printStackTrace();
				}
			}
			systemExit(-1);
		}
		Class[] params = new Class[] { args.getClass() };
		Method m=null;
		try
		{
			m = updateZip.getDeclaredMethod("mainEnt", params);
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
			systemExit(-1);
		}
		Object[] o = new Object[] { args };
		m.invoke(updateZip, o);
	}
	/**
	 * Builds a loader over lib/<zip> for each name in m_zips when none exists yet and makes it the
	 * context loader. It then runs UpdateZip and calls the container runner's
	 * runJ2EEClient(Boolean, String[]) with the -n decision and the in-process arguments. The
	 * returned Integer becomes the exit code; any Exception is printed and gives -1.
	 */
	private int runJ2EEClient()
	{
		try
		{
			if(m_silverAppLoader == null)
			{
				Vector urls = new Vector();
				// load from the list of application jars
				for(int i=0;i<m_zips.size();i++)
				{
					urls.addElement(new File(m_lib.toString() + File.separatorChar + m_zips.elementAt(i)).toURL());
				}
				URL[] jars = new URL[urls.size()];
				urls.toArray(jars);
				m_silverAppLoader = new URLClassLoader(jars);
			}
			
			if (m_verbose && m_silverAppLoader instanceof URLClassLoader)
			{
				URL[] temp = ((URLClassLoader)m_silverAppLoader).getURLs();
				for(int i=0;i<temp.length;i++)
				{
					System.out.println("URLClassLoader Loading from " + i + ":"+ temp[i]);
				}
			}
			Thread.currentThread().setContextClassLoader(m_silverAppLoader);
			Class containerRunner = m_silverAppLoader.loadClass("com.syrorio.app.Agsj2eeClientContainerRunner");
			String[] args = getInProcArgs();
			// UpdateZip runs with the same in-process arguments after the runner class has loaded
			// and before the client starts.
			invokeUpdateZip(args);
			Boolean shouldDown = shouldDownloadJar();
			Class[] params = new Class[] {shouldDown.getClass(), args.getClass() };
			Method m = containerRunner.getDeclaredMethod("runJ2EEClient", params);
			Object[] o = new Object[]{shouldDown, args};
			// The splash screen is handled just before control passes to the client.
			postNewVM();
			Integer res=(Integer)m.invoke(containerRunner, o);
			return res.intValue();
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
			e.printStackTrace();
			return -1;
		}
	}
	/**
	 * Returns the text after the prefix when arg starts with startsWith ignoring case, otherwise
	 * null; quotes are stripped from the whole argument first and then from the value. Example:
	 * processArgument("-as_root=\"/opt/My App\"", "-AS_ROOT=") compares nine characters and
	 * returns /opt/My App.
	 */
	private String processArgument(String arg, String startsWith)
	{
		arg = stripQuotes(arg);
		int len = startsWith.length();
		if (arg.length() < len)
			return null;
		for (int i = 0; i < len; i++)
		{
			char c1 = arg.charAt(i);
			char c2 = startsWith.charAt(i);
			if (Character.toUpperCase(c1) != Character.toUpperCase(c2))
				return null;
		}
		String value = arg.substring(len);
		value = stripQuotes(value);
		return value;
	}
	/**
	 * Removes one leading and one trailing double quote only when both are present; inner quotes
	 * are kept.
	 */
	private String stripQuotes(String s)
	{
		if(s.startsWith("\"") && s.endsWith("\""))
		{
			return s.substring(1, s.length()-1);
		}
		return s;
	}
	private void processJRunnerFlags(String flags)
	{
		// Verbose output is on when the flag text contains V or v anywhere, as in -AS_JR_FLAGS=xv;
		// a later flag option without V turns it off again.
		m_verbose = flags.toUpperCase().indexOf('V') >= 0;
	}
	/**
	 * Fallback when UpdateZip cannot be called in this VM: runs it as a child VM on the loader
	 * jar, passing each standard output line to processLine while ErrorReaderThread echoes
	 * standard error. The child must send a [-] line before closing its output, or an exception is
	 * thrown; a non-zero child status ends this process with that status.
	 */
	private void runUpdateZipNewProc() throws Exception
	{
		String loaderZip = m_lib.toString() + File.separatorChar + getLoaderZipName();
		String[] updateZip = getExecArgs("com.syrorio.appstub.UpdateZip", loaderZip);
		if (m_verbose)
			dumpExecArgs("About to exec UpdateZip:", updateZip);
		postNewVM();
		Process p = Runtime.getRuntime().exec(updateZip);
		boolean gotEOM = false;
		ErrorReaderThread errorReader = null;
		BufferedReader reader = null;
		try
		{
			errorReader = new ErrorReaderThread(this, p);
			errorReader.start();
			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null)
			{
				if(processLine(line))
				{
					gotEOM = true;
				}
			}
			// The wait comes after the output has been read to its end, so the child is not left
			// blocked writing to a full pipe.
			int exitCode = p.waitFor();
			if (exitCode != 0)
			{
				System.out.println("UpdateZip got error code " + exitCode);
				systemExit(exitCode);
			}
		}
		finally
		{
			if (reader != null)
				reader.close();
			if (errorReader != null)
				errorReader.stop();
		}
		if (!gotEOM)
			throw new Exception("Unexpected end of message.");
	}
	/**
	 * Prepares a loader for the loader jar, calls UpdateZip.mainEnt in this VM and feeds each
	 * returned line to processLine. It returns true only when a [z] line reported downloaded jars.
	 * Outside J2EE and profile mode the loader jar is first renamed and loaded from the renamed
	 * file; otherwise the current context loader is used. If mainEnt cannot be found, UpdateZip
	 * runs in a child VM and false is returned.
	 */
	private boolean runUpdateZip() throws Exception
	{
		String loaderZip = "";
		URL[] temp = new URL[] {};
		if (!m_isJ2ee&& !m_profile)
		{
			loaderZip = makeTempSilverApplication();
			URL[] urls = new URL[] { new File(loaderZip).toURL() };
			m_silverAppLoader = new URLClassLoader(urls);
			m_tempLoader = Thread.currentThread().getContextClassLoader();
			if(m_verbose)
			{
				System.out.println("Setting context class loader in " + Thread.currentThread().getName() + " to " + m_silverAppLoader);
			}
			temp = ((URLClassLoader) m_silverAppLoader).getURLs();
			if (m_verbose)
			{
				System.out.println("Running Update zip from...");
				for (int i = 0; i < temp.length; i++)
				{
					System.out.println("URLClassLoader Loading from " + i + ":" + temp[i]);
				}
			}
			Thread.currentThread().setContextClassLoader(m_silverAppLoader);
		}
		else
			m_silverAppLoader = Thread.currentThread().getContextClassLoader();
		
		Class updateZip=null;

		try
		{
			updateZip = m_silverAppLoader.loadClass("com.syrorio.appstub.UpdateZip");
		}
		catch(Throwable e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			if(m_verbose)
			{
				e.printStackTrace();
				if(e instanceof java.lang.reflect.InvocationTargetException)
				{
					InvocationTargetException ex = (InvocationTargetException)e;
					System.out.println(ex.getTargetException().getMessage());
					ex.getTargetException().printStackTrace();
				}
			}
			systemExit(-1);
		}	
		String[] args = getInProcArgs();
		String[] newargs = new String[args.length + 1];
		System.arraycopy(args, 0, newargs, 0, args.length);
		// UpdateZip gets both jar paths in one argument, the renamed copy and then the original
		// name, separated by a semicolon; when no rename happened, loaderZip is empty and the
		// value starts with the semicolon.
		newargs[args.length] = "agotherzipname=" + loaderZip+";"+m_lib.toString() + File.separatorChar + getLoaderZipName();
		if (m_isJ2ee)
		{
			String[] _newargs = new String[newargs.length + 1];
			System.arraycopy(newargs, 0, _newargs, 0, newargs.length);
			_newargs[newargs.length] = "-as_nozipupdate"; // no zip update in the j2ee client case
			newargs = _newargs;
		}
		Class[] params = new Class[] { newargs.getClass() };
		Method m = null;
		try
		{
			m = updateZip.getDeclaredMethod("mainEnt", params);
		}
		catch(Throwable ex)
		{
			System.out.println(ex.getMessage());
			ex.printStackTrace();
			if(m_verbose)
			{				
				System.out.println("We just got this weird error on Linux we the method anme are not correct.  We have to launch a second JVM.");
				System.out.println(ex.getMessage());
				System.out.println("Thread.currentThread().getContextClassLoader(): " + Thread.currentThread().getContextClassLoader());
				System.out.println("Running Update zip from...");
				Method[] meths = updateZip.getDeclaredMethods();
				System.out.println("available methods in " + updateZip.getName() + " are...");
				for (int j=0;j<meths.length;j++)
				{
					System.out.println("meths["+j+"]: "+meths[j].getName());
					Class[] pars = meths[j].getParameterTypes();
					for (int k=0;k<pars.length;k++)
					System.out.println("meths["+j+"] paramter "+k+": "+pars[k].getName());
				}
				for (int i = 0; i < temp.length; i++)
				{
					System.out.println("URLClassLoader Loading from " + i + ":" + temp[i]);
				}
				ex.printStackTrace();
			}
			runUpdateZipNewProc();
			return false;
		}
		Object[] o = new Object[] { newargs };
		// mainEnt returns reply lines in the same bracketed format as the child process output, so
		// both paths share processLine.
		String[] rets = (String[])m.invoke(updateZip, o);
		for(int i=0;i<rets.length;i++)
		{
			processLine(rets[i]);
		}
		return m_didDownLoadZips;
	}
	/**
	 * Restarts this class in a new VM after UpdateZip downloaded jars. The downloaded jars go on
	 * the class path, and three added options tell the new run that the update is done and which
	 * jar and temp names to move into place. This process echoes the child's output, waits, then
	 * exits with the child's status when it is non-zero and with 0 otherwise. An exception before
	 * the read loop is printed and the method returns.
	 */
	private void reentry(String[] rets)
	{
		if(isMsVm)
		{
		    JOptionPane.showMessageDialog(new JFrame(),"The current version of SilverJRunner does not support versions of the SilverStream Server less than 3.0.",
																					 "Unable to run SilverJRunner", JOptionPane.ERROR_MESSAGE);
			System.out.println("This version of JRunner only supports SilverServer version 3.0 and above.");
			throw new RuntimeException("This version of JRunner only supports SilverServer version 3.0 and above.");
		}
		String[] args = getExecArgsReentry("com.syrorio.jrunner.JRunner", System.getProperty("java.class.path", "."));
		String[] newArgs = new String[args.length + 3];
		System.arraycopy(args, 0, newArgs, 0, args.length);
		newArgs[args.length] = "-as_didupdatezip=true";
		// Example: m_zips [App.jar, Lib.jar] gives -as_updatedzips="App.jar;Lib.jar;"; the new VM
		// strips the quotes, and the tokenizer ignores the trailing empty entry.
		StringBuffer zips = new StringBuffer("\"");
		for(int l=0;l<m_zips.size();l++)
		{
			zips.append(m_zips.get(l));
			zips.append(";");
		}
		zips.append("\"");
		newArgs[args.length+1] = "-as_updatedzips="+zips.toString();
		StringBuffer tempzips = new StringBuffer("\"");
		for(int l=0;l<m_zips.size();l++)
		{
			// A null temp name is appended by StringBuffer as the text null, which copyFiles in
			// the new VM treats as no temp file.
			tempzips.append(m_tempZips.get(l));
			tempzips.append(";");
		}
		tempzips.append("\"");
		newArgs[args.length+2] = "-as_updatedtempzips="+tempzips.toString();
		if (m_verbose)
		{
			for (int k=0;k<newArgs.length;k++)
				System.out.println("newArgs["+k+"]: "+newArgs[k]);
		}
		try
		{
			postNewVM();
			if (m_verbose)
			{
				for (int k=0;k<newArgs.length;k++)
					System.out.println("about to exec newArgs["+k+"]: "+newArgs[k]);
			}
			StringBuffer _newArgs=new StringBuffer();
			for (int i = 0; i < newArgs.length; i++)
			{
			  _newArgs.append(newArgs[i]);
			  _newArgs.append(" ");
			}
			//now remove the last space
			_newArgs.deleteCharAt(_newArgs.length()-1);
			// Runtime.exec(String) splits the joined string at whitespace into the command and its
			// arguments.
			Process p = Runtime.getRuntime().exec(_newArgs.toString());
			OutputStream out = p.getOutputStream();
			if (m_verbose)
			{
				for (int i=0;i<rets.length;i++)
				{	
					System.out.println("Writing: "+rets[i]);
					out.write(rets[i].getBytes());
				}
			}
			// The DONE marker is written to the child's standard input after any verbose lines.
			out.write(DONE.getBytes());
			if (m_verbose)
				System.out.println("Writing: " + DONE);
			boolean gotEOM = false;
			ErrorReaderThread errorReader = null;
			BufferedReader reader = null;
			try
			{
				errorReader = new ErrorReaderThread(this, p);
				errorReader.start();
				reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null)
				{
					if(processLine(line))
					{
						gotEOM = true;
					}
				}
				int exitCode = p.waitFor();
				if (exitCode != 0)
				{
					System.out.println("UpdateZip got error code " + exitCode);
					systemExit(exitCode);
				}
			}
			finally
			{
				if (reader != null)
					reader.close();
				if (errorReader != null)
					errorReader.stop();
				systemExit(0);
			}
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
	}
	/**
	 * Marker that ends the lines read by processInputStream.
	 */
	private final static String DONE = "AGDONE";
	/**
	 * Reads lines from standard input and passes each to processLine until the DONE marker or end
	 * of input; an IOException is printed and ends the reading.
	 */
	private void processInputStream()
	{
		try
		{
			LineNumberReader lnr = new LineNumberReader(new InputStreamReader(System.in));
			String ln = null;
			while (true)
			{
				ln = lnr.readLine();
				if (ln == null || ln.equals(DONE))
					return;
				processLine(ln);
			}
		}
		catch (IOException e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves lib/<loader jar> to lib/OtherSilverApplication.jar, first deleting any file already
	 * there, and returns the new path. When the loader jar is absent, it returns the
	 * OtherSilverApplication.jar path as it is; in profile mode it returns the original path
	 * without renaming.
	 */
	private String makeTempSilverApplication() throws Exception
	{
		File orig = new File(m_lib.toString() + File.separatorChar + getLoaderZipName());
		File otherZip = new File(m_lib.toString() + File.separatorChar + "OtherSilverApplication.jar");
		if(!orig.exists())
		{
			return otherZip.toString();
		}
		if(m_profile)
		{
			return orig.toString();
		}
		
		if(otherZip.exists())
		{
			otherZip.delete();
		}
		orig.renameTo(otherZip);
		return otherZip.toString();
	}

	/**
	 * Renames OtherSilverApplication.jar back to the loader jar name; when no such file exists,
	 * File.renameTo fails and nothing changes, so the calls from both run's finally block and
	 * systemExit can follow one another. Profile mode skips this because no rename was made.
	 */
	private void undoTempSilverApplication() throws Exception
	{
		if(m_profile)
			return;
		
		File orig = new File(m_lib.toString() + File.separatorChar + getLoaderZipName());
		File otherZip = new File(m_lib.toString() + File.separatorChar + "OtherSilverApplication.jar");
		if(m_verbose)
		{
			System.out.println("renaming "+otherZip+" to "+orig);
		}
		otherZip.renameTo(orig);
	}
	
	/**
	 * Second half of an update: each jar with a temp name is replaced by its downloaded temp file
	 * under lib, and if at least one was replaced, TempLastmod.txt replaces Lastmod.txt. Example:
	 * zips [App.jar, Lib.jar] with temps [TmpApp.jar, null] replaces only App.jar. A missing file
	 * or failed rename throws before the client starts.
	 */
	private void copyFiles() throws Exception
	{
		boolean hasRemoveCL=false;
		boolean copied=false;
		for(int i=0;i<m_zips.size();i++)
		{
			String tempZip=(String)m_tempZips.elementAt(i);
			if(tempZip!=null && !tempZip.equals("null")) // a restart passes a missing temp name as the text null
			{
				//Get the real zip names so we can rename at the end.
				String zip=(String)m_zips.elementAt(i);			
				// move the updated files into place
				File src = new File(m_lib, tempZip);
				File dest = new File(m_lib, zip);
				rename(src, dest);
				copied=true;

			}
		}
		if(copied)
		{
			File src2 = new File(m_lib, "TempLastmod.txt");
			File dest2 = new File(m_lib, "Lastmod.txt");
			rename(src2,dest2);
		}

	}
	/**
	 * Replaces dest with src, throwing with a message that names the files if src is missing, an
	 * existing dest cannot be deleted or the rename fails.
	 */
	private void rename(File src, File dest) throws Exception
	{
		if(!src.exists())
		{
			throw new Exception("File '"+src+"' was not found.");
		}
		if(dest.exists())
		{
			boolean d = dest.delete();
			if(!d)
			{
				throw new Exception("Unable to delete '"+dest+"' - the file may be in use by another another application, or another copy of this application.");
			}
		}
		
		boolean r = src.renameTo(dest);
		if(!r)
		{
			throw new Exception("Unable to rename '"+src+"' to '"+dest+"'.");
		}
	}
	
	/**
	 * Shows an error dialog and returns 1, which run turns into the exit status.
	 */
	private int runSilverClient() throws Exception
	{
	    JOptionPane.showMessageDialog(new JFrame(),"The current version of SilverJRunner does not support versions of the SilverStream Server less than 3.0.",
		"Unable to run SilverJRunner", JOptionPane.ERROR_MESSAGE);
				return 1;
	}
/**
 * Starts AgsSilverClient in a child VM with every jar in m_zips appended to the class path. The
 * extra arguments are sent on its standard input, one per line, followed by a [-] line; the
 * child's output is echoed and this process exits with the child's status. getExecArgs adds
 * -AS_MOREARGS to the command in exactly the cases where these lines are written.
 */
private int runSilverClient35() throws Exception
	{
		int i=0;
		StringBuffer _cp=new StringBuffer();
		for(i=0;i<m_zips.size();i++)
		{
			// Each entry starts with the path separator, for example :/opt/app/lib/App.jar on
			// Unix, so it can follow the base class path directly.
			_cp.append(File.pathSeparator+m_lib.toString() + File.separatorChar+m_zips.elementAt(i));
		}
		String cp=_cp.toString();
		String[] appArgs = getExecArgs("com.syrorio.app.AgsSilverClient", cp);
		if (m_verbose)
		{
			System.out.println("We are pre-37 and post-30 and are going to launch a second JVM");
			for (i=0;i<appArgs.length;i++)
				System.out.println("appArgs["+i+"]: "+appArgs[i]);
		}
		if (m_verbose)
			dumpExecArgs("About to exec AgsSilverClient:", appArgs);
		// All of the arguments are passed as one command line, rather than
		// using the overloaded form of Runtime.exec() with separate arguments.
		StringBuffer sbargs = new StringBuffer();
		for (i = 0; i < appArgs.length; i++)
		{
			sbargs.append(appArgs[i]);
			sbargs.append(" ");
		}
		postNewVM();
		Process p = Runtime.getRuntime().exec(sbargs.toString());
		// Send configuration params to the client on stdin.
		if(m_extraArgs.size()>0)
		{
			Writer writer = null;
			try
			{
			writer = new OutputStreamWriter(p.getOutputStream());
			for(i=0;i<m_extraArgs.size();i++)
			{
				writer.write(m_extraArgs.elementAt(i)+"\n");
			}
			writer.write("[-]\n");
			}
			finally
			{
				// Closing the writer ends the child's standard input after the [-] line.
				if(writer!=null)
				{
					writer.close();
				}
			}
		}
		BufferedReader reader = null;
		ErrorReaderThread errorReader = null;
		try
		{
			errorReader = new ErrorReaderThread(this, p);
			errorReader.start();
			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null)
			{
				System.out.println(line);
			}
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
		// The wait follows the output loop, which ends only when the child closes its output.
		int exitCode = p.waitFor();
		systemExit(exitCode);
		return exitCode;
	}
	
	/**
	 * When AgcIDE reports a visible splash screen, waits 1.5 seconds and then hides it, before
	 * another VM or the client takes over.
	 */
	private void postNewVM()
	{
		if (AgcIDE.isSplashScreenShowing())
		{
			try
			{
				//Give the splash screen time to show up otherwise
				//Java destroys it
				Thread.sleep(1500);
			}
			catch (InterruptedException e)
			{
			}
			AgcIDE.hideSplashScreen();
		}
	}
	
	/**
	 * System.exit does not run pending finally blocks, so the loader jar name is restored here
	 * before exiting.
	 */
	private void systemExit(int exitcode) throws Exception
	{
		undoTempSilverApplication();
		System.exit(exitcode);
	}
	// See if we can run the client in-process.  If not, call
	// runSilverClient35().
	private int runSilverClientInProc() throws Exception
	{
		// A new loader over the jars in m_zips is built when none exists or when the first listed
		// jar is not the loader jar; only that rebuild marks a jar name containing 37.zip as
		// pre37. The out-of-process runSilverClient35 is used on a ClassFormatError, a missing
		// setMoreArgs, pre37 or m_isJ2ee; otherwise AgsSilverClient.main runs here and 0 is
		// returned. An Error is printed and gives -1, while an Exception is printed and rethrown.
		try
		{
		Class silverClientMain = null;
		boolean pre37=false;
		if (m_verbose)
			System.out.println("We are running silver client in process with com.syrorio.app.AgsSilverClient.");
		String cp = "";
		File loaderZip=new File(m_lib.toString() + File.separatorChar + getLoaderZipName());
		// Compares File paths: with zips [SilverApplication50.jar, ...] and the default loader
		// name, the loader from runUpdateZip is kept.
		if (m_silverAppLoader == null || 
			  (m_zips.size()>0 &&  !loaderZip.equals(new File(m_lib.toString() + File.separatorChar + m_zips.elementAt(0)))))
		{
			int i = 0;
			Vector urls = new Vector();
			for(i=0;i<m_zips.size();i++)
			{
				urls.addElement(new File(m_lib.toString() + File.separatorChar + m_zips.elementAt(i)).toURL());
				if(m_zips.get(i).toString().indexOf("37.zip")!=-1)
				{
					pre37=true;
				}
			}
			URL[] jars = new URL[urls.size()];
			urls.toArray(jars);
			m_silverAppLoader = new URLClassLoader(jars);
			URL[] temp = ((URLClassLoader)m_silverAppLoader).getURLs();
			if (m_verbose)
			{
				for(i=0;i<temp.length;i++)
				{
					System.out.println("URLClassLoader Loading from " + i + ":"+ temp[i]);
				}
			}
			Thread.currentThread().setContextClassLoader(m_silverAppLoader);
		}
		Class silverClient = m_silverAppLoader.loadClass("com.syrorio.app.AgsSilverClient");
		String[] args = getInProcArgs();
		Class[] params = new Class[] { args.getClass() };
		Method m = silverClient.getDeclaredMethod("main", params );
		Object[] o = new Object[] { args };
		
		try
		{
			silverClientMain = m_silverAppLoader.loadClass("com.syrorio.app.AgsSilverClientMain");
			if (m_verbose)
				System.out.println("Just loaded: "+silverClientMain.getName());
		}
		catch (ClassFormatError e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			System.out.println("We are reverting to two JVMs");
			return runSilverClient35();
		}
		//pass along -as_moreargs
		String[] exArgs=new String[m_extraArgs.size()];
		exArgs=(String[])m_extraArgs.toArray(exArgs);
		Class[] exParams = new Class[] { exArgs.getClass() };
		Method methExtraArgs=null;
		try
		{
			methExtraArgs=silverClientMain.getDeclaredMethod("setMoreArgs", exParams);
			if (m_verbose)
			{
				System.out.println("Just loaded: "+methExtraArgs.getName());
				for (int i=0;i<exArgs.length;i++)
					System.out.println("exArgs["+i+"]: "+exArgs[i]);
				for(int i=0;i<m_extraArgs.size();i++)
					System.out.println("m_extraArgs.elementAt("+i+"): "+m_extraArgs.elementAt(i));
			}
		}
		catch (NoSuchMethodException e)
		{
			if (m_verbose)
					System.out.println("Couldn't find the method com.syrorio.app.AgsSilverClientMain.setMoreArgs so we are pre-3.7");
			pre37=true;
		}
		catch (ClassFormatError e)
		{
			if (m_verbose)
				System.out.println("Couldn't find the method com.syrorio.app.AgsSilverClientMain.setMoreArgs so we are pre-3.7");
			pre37=true;
		}
		if(m_extraArgs.size()>0&&!pre37)
		{
			Object[] arg = new Object[] {exArgs};
			// The extra arguments reach AgsSilverClientMain before main runs, whereas
			// runSilverClient35 sends them on the child's standard input.
			methExtraArgs.invoke(silverClientMain, arg);
		}
		if (pre37||m_isJ2ee)
		{
			return runSilverClient35();
		}
		postNewVM();
		m.invoke(silverClient, o);	
		return 0;
		}
		catch(Throwable e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			if(e instanceof Exception)
				throw (Exception)e;
			else
				return -1;
		}
	}
	/**
	 * Handles one UpdateZip reply line: a line of at least three characters shaped "[x]..." is a
	 * command selected by x, and anything else is printed unchanged. Only [-] returns true,
	 * marking the end of the message. Example: "[c]App.jar;TmpApp.jar" adds App.jar to m_zips and
	 * TmpApp.jar to m_tempZips, while "[c]App.jar" adds a null temp name, keeping both lists the
	 * same length.
	 */
	private boolean processLine(String s)
	{
		if (s.length() < 3 || s.charAt(0) != '[' || s.charAt(2) != ']')
		{
			// whatever this is...
			System.out.println(s);
			return false;
		}
		m_update = true;
		if (m_verbose)
			System.out.println("UpdateZip sent: " + s);
		// The [m] check searches the whole line, so it applies whatever the command letter is.
		if (s.indexOf("[m]") != -1)
		{
			isMsVm=true;
		}
		char c = s.charAt(1);
		switch (c)
		{
			case '-' : 
				return true;
			case 'p':
				m_extraArgs.addElement(s.substring(3));
				// A [p] value is forwarded like [a] and also makes getExecArgsReentry drop the
				// client certificate prompt option from the restarted command.
				m_ifNeedKillPkcs12Prompt = true;
				break;
			case 'a' : 
				m_extraArgs.addElement(s.substring(3));
				break;
			case 'z' : 
				m_didDownLoadZips = true;
				break;
			case 'c' :
				// zip name, optionally followed by ';' and the temp zip name
				int i=s.indexOf(';');
				if(i>=0)
				{
					m_zips.addElement(s.substring(3, i));
					m_tempZips.addElement(s.substring(i + 1));	
				}
				else
				{
					m_zips.addElement(s.substring(3));
					m_tempZips.addElement(null);
				}
				break;
			// In verbose mode the line was already printed above, so it is not printed twice.
			default : 
				if (!m_verbose)
					System.out.println(s);
		}
		return false;
	}
	/**
	 * Builds a child VM command in this order: the launcher on Windows when enabled; then the VM,
	 * as jview with /cp when isMsVm and otherwise the quoted m_vm with -cp; then the quoted class
	 * path, made of this VM's class path plus cp; then the class name, the user arguments,
	 * -AS_MOREARGS when extra arguments exist, and the quoted root. Example: cp x.jar on Windows
	 * becomes ;x.jar, extending the base path.
	 */
	private String[] getExecArgs(String classname, String cp)
	{
		// classname is classname to run (e.g. com.syrorio.appstub.UpdateZip or com.syrorio.jrunner.JRunner)
		// if cp is not null or empty, and does not begin with a path separator, one is pre-pended to it
		if (cp != null && !cp.equals("") && !cp.startsWith(File.pathSeparator))
			cp = File.pathSeparator + cp;
		Vector v = new Vector();
		if (m_useSLaunch && System.getProperty("os.name").startsWith("Windows"))
		{
			v.addElement(m_slaunch);
		}
		if (isMsVm)
		{
			v.addElement("jview");
			v.addElement("/cp");
		}
		else
		{
			v.addElement("\""+m_vm+"\"");
			v.addElement("-cp");
		}
		// use the system class path of this jre
		v.addElement("\"" + m_classpath+cp+"\"");
		v.addElement(classname);
		for (int i = 0; i < m_userArgs.size(); i++)
		{
			v.addElement(m_userArgs.elementAt(i));
		}
		if(m_extraArgs.size()>0)
		{
			v.addElement("-AS_MOREARGS");
		}
		v.addElement("-AS_ROOT=\"" + m_root + "\"");
		String[] execArgs = new String[v.size()];
		v.copyInto(execArgs);
		return execArgs;
	}
	/**
	 * Same layout as getExecArgs, but it never uses the launcher and does not quote the VM path.
	 * It appends every jar in m_zips under root/lib to the class path and puts the extra arguments
	 * themselves on the command line instead of -AS_MOREARGS. After a [p] reply it leaves out
	 * -as_clientcertprompt and -ss_clientcertprompt.
	 */
	private String[] getExecArgsReentry(String classname, String cp)
	{
		// classname is classname to run (e.g. com.syrorio.appstub.UpdateZip or com.syrorio.jrunner.JRunner)
		// if cp is not null or empty, and does not begin with a path separator, one is pre-pended to it
		if (cp != null && !cp.equals("") && !cp.startsWith(File.pathSeparator))
			cp = File.pathSeparator + cp;
		StringBuffer sbcp = new StringBuffer();
		sbcp.append(cp);
		for(int i=0;i<m_zips.size();i++)
		{
			sbcp.append(File.pathSeparator);
			sbcp.append( m_root.toString()+ File.separatorChar + "lib"+ File.separatorChar+(m_zips.get(i)));
		}
		cp=sbcp.toString();
		Vector v = new Vector();
		// reentry never uses SilverLaunch
		if (isMsVm)
		{
			v.addElement("jview");
			v.addElement("/cp");
		}
		else
		{
			v.addElement(m_vm);
			v.addElement("-cp");
		}
		// use the system class path of this jre
		v.addElement("\"" + m_classpath+cp+"\"");
		v.addElement(classname);
		for (int i = 0; i < m_userArgs.size(); i++)
		{
				if (!m_ifNeedKillPkcs12Prompt || 
						(!((String)m_userArgs.elementAt(i)).equalsIgnoreCase("-as_clientcertprompt") &&
						 !((String)m_userArgs.elementAt(i)).equalsIgnoreCase("-ss_clientcertprompt")))
					v.addElement(m_userArgs.elementAt(i));
		}
		for(int i=0;i<m_extraArgs.size();i++)
		{
			v.addElement(m_extraArgs.elementAt(i));
		}
		v.addElement("-AS_ROOT=\"" + m_root + "\"");
		if (m_verbose)
			System.out.println("v: "+v);
		String[] execArgs = new String[v.size()];
		v.copyInto(execArgs);
		return execArgs;
	}
	/**
	 * Arguments for calls made in this VM: an unquoted -AS_ROOT=<root> first, then the user
	 * arguments, then -AS_MOREARGS when extra arguments were collected.
	 */
	private String[] getInProcArgs()
	{
		Vector v = new Vector();
		v.addElement("-AS_ROOT="+m_root);
		for (int i = 0; i < m_userArgs.size(); i++)
		{
			v.addElement(m_userArgs.elementAt(i));
		}
		if(m_extraArgs.size()>0)
		{
			v.addElement("-AS_MOREARGS");
		}
		String[] execArgs = new String[v.size()];
		v.copyInto(execArgs);
		return execArgs;
	}
	/**
	 * Reads bin/SilverJRunner.props on every call and uses its LoaderZip value; a missing file, a
	 * missing key or an empty value gives SilverApplication50.jar.
	 */
	private String getLoaderZipName() throws IOException
	{
		String loaderZip = DEFAULT_ZIP;
		File propsFile = new File(m_bin, "SilverJRunner.props");
		if (propsFile.exists())
		{
			if (m_verbose)
				System.out.println("Reading props file " + propsFile);
			Properties props = new Properties();
			InputStream in = null;
			try
			{
				in = new FileInputStream(propsFile);
				props.load(in);
			}
			finally
			{
				if (in != null)
					in.close();
			}
			String zip = props.getProperty("LoaderZip");
			if (zip != null && !zip.equals(""))
				loaderZip = zip;
		}
		if (m_verbose)
			System.out.println("Using zip " + loaderZip);
		return loaderZip;
	}
	/**
	 * Set only from the V flag of -AS_JR_FLAGS; controls diagnostic printing throughout.
	 */
	private boolean m_verbose;
	/**
	 * Arguments not consumed as launcher options, in command-line order; passed on to UpdateZip,
	 * the client and child VMs.
	 */
	private Vector m_userArgs = new Vector();
	/**
	 * Values of [a] and [p] reply lines.
	 */
	private Vector m_extraArgs = new Vector();
	/**
	 * Jar names under lib, from [c] lines or -as_updatedzips, kept index-aligned with m_tempZips.
	 */
	private Vector m_zips = new Vector();
	private Vector m_tempZips = new Vector();
	private boolean m_useSLaunch = true;
	/**
	 * Starts true, which sends run down the J2EE client path and makes runUpdateZip use the
	 * context loader.
	 */
	private boolean m_isJ2ee = true;
	private boolean m_update = false;
	/**
	 * Set by a [z] reply; runUpdateZip returns it, and run then restarts through reentry unless
	 * m_isJ2ee overrides it.
	 */
	private boolean m_didDownLoadZips = false;
	private boolean m_didUpdateZip = false;
	private boolean m_displayUsage = false;
	private boolean m_profile = false;
	/**
	 * Set by a [p] reply and read by getExecArgsReentry.
	 */
	private boolean m_ifNeedKillPkcs12Prompt = false;
	/**
	 * Reads only the first line of the file, so the file holds a single command line. Its parsed
	 * tokens come before the arguments that followed the file name, and the combined list goes
	 * back through processArguments.
	 */
	private void handleSjrFile(String s, String args[])throws Exception
	{
		String argString = null;
		BufferedReader reader = null;
		try
		{
		  reader = new BufferedReader(new FileReader(s));
			argString = reader.readLine();
		}
		finally
		{
			if (reader != null)
			{
				reader.close();
			}
		}
		String[] sjrargs = parseSjrArgString(argString);
		String[] rargs = new String[args.length+sjrargs.length];
		System.arraycopy(sjrargs, 0, rargs, 0, sjrargs.length);
		System.arraycopy(args, 0, rargs, sjrargs.length, args.length);
		processArguments(rargs);		
	}
	/**
	 * Splits one line into arguments at spaces and tabs, with double quotes grouping text that
	 * contains blanks; the quotes are dropped and the closing quote ends the argument. Example: -a
	 * "b c" d gives -a, b c and d, and an unclosed quote runs to the end of the line. Text after a
	 * carriage return or line feed is ignored.
	 */
	private String[] parseSjrArgString(String s)
	{
		ArrayList args = new ArrayList();
		int mode = M_WS;
		int start = -1;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Anything after an eoln is ignored
			if (c == '\r' || c == '\n')
			{
				addArg(args, s, start, i);
				start = -1;
				break;
			}
			else if (mode == M_WS)
			{
				if (c == ' ' || c == '\t')
				{
					// Ignore whitespace
				}
				else if (c == '"')
				{
					start = i + 1;
					mode = M_QUOTE;
				}
				else
				{
					start = i;
					mode = M_ARG;
				}
			}
			else if (mode == M_QUOTE)
			{
				if (c == '"')
				{
					addArg(args, s, start, i);
					mode = M_WS;
					start = -1;
				}
			}
			else
			{
				if (c == ' ' || c == '\t')
				{
					addArg(args, s, start, i);
					mode = M_WS;
					start = -1;
				}
			}
		}
		// Adds the argument still open at the end of the string; start is -1 when none is open.
		addArg(args, s, start, s.length());
		String[] arglist = new String[args.size()];
		arglist = (String[])args.toArray(arglist);
		return arglist;
	}
	/**
	 * A start of -1 means no argument is open, so nothing is added.
	 */
	private static void addArg(ArrayList args, String s, int start, int end)
	{
		if (start >= 0)
		{
			String arg = s.substring(start, end);
			args.add(arg);
		}
	}
	private static void dumpExecArgs(String msg, String[] args)
	{
		System.out.println(msg);
		for (int i = 0; i < args.length; i++)
		{
			System.out.print(args[i] + " ");
		}
		System.out.println();
	}
	/**
	 * Echoes a child process's standard error to this process's standard output line by line until
	 * the stream ends, then closes it. It runs beside the loop that reads the child's standard
	 * output, so the error pipe keeps draining while that loop reads.
	 */
	static class ErrorReaderThread extends Thread
	{
		private BufferedReader m_reader;
		final private JRunner owner;
		ErrorReaderThread(final JRunner owner, Process p) throws IOException
		{
			this.owner = owner;
			m_reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		}
		public void run()
		{
			try
			{
				try
				{
					String line;
					while ((line = m_reader.readLine()) != null)
						System.out.println(line);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
			finally
			{
				try
				{
					m_reader.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}
}
