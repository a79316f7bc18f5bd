import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game core: settings, the run loop of the game screen, pause and keys, the worker threads,
 * and the number, drawing and image helpers that the sprites and line effects use.
 */
final class GameCore
{
    static LOTR app;
    static Thread[] threads = new Thread[4];
    static int workerIndex;
    static Object[] workerArgs;
    static SpriteLayer session;
    static int screenWidth;
    static int screenHeight;
    static int viewWidth;
    static Graphics graphics;
    /**
     * The last key pressed: 43 for the 5 key and FIRE, the key code for any other key, -1 for a
     * press that came too soon and 0 once the key is released.
     */
    static int lastKey;
    static boolean busy;
    static boolean resumable;
    static boolean textActive;
    static int keyRepeatDelay;
    static int platformMode;
    static boolean safeRequest;

    private static GameScreen screen;
    private static LineEffect[] effects;
    private static Hashtable images = new Hashtable();
    private static Random random = new Random();
    private static boolean paused;
    private static boolean stopped;
    private static int frame;

    /**
     * Reads KEY_REPEAT_DELAY and PLATFORM_MODE as numbers and SAFE_REQUEST as "true". A missing
     * or empty key gives 0 or false.
     */
    static void init(LOTR midlet)
    {
        keyRepeatDelay = readNumber("KEY_REPEAT_DELAY");
        platformMode = readNumber("PLATFORM_MODE");
        safeRequest = "true".equals(AppBootstrap.getConfig("SAFE_REQUEST"));
    }

