/*
 * Starts the game, stops its run loop with GameCore.shutdown, then calls SpriteLayer.update and
 * GameCore.tick by hand, so the test chooses each frame number. It reads sprite rectangles, drawn
 * flags and cells by reflection, and paints the current screen into an image to check pixels of
 * the tiled sprites and the line effects. startStopped fills the static sprites array and is
 * called first by each test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The game screen's sprite layer from /scene.bin and its line effects, with the run loop stopped
 * so that each frame is chosen by the test.
 */
public class SceneTest
{
    private static Object[] sprites;

    private static void startStopped() throws Exception
    {
        Emulator.start("Glu-Game-Type: 0\n", null);
        Emulator.shown("GameScreen");
        // shutdown only sets stopped; the 200 ms sleep lets the loop finish its current 50 ms
        // pass, so it cannot tick behind the test.
        Emulator.call("GameCore", "shutdown");
        Thread.sleep(200);
        sprites = (Object[]) Emulator.get(Emulator.get("GameCore", "session"), "sprites");
    }

    /**
     * posX, posY, width, height and whether it is drawn.
     */
    private static String state(int sprite) throws Exception
    {
        Object state = Emulator.get(sprites[sprite], "state");
        return Emulator.get(state, "posX") + "," + Emulator.get(state, "posY") + " " + Emulator.get(state, "width") + "x"
                + Emulator.get(state, "height") + " " + Emulator.get(sprites[sprite], "drawable");
    }

    private static int cell(int sprite) throws Exception
    {
        // This is Frame.index, the cell that sprite 0's tiles draw.
        return (Integer) Emulator.get(Emulator.get(Emulator.get(sprites[sprite], "state"), "tiles"), "index");
    }

    @Test
    public void layerMovesBetweenItsKeys() throws Exception
    {
        startStopped();
        Object layer = Emulator.get("GameCore", "session");
        // Frame -1 comes before the layer's first key, so sprite 0 is not drawn.
        Emulator.call(layer, "update", -1);
        assertFalse((Boolean) Emulator.get(sprites[0], "drawable"));
        Emulator.call(layer, "update", 0);
        // On a 176 x 220 screen: the design rectangle 160 x 96 centred at 88,104 of 176 x 208.
        assertEquals("8,60 160x101 true", state(0));
        assertEquals("152,145 16x16 true", state(1));
        // At frame 60 both sprites have moved, and each updated flag is set again by update.
        Emulator.call(layer, "update", 60);
        assertEquals("48,85 80x50 true", state(0));
        assertEquals("56,83 32x32 true", state(1));
        assertTrue((Boolean) Emulator.get(sprites[1], "updated"));
        // At frame 90 the rectangle holds but the sprite is no longer drawn.
        Emulator.call(layer, "update", 90);
        assertEquals("48,85 80x50 false", state(0));
        // The expected cell for frames 0 to 6: cell 0 holds for two frames, and the sequence is
        // back at 0 by frame 5.
        int[] cells = {0, 0, 1, 2, 3, 0, 1};
        for (int frame = 0; frame < cells.length; frame++)
        {
            Emulator.call(layer, "update", frame);
            assertEquals("cell at frame " + frame, cells[frame], cell(0));
        }
    }

    @Test
    public void screenTilesEachSpriteInItsRectangle() throws Exception
    {
        startStopped();
        Emulator.call(Emulator.get("GameCore", "session"), "update", 60);
        Graphics[] g = new Graphics[1];
        Image image = Emulator.paint(g, 176, 220);
        int[] pixel = new int[1];
        // 60,90 lies inside sprite 0's rectangle at frame 60, which spans 48 to 128 across and 85
        // to 135 down.
        image.getRGB(pixel, 0, 1, 60, 90, 1, 1);
        assertEquals(0xF0F0F0, pixel[0] & 0xFFFFFF);
        image.getRGB(pixel, 0, 1, 50, 130, 1, 1);
        assertEquals(0xC82828, pixel[0] & 0xFFFFFF);
        // 140 is below that rectangle's bottom at 135, so the red must not be there.
        image.getRGB(pixel, 0, 1, 50, 140, 1, 1);
        assertNotEquals(0xC82828, pixel[0] & 0xFFFFFF);
        // After painting, the clip is still the full 176 x 220 screen.
        assertEquals(176, g[0].getClipWidth());
        assertEquals(220, g[0].getClipHeight());
    }

    @Test
    public void lineEffectsFallAndStartAgain() throws Exception
    {
        startStopped();
        Object[] effects = (Object[]) Emulator.get("GameCore", "effects");
        Object effect = effects[0];
        // An origin of 0,0 is inside the view, so the next tick moves the effect by step and depth
        // and counts one frame.
        Emulator.set(effect, "originX", 0);
        Emulator.set(effect, "originY", 0);
        int x = (Integer) Emulator.get(effect, "originX");
        int y = (Integer) Emulator.get(effect, "originY");
        int frame = (Integer) Emulator.get(effect, "frame");
        Emulator.call("GameCore", "tick");
        assertEquals(x + (Integer) Emulator.get(effect, "step"), Emulator.get(effect, "originX"));
        assertEquals(y + (Integer) Emulator.get(effect, "depth"), Emulator.get(effect, "originY"));
        assertEquals(frame + 1, Emulator.get(effect, "frame"));
        // 221 is past screenHeight 220, so the next tick starts the effect again at frame 0.
        Emulator.set(effect, "originY", 221 << 10);
        Emulator.call("GameCore", "tick");
        assertEquals(0, Emulator.get(effect, "frame"));
        // randomRange never reaches its upper bound, so the new y is at most 219.
        assertTrue((Integer) Emulator.get(effect, "originY") >> 10 < 220);

        Image image = Emulator.paint(new Graphics[1], 176, 220);
        int[] pixel = new int[1];
        boolean drawn = false;
        for (int i = 0; i < effects.length; i++)
        {
            int ex = (Integer) Emulator.get(effects[i], "originX") >> 10;
            int ey = (Integer) Emulator.get(effects[i], "originY") >> 10;
            // Effects whose origin is off the image are skipped; at least one effect drawn in view
            // must show its colorValue at its origin.
            if (ex < 0 || ex >= 176 || ey < 0 || ey >= 220) continue;
            image.getRGB(pixel, 0, 1, ex, ey, 1, 1);
            drawn |= (pixel[0] & 0xFFFFFF) == (Integer) Emulator.get(effects[i], "colorValue");
        }
        assertTrue(drawn);
    }
}
