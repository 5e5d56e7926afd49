/*
 * A tree node that keeps ordered params and children and reports each change to its Emitter
 * listeners. add refuses root-only params on other nodes and first drops any param the new one
 * conflicts with, so a node holds one move and at most one mark of a kind per point. Only package
 * code such as Tree attaches children and changes the active child. Removals go through remove or
 * the params() iterator, so both emit 1.
 */
package org.garbefen.go.sgf;

import java.util.ArrayList;
import java.util.Iterator;

import org.garbefen.util.Emitter;

/**
 * A node of a game tree: its params, in the order added, and its children.
 * Emits 0 when a param is added, 1 when one is removed, 2 when a child is
 * added and 3 when the active child changes.
 */
public class Node extends Emitter {
    /**
     * Thrown when a param that only the root may hold is added to another node.
     */
    public static class IllegalNodeError extends Error {
        public final Param param;

        public IllegalNodeError(Param param) {
            super("Param type " + param.type + " belongs on the root");
            this.param = param;
        }
    }

    /**
     * Walks a node and every node below it, each parent before its children.
     */
    public static class NodeIterator {
        /**
         * Used as a stack whose top is the last element.
         */
        private final ArrayList stack = new ArrayList();

        public NodeIterator(Node start) {
            stack.add(start);
        }

        public boolean hasNext() {
            return !stack.isEmpty();
        }

        /**
         * Gives depth-first preorder. For a root with children A and B, B is pushed then A, so A
         * and its whole subtree come out before B. Calling this when hasNext is false makes
         * ArrayList.remove(-1) throw.
         */
        public Node nextNode() {
            Node node = (Node) stack.remove(stack.size() - 1);
            // Pushed last to first, so the first child comes out next.
            for (int i = node.countChildren() - 1; i >= 0; i--)
                stack.add(node.getChild(i));
            return node;
        }
    }

    public final Node parent;
    private final ArrayList params = new ArrayList();
    private final ArrayList children = new ArrayList();
    private Node activeChild = null;

    Node(Node parent) {
        this.parent = parent;
    }

    /**
     * Add a param, removing those it conflicts with.
     */
    public void add(Param param) {
        // The root check comes before any removal, so a rejected param leaves the node unchanged.
        if ((parent != null) && param.isRoot())
            throw new IllegalNodeError(param);
        // Removing through params() emits 1 for each param dropped before 0 is emitted for the new
        // one. Adding a B move to a node that holds a W move emits 1 for W, then 0 for B.
        for (Iterator i = params(); i.hasNext();)
            if (conflicts((Param) i.next(), param))
                i.remove();
        params.add(param);
        emit(0, param);
    }

    /**
     * Applies the same test add uses, but changes nothing.
     */
    public boolean hasConflicts(Param param) {
        for (int i = 0; i < params.size(); i++)
            if (conflicts((Param) params.get(i), param))
                return true;
        return false;
    }

    /**
     * Moves conflict regardless of colour, so a node keeps one. Point types conflict on the same
     * point. Comments and unknown codes never conflict and may repeat. Other types conflict when
     * they have no colour or share one, so PB and PW (type 2, colours 0 and 1) coexist but a
     * second PB replaces the first.
     */
    private static boolean conflicts(Param a, Param b) {
        if (a.type != b.type)
            return false;
        switch (a.type) {
            case 14: // move
                return true;
            case 15:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 29: // point types
                return a.getLoc().equals(b.getLoc());
            case 23: // comment
            case 28: // unknown code
                return false;
            default:
                return !a.hasColor() || (a.getColor() == b.getColor());
        }
    }

    public void remove(Param param) {
        // Param does not override equals, so only this exact object is removed, and nothing is
        // emitted if it is absent.
        if (params.remove(param))
            emit(1, param);
    }

    public Param findParam(int type) {
        for (int i = 0; i < params.size(); i++)
            if (((Param) params.get(i)).type == type)
                return (Param) params.get(i);
        return null;
    }

    /**
     * Colourless params hold -1, so passing -1 finds them.
     */
    public Param findParam(int type, int color) {
        for (int i = 0; i < params.size(); i++) {
            Param p = (Param) params.get(i);
            if ((p.type == type) && (p.getColor() == color))
                return p;
        }
        return null;
    }

    /**
     * The params in the order added; the iterator's remove() takes one out.
     */
    public Iterator params() {
        // Wraps the list iterator so that remove also emits 1 with the param last returned.
        // Calling remove before next throws from the inner iterator before anything is emitted.
        final Iterator it = params.iterator();
        return new Iterator() {
            private Param last;

            public boolean hasNext() {
                return it.hasNext();
            }

            public Object next() {
                return last = (Param) it.next();
            }

            public void remove() {
                it.remove();
                emit(1, last);
            }
        };
    }

    public int countChildren() {
        return children.size();
    }

    public Node getChild(int i) {
        return (Node) children.get(i);
    }

    public Iterator children() {
        return children.iterator();
    }

    /**
     * The child that the active path goes through: the first child until
     * another is made active.
     */
    public Node getActiveChild() {
        return activeChild;
    }

    /**
     * The first child added becomes active. Later children leave the active child as it is.
     */
    void addChild(Node child) {
        children.add(child);
        if (activeChild == null)
            activeChild = child;
        emit(2, child);
    }

    /**
     * Emits 3 only when the active child actually changes.
     */
    void setActiveChild(Node child) {
        if (child != activeChild) {
            activeChild = child;
            emit(3, child);
        }
    }
}
