/*
 * Drives the MIDlet through Emulator, with a fresh headless device for each start, and reads the
 * core's static fields by reflection. The tests cover the first screens picked by the JAD game
 * type, config values reaching GameCore, the wait for the 5 key after a resume, the portrait rule
 * on a resizable device, key codes with their repeat delay, and the end of the run loop on
 * destroy. Progress is measured by GameCore.frame, which only tick raises, so a frame that holds
 * still means the loop is paused, waiting or stopped.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The MIDlet's start, settings, pause, portrait rule, keys and end.
 */
public class LaunchTest
{
    private static void lastKey(int expected) throws Exception
    {
        // expected is boxed to an Integer, so equals compares it with the boxed field value.
        assertTrue(Emulator.waitUntil(() -> Emulator.get("GameCore", "lastKey").equals(expected)));
    }

    private static int frame() throws Exception
    {
        return ((Integer) Emulator.get("GameCore", "frame")).intValue();
    }

    /**
     * True when the game advances no more within 300 ms.
     */
    private static boolean stands() throws Exception
    {
        // The run loop sleeps 50 ms per pass, so a running game would tick several times within
        // the 300 ms.
        int before = frame();
        Thread.sleep(300);
        return frame() == before;
    }

    @Test
    public void gameTypePicksTheFirstScreens() throws Exception
    {
        // Game type 0 shows the game screen at once, the same object as LOTR.gameCanvas, with no
        // carrier screen.
        Emulator.start("Glu-Game-Type: 0\n", null);
        assertSame(Emulator.get("LOTR", "gameCanvas"), Emulator.shown("GameScreen"));
        assertFalse((Boolean) Emulator.get("AppBootstrap", "showCarrier"));

        // The clock starts before the second start, so the last check proves the carrier screen
        // lasted at least 2000 ms.
        long start = System.currentTimeMillis();
        Emulator.start("Glu-Game-Type: 1\n", null);
        Emulator.shown("GameScreen");
        assertTrue((Boolean) Emulator.get("AppBootstrap", "showCarrier"));
        assertTrue(Emulator.waitUntil(() -> !(Boolean) Emulator.get("AppBootstrap", "showCarrier")));
        assertTrue(System.currentTimeMillis() - start >= 2000);

        // Type 4 shows the logo first, and the carrier screen only after the logo is gone.
        Emulator.start("Glu-Game-Type: 4\n", null);
        assertTrue((Boolean) Emulator.get("AppBootstrap", "showLogo"));
        assertTrue(Emulator.waitUntil(() -> !(Boolean) Emulator.get("AppBootstrap", "showLogo")));
        assertTrue((Boolean) Emulator.get("AppBootstrap", "showCarrier"));
        assertTrue(Emulator.waitUntil(() -> !(Boolean) Emulator.get("AppBootstrap", "showCarrier")));
    }

    @Test
    public void settingsReachTheCore() throws Exception
    {
        // A comment, spaces and a CR around a pair, and a later duplicate that wins.
        Emulator.start("", "#KEY_REPEAT_DELAY=9\n KEY_REPEAT_DELAY = 300 \r\nPLATFORM_MODE=1\nPLATFORM_MODE=3\n");
        assertEquals(300, Emulator.get("GameCore", "keyRepeatDelay"));
        assertEquals(3, Emulator.get("GameCore", "platformMode"));
        // SAFE_REQUEST is absent from this config, so init leaves it false.
        assertEquals(false, Emulator.get("GameCore", "safeRequest"));
    }

    @Test
    public void resumeWaitsForFive() throws Exception
    {
        Emulator.start("Glu-Game-Type: 0\n", null);
        // The game must have ticked a few times before the pause, or stands could pass without the
        // loop ever running.
        assertTrue(Emulator.waitUntil(() -> frame() > 3));
        Emulator.access().pauseApp();
        assertTrue(stands());
        int paused = frame();
        // After a pause, resumeGame sets waitForKey, and runLoop skips tick while it is set.
        Emulator.access().startApp();
        assertTrue((Boolean) Emulator.get("AppBootstrap", "waitForKey"));
        assertTrue(stands());
        // The 5 key reaches handleKeyAction as 43, which clears waitForKey.
        Emulator.key(Canvas.KEY_NUM5);
        assertFalse((Boolean) Emulator.get("AppBootstrap", "waitForKey"));
        assertTrue(Emulator.waitUntil(() -> frame() > paused));
        // A bound of paused + 20 shows that the count did not run on through the pause and the
        // wait.
        assertTrue(frame() < paused + 20);
    }

    @Test
    public void landscapePausesUntilPortrait() throws Exception
    {
        Emulator.start("Glu-Game-Type: 0\n", null, "--resizableDevice", "176", "220");
        Emulator.shown("GameScreen");
        // A landscape size sets landscapeBlocked, and the game then stands.
        Emulator.resize(220, 176);
        assertTrue(Emulator.waitUntil(() -> (Boolean) Emulator.get("AppBootstrap", "landscapeBlocked")));
        assertTrue(stands());
        // Going back to portrait clears the block and passes the new size through GameCore.resize.
        Emulator.resize(200, 240);
        assertTrue(Emulator.waitUntil(() -> !(Boolean) Emulator.get("AppBootstrap", "landscapeBlocked")));
        assertEquals(200, Emulator.get("GameCore", "screenWidth"));
        assertEquals(240, Emulator.get("GameCore", "screenHeight"));
    }

    @Test
    public void keysReachTheCoreUnlessTooSoon() throws Exception
    {
        Emulator.start("Glu-Game-Type: 0\n", "KEY_REPEAT_DELAY=300\n");
        Object canvas = Emulator.shown("GameScreen");
        Emulator.access().getDisplayAccess().keyPressed(Canvas.KEY_NUM5);
        lastKey(43);
        Emulator.access().getDisplayAccess().keyReleased(Canvas.KEY_NUM5);
        lastKey(0);
        // This press of 1 comes within 300 ms of the 5 key, so it is too soon and lastKey becomes
        // -1.
        Emulator.access().getDisplayAccess().keyPressed(Canvas.KEY_NUM1);
        lastKey(-1);
        // After 350 ms, more than the 300 ms delay, the same key is taken as its own code.
        Thread.sleep(350);
        Emulator.access().getDisplayAccess().keyPressed(Canvas.KEY_NUM1);
        lastKey(Canvas.KEY_NUM1);
        Thread.sleep(350);
        // FIRE maps to 43, like the 5 key.
        Emulator.access().getDisplayAccess().keyPressed(((Canvas) canvas).getKeyCode(Canvas.FIRE));
        lastKey(43);
    }

    @Test
    public void destroyEndsTheLoop() throws Exception
    {
        Emulator.start("Glu-Game-Type: 0\n", null);
        assertTrue(Emulator.waitUntil(() -> frame() > 0));
        // destroyApp clears session; after 100 ms the loop has ended, so frame stays put.
        Emulator.access().destroyApp(true);
        assertNull(Emulator.get("GameCore", "session"));
        Thread.sleep(100);
        assertTrue(stands());
    }
}
