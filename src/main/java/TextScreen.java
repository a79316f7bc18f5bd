import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen text of the config, shown a line at a time from lineIndex down. lines are wrapped
 * to the width it was made with, wideLines to its height, for the other orientation.
 */
final class TextScreen extends Canvas
{
    static TextScreen current;
    static boolean pendingReset;
    static int lineIndex;
    static int startIndex;
    boolean wide;
    String[] lines;
    String[] wideLines;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Text 0 is the about text, 1 the instructions.
     */
    TextScreen(int textIndex, int width, int height, boolean show)
    {
        setFullScreenMode(true);
        String text = AppBootstrap.getConfig(textIndex == 0 ? AppBootstrap.aboutKey : AppBootstrap.instructionsKey);
        lines = wrap(text, width);
        wideLines = wrap(text, height);
        wide = width > height;
        lineIndex = 0;
        if (show) Display.getDisplay(GameCore.app).setCurrent(this);
    }

    /**
     * Splits the text at its line breaks and wherever the next character would pass width.
     */
    private String[] wrap(String text, int width)
    {
        Vector wrapped = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == '\n')
            {
                wrapped.addElement(text.substring(start, i));
                start = i + 1;
            }
            else if (i > start && font.substringWidth(text, start, i + 1 - start) > width)
            {
                wrapped.addElement(text.substring(start, i));
                start = i;
            }
        }
        if (start < text.length()) wrapped.addElement(text.substring(start));
        String[] result = new String[wrapped.size()];
        wrapped.copyInto(result);
        return result;
    }

    private String[] shownLines()
    {
        return wide ? wideLines : lines;
    }

    /**
     * Leaves text mode and shows the game.
     */
    void advance()
    {
        AppBootstrap.menuMode = false;
        AppBootstrap.aboutMode = false;
        AppBootstrap.startup(GameCore.app);
    }

    public void hideNotify()
    {
        pendingReset = true;
    }

    /**
     * Starts from line 0 when hidden before with pendingReset still set; a text without lines
     * leaves at once.
     */
    protected void showNotify()
    {
        if (pendingReset)
        {
            pendingReset = false;
            lineIndex = 0;
        }
        if (shownLines().length == 0) advance();
    }

    protected void sizeChanged(int width, int height)
    {
        wide = width > height;
        repaint();
    }

    /**
     * Down, 8, 5 and FIRE move to the next line, or leave on the last one; up and 2 go back.
     */
    protected void keyPressed(int keyCode)
    {
        int action = getGameAction(keyCode);
        if (keyCode == KEY_NUM2 || action == UP)
        {
            if (lineIndex > 0) lineIndex--;
        }
        else if (keyCode == KEY_NUM8 || keyCode == KEY_NUM5 || action == DOWN || action == FIRE)
        {
            if (lineIndex >= shownLines().length - 1)
            {
                advance();
                return;
            }
            lineIndex++;
        }
        repaint();
    }

    protected void paint(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.setFont(font);
        String[] shown = shownLines();
        for (int i = lineIndex, y = 0; i < shown.length && y < getHeight(); i++, y += font.getHeight())
        {
            g.drawString(shown[i], 0, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
