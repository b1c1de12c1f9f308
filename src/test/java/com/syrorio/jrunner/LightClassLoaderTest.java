/*
 * Each test writes one-entry jars into a temporary folder and builds a LightClassLoader over them
 * in a set order. Class entries reuse the compiled bytes of real program classes, read from this
 * test's own class path. The tests check lookup order, which differs for classes (first jar wins)
 * and resources (last jar wins). They also check that missing or non-zip files in the list are
 * skipped, and what happens when no jar holds a name.
 */
package com.syrorio.jrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LightClassLoader over small jars written here, with a null parent so the jars and not the class
 * path answer.
 */
public class LightClassLoaderTest
{
	private static final String CLASS = "com.syrorio.jrunner.AgsJ2eeClientWrapper";
	private static final String CLASS_ENTRY = "com/syrorio/jrunner/AgsJ2eeClientWrapper.class";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File jar(String name, String entry, byte[] bytes) throws Exception
	{
		File f = new File(tmp.getRoot(), name);
		JarOutputStream out = new JarOutputStream(new FileOutputStream(f));
		out.putNextEntry(new JarEntry(entry));
		out.write(bytes);
		out.close();
		return f;
	}

	private static byte[] read(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static byte[] compiled(String entry) throws Exception
	{
		// getResourceAsStream gives null when the entry is absent, and read would then fail with
		// NullPointerException.
		return read(LightClassLoaderTest.class.getClassLoader().getResourceAsStream(entry));
	}

	@Test
	public void classComesFromTheFirstJar() throws Exception
	{
		// the second jar holds another class under the same name, which would fail to define
		File first = jar("first.jar", CLASS_ENTRY, compiled(CLASS_ENTRY));
		File second = jar("second.jar", CLASS_ENTRY, compiled("com/syrorio/jrunner/JarReader.class"));
		LightClassLoader loader = new LightClassLoader(new File[] {first, second}, null);
		Class cls = loader.loadClass(CLASS);
		assertEquals(CLASS, cls.getName());
		// assertSame shows the class was defined by this loader, not found elsewhere.
		assertSame(loader, cls.getClassLoader());
	}

	@Test
	public void resourceComesFromTheLastJar() throws Exception
	{
		File first = jar("first.jar", "r.txt", "first".getBytes());
		File last = jar("last.jar", "r.txt", "last".getBytes());
		LightClassLoader loader = new LightClassLoader(new File[] {first, last}, null);
		// Both jars hold r.txt; reading "last" proves the later jar shadows the earlier one.
		assertEquals("last", new String(read(loader.getResourceAsStream("r.txt"))));
	}

	@Test
	public void missingAndUnreadableJarsArePassedOver() throws Exception
	{
		File notAJar = tmp.newFile("not.jar");
		FileWriter w = new FileWriter(notAJar);
		w.write("not a jar");
		w.close();
		File good = jar("good.jar", CLASS_ENTRY, compiled(CLASS_ENTRY));
		// A missing file and a non-zip file come ahead of the good jar, so loading succeeds only
		// if both are passed over.
		LightClassLoader loader = new LightClassLoader(new File[] {new File(tmp.getRoot(), "missing.jar"), notAJar, good}, null);
		assertSame(loader, loader.loadClass(CLASS).getClassLoader());
	}

	@Test(expected = ClassNotFoundException.class)
	public void nameNoJarHolds() throws Exception
	{
		File good = jar("good.jar", CLASS_ENTRY, compiled(CLASS_ENTRY));
		LightClassLoader loader = new LightClassLoader(new File[] {good}, null);
		// The null check runs first because the expected ClassNotFoundException from loadClass
		// ends the test.
		assertNull(loader.getResourceAsStream("missing.txt"));
		loader.loadClass("com.syrorio.jrunner.Missing");
	}
}
