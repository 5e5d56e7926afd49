// Stand-in for the web browser that hosts an applet, which no machine here has: it gives an
// applet its document base and prints and keeps each page it is asked to show. The members that
// Applet and Defs do not call do nothing.
package org.garbefen.stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

public class AppletBrowser
    implements AppletStub, AppletContext
{
    private final URL documentBase;

    // The last page asked for, and its target
    public URL lastUrl = null;
    public String lastTarget = null;

    public AppletBrowser(URL documentBase)
    {
        this.documentBase = documentBase;
    }

    /**
     * Only prints and records the request; unlike a real browser, it never loads or shows the
     * page, whatever the target.
     */
    public void showDocument(URL url, String target)
    {
        System.out.println("showDocument " + url + " " + target);
        lastUrl = url;
        lastTarget = target;
    }

    public void showDocument(URL url)
    {
        showDocument(url, "_self");
    }

    public URL getDocumentBase()
    {
        return documentBase;
    }

    public URL getCodeBase()
    {
        // Always gives the document base here, whereas a browser gives the location the applet's
        // code came from, which can differ.
        return documentBase;
    }

    public AppletContext getAppletContext()
    {
        return this;
    }

    public boolean isActive()
    {
        return true;
    }

    public String getParameter(String name)
    {
        return null;
    }

    public void appletResize(int width, int height)
    {}

    public AudioClip getAudioClip(URL url)
    {
        return null;
    }

    public Image getImage(URL url)
    {
        return null;
    }

    public Applet getApplet(String name)
    {
        return null;
    }

    public Enumeration<Applet> getApplets()
    {
        return Collections.emptyEnumeration();
    }

    public void showStatus(String status)
    {}

    public void setStream(String key, InputStream stream)
    {}

    public InputStream getStream(String key)
    {
        return null;
    }

    public Iterator<String> getStreamKeys()
    {
        return Collections.emptyIterator();
    }
}
