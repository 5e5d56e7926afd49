/*
 * Checks Defs' static time-string helpers and its routing of web pages through an applet's stub.
 * Defs holds a single applet as static state, so the page test clears it first and again in
 * finally, keeping other tests from seeing it.
 */
package org.garbefen.util;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.net.URL;
import java.text.ParseException;

import org.garbefen.stubs.AppletBrowser;
import org.junit.BeforeClass;
import org.junit.Test;

public class DefsTest {
    @BeforeClass
    public static void loadRes() {
        Defs.loadRes("org.garbefen.Res");
    }

    @Test
    public void timeStrings() throws Exception {
        // 3725 = 3600 + 120 + 5, giving 1:02:05.
        assertEquals("1:02:05", Defs.formatTime(3725));
        assertEquals(3723, Defs.parseTime("1:02:03"));
        // Two fields read as minutes and seconds: 5 * 60 + 30 = 330.
        assertEquals(330, Defs.parseTime("5:30"));
        try {
            // Text that is not a time throws ParseException rather than returning a value.
            Defs.parseTime("half past");
            fail();
        } catch (ParseException e) {}
    }

    private static Applet applet(AppletBrowser browser) {
        Applet applet = new Applet();
        applet.setStub(browser);
        return applet;
    }

    @Test
    public void loadWebPageGoesThroughTheHostingBrowser() throws Exception {
        Defs.setApplet(null);
        // With no applet set, loadWebPage does nothing and returns false.
        assertFalse(Defs.loadWebPage("help.html", "_blank"));

        AppletBrowser browser = new AppletBrowser(new URL("http://localhost/docs/index.html"));
        Applet applet = applet(browser);
        Defs.setApplet(applet);
        try {
            assertTrue(Defs.loadWebPage("help.html", "_blank"));
            // The relative name is resolved against the AppletBrowser's base, replacing
            // index.html, and the target is passed on unchanged.
            assertEquals("http://localhost/docs/help.html", browser.lastUrl.toString());
            assertEquals("_blank", browser.lastTarget);
            assertTrue(Defs.loadWebPage("http://localhost/other.html", false));
            assertEquals("http://localhost/other.html", browser.lastUrl.toString());
            // An unknown scheme returns false and lastUrl stays at the previous page, so nothing
            // reached the browser.
            assertFalse(Defs.loadWebPage("nosuch://page", false, "_top"));
            assertEquals("http://localhost/other.html", browser.lastUrl.toString());
            try {
                // Setting a second applet while one is held throws IllegalStateException. Setting
                // null, as finally does, clears it.
                Defs.setApplet(applet(browser));
                fail();
            } catch (IllegalStateException e) {}
        } finally {
            Defs.setApplet(null);
        }
    }
}
