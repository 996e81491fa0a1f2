/**
 * Holds one drawable grid cell: a sprite, an optional shadow sprite, its rectangle, and animation
 * state (frame, delay, tick); a new cell starts hidden with a zero delay.
 */
public final class Cell {
    public Sprite sprite;
    public Sprite shadow;
    public int originX;
    public int originY;
    public int width;
    public int height;
    public int frameIndex;
    public int frameDelay = 0;
    public int tick;
    public boolean visible = false;

    public Cell(int originX, int originY, int width, int height) {
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
    }
}
