import java.io.DataInputStream;
import java.io.IOException;

/**
 * The sprites of one layer, placed in its design size and updated and drawn together.
 */
final class SpriteLayer
{
    Sprite[] sprites;
    int width;
    int height;
    boolean active = true;
    int x;
    int y;

    /**
     * Reads short width, short height, an unsigned byte count, then that many AnimatedSprite
     * records.
     */
    SpriteLayer(DataInputStream stream) throws IOException
    {
        width = stream.readShort();
        height = stream.readShort();
        sprites = new Sprite[stream.readUnsignedByte()];
        for (int i = 0; i < sprites.length; i++)
        {
            sprites[i] = new AnimatedSprite(this, stream);
        }
    }

    /**
     * Clears every updated flag first, so each sprite is updated once, after its anchor.
     */
    void update(int frame)
    {
        for (int i = 0; i < sprites.length; i++)
        {
            sprites[i].updated = false;
        }
        for (int i = 0; i < sprites.length; i++)
        {
            sprites[i].updateFrame(frame);
        }
    }

    void render()
    {
        for (int i = 0; i < sprites.length; i++)
        {
            sprites[i].render();
        }
    }
}
