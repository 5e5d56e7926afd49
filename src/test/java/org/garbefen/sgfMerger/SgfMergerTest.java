/*
 * Starts SgfMerger as a child process so its exit code and console text can be checked, then
 * reloads the merge.sgf it writes with FileIo. Each test gets a fresh temporary folder, used as
 * the child's working directory, and the input files are written there as UTF-8 before merge runs.
 */
package org.garbefen.sgfMerger;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.garbefen.go.sgf.FileIo;
import org.garbefen.go.sgf.Node;
import org.garbefen.util.Defs;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the merger as its users do, in a JVM of its own in a scratch folder.
 */
public class SgfMergerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Holds the text of the last merge run, and is used as the failure message in assertions.
     */
    private String output;

    @BeforeClass
    public static void loadRes() {
        Defs.loadRes("org.garbefen.Res");
    }

    private int merge(String... files) throws Exception {
        // Uses the java binary of the JVM running the test, with a class path made only of the
        // location SgfMerger's class was loaded from. The file names follow as arguments.
        ArrayList command = new ArrayList(Arrays.asList(new String[] {
                System.getProperty("java.home") + "/bin/java", "-cp",
                new File(SgfMerger.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
                SgfMerger.class.getName()}));
        command.addAll(Arrays.asList(files));
        // Standard error is merged into standard output. The output is read completely before
        // waitFor so the child cannot block on a full pipe.
        Process p = new ProcessBuilder(command).directory(dir.getRoot())
                .redirectErrorStream(true).start();
        try (InputStream in = p.getInputStream()) {
            output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return p.waitFor();
    }

    private void write(String name, String sgf) throws Exception {
        Files.write(new File(dir.getRoot(), name).toPath(), sgf.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void mergesEachFileAsANamedVariationOfTheLargestBoard() throws Exception {
        write("small.sgf", "(;GM[1]FF[4]SZ[9]PB[Ann]RE[W+2.5]AB[cc]C[nine];B[ee];W[ff])");
        write("large.sgf", "(;FF[4]SZ[19]GN[Big]HA[2]AB[dd][pp];W[qd]C[nice])");
        // Inputs are a 9 board and a 19 board, and exit code 0 means success.
        assertEquals(output, 0, merge("small.sgf", "large.sgf"));

        String text = new String(Files.readAllBytes(new File(dir.getRoot(), "merge.sgf").toPath()),
                StandardCharsets.UTF_8);
        // Game information from the inputs (PB, RE, GN and HA) must not reach the merged file.
        for (String info : new String[] {"PB[", "RE[", "GN[", "HA["})
            assertFalse(text, text.contains(info));
        FileIo merged = new FileIo(new File(dir.getRoot(), "merge.sgf"));
        Node root = merged.tree.root;
        // The merged root takes the largest input board size, 19.
        assertEquals(19, root.findParam(0).getRules().getSize());
        // Each input becomes one child of the root, in argument order, named with its file name as
        // a type-27 param.
        assertEquals(2, root.countChildren());

        Node small = root.getChild(0);
        assertEquals("small.sgf", small.findParam(27).getText());
        // The small file's root comment and setup stone move onto its variation's first node.
        assertEquals("nine", small.findParam(23).getText());
        // Coordinates are kept as they were: cc stays at x 2 and ee at x 4 on the larger board.
        assertEquals(2, small.findParam(15, 0).getLoc().x);
        assertEquals(4, small.getChild(0).findParam(14).getLoc().x);
        assertEquals(1, small.getChild(0).getChild(0).findParam(14).getColor());

        Node large = root.getChild(1);
        assertEquals("large.sgf", large.findParam(27).getText());
        // The large file's AB[dd][pp] is kept as black setup even though its HA is dropped.
        assertNotNull(large.findParam(15, 0));
        assertEquals("nice", large.getChild(0).findParam(23).getText());
    }

    @Test
    public void stopsOnABrokenOrMissingFile() throws Exception {
        // The move value is never closed, so reading stops with an SGF error.
        write("broken.sgf", "(;GM[1]SZ[9];B[aa");
        assertEquals(1, merge("broken.sgf"));
        assertTrue(output, output.startsWith("SGF error \""));
        assertTrue(output, output.contains("Unterminated parameter argument on line 1"));
        assertTrue(output, output.contains("while reading file \"broken.sgf\""));

        assertEquals(1, merge("missing.sgf"));
        // A missing file gives a message of its own that names the Java exception, and still names
        // the file.
        assertTrue(output, output.startsWith("Error \"java.io.FileNotFoundException"));
        assertTrue(output, output.contains("while reading file \"missing.sgf\""));
        // Neither failed run may leave a merge.sgf behind.
        assertFalse(new File(dir.getRoot(), "merge.sgf").exists());
    }
}
