/*
 * Reads each SGF file named on the command line, strips its root-only parameters, and hangs a copy
 * of every game tree under one new root whose rules use the largest board size among the inputs.
 * Each copied tree is tagged with its source file name, and the result is written to merge.sgf.
 * Any read or write error prints a message and exits with status 1.
 */
package org.garbefen.sgfMerger;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.garbefen.go.Rules;
import org.garbefen.go.sgf.FileIo;
import org.garbefen.go.sgf.Param;
import org.garbefen.go.sgf.SgfException;
import org.garbefen.go.sgf.Tree;
import org.garbefen.util.Defs;

/**
 *  Main class of SgfMerger.
 */
public class SgfMerger
{
    public static void main(String argv[])
    {
        Defs.loadRes("org.garbefen.Res");
        // Read files
        int maxSize = 0;
        // With no arguments the array is empty, so the merged file holds only the new root.
        Tree[] trees = new Tree[argv.length];
        for (int i = 0; i < argv.length; ++i) {
            FileIo fi = null;
            try {
                // fi is still null here only after an exception, and each handler exits before fi
                // is used.
                fi = new FileIo(new File(argv[i]));
            } catch (SgfException ex) {
                System.err.println("SGF error \"" + ex +
                    "\" while reading file \"" + argv[i] + "\". Please " +
                    "correct this error and merge again.");
                System.exit(1);
            } catch (IOException ex) {
                System.err.println("Error \"" + ex + "\" while reading file \"" +
                    argv[i] + "\"");
                System.exit(1);
            }

            // Track the largest board size among the files
            int size = fi.tree.root.findParam(0).getRules().getSize();
            if (size > maxSize) {
                maxSize = size;
            }
            // Remove components that are unique to the root
            for (Iterator it = fi.tree.root.params();
                    it.hasNext(); ) {
                Param  curParam = (Param)it.next();
                // Root-only parameters are dropped so the copied trees carry none below the single
                // merged root; removal goes through the iterator while iterating.
                if (curParam.isRoot()) {
                    it.remove();
                }
            }

            trees[i] = fi.tree;
        }

        // Merge them
        Tree tree = new Tree();
        // For inputs of sizes 9 and 19, maxSize is 19, so the merged root gets rules of size 19.
        tree.root.add(new Param(0, new Rules(maxSize)));
        for (int i = 0; i < argv.length; ++i) {
            // insertCopy returns the copied node, and that node gets the file's name as a
            // parameter.
            tree.insertCopy(trees[i].root, tree.root).add(new Param(27, argv[i]));
        }

        // Save merged file
        FileIo out = new FileIo(tree);
        try {
            out.save(new File("merge.sgf"));
        } catch(IOException ex) {
            System.err.println("I/O error \"" + ex +
                "\" while saving file \"merge.sgf\".");
            System.exit(1);
        }
    }
}
