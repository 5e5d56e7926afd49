package org.garbefen.util;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ResourceBundle;

/**
 *  Global definitions: the applet, the resource bundle and string lookup helpers.
 */
public abstract class Defs
{
    // The one and only applet
    private static Applet applet = null;

    // Associated resource bundle
    private static ResourceBundle res = null;

    /**
     *  Loads the resource bundle.
     *  @param name     resource bundle name
     */
    public static void loadRes(String name)
    {
        // Replaces any bundle set earlier; getBundle throws MissingResourceException if the name
        // cannot be found.
        res = ResourceBundle.getBundle(name);
    }

    public static void setRes(ResourceBundle res)
    {
        Defs.res = res;
    }

    /**
     *  Sets the applet.
     *  @param myApplet     applet
     */
    public static void setApplet(Applet myApplet)
    {
        // The applet may be set only once. Setting the same applet again, or null, is allowed, and
        // null clears it so that a different applet can be set later.
        if (applet != null && applet != myApplet && myApplet != null) {
            throw new IllegalStateException("Setting applet twice");
        }
        applet = myApplet;
    }

    /**
     *  Causes the browser to load the specified URL, relative to the document base, in
     *  the given target.
     *
     *  @param  url     the URL, relative to the document base
     *  @param  target  the target name
     *  @return <code>true</code> if the <code>URL</code> was sent successfully
     */
    public final static boolean loadWebPage(String url, String target)
    {
        return loadWebPage(url, true, target);
    }

    /**
     *  Causes the browser to load the specified URL in the "_blank" window.
     *
     *  @param  url     the URL, possibly relative to the document base
     *  @param  relative <code>true</code> if the URL is relative to the document base,
     *                   otherwise <code>false</code>
     *  @return <code>true</code> if the <code>URL</code> was sent successfully
     */
    public final static boolean loadWebPage(String url, boolean relative)
    {
        return loadWebPage(url, relative, "_blank");
    }

