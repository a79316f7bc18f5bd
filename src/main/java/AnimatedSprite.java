import java.io.DataInputStream;

final class AnimatedSprite extends Sprite
{
    private AnimationState state;
    private int width;
    private int height;
    private boolean drawable;
    private int[] times;
    private short[] frameA;
    private short[] frameB;
    private byte[] flags;
    private short[] offsetX;
    private short[] offsetY;
    private boolean[] enabled;
    private byte[] opacity;
    private byte[] blendMode;
    private byte[] rotation;
    private boolean[] loop;
    private int[] stretchX;
    private int[] stretchY;

    public AnimatedSprite(SpriteLayer layer, DataInputStream stream)
    {
        super(layer, stream);
        state = new AnimationState();
        try
        {
            // Per-key record: int time, two shorts, a flags byte, two short offsets, five bytes,
            // one int that is skipped, and two stretch ints. The count is read signed.
            short count = stream.readShort();
            times = new int[count];
            frameA = new short[count];
            frameB = new short[count];
            flags = new byte[count];
            offsetX = new short[count];
            offsetY = new short[count];
            enabled = new boolean[count];
            opacity = new byte[count];
            blendMode = new byte[count];
            rotation = new byte[count];
            loop = new boolean[count];
            stretchX = new int[count];
            stretchY = new int[count];
            for (int i = 0; i < count; i++)
            {
                times[i] = stream.readInt();
                frameA[i] = stream.readShort();
                frameB[i] = stream.readShort();
                flags[i] = stream.readByte();
                offsetX[i] = stream.readShort();
                offsetY[i] = stream.readShort();
                enabled[i] = stream.readByte() != 0;
                opacity[i] = stream.readByte();
                blendMode[i] = stream.readByte();
                rotation[i] = stream.readByte();
                loop[i] = stream.readByte() != 0;
                stream.readInt();
                // The arithmetic shift keeps the sign of the stretch values.
                stretchX[i] = stream.readInt() >> 6;
                stretchY[i] = stream.readInt() >> 6;
            }

            drawable = false;
            for (int i = 0; i < count; i++)
            {
                // Every key's frame is loaded up front. The track needs at least one key, because
                // key 0 is read right after.
                GameCore.loadFrame(opacity[i], 0);
            }
            state.setOpacity(opacity[0]);
            state.update();
            state.setRotation(rotation[0]);
            state.tiles.reset();
            // Metrics of the first key's frame become the base size that scaleXBy and scaleYBy use
            // as factor.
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
        // Calling super first brings the anchor up to date before adjustX and adjustY read it.
        super.updateFrame(frame);
        if (!layer.active)
        {
            drawable = false;
            return;
        }

        findSegment(frame, times);
        // Before the first key, or on a disabled key, nothing is drawn.
        if (lowIndex == -1 || !enabled[lowIndex])
        {
            drawable = false;
            return;
        }

        int t = interpolate(frame, times[lowIndex], times[highIndex]);
        // Offsets are in 1/1024 of the base size. With offset 512 and width 40 the size is 20.
        // Sizes are shifted up 10 bits so interpolation keeps fractional precision.
        int x0 = (scaleXBy(flags[lowIndex], offsetX[lowIndex], width)) << 10;
        int y0 = (scaleYBy(flags[lowIndex], offsetY[lowIndex], height)) << 10;
        int x1 = (scaleXBy(flags[highIndex], offsetX[highIndex], width)) << 10;
        int y1 = (scaleYBy(flags[highIndex], offsetY[highIndex], height)) << 10;
        state.width = GameCore.interpolate(x0, x1, t) >> 10;
        state.height = GameCore.interpolate(y0, y1, t) >> 10;

        int ax0 = adjustX(flags[lowIndex], frameA[lowIndex], x0 >> 10) << 10;
        int ay0 = adjustY(flags[lowIndex], frameB[lowIndex], y0 >> 10) << 10;
        int ax1 = adjustX(flags[highIndex], frameA[highIndex], x1 >> 10) << 10;
        int ay1 = adjustY(flags[highIndex], frameB[highIndex], y1 >> 10) << 10;
        AnimationState st = state;
        int px = GameCore.interpolate(ax0, ax1, t) >> 10;
        int py = GameCore.interpolate(ay0, ay1, t) >> 10;
        int pxOut = px;
        AnimationState lr = st;
        st.posX = pxOut;
        lr.posY = py;
        st.stretchX = GameCore.interpolate(stretchX[lowIndex], stretchX[highIndex], t);
        st.stretchY = GameCore.interpolate(stretchY[lowIndex], stretchY[highIndex], t);
        st.setOpacity(opacity[lowIndex]);
        st.update();
        st.setRotation(rotation[lowIndex]);

        // Walks back over keys that share opacity, blend mode and rotation. That lets tile timing
        // run on from the start of the run instead of restarting at each key that only moves.
        int lowSeg = lowIndex;
        int frameIn = frame;
        int idx = lowSeg;
        int segStart = times[idx];
        for (int k = idx; k != 0; k--)
        {
            int prev = k - 1;
            if (opacity[prev] != opacity[idx] || blendMode[prev] != blendMode[idx] || rotation[prev] != rotation[idx])
                break;
            segStart = times[prev];
        }
        int rel = frameIn - segStart;

        // Picks the first tile whose duration is at least the frames left. Past the end it wraps
        // by the total. Example: durations {3,3} and rel 8 leave 2, giving tile 0.
        int total = 0;
        int seg;
        int j = 0;
        while (true)
        {
            if (j >= st.tiles.count())
            {
                int rem = rel % total;
                for (int q = 0; q < st.tiles.count(); q++)
                {
                    if (st.tiles.durations[q] >= rem)
                    {
                        seg = q;
                        int s2 = seg;
                        st.tiles.setIndex(s2);
                        drawable = true;
                        return;
                    }
                    rem -= st.tiles.durations[q];
                }
                seg = 0;
                break;
            }

            if (st.tiles.durations[j] >= rel)
            {
                seg = j;
                break;
            }
            total += st.tiles.durations[j];
            rel -= st.tiles.durations[j];
            j++;
        }
        int s3 = seg;
        st.tiles.setIndex(s3);
        drawable = true;
    }

    /**
     * The frame is tiled across the clipped rectangle. The tiled area is padded by one tile on
     * each side, so the fractional stretch shift leaves no gap.
     */
    public final void render()
    {
        if (drawable)
        {

            AnimationState st = state;
            int layerX = layer.x;
            int layerY= layer.y;
            int baseX = layerX;
            AnimationState lr = st;
            if (st.width == 0 || lr.height == 0)
                return;
            lr.tiles.reset();
            int mx0 = Frame.metrics[0];
            int my0 = Frame.metrics[1];
            int tileW = Frame.metrics[4];
            int tileH = Frame.metrics[5];
            int offX = mx0 - lr.tiles.offsetX;
            int offY = my0 - lr.tiles.offsetY;
            // The low 10 bits are the fractional shift, 0 to 1023 parts of a tile.
            int sx = lr.stretchX & 0x3ff;
            int sy = lr.stretchY & 0x3ff;
            int left = ((baseX + lr.posX + GameCore.scaleFixed(sx * tileW)) - offX) - tileW;
            int right = ((((baseX + lr.posX) + lr.width) + GameCore.scaleFixed(sx * tileW)) - offX) + tileW;
            int top = ((layerY + lr.posY + GameCore.scaleFixed(sy * tileH)) - offY) - tileH;
            int bottom = ((((layerY + lr.posY) + lr.height) + GameCore.scaleFixed(sy * tileH)) - offY) + tileH;
            GameCore.graphics.setClip(baseX + lr.posX, layerY + lr.posY, lr.width, lr.height);
            int ty = top;
            while (ty < bottom)
            {
                int tx = left;
                while (tx < right)
                {
                    lr.tiles.setPos(tx, ty);
                    lr.tiles.draw();
                    tx += tileW;
                }
                ty += tileH;
            }
            // The full-screen clip is restored only when the state asks for it.
            if (lr.clip)
                GameCore.graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        }
    }

    // Rethrows any throwable (including checked read errors) without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
