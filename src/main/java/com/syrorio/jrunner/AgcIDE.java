/*
 * Starts the program behind an optional splash window: main checks the arguments for either
 * no-splash flag, otherwise builds the borderless window, then calls the application's main by
 * reflection with the same arguments. The constructor loads the image bytes from the classpath and
 * starts preparing the image, and imageUpdate, as its observer, centers and shows the window once
 * all bits arrive and then wakes the waiting thread through LOCK and m_imageDone. Only after that
 * is the window registered as a global window-event listener, so the next window opened elsewhere
 * closes it, as can hideSplashScreen.
 */
package com.syrorio.jrunner;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.lang.reflect.Method;

final class AgcIDE extends Window implements AWTEventListener { 
    /**
     * Guards m_imageDone and carries the wait/notify handshake between showSplashScreen and
     * imageUpdate.
     */
    private static Object LOCK = new Object();
    private static boolean m_imageDone = false; // set under LOCK by imageUpdate, so a notify before the wait is not lost
    private static final String SPLASH_IMAGE_16="com/syrorio/jrunner/Splash.jpg";
    private static final String SPLASH_IMAGE="com/syrorio/jrunner/Splash.jpg";
    private static final String APP_CLASSNAME="com.syrorio.jrunner.JRunner";
    private static final String SS_NOSPLASH="-AS_NOSPLASH";
    private static final String SS_NOSPLASH_OLD="-SS_NOSPLASH";
	private Image m_image;
	private Frame m_owner;
    /**
     * The single splash instance, set even when no image was found, so the static query and hide
     * methods act on it.
     */
    private static AgcIDE m_ide = null;
    private static final int INCR=100000; // initial image buffer size and growth step (100k)
    
    public static final void main(String argv[])
    {
        boolean nosplash = false;
        // Look for the no-splash options
        for (int i = 0; i < argv.length; ++i) {
            // Matching ignores case, and the flags stay in argv, so the application's main
            // receives them too.
            if (argv[i].equalsIgnoreCase(SS_NOSPLASH) ||
                argv[i].equalsIgnoreCase(SS_NOSPLASH_OLD)) {
                nosplash = true;
                break;
            }
        }

        if (!nosplash)
            showSplashScreen(argv);
        startApplication(argv);
    }

    private static final void showSplashScreen(String[] argv)
    {
        // The Frame is used as the owner of the containing window
        // So that we don't get an entry in the taskbar at the
        // bottom of it.
        Frame owner = new Frame();

        // Create and show the Splash Screen.
        AgcIDE splash = new AgcIDE(owner);
        m_ide = splash;

        // Bail if we couldn't find an image to display.
        if (m_ide.m_image == null)
            return;
        // Blocks until imageUpdate reports all bits or an abort; after an abort the listener is
        // still added although the window was never shown.
        try {
            synchronized (LOCK) {
                while (!m_imageDone)
                    LOCK.wait();
            }
            // Added only after the image is ready, so windows opened during the wait do not close
            // the splash.
            Toolkit.getDefaultToolkit().addAWTEventListener(splash, 
                                            AWTEvent.WINDOW_EVENT_MASK);
        }
        catch (Exception x) {
            x.printStackTrace();
            System.exit(0);
        }
    }

