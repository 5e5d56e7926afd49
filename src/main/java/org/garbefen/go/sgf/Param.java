/*
 * An immutable property value whose meaning depends on its type. The private constructor fills
 * every field, and each public one sets only the fields its kind of property uses, leaving text,
 * loc and rules null, numbers 0 and colour -1. Readers pick the getter that suits the type, such
 * as getLoc for moves and setup stones or getRules for type 0. Node relies on type, colour and loc
 * to decide conflicts and which params belong only on the root.
 */
package org.garbefen.go.sgf;

import org.garbefen.go.Loc;
import org.garbefen.go.Rules;

/**
 * One SGF property value. The type numbers are those of FileIo's parameter
 * table: 0 rules, 1 to 13 game information, 14 move, 15 setup stones,
 * 16 time left, 17 label, 18 to 21 and 29 marks, 23 comment, 24 result,
 * 25 player to move, 26 move number, 27 node name, 28 unknown code.
 * The colour is 0 black, 1 white, 2 empty.
 */
public class Param {
    public final int type;
    /**
     * -1 means no colour. Every constructor without a colour argument passes -1.
     */
    private final int color;
    private final String text;
    private final Loc loc;
    private final Rules rules;
    private final int intValue;
    private final double doubleValue;

    private Param(int type, int color, String text, Loc loc, Rules rules,
            int intValue, double doubleValue) {
        this.type = type;
        this.color = color;
        this.text = text;
        this.loc = loc;
        this.rules = rules;
        this.intValue = intValue;
        this.doubleValue = doubleValue;
    }

    public Param(int type, String text) {
        this(type, -1, text);
    }

    public Param(int type, int color, String text) {
        this(type, color, text, null, null, 0, 0.0);
    }

    public Param(int type, Loc loc) {
        this(type, -1, loc);
    }

    public Param(int type, int color, Loc loc) {
        this(type, color, null, loc, null, 0, 0.0);
    }

    /**
     * A label: its point and its text.
     */
    public Param(int type, Loc loc, String text) {
        this(type, -1, text, loc, null, 0, 0.0);
    }

    public Param(int type, Rules rules) {
        this(type, -1, null, null, rules, 0, 0.0);
    }

    /**
     * PL keeps the value as its colour, MN as its int.
     */
    public Param(int type, int value) {
        // FileIoTest reads PL[W] as colour 1 and MN[7] as int 7.
        this(type, value, null, null, null, value, 0.0);
    }

    /**
     * A rank of the given colour.
     */
    public Param(int type, int color, int value) {
        this(type, color, null, null, null, value, 0.0);
    }

    /**
     * A result: its kind and its score.
     */
    public Param(int type, int value, double number) {
        this(type, -1, null, null, null, value, number);
    }

    /**
     * Time left of the given colour: the periods and the seconds.
     */
    public Param(int type, int color, int periods, double seconds) {
        // FileIoTest shows BL[25.5] and OB[3] ending up in one type-16 param for colour 0, holding
        // 3 periods and 25.5 seconds.
        this(type, color, null, null, null, periods, seconds);
    }

    public String getText() {
        return text;
    }

    public Loc getLoc() {
        return loc;
    }

    public Rules getRules() {
        return rules;
    }

    public int getColor() {
        return color;
    }

    public int getInt() {
        return intValue;
    }

    public double getDouble() {
        return doubleValue;
    }

    public boolean hasColor() {
        return hasColor(type);
    }

    /**
     * True for the types whose codes carry B, W or E, and for PL.
     */
    public static boolean hasColor(int type) {
        switch (type) {
            case 2:
            case 3:
            case 10:
            case 14:
            case 15:
            case 16:
            case 21:
            case 25:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for the params that only the root may hold: the rules and the
     * game information.
     */
    public boolean isRoot() {
        // Adding any of these types to a non-root node throws Node.IllegalNodeError.
        return ((type >= 0) && (type <= 13)) || (type == 24);
    }
}
