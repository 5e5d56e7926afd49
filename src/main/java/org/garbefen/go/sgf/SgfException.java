/*
 * A checked exception whose message FileIoTest and SgfMergerTest compare word for word.
 */
package org.garbefen.go.sgf;

/**
 * A fault in an SGF file that stops it from being read.
 */
public class SgfException extends Exception {
    public SgfException(String message) {
        super(message);
    }
}
