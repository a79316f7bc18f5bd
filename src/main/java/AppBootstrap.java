/*
 * Starts the MIDlet and routes between the game canvas and text screens, based on a game type read
 * from an application property. startup does one-time setup on its first call (config load,
 * GameCore.init, type parse, app.initialize) and then, on every call, picks what to show: a
 * TextScreen in menu or about mode, otherwise the game canvas with the game resumed. drawSplash
 * covers the screen with a landscape notice, a key prompt or a carrier splash and reports whether
 * the caller should stop there. Config values come from a key=value resource parsed once into a
 * table that getConfig reads.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppBootstrap
{
    /**
     * 0 when the property is missing or not a number; 1 and 4 enable the carrier splash, 4 adding
     * a logo phase first, and 2 and 3 start in menu mode.
     */
    private static int gameType = 0;
    private static boolean showCarrier = false;
    static boolean menuMode;
    static boolean aboutMode;
    private static boolean showLogo;
    /**
     * True while drawSplash has paused the game because the screen is wider than tall.
     */
    static boolean landscapeBlocked;
    static boolean waitForKey = false;
    static boolean landscape;
    private static Image carrierImage;
    /**
     * Counts splash calls; each call below the limit sleeps 500 ms, so a splash phase lasts five
     * calls with four sleeps.
     */
    private static int frameCounter;
    private static boolean firstRun = true;
    public static String aboutKey = "ABOUT_TXT";
    public static String instructionsKey = "INSTRUCTIONS_TXT";
    private static Hashtable config;

    static boolean isRunningGame()
    {
        return gameType == 2 || gameType == 3;
    }

    static boolean isActiveMode()
    {
        return gameType == 4 || gameType == 2 || gameType == 3;
    }

    static boolean hasSession()
    {
        return GameCore.session != null && (gameType == 2 || gameType == 4);
    }

    static boolean isType2Mode()
    {
        return gameType == 2;
    }

    /**
     * Returns true while the landscape notice or key prompt is shown or the carrier splash is
     * still running, and false once they are done.
     */
    static boolean drawSplash(Graphics graphics, int width, int height)
    {
        // Blocking triggers only on entering landscape outside menu mode, so setPaused runs once;
        // going back to portrait resumes the game and resizes it to the new width and height.
        if (landscape && width > height && !menuMode)
        {
            if (!landscapeBlocked)
            {
                landscapeBlocked = true;
                GameCore.setPaused(true);
            }
        }
        else if (landscapeBlocked)
        {
            landscapeBlocked = false;
            GameCore.resumeGame();
            GameCore.resize(width, height);
        }

        graphics.setClip(0, 0, width, height);
        // The same notice is also drawn during the logo phase.
        if (landscapeBlocked || showLogo)
        {
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("本游戏只适用于竖屏", width / 2, height / 2, Graphics.HCENTER | Graphics.TOP);
        }

        if (landscapeBlocked) return true;
        // While waitForKey is set, the prompt replaces everything until GameCore.lastKey equals
        // 43.
        if (waitForKey && GameCore.lastKey != 43)
        {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("按5键继续", width >> 1, height >> 1, Graphics.HCENTER | Graphics.TOP);
            return true;
        }

        if (!showCarrier) return false;

        if (!showLogo)
        {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, width, height);
            // Loaded on first use; a load failure is ignored and leaves the image null.
            if (carrierImage == null)
            {
                try
                {
                    carrierImage = Image.createImage("/carrier.png");
                }
                catch (Exception e)
                {
                }
            }
            graphics.drawImage(carrierImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
        }

        // For type 4 the first five calls end the logo phase; the next five end the carrier phase
        // and drop the image.
        if (frameCounter > 3)
        {
            frameCounter = 0;
            if (showLogo)
            {
                showLogo = false;
            }
            else
            {
                carrierImage = null;
                showCarrier = false;
            }
        }
        else
        {
            frameCounter++;
            try
            {
                Thread.sleep(500);
            }
            catch (Exception e)
            {
            }
        }

        return showCarrier;
    }

    /**
     * Called from startApp, so it runs at launch and on each resume; only the first call does
     * setup.
     */
    static void startup(LOTR app)
    {
        if (firstRun)
        {
            loadConfig(app);
            GameCore.init(app);

            // 检查是否有配置游戏类型
            String appProperty = app.getAppProperty("Glu-Game-Type");

            try
            {
                // A null property throws on trim and lands in the catch, giving type 0.
                gameType = Integer.parseInt(appProperty.trim());
            }
            catch (Exception e)
            {
                gameType = 0;
            }

            switch (gameType)
            {
                case 1:
                    showCarrier = true;
                    break;
                case 2:
                case 3:
                    menuMode = true;
                    break;
                case 4:
                    showCarrier = true;
                    showLogo = true;
                    break;
            }

            app.initialize();
            firstRun = false;
        }

        Display display = Display.getDisplay(app);
        if (menuMode)
        {
            if (TextScreen.current == null)
            {
                // The first call in menu mode only builds the text screen and returns without
                // showing it.
                TextScreen.current = new TextScreen(0, GameCore.screenWidth, GameCore.screenHeight, true);
                return;
            }

            if (!GameCore.resumable && TextScreen.pendingReset)
            {
                TextScreen.pendingReset = false;
            }

            // On the last line of either layout (wide or normal), the screen is advanced instead
            // of being shown again.
            if ((TextScreen.current.wide && TextScreen.current.wideLines != null && TextScreen.lineIndex >= TextScreen.current.wideLines.length - 1) ||
                    (!TextScreen.current.wide && TextScreen.current.lines != null && TextScreen.lineIndex >= TextScreen.current.lines.length - 1))
            {
                TextScreen.current.advance();
                return;
            }

            display.setCurrent(TextScreen.current);
        }
        else if (aboutMode)
        {
            TextScreen.pendingReset = false;
            if (TextScreen.current == null)
            {
                TextScreen.current = new TextScreen(TextScreen.startIndex, GameCore.screenWidth, GameCore.screenHeight, true);
                return;
            }
            display.setCurrent(TextScreen.current);
        }
        else
        {
            // Leaving the text modes drops the text screen and sets the canvas only if it is not
            // already current.
            TextScreen.current = null;
            if (display.getCurrent() != LOTR.gameCanvas)
                display.setCurrent(LOTR.gameCanvas);
            GameCore.resumeGame();
        }
    }

    /**
     * In game mode the game is paused; in menu or about mode the text screen is told it is hidden
     * unless GameCore.textActive is set.
     */
    static void onPause()
    {
        if (!aboutMode && !menuMode)
        {
            GameCore.setPaused(true);
        }
        else if (!GameCore.textActive)
        {
            TextScreen.current.hideNotify();
        }
    }

    /**
     * Parses key=value lines decoded as UTF-8. Lines starting with # and lines without '='
     * are ignored. Key and value are trimmed, so a CR before the newline is dropped. A later
     * duplicate key overwrites the earlier one. A missing file leaves an empty table.
     */
    private static void loadConfig(LOTR midlet)
    {

        String path = "/config.bin";
        config = new Hashtable();
        InputStream stream = null;
        ByteArrayOutputStream buffer = null;

        try
        {
            // The leading slash makes getResourceAsStream resolve the path from the root of the
            // class path.
            if ((stream = path.getClass().getResourceAsStream(path)) == null)
            {
                System.out.println(path + " is not found!");
                return;
            }

            buffer = new ByteArrayOutputStream();
            boolean eof = false;
            do
            {
                int ch;
                // At end of stream a newline is faked so a last line without a trailing
                // newline is still parsed. Splitting on the newline byte never cuts a multibyte
                // UTF-8 sequence.
                if ((ch = stream.read()) == -1)
                {
                    eof = true;
                    ch = '\n';
                }
                if (ch != '\n')
                {
                    buffer.write(ch);
                }
                else
                {
                    String line = new String(buffer.toByteArray(), "UTF-8").trim();
                    buffer.reset();
                    int sep;
                    if (!line.startsWith("#") && (sep = line.indexOf('=')) != -1)
                    {
                        String key = line.substring(0, sep).trim();
                        // A backslash followed by n in a value becomes a real newline.
                        String val = replaceAll(line.substring(sep + 1).trim(), "\\n", "\n");
                        config.put(key, val);
                    }
                }
            } while (!eof);
            stream.close();
            buffer.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
        finally
        {
            if (buffer != null)
            {
                try
                {
                    buffer.close();
                }
                catch (Exception e)
                {
                }
            }

            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Returns null only before loadConfig has run; a missing key gives an empty string, so callers
     * can't tell a missing key from an empty value.
     */
    public static String getConfig(String key)
    {
        if (config == null)
        {
            return null;
        }
        String value;
        if ((value = (String) config.get(key)) == null)
        {
            value = "";
        }
        return value;
    }

    /**
     * Finds all non-overlapping matches left to right first, then rebuilds the string in one pass;
     * the positions array is sized to the text length, which bounds the match count. E.g. a
     * backslash-n b backslash-n (length 6) matches at 1 and 4 and yields a, newline, b, newline.
     */
    private static String replaceAll(String text, String from, String to)
    {
        if (from.length() > text.length()) return text;
        if (to.equals(from)) return text;
        int[] positions = new int[text.length()];
        int count = 0;
        for (int pos = text.indexOf(from); pos >= 0; pos = text.indexOf(from, pos + from.length()))
        {
            positions[count++] = pos;
        }
        char[] chars = text.toCharArray();
        StringBuffer buffer = new StringBuffer(text.length());
        int last = 0;
        for (int n = 0; n < count; n++)
        {
            buffer.append(chars, last, positions[n] - last);
            buffer.append(to);
            last = positions[n] + from.length();
        }
        buffer.append(chars, last, chars.length - last);
        return buffer.toString();
    }
}
