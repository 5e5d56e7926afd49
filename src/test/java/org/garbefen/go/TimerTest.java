/*
 * Runs Timer against real elapsed time with Thread.sleep, so the checks leave margins around the
 * sleeps. timer builds each clock from Rules with 30 s byo-yomi, 5 periods and 25 stones, varying
 * only the system and the main time. Recorder keeps the type of each event it receives, in order.
 */
package org.garbefen.go;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.garbefen.util.Defs;
import org.garbefen.util.Event;
import org.garbefen.util.EventListener;
import org.junit.BeforeClass;
import org.junit.Test;

public class TimerTest {
    @BeforeClass
    public static void loadRes() {
        Defs.loadRes("org.garbefen.Res");
    }

    private static Timer timer(int system, int mainTime) {
        Rules rules = new Rules();
        rules.setTimeSystem(system);
        rules.setMainTime(mainTime);
        rules.setByoYomiTime(30);
        rules.setByoYomiPeriods(5);
        rules.setByoYomiStones(25);
        return new Timer(rules);
    }

    private static class Recorder implements EventListener {
        final ArrayList types = new ArrayList();

        public void handleEvent(Event e) {
            types.add(Integer.valueOf(e.type));
        }
    }

    @Test
    public void absoluteTimeRunsOutAndEventsReachTheListeners() throws Exception {
        Timer t = timer(1, 1);
        // 1 s in the absolute system reads as 0:01.
        assertEquals("0:01", t.toString());
        Recorder a = new Recorder(), b = new Recorder();
        t.addListener(a);
        t.addListener(b);
        t.start();
        Thread.sleep(1200);
        // After sleeping 1.2 s on a 1 s clock, the test expects 0 rather than a negative number,
        // along with isOut.
        assertEquals(0, t.secsLeft());
        assertTrue(t.isOut());
        t.stop();
        t.removeListener(b);
        // 65 = 60 + 5 gives 1:05. b was removed first, so a sees start, stop and set (0, 1, 2)
        // while b sees only 0 and 1.
        t.set(65, -1);
        assertEquals("1:05", t.toString());
        assertEquals("[0, 1, 2]", a.types.toString());
        assertEquals("[0, 1]", b.types.toString());
    }

    @Test
    public void pauseChargesNoTime() throws Exception {
        Timer t = timer(1, 10);
        t.start();
        t.setPaused(true);
        // 600 ms pass while paused, and more than 9.8 s of the 10 must remain afterwards, so
        // paused time is not charged.
        Thread.sleep(600);
        t.setPaused(false);
        assertTrue(t.getTimeLeft() > 9.8);
    }

    @Test
    public void byoYomiStopGivesAPartlyUsedPeriodBack() throws Exception {
        Timer t = timer(Rules.TIME_BYOYOMI, 0);
        t.set(100, -1);
        t.start();
        Thread.sleep(300);
        t.stop();
        // The delta is 0, so none of the 300 ms spent may show in the result.
        assertEquals(120.0, t.getTimeLeft(), 0);
    }

    @Test
    public void canadianOverrunGoesIntoTheFirstStonePeriod() throws Exception {
        Timer t = timer(Rules.TIME_CANADIAN, 0);
        // 0.2 s of main time. After the 500 ms sleep the clock should be about 0.3 s into the
        // first 30 s stone period, so its time lies between 29 and 30, the pattern accepts either
        // rounding, and finalPeriod becomes true.
        t.set(0.2, -1);
        assertFalse(t.finalPeriod());
        t.start();
        Thread.sleep(500);
        double left = t.getTimeLeft();
        assertTrue("" + left, left > 29 && left < 30);
        assertTrue(t.toString(), t.toString().matches("0:(29|30)/25"));
        assertTrue(t.finalPeriod());
    }
}
