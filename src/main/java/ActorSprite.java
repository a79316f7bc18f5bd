public final class ActorSprite extends Entity
{
    Frame[] parts;
    boolean flipped;


    public ActorSprite(int type, int param, int x, int y)
    {
        super(type, 0, x, y, 0, param);
        // Only type 31 gets four parts, all starting inactive. Other types keep parts null, and
        // reset drops them.
        if (type == 31)
        {
            parts = new Frame[4];
            for (int p = 0; p < parts.length; p++)
            {
                parts[p] = new Frame(41, 0);
                parts[p].active = false;
            }
        }

    }


    public final void reset()
    {
        super.reset();
        parts = null;
    }
}
