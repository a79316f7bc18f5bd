/**
 * Draws one bar whose origin and length are 10-bit fixed-point values set by init from a position,
 * a speed table and GameCore random ranges. init also picks the color and stores that choice in
 * the static index, which the next init on any instance uses to pick speed and size. draw skips
 * bars of length 2 or less, and frame changes from -1 to 0 once init has run.
 */
public final class LineEffect
{
    private byte[] speeds = {20, 40, 60, 80, 100};
    private int[] sizes = {16, 24, 30};
    private int[] colors = {0x667484, 0xA1A4A4, 0x666666};
    private int viewWidth = GameCore.viewWidth;
    private int viewHeight = GameCore.screenHeight << 3;
    int originX;
    int originY;
    private int colorValue;
    private int offsetStep;
    int length;
    int step;
    int depth;
    int frame = -1;
    private static int index;

    public final void init(int x, int y)
    {
        try
        {
            viewWidth = GameCore.viewWidth;
            viewHeight = GameCore.screenHeight << 1;
            originX = x << 10;
            originY = y << 10;
            length = speeds[index] << 10;
            offsetStep = viewWidth - x << 4;
            depth = sizes[index] + Math.abs(GameCore.randomRange(10, 20)) << 10;
            step = depth * (viewWidth - x) / viewHeight;
            index = Math.abs(GameCore.randomRange(0, colors.length));
            colorValue = colors[index];
            frame = 0;
        }
        catch (Exception e)
        {
            System.out.println("init: " + e);
        }
    }

    public final void draw()
    {
        GameCore.setColor(colorValue);
        if ((length >> 10) > 2)
        {
            GameCore.drawBar(originX >> 10, originY >> 10, (originX + offsetStep) >> 10, (originY + length) >> 10);
        }
    }
}
