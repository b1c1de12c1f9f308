/*
 * Each test launches the program in a child JVM with a fresh root whose lib folder starts empty,
 * then checks the text and exit code that come back. start builds the java command, merges stderr
 * into stdout, and stores both results in output and exitCode; each call overwrites them. The
 * class path either holds the program and the container stub together (startWithStub) or the
 * program alone. In the second case the stub jar is copied into lib or left out. Most assertions
 * look for the stub container's printed line.
 */
package com.syrorio.jrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program as a user does: a child JVM running AgsJ2eeClientWrapper with -AS_NOSPLASH
 * on a temporary root folder.
 */
public class JRunnerTest
{
	/**
	 * Both properties must be set by the build; without stub.jar, new File(null) throws
	 * NullPointerException when the class loads.
	 */
	private static final String PROGRAM = System.getProperty("program.classes");
	private static final File STUB_JAR = new File(System.getProperty("stub.jar"));

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File root;
	private String output;
	private int exitCode;

	@Before
	public void makeRoot() throws Exception
	{
		root = tmp.newFolder("root");
		new File(root, "lib").mkdir();
	}

	private void start(String classPath, String[] args) throws Exception
	{
		List cmd = new ArrayList();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(classPath);
		cmd.add("com.syrorio.jrunner.AgsJ2eeClientWrapper");
		cmd.add("-AS_NOSPLASH");
		cmd.add("-AS_ROOT=" + root);
		cmd.addAll(Arrays.asList(args));
		// The pipe is drained before waitFor so a child with a lot of output can't block on a full
		// buffer.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(p.getInputStream(), out);
		exitCode = p.waitFor();
		output = out.toString();
	}

	private void startWithStub(String[] args) throws Exception
	{
		start(PROGRAM + File.pathSeparator + STUB_JAR, args);
	}

	private void copyStubToLib() throws Exception
	{
		OutputStream out = new FileOutputStream(new File(root, "lib" + File.separator + STUB_JAR.getName()));
		copy(new FileInputStream(STUB_JAR), out);
		out.close();
	}

	private static void copy(InputStream in, OutputStream out) throws Exception
	{
		byte[] buf = new byte[4096];
		// Only the input is closed here; the caller closes the output.
		for (int n; (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
		in.close();
	}

	private void assertContainer(String download, String userArgs)
	{
		// The program puts -AS_ROOT ahead of -AS_NOSPLASH, the reverse of the command line. With
		// root /t and srv db app this expects "download=true args=[-AS_ROOT=/t, -AS_NOSPLASH, srv,
		// db, app]".
		String line = "Agsj2eeClientContainerRunner: download=" + download + " args=[-AS_ROOT=" + root + ", -AS_NOSPLASH, " + userArgs + "]";
		// The whole output is the failure message, so a miss shows what the child printed.
		assertTrue(output, output.indexOf(line) >= 0);
	}

	@Test
	public void threeArgsRunTheContainer() throws Exception
	{
		startWithStub(new String[] {"srv", "db", "app"});
		assertContainer("true", "srv, db, app");
		assertEquals(output, 0, exitCode);
	}

	@Test
	public void noDownloadFlag() throws Exception
	{
		startWithStub(new String[] {"srv", "-n", "db", "app"});
		assertContainer("false", "srv, -n, db, app");
	}

	@Test
	public void usageOnHelpAndOnTooFewArgs() throws Exception
	{
		// The stub jar sits in lib but not on the class path, which still gives the usage text.
		copyStubToLib();
		start(PROGRAM, new String[] {"-h"});
		assertTrue(output, output.indexOf("Usage:") >= 0);
		assertEquals(output, 0, exitCode);
		start(PROGRAM, new String[] {"srv", "db"});
		assertTrue(output, output.indexOf("Usage:") >= 0);
		// With only two positional args, usage is printed and the container is never reached, yet
		// the exit code stays 0.
		assertTrue(output, output.indexOf("Agsj2eeClientContainerRunner") < 0);
		assertEquals(output, 0, exitCode);
	}

	@Test
	public void verboseRunReachesTheContainer() throws Exception
	{
		startWithStub(new String[] {"-AS_JR_FLAGS=V", "srv", "db", "app"});
		assertContainer("true", "srv, db, app");
	}

	@Test
	public void sjrFileHoldsTheArgsAndMoreFollowOnce() throws Exception
	{
		File sjr = new File(root, "c.sjr");
		FileWriter w = new FileWriter(sjr);
		// The quotes keep "my server" as one argument, and "extra" on the command line is appended
		// after the file's three.
		w.write("\"my server\" db app\n");
		w.close();
		startWithStub(new String[] {sjr.toString(), "extra"});
		assertContainer("true", "my server, db, app, extra");
	}

	@Test
	public void updatedZipsFromLib() throws Exception
	{
		copyStubToLib();
		start(PROGRAM, new String[] {"-as_didupdatezip=true", "-as_updatedzips=SilverApplication50.jar", "srv", "db", "app"});
		assertTrue(output, output.indexOf("Agsj2eeClientContainerRunner: download=true") >= 0);
	}

	@Test
	public void noApplicationJar() throws Exception
	{
		// The stub is neither on the class path nor in lib, so the run is expected to end with
		// exit code 255.
		start(PROGRAM, new String[] {"srv", "db", "app"});
		assertEquals(output, 255, exitCode);
		// the named jar is not in lib, so the container can't be loaded and the run fails
		start(PROGRAM, new String[] {"-as_didupdatezip=true", "-as_updatedzips=Missing.jar", "srv", "db", "app"});
		assertEquals(output, 255, exitCode);
	}
}
