// Uses the library as a caller would: the time strings, a Canadian game clock and a web page
// shown through the hosting browser (here the stand-in in stubs/).
import java.applet.Applet;
import java.net.URL;

import org.garbefen.go.Rules;
import org.garbefen.go.Timer;
import org.garbefen.stubs.AppletBrowser;
import org.garbefen.util.Defs;
import org.garbefen.util.Event;
import org.garbefen.util.EventListener;

public class Example
{
    @SuppressWarnings("removal")
    public static void main(String[] args) throws Exception
    {
        // Loads the same resource bundle that every test loads before using Defs or Timer.
        Defs.loadRes("org.garbefen.Res");
        // 3725 = 3600 + 120 + 5, which DefsTest expects to read 1:02:05.
        System.out.println("formatTime(3725) = " + Defs.formatTime(3725));
        System.out.println("parseTime(\"1:02:03\") = " + Defs.parseTime("1:02:03"));

        // Canadian: 2 s of main time, then 25 stones in 30 s
        Rules rules = new Rules();
        rules.setTimeSystem(Rules.TIME_CANADIAN);
        rules.setMainTime(2);
        rules.setByoYomiTime(30);
        rules.setByoYomiStones(25);
        final Timer timer = new Timer(rules);
        // e.type indexes this array: TimerTest records types 0, 1 and 2 for start, stop and set.
        final String[] names = { "START", "STOP", "SET" };
        timer.addListener(new EventListener() {
            public void handleEvent(Event e) {
                System.out.println(names[e.type] + " " + timer);
            }
        });
        timer.start();
        // The 3 s sleep outlasts the 2 s of main time, so the clock is already in its first stone
        // period when stopped.
        Thread.sleep(3000);
        timer.stop();
        System.out.println("clock " + timer);

        Applet applet = new Applet();
        // The AppletBrowser is the applet's stub, so "help.html" is resolved against its base URL
        // and handed to it.
        applet.setStub(new AppletBrowser(new URL("http://localhost/docs/")));
        Defs.setApplet(applet);
        // Prints false when no page could be handed on, as DefsTest shows for a missing applet.
        System.out.println("loadWebPage: " + Defs.loadWebPage("help.html", "_blank"));
    }
}
