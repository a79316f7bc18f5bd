import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts the MIDlet in MicroEmulator's headless device, as its JAD would, and reaches its classes
 * in the MIDlet's own class loader.
 */
public class Emulator
{
    private static ClassLoader loader;

    /**
     * jad holds the lines added to the JAD (Glu-Game-Type and the like); config, when not null, is
     * the /config.bin that the MIDlet reads in place of the shipped one.
     */
    public static void start(String jad, String config, String... deviceArgs) throws Exception
    {
        Path dir = Files.createTempDirectory("midlet");
        Files.write(dir.resolve("game.jad"), ("MIDlet-1: LOTR,,LOTR\nMIDlet-Name: LOTR\nMIDlet-Vendor: game\nMIDlet-Version: 1.0\n" + jad).getBytes("UTF-8"));
        String classPath = "target/classes";
        if (config != null)
        {
            Files.write(dir.resolve("config.bin"), config.getBytes("UTF-8"));
            classPath = dir + File.pathSeparator + classPath;
        }
        List<String> args = new ArrayList<>(Arrays.asList("--quiet", "--rms", "memory", "--appclasspath", classPath));
        args.addAll(Arrays.asList(deviceArgs));
        args.addAll(Arrays.asList("LOTR", "--propertiesjad", dir.resolve("game.jad").toString()));
        Headless.main(args.toArray(new String[0]));
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    public static MIDletAccess access()
    {
        return MIDletBridge.getMIDletAccess();
    }

    public static Class type(String name) throws Exception
    {
        return loader.loadClass(name);
    }

    private static Field field(Object target, String name) throws Exception
    {
        Class c = target instanceof String ? type((String) target) : target.getClass();
        while (true)
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
                if ((c = c.getSuperclass()) == null) throw e;
            }
        }
    }

    /**
     * target is a class name for a static field, else the object that holds it.
     */
    public static Object get(Object target, String name) throws Exception
    {
        return field(target, name).get(target instanceof String ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception
    {
        field(target, name).set(target instanceof String ? null : target, value);
    }

    /**
     * Calls the method of that name and argument count, static when target is a class name.
     */
    public static Object call(Object target, String name, Object... args) throws Exception
    {
        Class c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass())
        {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++)
            {
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length)
                {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Waits up to eight seconds for the condition.
     */
    public static boolean waitUntil(Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 160 && !condition.call(); i++)
        {
            Thread.sleep(50);
        }
        return condition.call();
    }

    /**
     * Waits for the display to show an instance of the named class and returns it.
     */
    public static Object shown(String name) throws Exception
    {
        assertTrue(name + " shown", waitUntil(() -> type(name).isInstance(current())));
        return current();
    }

    public static Object current()
    {
        return access().getDisplayAccess().getCurrent();
    }

    /**
     * Gives the resizable device another screen size and tells the display.
     */
    public static void resize(int width, int height)
    {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, width, height));
        access().getDisplayAccess().sizeChanged();
    }

    /**
     * Presses and releases the key on the device.
     */
    public static void key(int keyCode) throws Exception
    {
        access().getDisplayAccess().keyPressed(keyCode);
        access().getDisplayAccess().keyReleased(keyCode);
        settle();
    }

    /**
     * Waits until the display has handled the events queued so far, then runs the task on its
     * event thread.
     */
    public static void settle(Runnable task) throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        access().getDisplayAccess().getDisplay().callSerially(() ->
        {
            task.run();
            done.countDown();
        });
        done.await(2, TimeUnit.SECONDS);
    }

    public static void settle() throws Exception
    {
        settle(() -> {});
    }

    /**
     * Paints the current screen on the display's event thread into a new image of the given size.
     */
    public static Image paint(Graphics[] graphics, int width, int height) throws Exception
    {
        Image image = Image.createImage(width, height);
        graphics[0] = image.getGraphics();
        settle(() -> access().getDisplayAccess().paint(graphics[0]));
        return image;
    }
}
