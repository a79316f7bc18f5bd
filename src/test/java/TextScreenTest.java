/*
 * Starts the MIDlet in a test emulator and checks the paged text screen: in menu mode, set by
 * Glu-Game-Type, the About text comes up before play and keys step through it, and the game
 * screen's About and Help commands open the same screen. Each test reads private fields by name to
 * follow the line index and the mode flags.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * The text screens of menu mode and of the About and Help commands.
 */
public class TextScreenTest
{
    /**
     * Line the text screen stands at, read from TextScreen's lineIndex.
     */
    private static int line() throws Exception
    {
        return ((Integer) Emulator.get("TextScreen", "lineIndex")).intValue();
    }

    @Test
    public void menuModeStepsThroughTheTextThenPlays() throws Exception
    {
        // The escaped \n splits the About value into three lines.
        Emulator.start("Glu-Game-Type: 2\n", "ABOUT_TXT=一\\n二\\n三\n");
        Object text = Emulator.shown("TextScreen");
        assertArrayEquals(new String[] {"一", "二", "三"}, (String[]) Emulator.get(text, "lines"));
        // Key 8 steps forward and key 2 steps back; key 5 also steps forward.
        Emulator.key(Canvas.KEY_NUM8);
        assertEquals(1, line());
        Emulator.key(Canvas.KEY_NUM2);
        assertEquals(0, line());
        Emulator.key(Canvas.KEY_NUM5);
        Emulator.key(Canvas.KEY_NUM5);
        assertEquals(2, line());
        // Key 5 on the last line leaves the text and clears menuMode, so play starts.
        Emulator.key(Canvas.KEY_NUM5);
        Emulator.shown("GameScreen");
        assertFalse((Boolean) Emulator.get("AppBootstrap", "menuMode"));
    }

    @Test
    public void menuModeResumesWhereItStood() throws Exception
    {
        Emulator.start("Glu-Game-Type: 3\n", "ABOUT_TXT=一\\n二\\n三\n");
        Object text = Emulator.shown("TextScreen");
        Emulator.key(Canvas.KEY_NUM8);
        // A pause sets pendingReset; resuming shows the same screen object at the same line.
        Emulator.access().pauseApp();
        assertTrue((Boolean) Emulator.get("TextScreen", "pendingReset"));
        Emulator.access().startApp();
        Emulator.settle();
        assertSame(text, Emulator.current());
        assertEquals(1, line());
        // Once the last line is reached, a pause and resume ends on the game screen.
        Emulator.key(Canvas.KEY_NUM8);
        Emulator.access().pauseApp();
        Emulator.access().startApp();
        Emulator.shown("GameScreen");
    }

    @Test
    public void emptyTextLeavesAtOnce() throws Exception
    {
        // Without ABOUT_TXT the menu-mode text is empty, so play starts at once.
        Emulator.start("Glu-Game-Type: 2\n", "INSTRUCTIONS_TXT=一\n");
        Emulator.shown("GameScreen");
    }

    @Test
    public void commandsShowAboutAndHelpAndExit() throws Exception
    {
        Emulator.start("Glu-Game-Type: 0\n", "ABOUT_TXT=甲\nINSTRUCTIONS_TXT=乙\n");
        Object canvas = Emulator.shown("GameScreen");
        Vector commands = (Vector) Emulator.call(canvas, "getCommands");
        String[] labels = {"关于", "帮助", "退出"};
        String[] texts = {"甲", "乙"};
        for (int i = 0; i < 2; i++)
        {
            Command command = (Command) commands.elementAt(i);
            assertEquals(labels[i], command.getLabel());
            Emulator.access().getDisplayAccess().commandAction(command, (Canvas) canvas);
            Object text = Emulator.shown("TextScreen");
            assertEquals(texts[i], ((String[]) Emulator.get(text, "lines"))[0]);
            // Leaving the text returns to the game screen with waitForKey set; the second key 5
            // answers that wait before the next command.
            Emulator.key(Canvas.KEY_NUM5);
            Emulator.shown("GameScreen");
            assertTrue((Boolean) Emulator.get("AppBootstrap", "waitForKey"));
            Emulator.key(Canvas.KEY_NUM5);
        }
        Command exit = (Command) commands.elementAt(2);
        assertEquals(labels[2], exit.getLabel());
        Emulator.access().getDisplayAccess().commandAction(exit, (Canvas) canvas);
        // Exit drops the session and marks the core stopped.
        assertNull(Emulator.get("GameCore", "session"));
        assertTrue((Boolean) Emulator.get("GameCore", "stopped"));
    }

    @Test
    public void landscapeShowsTheWideLines() throws Exception
    {
        String line = new String(new char[100]).replace('\0', '一');
        Emulator.start("Glu-Game-Type: 2\n", "ABOUT_TXT=" + line + "\n", "--resizableDevice", "320", "240");
        Object text = Emulator.shown("TextScreen");
        assertTrue((Boolean) Emulator.get(text, "wide"));
        String[] lines = (String[]) Emulator.get(text, "lines");
        String[] wideLines = (String[]) Emulator.get(text, "wideLines");
        Font font = (Font) Emulator.get(text, "font");
        // On a 320 by 240 device each first line is as full as its width allows: lines for 320
        // pixels, wideLines for 240.
        assertTrue(font.stringWidth(lines[0]) <= 320 && font.stringWidth(lines[0] + "一") > 320);
        assertTrue(font.stringWidth(wideLines[0]) <= 240 && font.stringWidth(wideLines[0] + "一") > 240);
        // While wide, stepping past the end of lines keeps the screen shown.
        Emulator.set("TextScreen", "lineIndex", lines.length - 1);
        Emulator.key(Canvas.KEY_NUM5);
        assertEquals(lines.length, line());
        assertSame(text, Emulator.current());
    }
}
