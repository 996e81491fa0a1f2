/**
 * Holds one brick cell of the grid: its sprite, an optional effect animation, its top-left
 * corner, its column and row, and its state (type, hits left, bonus, detonated); a new cell
 * starts with no hits and not detonated.
 */
public final class Cell {
    public Sprite sprite;
    public Sprite effect;
    public int left;
    public int top;
    public int column;
    public int row;
    public int type;
    public int hits = 0;
    public int bonus;
    public boolean detonated = false;

    public Cell(int left, int top, int column, int row) {
        this.left = left;
        this.top = top;
        this.column = column;
        this.row = row;
    }
}