    /**
     *  Causes the browser to load the specified URL, optionally overwriting the current
     *  page. The value of <code>target</code> determines which HTML frame the document set
     *  appears in.
     *
     *  @param  url     the location of the document set, which can be either absolute
     *                  or relative to the document base
     *  @param  relative <code>true</code> if the URL is relative to the document base,
     *                   otherwise <code>false</code>
     *  @param  target  the target name. The following reserved target names begin with
     *                  the underscore:
     *                  <dl>
     *                    <dt>_self
     *                    <dd> Load the URL into the current frame.
     *                    <dt>_parent
     *                    <dd> Load the URL into this frame's parent frame.
     *                    <dt>_top
     *                    <dd> Load the URL into whatever frame is at the top frame tree
     *                         level.
     *                    <dt>_blank
     *                    <dd> Load the URL into a new, unnamed top-level window.
     *                  </dl>
     *  @return <code>true</code> if the <code>URL</code> was sent successfully
     */
    public static boolean loadWebPage(String url, boolean relative, String target)
    {
        // Without an applet no browser is reachable, so the request is reported as not sent.
        if (applet == null)
        {
            return false;
        }
        try {
            if (relative) {
                // A relative url is resolved against the applet's document base, not the code
                // base.
                applet.getAppletContext().
                    showDocument(new URL(applet.getDocumentBase(), url), target);
            } else {
                applet.getAppletContext().showDocument(new URL(url), target);
            }
            // showDocument reports nothing back, so true only means the request was handed over,
            // not that the page loaded.
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     *  Looks up a string in a resource bundle.
     *  @param clazz class to get resources from
     *  @param key resource name
     *  @return the resource as a string
     */
    public final static String getString(Class clazz, String key)
    {
        // Keys are "package:key". For a class in org.garbefen.util and key "x" the lookup is
        // "org.garbefen.util:x". The bundle must be loaded first, and a missing key throws
        // MissingResourceException.
        return res.getString(getPkgName(clazz) + ":" + key);
    }

    /**
     *  Looks up a string in a resource bundle.
     *  @param obj object to get resources from
     *  @param key resource name
     *  @return the resource as a string
     */
    public final static String getString(Object obj, String key)
    {
        // The package comes from the object's runtime class, so a subclass in another package
        // looks under its own package.
        return res.getString(getPkgName(obj) + ":" + key);
    }

    /**
     *  Looks up a formatted string in a resource bundle.
     *  @param clazz class to get resources from
     *  @param key resource name
     *  @param value argument to format
     *  @return the formatted resource as a string
     */
    public final static String getString(Class clazz, String key, int value)
    {
        return getString(getPkgName(clazz), key, new Object[] { new Integer(value) });
    }

    /**
     *  Looks up a formatted string in a resource bundle.
     *  @param obj object to get resources from
     *  @param key resource name
     *  @param value argument to format
     *  @return the formatted resource as a string
     */
    public final static String getString(Object obj, String key, int value)
    {
        return getString(getPkgName(obj), key, new Object[] { new Integer(value) });
    }

    /**
     *  Looks up a formatted string in a resource bundle.
     *  @param clazz class to get resources from
     *  @param key resource name
     *  @param value argument to format
     *  @return the formatted resource as a string
     */
    public final static String getString(Class clazz, String key, float value)
    {
        return getString(getPkgName(clazz), key, new Object[] { new Float(value) });
    }

    /**
     *  Looks up a formatted string in a resource bundle.
     *  @param obj object to get resources from
     *  @param key resource name
     *  @param value argument to format
     *  @return the formatted resource as a string
     */
    public final static String getString(Object obj, String key, float value)
    {
        return getString(getPkgName(obj), key, new Object[] { new Float(value) });
    }

    /**
     *  Looks up a formatted string in a resource bundle.
     *  @param pkg package name to get resources from
     *  @param key resource name
     *  @param args arguments to format
     *  @return the formatted resource as a string
     */
    private final static String getString(String pkg, String key, Object[] args)
    {
        // The resource is a MessageFormat pattern, so its quotes and braces follow MessageFormat
        // rules.
        return MessageFormat
            .format(res.getString(pkg + ":" + key), args);
    }

    /**
     *  Looks up a formatted string in a resource bundle.
     *  @param clazz class to get resources from
     *  @param key resource name
     *  @param args arguments to format
     *  @return the formatted resource as a string
     */
    public final static String getString(Class clazz, String key, Object[] args)
    {
        return getString(getPkgName(clazz), key, args);
    }

    /**
     *  Looks up a formatted string in a resource bundle.
     *  @param obj object to get resources from
     *  @param key resource name
     *  @param args arguments to format
     *  @return the formatted resource as a string
     */
    public final static String getString(Object obj, String key, Object[] args)
    {
        return getString(getPkgName(obj), key, args);
    }

    public static String getString(Class clazz, String key, Object arg)
    {
        return getString(getPkgName(clazz), key, new Object[]{ arg });
    }

    public static String getString(Object obj, String key, Object arg)
    {
        return getString(getPkgName(obj), key, new Object[]{ arg });
    }

    /**
     *  Returns the one and only applet.
     *  @return the applet.
     */
    public final static Applet getApplet()
    {
        return applet;
    }

    /**
     *  Tests whether we're an application or an applet.
     *  @return true if application, false if applet.
     */
    public final static boolean isApp()
    {
        return (applet == null);
    }

    /**
     *  Formats a time in hours, minutes and seconds.
     *  @param time         time in seconds
     */
    public static String formatTime(int time)
    {
        // 3725 seconds gives the arguments 1, 2 and 5. Hours do not wrap at 24.
        return getString("org.garbefen.util",
            "nn:nn:nn",
            new Object[] {
                new Integer(time / 3600),
                new Integer((time / 60) % 60),
                new Integer(time % 60)
            });
    }

    /**
     *  Parses a time string.  Throws ParseException if it isn't a valid time.
     *  @param timeStr      time string, as hours:minutes:seconds or minutes:seconds
     *  @return int         time in seconds
     */
    public static int parseTime(String  timeStr) throws ParseException
    {
        try {
            // hours:minutes:seconds is tried first, and a ParseException falls back to
            // minutes:seconds.
            MessageFormat msgFormat = new MessageFormat(getString(Defs.class,
                "ParseHourMinSec"));

            Object fields[] = msgFormat.parse(timeStr);
            // "1:02:03" gives 3600 + 120 + 3 = 3723. The int arithmetic wraps silently on very
            // large hour counts.
            int time = ((Number) fields[0]).intValue() * 3600 +
                       ((Number) fields[1]).intValue() * 60 +
                       ((Number) fields[2]).intValue();
            return time;
        } catch(ParseException e) {
            MessageFormat msgFormat = new MessageFormat(getString(Defs.class,
                "ParseMinSec"));

            // A ParseException thrown here propagates to the caller.
            Object fields[] = msgFormat.parse(timeStr);
            int time = ((Number) fields[0]).intValue() * 60 +
                       ((Number) fields[1]).intValue();
            return (time);
        }
    }

    /**
     *  Gets the resource bundle.
     *  @return resource bundle
     */
    public static ResourceBundle getRes()
    {
        return res;
    }

    /**
     *  Gets the package name from a class.
     *  @param clazz class
     *  @return package name
     */
    public static String getPkgName(Class clazz)
    {
        String name = clazz.getName();
        // The class must be in a package. With no '.' lastIndexOf returns -1 and substring throws.
        return name.substring(0, name.lastIndexOf('.'));
    }

    /**
     *  Gets the package name from an object.
     *  @param obj object
     *  @return package name
     */
    public static String getPkgName(Object obj)
    {
        String name = obj.getClass().getName();
        return name.substring(0, name.lastIndexOf('.'));
    }
}
