/*
 * Reads a keyframed track from a stream and, on each frame update, blends size, position and
 * stretch between the two keys around the current frame, then picks which tile of the current
 * frame's tile sequence to show. The constructor reads the key records, loads every key's frame
 * through GameCore, and takes the base width and height from Frame.metrics after setting up key 0.
 * updateFrame must run before render, because it sets the drawable flag and the AnimationState
 * fields that render reads. render fills the sprite's rectangle with repeated tiles under a clip.
 */
import java.io.DataInputStream;

final class AnimatedSprite extends Sprite
{
    /**
     * Holds the blended size, position, stretch, frame and tile selection that updateFrame writes
     * and render reads.
     */
    private AnimationState state;
    private int width;
    private int height;
    /**
     * Set only by updateFrame when an enabled key covers the frame; render draws nothing while it
     * is false.
     */
    private boolean drawable;
    /**
     * Parallel per-key arrays, all sized by the key count read in the constructor, so index i in
     * each array describes key i; findSegment searches times for the first key later than the
     * frame.
     */
    private int[] times;
    private short[] startX;
    private short[] startY;
    private byte[] flags;
    private short[] sizeX;
    private short[] sizeY;
    private boolean[] enabled;
    private byte[] frameIds;
    private byte[] blendMode;
    private byte[] rotation;
    private boolean[] loop;
    /**
     * Stored already shifted right 6 bits from the stream; render uses only their low 10 bits.
     */
    private int[] stretchX;
    private int[] stretchY;

