/*
 * Owns a root node and a cursor, the active node, where edits go. Moving the cursor also resets
 * the active child of each ancestor, so the active path leads to it. addNode makes a child and
 * moves the cursor onto it, so alternating add and addNode builds a line of play node by node.
 */
package org.garbefen.go.sgf;

import java.util.Iterator;

import org.garbefen.util.Emitter;

/**
 * A game tree with an active node, where params and new nodes are added.
 * Emits 6 when the active node is set.
 */
public class Tree extends Emitter {
    public final Node root;
    private Node activeNode;

    public Tree() {
        root = new Node(null);
        activeNode = root;
    }

    /**
     * Add a param to the active node.
     */
    public void add(Param param) {
        activeNode.add(param);
    }

    /**
     * Add a child to the active node and make it active.
     */
    public void addNode() {
        setActiveNode(newChild(activeNode));
    }

    public Node getActiveNode() {
        return activeNode;
    }

    /**
     * Make a node active, with each ancestor's active child leading to it.
     */
    public void setActiveNode(Node node) {
        // Climbs until the root, whose parent is null, telling each parent that this branch is
        // active. A null node throws NullPointerException.
        for (Node n = node; n.parent != null; n = n.parent)
            n.parent.setActiveChild(n);
        activeNode = node;
        emit(6, node);
    }

    public Node.NodeIterator nodes() {
        return new Node.NodeIterator(root);
    }

    /**
     * Copy a node, its params and its whole subtree as the last child of
     * parent.
     * @return the copy
     */
    public Node insertCopy(Node source, Node parent) {
        Node copy = newChild(parent);
        // Each copied param passes through Node.add again, conflict and root checks included. The
        // same Param objects are shared between source and copy, and copying the root's params
        // under a parent throws IllegalNodeError.
        for (Iterator i = source.params(); i.hasNext();)
            copy.add((Param) i.next());
        for (Iterator i = source.children(); i.hasNext();)
            insertCopy((Node) i.next(), copy);
        return copy;
    }

    private static Node newChild(Node parent) {
        Node child = new Node(parent);
        parent.addChild(child);
        return child;
    }
}
