/*
 * Reads single entries of one jar file into in-memory byte arrays. A jar that cannot be opened or
 * a missing entry yields an empty array rather than an exception, and getResourceAsStream turns
 * that empty result into null.
 */
package com.syrorio.jrunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

class JarReader {

    JarFile m_jar;
    File m_file;

    /**
     * If opening fails, m_jar stays null and every lookup returns an empty array.
     */
    JarReader (File f) {
        try {
            System.out.println("\n\nCreeating a new class loader for "+f+"\n\n");
            m_file = f;
            m_jar = new JarFile(f);
        } catch (IOException e) {
            m_jar = null;
        }
    }

    InputStream getResourceAsStream (String s) {
        byte[] b = getResource(s);
        // A present but zero-length entry is also reported as null.
        if (b.length == 0) {
            return null;
        }

        return new ByteArrayInputStream(b);
    }

    byte[] getResource (String name) {
        if (m_jar == null) {
            return new byte[0];
        }
        InputStream in = null;
        try {
            ZipEntry entry = m_jar.getEntry(name);
            if (entry == null) {
                return new byte[0];
            }
            in = m_jar.getInputStream(entry);
            if (in == null) {
                return new byte[0];
            }
            byte[] temp = new byte[1024];
            byte[] t;
            int current = 0;
            int count = 0;
            // Reads one byte at a time; the buffer grows by 1024 before a write once count reaches
            // length-1, so the 1024th byte (count 1023) is stored after growth to 2048.
            while ((current = in.read()) != - 1) {
                if (count >= temp.length-1) {
                    t = new byte[temp.length+1024];
                    System.arraycopy(temp,0,t,0,temp.length);
                    temp = t;
                }
                temp[count] = (byte)current;
                count++;
            }
            // Trims the result to exactly the bytes read.
            t = new byte[count];
            System.arraycopy(temp,0,t,0,t.length);

            in.close();                  
            return t;
        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            try { if (in != null) in.close(); } catch (IOException x) { }
            return new byte[0];
        }
    }
}
