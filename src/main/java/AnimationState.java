/**
 * The drawn state of one AnimatedSprite: its rectangle, the fractional tile shift and the frame
 * that is tiled across it.
 */
final class AnimationState
{
    int posX;
    int posY;
    int width;
    int height;
    int stretchX;
    int stretchY;
    boolean clip = true;
    Frame tiles;
    private int frameId;

    void setFrameId(int id)
    {
        frameId = id;
    }

    /**
     * Points tiles at the named frame id; the frame is kept while the id stays the same.
     */
    void update()
    {
        if (tiles == null || tiles.id != frameId) tiles = new Frame(frameId, 0);
    }

    void setRotation(int transform)
    {
        tiles.transform = transform;
    }
}