    public AnimatedSprite(SpriteLayer layer, DataInputStream stream)
    {
        super(layer, stream);
        state = new AnimationState();
        try
        {
            // Per-key record: int time, two shorts, a flags byte, two short sizes, five bytes,
            // one int that is skipped, and two stretch ints. The count is read signed.
            short count = stream.readShort();
            times = new int[count];
            startX = new short[count];
            startY = new short[count];
            flags = new byte[count];
            sizeX = new short[count];
            sizeY = new short[count];
            enabled = new boolean[count];
            frameIds = new byte[count];
            blendMode = new byte[count];
            rotation = new byte[count];
            loop = new boolean[count];
            stretchX = new int[count];
            stretchY = new int[count];
            for (int i = 0; i < count; i++)
            {
                times[i] = stream.readInt();
                startX[i] = stream.readShort();
                startY[i] = stream.readShort();
                flags[i] = stream.readByte();
                sizeX[i] = stream.readShort();
                sizeY[i] = stream.readShort();
                enabled[i] = stream.readByte() != 0;
                frameIds[i] = stream.readByte();
                blendMode[i] = stream.readByte();
                rotation[i] = stream.readByte();
                loop[i] = stream.readByte() != 0;
                stream.readInt();
                stretchX[i] = stream.readInt() >> 6;
                stretchY[i] = stream.readInt() >> 6;
            }

            drawable = false;
            for (int i = 0; i < count; i++)
            {
                GameCore.loadFrame(frameIds[i], 0);
            }
            // Uses key 0, so a stream with zero keys throws here and the error reaches the caller
            // through rethrow.
            state.setFrameId(frameIds[0]);
            state.update();
            state.setRotation(rotation[0]);
            state.tiles.reset();
            // Read after key 0's frame is set up; updateFrame passes these as the factor to
            // scaleXBy and scaleYBy.
            width = Frame.metrics[4];
            height = Frame.metrics[5];
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    protected final int getLeftOffset()
    {
        return state.posX;
    }

    protected final int getTopOffset()
    {
        return state.posY;
    }

    protected final int getWidth()
    {
        return state.width;
    }

    protected final int getHeight()
    {
        return state.height;
    }

    public final void updateFrame(int frame)
    {
        super.updateFrame(frame);
        // The base call marks this sprite and its anchor updated even when the sprite then turns
        // out not to be drawable.
        if (!layer.active)
        {
            drawable = false;
            return;
        }

        // Sets the shared lowIndex and highIndex: a frame before the first key gives lowIndex -1,
        // and a frame at or past the last key gives both indices the last key.
        findSegment(frame, times);
        if (lowIndex == -1 || !enabled[lowIndex])
        {
            drawable = false;
            return;
        }

        // Sprite.interpolate clamps the frame into the key span before computing the blend weight.
        int t = interpolate(frame, times[lowIndex], times[highIndex]);
        // Sizes are in 1/1024 of the base size. With size 512 and width 40 the size is 20.
        // Sizes are shifted up 10 bits so interpolation keeps fractional precision.
        int x0 = scaleXBy(flags[lowIndex], sizeX[lowIndex], width) << 10;
        int y0 = scaleYBy(flags[lowIndex], sizeY[lowIndex], height) << 10;
        int x1 = scaleXBy(flags[highIndex], sizeX[highIndex], width) << 10;
        int y1 = scaleYBy(flags[highIndex], sizeY[highIndex], height) << 10;
        state.width = GameCore.interpolate(x0, x1, t) >> 10;
        state.height = GameCore.interpolate(y0, y1, t) >> 10;

        // Each key is anchored with its own size before blending, so centering or edge alignment
        // follows the size at that key.
        int ax0 = adjustX(flags[lowIndex], startX[lowIndex], x0 >> 10) << 10;
        int ay0 = adjustY(flags[lowIndex], startY[lowIndex], y0 >> 10) << 10;
        int ax1 = adjustX(flags[highIndex], startX[highIndex], x1 >> 10) << 10;
        int ay1 = adjustY(flags[highIndex], startY[highIndex], y1 >> 10) << 10;
        state.posX = GameCore.interpolate(ax0, ax1, t) >> 10;
        state.posY = GameCore.interpolate(ay0, ay1, t) >> 10;
        state.stretchX = GameCore.interpolate(stretchX[lowIndex], stretchX[highIndex], t);
        state.stretchY = GameCore.interpolate(stretchY[lowIndex], stretchY[highIndex], t);
        // Frame, tile set and rotation come from the lower key only; they are not blended.
        state.setFrameId(frameIds[lowIndex]);
        state.update();
        state.setRotation(rotation[lowIndex]);

        // Walks back over keys that share frame id, blend mode and rotation. That lets tile timing
        // run on from the start of the run instead of restarting at each key that only moves.
        int segStart = times[lowIndex];
        for (int k = lowIndex; k != 0; k--)
        {
            int prev = k - 1;
            if (frameIds[prev] != frameIds[lowIndex] || blendMode[prev] != blendMode[lowIndex] || rotation[prev] != rotation[lowIndex])
                break;
            segStart = times[prev];
        }
        // E.g. keys at 0 and 10 sharing frame, blend mode and rotation give segStart 0, so frame
        // 14 yields rel 14 rather than 4.
        int rel = frame - segStart;

        // Subtracts tile durations from rel until one covers what remains; a tile covers a rel
        // equal to its duration. E.g. durations 3,3 and rel 5: tile 0 fails, rel becomes 2, tile 1
        // is chosen.
        int total = 0;
        int seg;
        int j = 0;
        while (true)
        {
            if (j >= state.tiles.count())
            {
                // Past the last tile the sequence loops. E.g. durations 3,3 and rel 10: rel is 4
                // here, total 6, rem 4; tile 0 leaves 1, so tile 1 is chosen.
                int rem = rel % total;
                for (int q = 0; q < state.tiles.count(); q++)
                {
                    if (state.tiles.durations[q] >= rem)
                    {
                        state.tiles.setIndex(q);
                        drawable = true;
                        return;
                    }
                    rem -= state.tiles.durations[q];
                }
                // Falls back to tile 0 when no tile matches after wrapping.
                seg = 0;
                break;
            }

            if (state.tiles.durations[j] >= rel)
            {
                seg = j;
                break;
            }
            total += state.tiles.durations[j];
            rel -= state.tiles.durations[j];
            j++;
        }
        state.tiles.setIndex(seg);
        drawable = true;
    }

    public final void render()
    {
        if (drawable)
        {

            int layerX = layer.x;
            int layerY = layer.y;
            // A zero blended width or height draws nothing.
            if (state.width == 0 || state.height == 0)
                return;
            state.tiles.reset();
            // Frame.metrics is read after tiles.reset; entries 0 and 1 act as the hot spot and
            // entries 4 and 5 as the tile size.
            int hotSpotX = Frame.metrics[0];
            int hotSpotY = Frame.metrics[1];
            int tileW = Frame.metrics[4];
            int tileH = Frame.metrics[5];
            int offX = hotSpotX - state.tiles.offsetX;
            int offY = hotSpotY - state.tiles.offsetY;
            int shiftX = state.stretchX & 0x3ff;
            int shiftY = state.stretchY & 0x3ff;
            // The tiled area extends one tile past each side of the sprite rectangle and is offset
            // by the stretch fraction, so the clipped rectangle is fully covered wherever the
            // tiles start.
            int left = layerX + state.posX + GameCore.scaleFixed(shiftX * tileW) - offX - tileW;
            int right = layerX + state.posX + state.width + GameCore.scaleFixed(shiftX * tileW) - offX + tileW;
            int top = layerY + state.posY + GameCore.scaleFixed(shiftY * tileH) - offY - tileH;
            int bottom = layerY + state.posY + state.height + GameCore.scaleFixed(shiftY * tileH) - offY + tileH;
            GameCore.graphics.setClip(layerX + state.posX, layerY + state.posY, state.width, state.height);
            int ty = top;
            while (ty < bottom)
            {
                int tx = left;
                while (tx < right)
                {
                    state.tiles.setPos(tx, ty);
                    state.tiles.draw();
                    tx += tileW;
                }
                ty += tileH;
            }
            // The full-screen clip is restored only when state.clip is set.
            if (state.clip)
                GameCore.graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        }
    }

    // Rethrows any throwable (including checked read errors) without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
