/*
 * Reads and writes SGF text through FileIo, using files in a JUnit temporary folder. The tests
 * check the parsed tree param by param, that saving a reloaded file gives the same text, and the
 * exact messages produced for malformed input. write stores a string as UTF-8 and read decodes a
 * file the same way, so non-ASCII player names survive both directions.
 */
package org.garbefen.go.sgf;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.garbefen.go.Loc;
import org.garbefen.go.Rules;
import org.garbefen.util.Defs;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileIoTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @BeforeClass
    public static void loadRes() {
        Defs.loadRes("org.garbefen.Res");
    }

    private File write(String sgf) throws Exception {
        File f = dir.newFile();
        Files.write(f.toPath(), sgf.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void readsEveryKindOfParam() throws Exception {
        // The input has a root carrying rules, game information and one black setup stone,
        // followed by three nodes holding the params checked below. It spans five text lines.
        FileIo fi = new FileIo(write(
                "(;GM[1]FF[4]CA[UTF-8]SZ[13]RU[Chinese]HA[2]KM[0.5]TM[600]OT[5x30 byo-yomi]\n" +
                "PB[Anna]PW[Bö]BR[3d]WR[2k]RE[B+R]AB[cc]\n" +
                ";B[jj]BL[25.5]OB[3]XY[private]\n" +
                ";W[]EV[Late]\n" +
                ";AB[aa:bb]AW[aa]L[kk][ll]LB[mm:X]PL[W]MN[7])"));
        Node root = fi.tree.root;
        // SZ, RU, HA, KM, TM and OT all go into the root's single type-0 Rules param. RU[Chinese]
        // becomes rule type 1.
        Rules r = root.findParam(0).getRules();
        assertEquals(13, r.getSize());
        assertEquals(1, r.getType());
        assertEquals(2, r.getHandicap());
        assertEquals(0.5f, r.getKomi(), 0);
        assertEquals(Rules.TIME_BYOYOMI, r.getTimeSystem());
        assertEquals(600, r.getMainTime());
        assertEquals(5, r.getByoYomiPeriods());
        assertEquals(30, r.getByoYomiTime());
        // PB and PW both become type 2, told apart by colour 0 and 1.
        assertEquals("Anna", root.findParam(2, 0).getText());
        assertEquals("Bö", root.findParam(2, 1).getText());
        assertEquals(33, root.findParam(3, 0).getInt());
        assertEquals(29, root.findParam(3, 1).getInt());
        assertEquals(1, root.findParam(24).getInt());
        assertTrue(root.findParam(24).getDouble() < 0);
        // EV is written on the third node of the text, yet it is found on the root and, as checked
        // below, not on n2.
        assertEquals("Late", root.findParam(7).getText());

        Node n1 = root.getChild(0);
        // SGF letters count from a = 0, so jj is (9,9).
        assertEquals(new Loc(9, 9), n1.findParam(14).getLoc());
        Param time = n1.findParam(16, 0);
        assertEquals(25.5, time.getDouble(), 0);
        assertEquals(3, time.getInt());
        // The unknown code is kept as type 28, with the code and its value joined by a space.
        assertEquals("XY private", n1.findParam(28).getText());

        Node n2 = n1.getChild(0);
        // An empty W[] gives the shared Loc.pass object itself with colour 1.
        assertSame(Loc.pass, n2.findParam(14).getLoc());
        assertEquals(1, n2.findParam(14).getColor());
        assertNull(n2.findParam(7));

        Node n3 = n2.getChild(0);
        assertEquals(new Loc(0, 0), n3.findParam(15, 1).getLoc());
        int black = 0;
        String labels = "";
        for (java.util.Iterator i = n3.params(); i.hasNext();) {
            Param p = (Param) i.next();
            if (p.type == 15 && p.getColor() == 0)
                black++;
            if (p.type == 17)
                labels += FileIo.formatLoc(p.getLoc()) + p.getText() + " ";
        }
        assertEquals(3, black);
        // L[kk][ll] gives labels A and B in order, and LB[mm:X] gives X. All three are type 17.
        assertEquals("kkA llB mmX ", labels);
        assertEquals(1, n3.findParam(25).getColor());
        assertEquals(7, n3.findParam(26).getInt());
        assertTrue(fi.getLoadWarnings(), fi.getLoadWarnings().contains("AW at line 5"));
    }

    @Test
    public void roundTripKeepsParamsAndDropsRedundantStones() throws Exception {
        // B[ab] at (0,1) takes the white stone at aa, whose other neighbour ba is already black.
        // So on node 2 AB[ba] adds nothing while AW[aa] still changes the board, which is why only
        // the white setup stone should survive saving.
        File f = write("(;GM[1]FF[4]SZ[9]KM[6.5]PB[Ann]RE[W+6.5]AW[aa]AB[ba]\n" +
                ";B[ab]\n" +
                ";AB[ba]AW[aa]C[one]C[two]LB[ee:Q]\n" +
                "(;W[cc]WL[12.5]OW[2])(;W[dd]BR[1k]))");
        new FileIo(f).save();
        String saved = read(f);

        FileIo again = new FileIo(f);
        Node n2 = again.tree.root.getChild(0).getChild(0);
        assertNull(n2.findParam(15, 0));
        assertEquals(new Loc(0, 0), n2.findParam(15, 1).getLoc());
        // The two C values are joined with a newline into one comment param.
        assertEquals("one\ntwo", n2.findParam(23).getText());
        assertEquals(2, n2.countChildren());
        File f2 = dir.newFile();
        again.save(f2);
        // Saving the reloaded tree must give exactly the text of the first save.
        assertEquals(saved, read(f2));
        // The result score is written with two decimals, so 6.5 comes out as 6.50.
        assertTrue(saved, saved.contains("RE[W+6.50]"));
        assertTrue(saved, saved.contains("WL[12.5]OW[2]"));
    }

    @Test
    public void malformedOvertimeIsIgnored() throws Exception {
        // OT[5x] cannot be read and is dropped, which leaves TM[300] as absolute time, system 1,
        // with 300 s.
        Rules r = new FileIo(write("(;SZ[9]TM[300]OT[5x])")).tree.root.findParam(0).getRules();
        assertEquals(1, r.getTimeSystem());
        assertEquals(300, r.getMainTime());
    }

    @Test
    public void newFileSavesTheDefaultRules() throws Exception {
        // With a null file, the name becomes untitled.sgf and saving writes only the default
        // rules: Japanese, size 19, komi 0.00 and an empty TM.
        FileIo fi = new FileIo((File) null);
        assertEquals("untitled.sgf", fi.getFile().getName());
        File f = dir.newFile();
        fi.save(f);
        assertEquals("(;GM[1]FF[4]CA[UTF-8]AP[CGoban:2]ST[2]\n" +
                "RU[Japanese]SZ[19]KM[0.00]TM[]\n)\n", read(f));
    }

    @Test
    public void isModifiedOnlyAfterAnEdit() throws Exception {
        FileIo fi = new FileIo(write("(;SZ[9];B[aa];W[bb])"));
        assertFalse(fi.isModified());
        // Moving the active node alone is not an edit. Adding a param is.
        fi.tree.setActiveNode(fi.tree.root.getChild(0).getChild(0));
        assertFalse(fi.isModified());
        fi.tree.add(new Param(23, "note"));
        assertTrue(fi.isModified());
    }

    /**
     * Returns the SgfException message. fail throws if the file loads without one.
     */
    private String error(String sgf) throws Exception {
        try {
            new FileIo(write(sgf));
        } catch (SgfException e) {
            return e.getMessage();
        }
        fail("read " + sgf);
        return null;
    }

    @Test
    public void badFilesGiveTheBundlesMessages() throws Exception {
        // Both a file with no "(" at all and one whose "(" lacks a following ";" give the same
        // message.
        assertEquals("Invalid SGF file; \"(;\" not found", error("no game here"));
        assertEquals("Invalid SGF file; \"(;\" not found", error("(B[aa])"));
        assertEquals("File's game type is 2, should be 1", error("(;GM[2])"));
        assertEquals("File format is 5; should be 1 through 4", error("(;FF[5])"));
        assertEquals("Bogus board size \"40\" at line 1", error("(;SZ[40])"));
        assertEquals("Redundant rule specification at line 2", error("(;SZ[9]\nSZ[9])"));
        assertEquals("Invalid handicap \"-2\" at line 1", error("(;HA[-2])"));
        assertEquals("Unterminated parameter argument on line 1", error("(;C[abc"));
    }
}
