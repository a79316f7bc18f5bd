/**
 * A thing of the game world with a type, a state, a position, a direction and a parameter.
 */
class Entity
{
    int type;
    int state;
    int x;
    int y;
    int direction;
    int param;
    private int startState;
    private int startX;
    private int startY;
    private int startDirection;

    Entity(int type, int state, int x, int y, int direction, int param)
    {
        this.type = type;
        this.state = startState = state;
        this.x = startX = x;
        this.y = startY = y;
        this.direction = startDirection = direction;
        this.param = param;
    }

    /**
     * Puts the entity back to the state, position and direction it was made with.
     */
    public void reset()
    {
        state = startState;
        x = startX;
        y = startY;
        direction = startDirection;
    }
}
