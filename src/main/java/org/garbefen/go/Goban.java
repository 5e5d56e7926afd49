/*
 * Holds a square go position as an int grid and applies stones to it. setColor writes one point
 * directly, as setup stones need. play writes the point and then, for each of the four neighbours,
 * lets removeIfDead flood-fill the opposing group found there and clear it if no empty point
 * touches it. Points are indexed by a Loc's coordinates with no bounds check, so a Loc outside
 * 0..size-1, such as the pass point (-1,-1), throws ArrayIndexOutOfBoundsException.
 */
package org.garbefen.go;

import java.util.ArrayList;

/**
 *  A board of a given size, each point black (0), white (1) or empty (2).
 */
public class Goban
{
    // Steps to the four neighbours of a point
    private static final int[] dx = { 1, -1, 0, 0 };
    /**
     * dx and dy are paired by index: d=0 gives (+1,0), d=1 gives (-1,0), d=2 gives (0,+1) and d=3
     * gives (0,-1).
     */
    private static final int[] dy = { 0, 0, 1, -1 };

    private final int size;
    /**
     * Indexed board[x][y], each entry 0, 1 or 2.
     */
    private final int[][] board;

    /**
     *  Makes an empty board.
     *  @param size     number of points on a side
     */
    public Goban(int size)
    {
        this.size = size;
        board = new int[size][size];
        // Java zero-fills new int arrays, and 0 would read as black, so every point is set to 2
        // explicitly.
        for (int x = 0; x < size; ++x) {
            for (int y = 0; y < size; ++y) {
                board[x][y] = 2;
            }
        }
    }

    public int getColor(Loc loc)
    {
        return board[loc.x][loc.y];
    }

    /**
     *  Sets a point as a setup stone does, with no captures.
     *  @param loc      the point
     *  @param color    0 black, 1 white, 2 empty
     */
    public void setColor(Loc loc, int color)
    {
        board[loc.x][loc.y] = color;
    }

    /**
     *  Plays a stone and takes off the opposing groups it leaves without liberties.
     *  @param loc      the point
     *  @param color    0 black, 1 white
     */
    public void play(Loc loc, int color)
    {
        setColor(loc, color);
        for (int d = 0; d < 4; ++d) {
            // 1 - color turns 0 into 1 and 1 into 0. Passing 2 would give -1, which matches no
            // point, so nothing would be taken off.
            removeIfDead(loc.x + dx[d], loc.y + dy[d], 1 - color);
        }
    }

    /**
     *  Takes off the group of the given colour at a point if it has no liberty.
     */
    private void removeIfDead(int x, int y, int color)
    {
        // Off-board neighbours and points not of the given colour end the check here, which covers
        // edges and corners.
        if (!onBoard(x, y) || board[x][y] != color) {
            return;
        }
        // seen is fresh on each call. If one group touches the new stone on two sides, the second
        // call finds its points already set to 2 and returns at once.
        boolean[][] seen = new boolean[size][size];
        ArrayList group = new ArrayList();
        seen[x][y] = true;
        group.add(new Loc(x, y));
        // The list grows while it is walked, so every stone of the group is reached.
        for (int i = 0; i < group.size(); ++i) {
            Loc l = (Loc)group.get(i);
            for (int d = 0; d < 4; ++d) {
                int nx = l.x + dx[d], ny = l.y + dy[d];
                if (!onBoard(nx, ny) || seen[nx][ny]) {
                    continue;
                }
                if (board[nx][ny] == 2) {
                    // A single empty neighbour is a liberty, so the whole group lives and nothing
                    // is removed.
                    return;
                }
                if (board[nx][ny] == color) {
                    seen[nx][ny] = true;
                    group.add(new Loc(nx, ny));
                }
            }
        }
        // Reached only when the walk found no empty point, so every stone in the group is cleared
        // to 2.
        for (int i = 0; i < group.size(); ++i) {
            setColor((Loc)group.get(i), 2);
        }
    }

    private boolean onBoard(int x, int y)
    {
        return (x >= 0 && y >= 0 && x < size && y < size);
    }
}
