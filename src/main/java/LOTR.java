/*
 * MIDlet entry point: its lifecycle callbacks delegate to AppBootstrap and GameCore, and the
 * MIDlet object itself is the Runnable for worker threads. startWorker stores the index and
 * arguments in GameCore fields before starting a thread whose run calls GameCore.runWorker.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class LOTR extends MIDlet implements Runnable
{
    public static GameScreen gameCanvas;
    private static Display   display;

    public final void initialize()
    {
        GameCore.app = this;
        display = Display.getDisplay(this);
        GameCore.setup(true);
        gameCanvas = GameCore.createGameScreen();
    }

    public void destroyApp(boolean unconditional)
    {
        GameCore.shutdown();
        GameCore.session = null;
    }

    public void pauseApp()
    {
        AppBootstrap.onPause();
    }

    public static void vibrate()
    {
        display.vibrate(800);
    }

    public void startApp()
    {
        AppBootstrap.startup(this);
    }

    public static void startWorker(int workerIndex, Object[] workerArgs)
    {
        GameCore.workerIndex = workerIndex;
        GameCore.workerArgs = workerArgs;
        // The thread runs GameCore.app, which initialize sets to this MIDlet.
        GameCore.threads[workerIndex] = new Thread(GameCore.app);
        GameCore.threads[workerIndex].start();
    }

    public void run()
    {
        GameCore.runWorker();
    }
}
