/*
 * Rebuilds the board at a node by replaying, from the root down, every setup stone and move on the
 * path to that node.
 */
package org.garbefen.go.sgf;

import java.util.ArrayList;
import java.util.Iterator;

import org.garbefen.go.Goban;
import org.garbefen.go.Loc;

/**
 * Builds board positions from a game tree.
 */
public class GameUpdater {
    /**
     * The position at a node: the setup stones and moves of every node from
     * the root down to it, applied in order, on a board of the root's size.
     */
    public static Goban buildBoard(Tree tree, Node node) {
        ArrayList path = new ArrayList();
        // Each node is inserted at the front while climbing parent links, so the list ends up in
        // root-first order.
        for (Node n = node; n != null; n = n.parent)
            path.add(0, n);
        // The size comes from the root's type-0 rules param. A root without one throws
        // NullPointerException here.
        Goban goban = new Goban(
                tree.root.findParam(0).getRules().getSize());
        for (int i = 0; i < path.size(); i++)
            for (Iterator it = ((Node) path.get(i)).params(); it.hasNext();) {
                Param p = (Param) it.next();
                // Setup stones are written without captures and moves are played with captures.
                // Passes are skipped because Goban would index -1. Every other param type is
                // ignored.
                if (p.type == 15) // "AB", "AW", "AE"
                    goban.setColor(p.getLoc(), p.getColor());
                else if ((p.type == 14) && !p.getLoc().equals(Loc.pass)) // "B", "W"
                    goban.play(p.getLoc(), p.getColor());
            }
        return goban;
    }
}
