/*
 * Base class for sprites in a SpriteLayer: each reads an anchor index from the stream and places
 * itself relative to that anchor sprite or, with no anchor, relative to the screen scaled from the
 * layer's size. Subclasses supply offsets and size through the four getters, which default to
 * zero. updateFrame updates the anchor first, doing so only while updated is false. findSegment
 * and interpolate use static lowIndex and highIndex, so those values last only until the next
 * findSegment call by any sprite.
 */
import java.io.DataInputStream;

class Sprite
{
    protected SpriteLayer layer;
    protected short  layerIndex;// Sprite index in SpriteLayer;
    public boolean updated;
    protected static int lowIndex,highIndex;

    public Sprite(SpriteLayer layer, DataInputStream stream)
    {
        try
        {
            this.layer = layer;
            layerIndex = (short) stream.readUnsignedByte();
            // 0xff in the stream means no anchor and is stored as -1.
            if (layerIndex == 0xff) layerIndex = -1;
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    public void render()
    {
    }

    /**
     * Bits of posX: 0x20 adds the anchor width or, unanchored, scales start from layer to screen
     * width; 8 right-aligns by w; 4 centers, and when anchored it ignores start and bit 0x20. E.g.
     * anchor left 10, width 100, w 20, bit 4: 10 + 40 = 50.
     */
    protected final int adjustX(int posX, int start, int w)
    {
        if (layerIndex != -1)
        {
            Sprite anchor = layer.sprites[layerIndex];
            if ((posX & 0x20) != 0) start += anchor.getWidth();
            start += anchor.getLeftOffset();
            if ((posX & 8) != 0)
            {
                start -= w;
            }
            else if ((posX & 4) != 0)
            {
                start = anchor.getLeftOffset() + (anchor.getWidth() - w >> 1);
            }
        }
        else
        {
            if ((posX & 0x20) != 0) start = GameCore.screenWidth * start / layer.width;
            if ((posX & 4) != 0)
            {
                start -= w >> 1;
            }
            else if ((posX & 8) != 0)
            {
                start -= w;
            }
        }
        return start;
    }

    /**
     * Same scheme with bits 0x10, 2 (bottom-align) and 1 (center); anchored centering keeps start
     * here. E.g. unanchored, screen height 320, layer 160, start 50, bits 0x10 and 1, h 20: 100 -
     * 10 = 90.
     */
    protected final int adjustY(int posY, int start, int h)
    {
        if (layerIndex != -1)
        {
            Sprite anchor = layer.sprites[layerIndex];
            if ((posY & 0x10) != 0) start += anchor.getHeight();
            start += anchor.getTopOffset();
            if ((posY & 2) != 0)
            {
                start -= h;
            }
            else if ((posY & 1) != 0)
            {
                start -= h >> 1;
            }
        }
        else
        {
            if ((posY & 0x10) != 0) start = GameCore.screenHeight * start / layer.height;
            if ((posY & 1) != 0)
            {
                start -= h >> 1;
            }
            else if ((posY & 2) != 0)
            {
                start -= h;
            }
        }
        return start;
    }

    protected final int scaleX(int pos, int width)
    {
        return scaleXBy(pos, width, 1024);
    }

    /**
     * Bit 0x80 scales width from layer to screen (screen 240, layer 120, width 30 gives 60);
     * otherwise width is multiplied by factor/1024.
     */
    protected final int scaleXBy(int pos, int width, int factor)
    {
        return (pos & 0x80) != 0 ? GameCore.screenWidth * width / layer.width : (factor * width >> 10);
    }

    protected final int scaleY(int pos, int height)
    {
        return scaleYBy(pos, height, 1024);
    }

    protected final int scaleYBy(int pos, int height, int factor)
    {
        return (pos & 0x40) != 0 ? GameCore.screenHeight * height / layer.height : (factor * height >> 10);
    }

    protected int getLeftOffset() { return 0; }

    protected int getTopOffset() { return 0; }

    protected int getWidth() { return 0; }

    protected int getHeight() { return 0; }


    public void updateFrame(int frame)
    {
        if (!updated)
        {
            updated = true;
            if (layerIndex != -1)
            {
                layer.sprites[layerIndex].updateFrame(frame);
            }
        }
    }

    /**
     * lowIndex is the entry before the first one greater than value. E.g. starts {0,10,20}: value
     * 15 gives 1 and 2, value 25 gives 2 and 2, value -5 gives -1 and 0; an empty array gives -1
     * and -1.
     */
    protected static void findSegment(int value, int[] trackStart)
    {
        lowIndex = -1;
        highIndex = -1;
        for (int i = 0; i < trackStart.length; i++)
        {
            if (trackStart[i] > value)
            {
                if (i > 0)
                {
                    lowIndex = i - 1;
                }
                highIndex = i;
                return;
            }
        }
        lowIndex = highIndex = trackStart.length - 1;
    }

    /**
     * Clamps value into start..end, passes all three through GameCore.logScale and returns
     * scaleRatio of the offset over the span; it returns 0 when the scaled span is 0, as when
     * start equals end.
     */
    protected static int interpolate(int value, int start, int end)
    {
        if (value < start)
        {
            value = start;
        }
        else if (value > end)
        {
            value = end;
        }
        int valueLog = GameCore.logScale(value);
        int minLog = GameCore.logScale(start);
        int span;
        if ((span = GameCore.logScale(end) - minLog) == 0)
        {
            return 0;
        }
        return GameCore.scaleRatio(valueLog - minLog, span);
    }

    // Rethrows any throwable (including checked read errors) without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
