public final class Actor {
    public int kind = 0;
    public int look;
    public int stickOffset;
    public int dx = 1;
    public int radius = 3;
    /**
     * Starts at the width left after fixed margins of 5 and 10 and the radius on both sides.
     */
    public int x = GameCanvas.screenWidth - 5 - 10 - (radius << 1);
    public int y = GameCanvas.screenHeight >> 1;
    /**
     * Both values are fixed point with 4 fractional bits, so 100 becomes 1600.
     */
    public int fx = x << 4;
    public int fy = y << 4;
    public int speed = 2;
    public int dy = -15;
    public int ticks;
    public int topBound = 0;
    public boolean launched = false;
    public boolean visible = false;
    public boolean active = false;
    public boolean stopped = false;
    public Sprite sprite;
    public int leftBound = 2;
    public int width = 11;
    public int height = 11;
    public long startTime;
    public Actor captured;
}
