/*
 * A mutable set of game settings with no checks on values, so any range rules belong to callers.
 * The no-argument constructor gives size 19, and every other field starts at zero, which means
 * Japanese rules and no time limit. A Timer is built from one of these, and a game tree's type-0
 * root Param carries one.
 */
package org.garbefen.go;

/**
 *  The rules of a game: board size, rule set, handicap, komi and time limits.
 */
public class Rules
{
    public static final int TIME_NONE = 0;
    /**
     * The tests pass absolute time as the literal 1 because no constant names it.
     */
    public static final int TIME_BYOYOMI = 2;
    public static final int TIME_CANADIAN = 3;

    private int size;
    // Index into the rule set names: 0 Japanese, 1 Chinese, 2 AGA, 3 NZ
    private int type = 0;
    private int handicap = 0;
    /**
     * The tests store fractional values here, such as 0.5.
     */
    private float komi = 0;
    // 0 none, 1 absolute, 2 byo-yomi, 3 Canadian
    private int timeSystem = TIME_NONE;
    // Times are in seconds
    private int mainTime = 0;
    private int byoYomiTime = 0;
    /**
     * FileIoTest reads OT[5x30 byo-yomi] as 5 periods with 30 stored in byoYomiTime.
     */
    private int byoYomiPeriods = 0;
    /**
     * With the Canadian system, byoYomiTime covers this many stones. The example uses 25 stones in
     * 30 s.
     */
    private int byoYomiStones = 0;

    public Rules()
    {
        this(19);
    }

    public Rules(int size)
    {
        this.size = size;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getHandicap()
    {
        return handicap;
    }

    public void setHandicap(int handicap)
    {
        this.handicap = handicap;
    }

    public float getKomi()
    {
        return komi;
    }

    public void setKomi(float komi)
    {
        this.komi = komi;
    }

    public int getTimeSystem()
    {
        return timeSystem;
    }

    public void setTimeSystem(int timeSystem)
    {
        this.timeSystem = timeSystem;
    }

    public int getMainTime()
    {
        return mainTime;
    }

    public void setMainTime(int mainTime)
    {
        this.mainTime = mainTime;
    }

    public int getByoYomiTime()
    {
        return byoYomiTime;
    }

    public void setByoYomiTime(int byoYomiTime)
    {
        this.byoYomiTime = byoYomiTime;
    }

    public int getByoYomiPeriods()
    {
        return byoYomiPeriods;
    }

    public void setByoYomiPeriods(int byoYomiPeriods)
    {
        this.byoYomiPeriods = byoYomiPeriods;
    }

    public int getByoYomiStones()
    {
        return byoYomiStones;
    }

    public void setByoYomiStones(int byoYomiStones)
    {
        this.byoYomiStones = byoYomiStones;
    }
}