    private static final void startApplication(String[] argv)
    {
        try {
            // The class is found by name and its static main(String[]) invoked with the original
            // array; any failure, including an exception thrown from that main, prints the trace
            // and exits with status 1.
            Class cl = Class.forName(APP_CLASSNAME);
            Class[] sig = {argv.getClass()};  
            Object[] args = {argv};
            Method method = cl.getMethod("main", sig);
            method.invoke(null, args);
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

	private AgcIDE(Frame owner){
		super(owner);
		m_owner = owner;
        Cursor wc=Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        m_owner.setCursor(wc);
        setCursor(wc);
        enableEvents(AWTEvent.WINDOW_EVENT_MASK | 
                     AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
        setBackground(Color.black);
        // Chooses the image by bits per pixel of the default color model: 16 selects
        // SPLASH_IMAGE_16, every other depth SPLASH_IMAGE.
        int pixwid = Toolkit.getDefaultToolkit().getColorModel().getPixelSize ();
        switch (pixwid) {
        case 8:
            m_image = getImage(SPLASH_IMAGE);
            break;
        case 16:
			m_image = getImage(SPLASH_IMAGE_16);
			break;
        default:
            m_image = getImage(SPLASH_IMAGE);
            break;
        }

        if (m_image == null)
            return;
        // Starts preparing the image with this window as observer, so imageUpdate receives the
        // progress callbacks.
        prepareImage(m_image, this);
	  }
      
      /** 
       * Closes the splash screen as soon as another window is opened.
       */ 
      public void eventDispatched(AWTEvent evt)
      {
        // Events from the splash itself are ignored so its own opening cannot close it; any other
        // window's WINDOW_OPENED does.
        if (evt instanceof WindowEvent && evt.getSource() != this) {
            WindowEvent we = (WindowEvent) evt;
            if (we.getID() == WindowEvent.WINDOW_OPENED)
                close();
        }
      }

      public static final boolean isSplashScreenShowing()
      {
        if (m_ide != null)
            return m_ide.isShowing(); 
        return false;
      }
      
      public static final void hideSplashScreen()
      {
        // When no image was found the window was never shown, yet close still removes the listener
        // and disposes both windows.
        if (m_ide != null)
            m_ide.close();
      }

	  private void close(){
        Toolkit.getDefaultToolkit().removeAWTEventListener(this);
        hide(); 
        dispose();
        m_owner.dispose();
      }

      private Image getImage(String imagename)
      {
        try {
          InputStream in = 
              ClassLoader.getSystemResourceAsStream(imagename);
          if (in == null)
              return null;
          int total=0;
          // The buffer starts at INCR bytes and grows by INCR whenever full: a 250000-byte image
          // grows it twice, to 300000, and createImage uses only the first total bytes.
          int size=INCR;
          byte[] bytes=new byte[size];
          try {
            for (;;) {
              int got=in.read(bytes,total,size-total);
              if (got==-1) {
                  return Toolkit.getDefaultToolkit().createImage(bytes,0,total);
                }
              total+=got;
              if (total==size) {
                    byte[] ob=bytes;
                    size+=INCR;
                    bytes=new byte[size];
                    System.arraycopy(ob,0,bytes,0,total);
                }
              }
            }
            finally {
              // The stream is closed on both a normal return and an exception; any failure yields
              // null, and the constructor then skips the splash.
              in.close();			  
          }
        }
        catch (Exception x) {
            x.printStackTrace();
            return null;
          }
      }
	  private final int IMG_SIZE=3;
	  private int m_obsvcount=0;
	  public boolean imageUpdate(Image img,
								 int flags,
								 int x,int y,
								 int w,int h)
	  {
        // An aborted load still releases the waiting thread; returning false stops further
        // updates.
        if ((flags & ABORT) != 0) {
          synchronized (LOCK) {
            m_imageDone = true;
            LOCK.notify();
		  }
          return false;
        }
        m_obsvcount++;
          // Once every pixel is available the window takes the image's size and is centered: a
          // 400x300 image on a 1920x1080 screen sits at (760, 390).
          if ((flags & ALLBITS) != 0) {
                Dimension screenSize = 
                    Toolkit.getDefaultToolkit().getScreenSize();	
                int fw = img.getWidth (null);
                int fh = img.getHeight(null);
                int fx = (screenSize.width - fw) / 2;
                int fy = (screenSize.height - fh) / 2;
                setBounds (fx, fy, fw, fh);
                setVisible(true);
                synchronized (LOCK) {
                    m_imageDone = true;
                    LOCK.notify();
				}
                  return false;
              }
          // True asks for more updates while the image is still partial.
          return true;
        }

      public void paint(Graphics g)
      {
	    // Bounds match the image size, so the image fills the window from the origin.
	    g.drawImage(m_image,0,0,this);
      }

      
	}
