public final class Viewport {
    public int originX = 0;
    public int cursor;
    public int scroll;
    public int step = 1;
    public int padding = 3;
    /**
     * Width left after fixed margins of 5 and 10 and padding on both sides.
     */
    public int innerWidth = GameCanvas.width - 5 - 10 - (padding << 1);
    public int halfHeight = GameCanvas.height >> 1;
    /**
     * Both values are fixed point with 4 fractional bits, so 100 becomes 1600.
     */
    public int innerWidthFixed = innerWidth << 4;
    public int halfHeightFixed = halfHeight << 4;
    public int speed = 2;
    public int jumpVelocity = -15;
    public int ticks;
    public int count = 0;
    public boolean paused = false;
    public boolean dead = false;
    public boolean won = false;
    public boolean moving = false;
    public Sprite sprite;
    public int lives = 2;
    public int columns = 11;
    public int maxCount = 11;
    public long startTime;
    public Viewport next;
}
