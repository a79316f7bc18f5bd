/*
 * Full-screen canvas that forwards its platform callbacks to GameCore: key presses and releases,
 * painting, commands, visibility changes and its thread's run loop. Pointer and size-change events
 * are ignored. openUrl hands a URL to the platform in one of several ways chosen by
 * GameCore.platformMode.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable, CommandListener
{
    /**
     * -999 marks that no key press has been accepted yet.
     */
    private static long lastKeyTime = -999;

    public GameScreen()
    {
        setFullScreenMode(true);
    }

    public final void hideNotify()
    {
        // While GameCore.busy is set, visibility changes neither pause nor resume the game.
        if (!GameCore.busy) GameCore.setPaused(true);
    }

    public final void showNotify()
    {
        if (!GameCore.busy) GameCore.resumeGame();
    }

    public final void keyPressed(int keyCode)
    {
        // Presses within the delay of the last accepted one go to handleKeyAction(-1) instead of
        // setting key state. E.g. delay 200 ms: a press at 150 ms is dropped, one at 250 ms is
        // accepted.
        if (GameCore.keyRepeatDelay > 0)
        {
            if (lastKeyTime == -999 || System.currentTimeMillis() - lastKeyTime >= GameCore.keyRepeatDelay)
            {
                lastKeyTime = System.currentTimeMillis();
            }
            else
            {
                GameCore.handleKeyAction(-1);
                return;
            }
        }

        GameCore.setKeyState(keyCode, true);
    }

    public final void keyReleased(int keyCode)
    {
        GameCore.setKeyState(keyCode, false);
    }

    public final void pointerPressed(int x, int y)
    {
    }

    public final void pointerDragged(int x, int y)
    {
    }

    public final void pointerReleased(int x, int y)
    {
    }

    public final void sizeChanged(int width, int height)
    {
    }

    public static void openUrl(MIDlet midlet, String url)
    {
        try
        {
            // Modes 1 and 3 start worker threads 2 and 3; modes 2 and 4 exit after the request,
            // mode 4 only if platformRequest returns true; other modes request and exit, catching
            // request errors when safeRequest is set.
            if (GameCore.platformMode == 1)
            {
                LOTR.startWorker(2, new Object[]
                        {
                                url,
                        });
                return;
            }

            if (GameCore.platformMode == 2)
            {
                midlet.platformRequest(url);
                GameCore.waitMillis(100);
                midlet.notifyDestroyed();
                return;
            }

            if (GameCore.platformMode == 3)
            {
                LOTR.startWorker(3, null);
                midlet.platformRequest(url);
                return;
            }

            if (GameCore.platformMode == 4)
            {
                if (!midlet.platformRequest(url)) return;
                midlet.notifyDestroyed();
                return;
            }

            if (GameCore.safeRequest)
            {
                try
                {
                    midlet.platformRequest(url);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                midlet.platformRequest(url);
            }

            midlet.notifyDestroyed();
        }
        catch (Exception e)
        {
        }
    }

    public final void run()
    {
        GameCore.runLoop();
    }

    public final void paint(Graphics graphics)
    {
        GameCore.drawFrame(graphics);
        // endFrame runs after every paint.
        GameCore.endFrame();
    }


    public final void commandAction(Command command, Displayable displayable)
    {
        GameCore.handleCommand(command);
    }
}