    private static int readNumber(String key)
    {
        try
        {
            return Integer.parseInt(AppBootstrap.getConfig(key));
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Loads /scene.bin into session and makes the line effects. busy stays set meanwhile, so the
     * game screen skips its show and hide notices.
     */
    static void setup(boolean portraitOnly)
    {
        busy = true;
        AppBootstrap.landscape = portraitOnly;
        try
        {
            InputStream stream = "".getClass().getResourceAsStream("/scene.bin");
            session = new SpriteLayer(new DataInputStream(stream));
            stream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        effects = new LineEffect[5];
        for (int i = 0; i < effects.length; i++)
        {
            effects[i] = new LineEffect();
        }
        busy = false;
    }

    /**
     * Makes the game screen with its About, Help and Exit commands and starts its run loop.
     */
    static GameScreen createGameScreen()
    {
        screen = new GameScreen();
        resize(screen.getWidth(), screen.getHeight());
        screen.addCommand(new Command("关于", Command.SCREEN, 1));
        screen.addCommand(new Command("帮助", Command.HELP, 2));
        screen.addCommand(new Command("退出", Command.EXIT, 3));
        screen.setCommandListener(screen);
        new Thread(screen).start();
        return screen;
    }

    /**
     * Until shutdown, ticks the game unless it is paused or waits for the 5 key, then repaints.
     */
    static void runLoop()
    {
        while (!stopped)
        {
            if (!paused && !AppBootstrap.waitForKey) tick();
            screen.repaint();
            waitMillis(50);
        }
    }

    /**
     * Advances the frame, the layer and the line effects. A line effect that has not started or
     * has left the view starts again at a random place.
     */
    private static void tick()
    {
        frame++;
        if (session != null) session.update(frame);
        for (int i = 0; i < effects.length; i++)
        {
            LineEffect effect = effects[i];
            if (effect.frame < 0 || effect.originX >> 10 > viewWidth || effect.originY >> 10 > screenHeight)
            {
                effect.init(randomRange(0, viewWidth), randomRange(0, screenHeight));
            }
            else
            {
                effect.originX += effect.step;
                effect.originY += effect.depth;
                effect.frame++;
            }
        }
    }

    /**
     * Draws nothing else while AppBootstrap.drawSplash owns the frame; otherwise clears the
     * screen, then draws the layer and the line effects.
     */
    static void drawFrame(Graphics g)
    {
        graphics = g;
        if (AppBootstrap.drawSplash(g, screen.getWidth(), screen.getHeight())) return;
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (session != null) session.render();
        for (int i = 0; i < effects.length; i++)
        {
            if (effects[i].frame >= 0) effects[i].draw();
        }
    }

    static void endFrame()
    {
        graphics = null;
    }

    static void setPaused(boolean pause)
    {
        paused = pause;
    }

    /**
     * A resume after a pause waits for the 5 key before the game runs on.
     */
    static void resumeGame()
    {
        resumable = true;
        if (paused)
        {
            paused = false;
            AppBootstrap.waitForKey = true;
            lastKey = 0;
        }
    }

    static void resize(int width, int height)
    {
        screenWidth = width;
        screenHeight = height;
        viewWidth = width;
    }

    /**
     * A press reaches handleKeyAction as 43 for the 5 key and FIRE, as its key code otherwise. A
     * release clears lastKey.
     */
    static void setKeyState(int keyCode, boolean pressed)
    {
        if (!pressed)
        {
            lastKey = 0;
        }
        else if (keyCode == Canvas.KEY_NUM5 || screen.getGameAction(keyCode) == Canvas.FIRE)
        {
            handleKeyAction(43);
        }
        else
        {
            handleKeyAction(keyCode);
        }
    }

    static void handleKeyAction(int key)
    {
        lastKey = key;
        if (key == 43) AppBootstrap.waitForKey = false;
    }

    /**
     * About and Help show their text screen, which pauses the game; Exit ends the MIDlet.
     */
    static void handleCommand(Command command)
    {
        if (command.getCommandType() == Command.EXIT)
        {
            app.destroyApp(true);
            app.notifyDestroyed();
            return;
        }
        AppBootstrap.aboutMode = true;
        TextScreen.startIndex = command.getCommandType() == Command.HELP ? 1 : 0;
        AppBootstrap.startup(app);
    }

    static void shutdown()
    {
        stopped = true;
    }

    static void waitMillis(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Worker 2 requests the URL in workerArgs[0] and exits the MIDlet; worker 3 exits it after
     * 100 ms.
     */
    static void runWorker()
    {
        int index = workerIndex;
        Object[] args = workerArgs;
        if (index == 2)
        {
            try
            {
                app.platformRequest((String) args[0]);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            app.notifyDestroyed();
        }
        else if (index == 3)
        {
            waitMillis(100);
            app.notifyDestroyed();
        }
    }

    /**
     * log2 of value with 10 fraction bits, 0 for values below 1. Each squaring of the mantissa
     * yields one more fraction bit.
     */
    static int logScale(int value)
    {
        if (value < 1) return 0;
        int whole = 0;
        while (value >> whole > 1) whole++;
        long mantissa = ((long) value << 30) >> whole;
        int log = whole << 10;
        for (int bit = 512; bit > 0; bit >>= 1)
        {
            mantissa = mantissa * mantissa >> 30;
            if (mantissa >= 1L << 31)
            {
                mantissa >>= 1;
                log |= bit;
            }
        }
        return log;
    }

    static int scaleRatio(int a, int b)
    {
        return (int) (((long) a << 10) / b);
    }

    static int interpolate(int a, int b, int t)
    {
        return a + (int) (((long) b - a) * t / 1024);
    }

    static int scaleFixed(int value)
    {
        return value >> 10;
    }

    static int randomRange(int from, int to)
    {
        return from + random.nextInt(to - from);
    }

    static void setColor(int rgb)
    {
        graphics.setColor(rgb);
    }

    static void drawBar(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Loads /id.png once into the image cache and puts the metrics of the given cell into
     * Frame.metrics.
     */
    static Image loadFrame(int id, int cell)
    {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null)
        {
            try
            {
                image = Image.createImage("/" + id + ".png");
            }
            catch (Exception e)
            {
                throw new RuntimeException("/" + id + ".png: " + e);
            }
            images.put(key, image);
        }
        Frame.putMetrics(image, cell);
        return image;
    }
}
