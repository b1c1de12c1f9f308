package com.syrorio.jrunner;

import java.io.File;
import java.io.InputStream;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.SecureClassLoader;

/**
 * Loads classes and resources from the given jar files, searched in array order.
 */
public class LightClassLoader extends SecureClassLoader {
    File[] classpath;
    JarReader[] m_jars;
    private AccessControlContext acc;

    private static final boolean DEBUG=false; 

	public LightClassLoader(File[] files, ClassLoader parent) {
        super(parent);
        
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            // Only trusted code may create a class loader; this throws
            // a SecurityException otherwise.
            security.checkCreateClassLoader();
        }

        classpath = files;
        m_jars = new JarReader[files.length];

        for (int i = 0; i < files.length; i++) {
            m_jars[i] = new JarReader(files[i]);
        }

        acc = AccessController.getContext();
    }

    /**
	 * Builds a class loader that reads classes and resources from the given jar files.
	 */
    public LightClassLoader(File[] files) {
        // Without an explicit parent, the system class loader becomes the parent.
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkCreateClassLoader();
        }

        classpath = files;

        acc = AccessController.getContext();

        m_jars = new JarReader[files.length];
            
        for (int i=0; i<files.length; i++) {
            m_jars[i] = new JarReader(files[i]);
        }
    }

    public File[] getFiles(){
        return classpath;
    }

    protected Class findClass(String classname)
    throws ClassNotFoundException {
        try {
            Class cl;
            byte[] bclass = new byte[0];
            String path;
            try {
                // The inherited findClass always throws ClassNotFoundException, so lookup falls
                // through to the jars.
                cl=super.findClass(classname);
                // findClass will throw a ClassNotFoundException if it can't find
                // the class
                dp("Found "+ classname+" in the super class.");
            }
            catch ( ClassNotFoundException e ) {
                // Maps a class name to its entry, e.g. "a.b.C" becomes "a/b/C.class".
                path = classname.replace('.', '/').concat(".class");
                // The first jar holding the class wins, unlike resources, where the last jar wins.
                for (int i=0; i<m_jars.length; i++) {
                    bclass = m_jars[i].getResource(path);
                    if (bclass.length > 1)
                        break;
                }
                if (bclass.length > 1) {
                    dp("Loading "+ classname);
                    cl = super.defineClass(classname, bclass, 0, 
                                              bclass.length);
                }
                else {
                    // Rethrows the original exception when no jar holds the class.
                    throw e;
                }
            }
            return cl;
        }
		catch (Exception ex) {
            // Other exceptions become ClassNotFoundException; Errors from defineClass, such as
            // ClassFormatError, pass through unchanged.
            throw new ClassNotFoundException(ex.getMessage(),ex);
        }
    }

    /**
     * Does not consult the parent and returns null if no jar has the entry. Every jar is searched
     * and each match is read fully into memory.
     */
    public InputStream getResourceAsStream(String name) {
        InputStream in = null;
        InputStream temp = null;
        for (int i=0; i<m_jars.length; i++) {
            temp = m_jars[i].getResourceAsStream(name);
            // Since the jars are in the order of the classpath we don't
            // break here, so that resources in later jars override
            // those in earlier ones
			if(temp!=null)
				 {
					in = temp;
				 }
        }
        return in;
    }

    private void dp(String s){
        // DEBUG is false, so nothing is printed.
        if(DEBUG){
            System.out.println(s);
        }
    }
}
