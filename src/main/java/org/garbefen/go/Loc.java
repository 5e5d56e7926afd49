/*
 * An immutable board point compared by value, so equal coordinates give equal keys in hash tables.
 * The pass point is simply (-1,-1).
 */
package org.garbefen.go;

/**
 *  A point on the board.
 */
public final class Loc
{
    // A pass: a point that no board has
    public static final Loc pass = new Loc(-1, -1);

    public final int x, y;

    public Loc(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public int hashCode()
    {
        // For y in 0..63 this gives a different value for each point.
        return x * 64 + y;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof Loc)) {
            return false;
        }
        Loc l = (Loc)o;
        return (x == l.x && y == l.y);
    }
}
