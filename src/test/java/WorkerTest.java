/*
 * Exercises helpers that other code calls once the MIDlet runs: opening a URL under each
 * PLATFORM_MODE, the vibrate call, and an actor's parts and reset. The URL tests swap the
 * emulator's MicroEmulator for a proxy that logs platformRequest and notifyDestroyed and forwards
 * every other call. Comparing the log when openUrl returns with the log 300 ms later shows whether
 * the exit happens inside the call or afterwards.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Opening a URL in each platform mode, the worker threads, vibration and actors, called as the
 * program's other parts call them once the MIDlet has started.
 */
public class WorkerTest
{
    /**
     * Log as it stood when the latest openUrl call returned, before the 300 ms wait.
     */
    private static String atReturn;

    /**
     * Starts the MIDlet with the config and opens a URL; the emulator records each request and the
     * exit, answers each request with answer, or fails it. Returns what was recorded 300 ms on.
     */
    private static String openUrl(String config, boolean answer, boolean fail) throws Exception
    {
        Emulator.start("", config);
        MicroEmulator real = MIDletBridge.getMicroEmulator();
        StringBuffer calls = new StringBuffer();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(WorkerTest.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) ->
                {
                    if (method.getName().equals("platformRequest"))
                    {
                        calls.append("request " + args[0] + ";");
                        // A failing request throws instead of answering, to see how each mode
                        // copes.
                        if (fail) throw new IllegalStateException("refused");
                        // The answer is platformRequest's result, which in MIDP tells the MIDlet
                        // it must exit before the request is served.
                        return answer;
                    }
                    if (method.getName().equals("notifyDestroyed"))
                    {
                        calls.append("exit;");
                        return null;
                    }
                    return method.invoke(real, args);
                }));
        Emulator.call("GameScreen", "openUrl", MIDletBridge.getCurrentMIDlet(), "http://localhost/");
        atReturn = calls.toString();
        Thread.sleep(300);
        MIDletBridge.setMicroEmulator(real);
        return calls.toString();
    }

    @Test
    public void openUrlFollowsThePlatformMode() throws Exception
    {
        String both = "request http://localhost/;exit;";
        assertEquals(both, openUrl("PLATFORM_MODE=1\n", false, false));
        assertEquals(both, openUrl("PLATFORM_MODE=2\n", false, false));
        // In mode 2 the exit is already logged when openUrl returns; in mode 3 it comes only
        // afterwards.
        assertEquals(both, atReturn);
        assertEquals(both, openUrl("PLATFORM_MODE=3\n", false, false));
        assertEquals("request http://localhost/;", atReturn);
        // Mode 4 exits only when the platform answers true.
        assertEquals("request http://localhost/;", openUrl("PLATFORM_MODE=4\n", false, false));
        assertEquals(both, openUrl("PLATFORM_MODE=4\n", true, false));
        // With SAFE_REQUEST a refused request still leads to exit; without it there is no exit.
        assertEquals(both, openUrl("PLATFORM_MODE=0\nSAFE_REQUEST=true\n", false, true));
        assertEquals("request http://localhost/;", openUrl("PLATFORM_MODE=0\n", false, true));
    }

    @Test
    public void vibrateAsksTheDevice() throws Exception
    {
        Emulator.start("", null);
        Device real = DeviceFactory.getDevice();
        int[] vibrated = new int[1];
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(WorkerTest.class.getClassLoader(),
                new Class[] {Device.class}, (proxy, method, args) ->
                {
                    // The proxy records the duration passed to vibrate and still forwards the
                    // call.
                    if (method.getName().equals("vibrate")) vibrated[0] = (Integer) args[0];
                    return method.invoke(real, args);
                }));
        Emulator.call("LOTR", "vibrate");
        DeviceFactory.setDevice(real);
        // LOTR's vibrate asks the device for 800.
        assertEquals(800, vibrated[0]);
    }

    @Test
    public void actorKeepsItsPartsUntilReset() throws Exception
    {
        Emulator.start("", null);
        Constructor make = Emulator.type("ActorSprite").getDeclaredConstructor(int.class, int.class, int.class, int.class);
        make.setAccessible(true);
        // A first argument of 5 builds no parts; 31 builds four, each inactive with id 41.
        assertNull(Emulator.get(make.newInstance(5, 7, 10, 20), "parts"));
        Object actor = make.newInstance(31, 7, 10, 20);
        Object[] parts = (Object[]) Emulator.get(actor, "parts");
        assertEquals(4, parts.length);
        for (int i = 0; i < parts.length; i++)
        {
            assertFalse((Boolean) Emulator.get(parts[i], "active"));
            assertEquals(41, Emulator.get(parts[i], "id"));
        }
        // Fields are changed first so that reset's effect shows.
        Emulator.set(actor, "x", 99);
        Emulator.set(actor, "state", 3);
        Emulator.set(actor, "direction", 2);
        Emulator.call(actor, "reset");
        // Reset puts x and y back to the third and fourth constructor arguments, zeroes state and
        // direction, sets param from the second argument, and drops the parts.
        assertEquals("10 20 0 0 7", Emulator.get(actor, "x") + " " + Emulator.get(actor, "y") + " " + Emulator.get(actor, "state") + " "
                + Emulator.get(actor, "direction") + " " + Emulator.get(actor, "param"));
        assertNull(Emulator.get(actor, "parts"));
    }
}
