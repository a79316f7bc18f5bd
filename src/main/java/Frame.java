import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animated image: a strip of square cells, each shown for its duration in frames, drawn one
 * cell at a time at a position with a transform.
 */
final class Frame
{
    /**
     * Metrics of the last cell loaded: hot spot x, hot spot y, cell x and y in the image, width,
     * height.
     */
    static int[] metrics = new int[6];
    boolean active = true;
    int offsetX;
    int offsetY;
    int[] durations;
    int id;
    int transform;
    private Image image;
    private int index;
    private int x;
    private int y;

    Frame(int id, int transform)
    {
        this.id = id;
        this.transform = transform;
        image = GameCore.loadFrame(id, 0);
        durations = new int[image.getWidth() / image.getHeight()];
        for (int i = 0; i < durations.length; i++)
        {
            durations[i] = 1;
        }
    }

    int count()
    {
        return durations.length;
    }

    void setIndex(int cell)
    {
        index = cell;
    }

    /**
     * Puts the selected cell's metrics in Frame.metrics.
     */
    void reset()
    {
        putMetrics(image, index);
    }

    /**
     * Puts the metrics of that cell of the strip in Frame.metrics; the cells are square, as high
     * as the image.
     */
    static void putMetrics(Image strip, int cell)
    {
        int size = strip.getHeight();
        metrics[2] = cell * size;
        metrics[4] = size;
        metrics[5] = size;
    }

    void setPos(int posX, int posY)
    {
        x = posX;
        y = posY;
    }

    void draw()
    {
        int size = image.getHeight();
        GameCore.graphics.drawRegion(image, index * size, 0, size, size, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
