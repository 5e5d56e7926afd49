/*
 * Loads and saves Go game records in SGF text form, turning them into a Tree of Nodes that carry
 * Param objects and back again. Loading runs from the File constructor: SgfReader supplies
 * characters with line counting and a one-character pushback, readSgf finds the opening "(;", and
 * readNode splits the text into tokens, looks each code up in a static code table built at class
 * load and hands the arguments to parseParam, recursing for every bracketed variation. Rule values
 * are applied to the Rules object attached to the root, which the rules field reaches only during
 * the constructor. Saving condenses comments, drops add-stone parameters that change nothing, then
 * writes a header and walks the tree through writeNode and writeParam. A listener attached only
 * while the record is unmodified flips the modified flag on the first change.
 */
package org.garbefen.go.sgf;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.CharConversionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.garbefen.go.Goban;
import org.garbefen.go.Loc;
import org.garbefen.go.Rules;
import org.garbefen.util.Defs;
import org.garbefen.util.Event;
import org.garbefen.util.EventListener;

/**
 * Instances hold per-load parse state (rules, pass ambiguity, which rule codes were seen),
 * per-save state (prevCode) and the modified flag; the protected methods near the end of the class
 * are the hooks a subclass can override for application name, style and format checks.
 */
public class FileIo {
    /**
     * Kinds of token that readTokenType reports: a parameter token means a letter was seen and
     * pushed back, and a continued parameter means a '[' follows with no new code in front of it.
     */
    private static final int TOKEN_PARAM			= 0;
    private static final int TOKEN_CONTINUED_PARAM	= 1;
    private static final int TOKEN_NODE				= 2;
    private static final int TOKEN_NEW_BRANCH		= 3;
    private static final int TOKEN_END_BRANCH		= 4;

    // Game parameter "types" used internally.
    private static final int PARAM_FILEFORMAT	= -1;
    private static final int PARAM_GAMETYPE		= -2;
    private static final int PARAM_APPLICATION	= -3;
    private static final int PARAM_STYLE		= -4;
    private static final int PARAM_CHARENCODING	= -5;

    // Indices of rule parameters
    private static final int RULEPARAM_SIZE			= 0;
    private static final int RULEPARAM_RULESET		= 1;
    private static final int RULEPARAM_TIME			= 2;
    private static final int RULEPARAM_HANDICAP		= 3;
    private static final int RULEPARAM_KOMI			= 4;
    /**
     * These indices equal the subtypes installParameter assigns to SZ, RU, TM, HA, KM and OT, so
     * parseRules can use a subtype directly as an index into ruleParamsFound.
     */
    private static final int RULEPARAM_OVERTIME		= 5;
    
    // Indexed by the rules type.
    private static final String[] ruleTypeNames = {"Japanese", "Chinese", "AGA", "NZ"};

    /**
     * Table entry for one SGF code: type is the position of its group in the static table, counted
     * from -5, and subtype is the code's position inside the group, such as 0 for B and 1 for W.
     */
    private static class ParamInfo {
        public final int type;
        public final int subtype;
        
        public ParamInfo(int type, int subtype) {
            this.type = type;
            this.subtype = subtype;
        }
    }

    /**
     * Maps each installed SGF code to its ParamInfo; codes containing '?' are never keys, so only
     * concrete codes such as AB or BL resolve.
     */
    private static final HashMap paramCodeToInfo = new HashMap();
    /**
     * Indexed by non-negative parameter type and holding the last code of that group, which for
     * colored groups is a pattern like "A?" that getParamCode fills in; gaps such as type 22 stay
     * null, so parameters of those types are not written.
     */
    private static final ArrayList paramTypeToCode = new ArrayList();

    /**
     * Both formatters use US symbols and no grouping, so files always get a '.' decimal point and
     * no thousands separators whatever the default locale is.
     */
    private static final NumberFormat timeFormatter = makeTimeFormatter();
    private static final NumberFormat scoreFormatter = makeScoreFormatter();

    /**
     * Variation style read from ST; it stays 2 when the file has none, and convertStyle applies it
     * at the end of loading.
     */
    private int fileStyle = 2;
    /**
     * Target of save(null); replaced by every save with an explicit file.
     */
    private File defaultFile = null;
    /**
     * Set only inside the File constructor, where it refers to the Rules object given to the
     * root's rules parameter; parseRules and parseLoc read and change it, and it is cleared when
     * loading ends.
     */
    protected Rules rules;
    private boolean sizeForcedTo19 = false; // Set once a location was read
                // while passes were ambiguous; a later size other than 19
                // is then rejected.
    private boolean ambiguousPasses = true;
	/**
	 * One flag per RULEPARAM index, so each rule code may appear once per file; a second SZ, for
	 * example, is rejected.
	 */
	private final boolean[] ruleParamsFound =
			{false, false, false, false, false, false};
    public final Tree tree;
    /**
     * Starts true so that the constructor's setModified(false) is a real change and attaches the
     * listener.
     */
    private boolean modified = true;
    /**
     * Last code written; writeParam omits a code equal to it, and writeNode clears it at each node
     * so every node restates its first code.
     */
    private String prevCode = null;

    /**
     * Collects non-fatal load messages, one per line, which getLoadWarnings returns.
     */
    private StringBuffer warnBuf = new StringBuffer();

    /**
     * Attached only while the record is unmodified; any event whose type is neither 3 nor 6 marks
     * it modified, and setModified(true) then detaches it from the tree and every node.
     */
    private final EventListener treeListener = new EventListener() {
        public void handleEvent(Event event) {
            if ((event.type != 3) &&
                    (event.type != 6))
                setModified(true);
        }
    };

    static {
            // Insert values in parameter table.
        int paramType = PARAM_CHARENCODING;
        // Groups are split by '|' and codes inside a group by spaces; the group's position gives
        // its type, starting at -5, so CA, ST, AP, GM and FF get -5 to -1, the rule codes SZ to OT
        // get 0, GN gets 1, and so on up to MA at 29. The "-" entry holds type 22 without a code,
        // and StringTokenizer skips the empty token from the trailing "||".
        StringTokenizer s = new StringTokenizer(
            "CA" + '|' +
            "ST" + '|' +
            "AP" + '|' +
            "GM" + '|' +
            "FF" + '|' +
            "SZ RU TM HA" + ' ' + "KM OT" + '|' +
            "GN" + '|' +
            "PB PW P?" + '|' +
            "BR WR ?R" + '|' +
            "DT" + '|' +
            "CP" + '|' +
            "GC" + '|' +
            "EV" + '|' +
            "RO" + '|' +
            "PC" + '|' +
            "BT WT ?T" + '|' +
            "SO" + '|' +
            "AN" + '|' +
            "US" + '|' +
            "B W ?" + '|' +
            "AB AW AE A?" + '|' +
            "BL WL OB OW" + '|' +
            "L LB" + '|' +
            "M TR" + '|' +
            "SQ" + '|' +
            "CR" + '|' +
            "TB TW T?" + '|' +
            "-" + '|' + 
            "C" + '|' +
            "RE" + '|' +
            "PL" + '|' +
            "MN" + '|' +
            "N" + '|' +
            "x" + '|' +
            "MA" + '|' +
            "|", "|");
        while(s.hasMoreElements()) {
            String code = s.nextToken();
            // Skipping "-" still advances paramType, so every later group keeps its type number.
            if (!code.equals("-"))
                installParameter(paramType, code);
            paramType++;
        }
    }

    /**
     * Read the file initially.
     */
    private void readSgf(SgfReader sgf) throws IOException, SgfException {
        int ch;

            // Move to first open paren.
        ch = sgf.read();
        // Anything before the first '(' is ignored.
        while ((ch != '(') && (ch != -1))
            ch = sgf.read();
        if (ch == -1)
            throw new SgfException(Defs.getString(
                    FileIo.class, "Invalid SGF file; \"(;\" not found"));

            // Make sure we can see a semicolon.
        while (true) {
            // Only whitespace may stand between '(' and ';'; end of file also reaches the
            // exception, since -1 skips the whitespace test and is not a semicolon.
            ch = sgf.read();
            if ((ch != -1) && Character.isWhitespace((char) ch))
                continue;
            if (ch == ';')
                break;
            throw new SgfException(Defs.getString(
                    FileIo.class, "Invalid SGF file; \"(;\" not found"));
        }

            // Read the game records.
        readNode(sgf);
        // readNode returns at the ')' matching the first '(', so text after the first game tree is
        // never read; the active node is then moved to a leaf.
        resetActiveNode(tree.root);
    }
    
    /**
     * Read a sequence of nodes delimited by parentheses.
     * When this is called, a semicolon indicating the current node has been
     * read.
     */
    private void readNode(SgfReader sgf) throws IOException, SgfException {
        // Code and table entry of the latest parameter in this node, kept so further bracketed
        // arguments like "[..][..]" are parsed as the same parameter.
        ParamInfo info = null;
        String paramCode = null;
        // Counts extra arguments of the current parameter; for L it becomes the index of the label
        // letter.
        int paramNum = 0;
        int pLineNum;

        while (true) {
            int token = readTokenType(sgf);
            // Taken after readTokenType pushed back the first letter or bracket, so it is the line
            // where the parameter begins.
            pLineNum = sgf.lineNumber();
            switch(token) {
                case TOKEN_PARAM:
                    paramNum = 0;
                    paramCode = fetchCode(sgf);
                    info = (ParamInfo) paramCodeToInfo.get(paramCode);
                    // Unknown codes are kept as proprietary parameters, code and argument joined
                    // by one space, so writeParam can split them again at the first space.
                    if (info == null) {
                            // Code not recognized ... create proprietary item.
                        tree.add(new Param(
                                28, paramCode + " " +
                                fetchArg(sgf)));
                    } else if (info.type == PARAM_CHARENCODING) {
                        // CA reopens the file in the named encoding and resumes after the
                        // characters read so far; the CA argument itself was decoded with the
                        // earlier encoding.
                        sgf.setEncoding(fetchArg(sgf).trim());
                    } else
                        try {
                            // parseParam throws SgfException for hard errors and adds soft ones,
                            // such as a bad rank or result, to warnBuf.
                            parseParam(info.type, info.subtype, fetchArg(sgf), pLineNum, 0);
                        } catch (Node.IllegalNodeError e) {
                                // Store parameters the node rejects on the root.
                            tree.root.add(e.param);
                        }
                    break;
                case TOKEN_CONTINUED_PARAM:
                    // A bracket with no code before it in this node, as in ";[aa]", is an error;
                    // after an unknown code it adds another proprietary parameter.
                    if (info == null) {
                        if (paramCode == null)
                            throw new SgfException(Defs.getString(
                                    FileIo.class, "Parameter missing type at line {0}",
                                    sgf.lineNumber()));
                        tree.add(new Param(
                                28, paramCode + " " +
                                fetchArg(sgf)));
                    } else try {
                        // paramNum is pre-incremented, so the first argument has index 0 and the
                        // next 1; L uses this to label successive points A, B, C.
                        parseParam(info.type, info.subtype, fetchArg(sgf), pLineNum, ++paramNum);
                    } catch (Node.IllegalNodeError e) {
                            // Store parameters the node rejects on the root.
                        tree.root.add(e.param);
                    }
                    break;
                // A ';' starts a new node; clearing the code keeps a following bare '[' from
                // attaching to the previous node's parameter.
                case TOKEN_NODE:
                    tree.addNode();
                    info = null;
                    paramCode = null;
                    break;
                case TOKEN_NEW_BRANCH:
                    // Variation: remember the branch point, read the whole branch recursively up
                    // to its ')', then go back to the branch point so the next '(' adds a sibling.
                    Node current = tree.getActiveNode();
                    tree.addNode();
                    readNode(sgf);
                    tree.setActiveNode(current);
                    info = null;
                    paramCode = null;
                    break;
                case TOKEN_END_BRANCH:
                    // The ')' that closes this sequence ends the call, and the caller resumes at
                    // the parent level.
                    return;
            }
        }
    }

    private int readTokenType(SgfReader sgf) throws IOException, SgfException {
        // Used in error messages as the line reached before this token.
        int lastGoodLine = sgf.lineNumber();

        while (true) {
            int ch = sgf.read();
            if (ch == -1)
                throw new SgfException(Defs.getString(
                        FileIo.class, "Unexpected end of file. Last good token at line {0}", 
                        lastGoodLine));
            if (ch == ';')
                return TOKEN_NODE;
            if (ch == ')')
                return TOKEN_END_BRANCH;
            // A '(' must be followed, after optional whitespace, by ';'; end of file at that point
            // also raises the branch error.
            if (ch == '(') {
                int startLine = sgf.lineNumber();
                while (true) {
                    int chb;
                    chb = sgf.read();
                    if (chb == ';')
                        return TOKEN_NEW_BRANCH;
                    if ((chb == -1) || !Character.isWhitespace((char) chb))
                        throw new SgfException(Defs.getString(
                                FileIo.class, "Error reading branch; \"(\" without \";\" at line {0}",
                                startLine));
                }
            }
            // The letter is pushed back so fetchCode sees the whole code; SgfReader allows one
            // pushed-back character, which is all this needs.
            if (((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z'))) {
                sgf.unread();
                return TOKEN_PARAM;
            }
            // Pushed back so fetchArg finds the opening bracket itself.
            if (ch == '[') {
                sgf.unread();
                return TOKEN_CONTINUED_PARAM;
            }
            // Whitespace between tokens is skipped; anything else, such as a stray ']', fails.
            if (!Character.isWhitespace((char) ch))
                throw new SgfException(Defs.getString(
                        FileIo.class, "Bogus token. Last good token at line {0}",
                        lastGoodLine));
        }
    }

    private String fetchCode(SgfReader sgf) throws IOException, SgfException {
        // Reads a run of letters but keeps only capitals, so a long-form code like "AddBlack"
        // reduces to "AB" and a run of lowercase letters only yields an empty code.
        StringBuffer paramCodeBuf = new StringBuffer(2);
        int ch;
        do {
            ch = sgf.read();
            if ((ch >= 'A') && (ch <= 'Z'))
                paramCodeBuf.append((char) ch);
        } while (((ch >= 'A') && (ch <= 'Z')) ||
                ((ch >= 'a') && (ch <= 'z')));
        // The first non-letter, normally '[', is pushed back for fetchArg; at end of file nothing
        // is pushed back.
        if (ch != -1)
            sgf.unread();
        return paramCodeBuf.toString();
    }

    /**
     * Turns one argument into tree parameters or rule changes according to the parameter group;
     * subtype picks the code within the group, often the color, and argIndex is the argument's
     * position among repeated brackets. Malformed ranks and results only add warnings, while other
     * bad values throw SgfException.
     */
    protected void parseParam(int paramType, int subtype, String arg, int lineNum, int argIndex) throws IOException, SgfException {
        switch (paramType) {
            case PARAM_STYLE:
                fileStyle = parseInt(arg, lineNum);
                break;
            case PARAM_APPLICATION:
                handleApplication(arg);
                break;
            case PARAM_GAMETYPE:
                // Only game type 1, Go in the SGF standard, is accepted; any other GM stops the
                // load.
                if (parseInt(arg, lineNum) != 1)
                    throw new SgfException(Defs.getString(
                            FileIo.class, "File's game type is {0}, should be 1",
                            clipText(arg)));
                break;
            case PARAM_FILEFORMAT:
                // The format number decides through handleFileFormat whether pass locations are
                // ambiguous.
                handleFileFormat(parseInt(arg, lineNum));
                break;
            case 0: // "SZ", "RU", "TM", "HA", "KM", "OT"
                parseRules(subtype, arg, lineNum);
                break;
            case 1: // "GN"
            case 2: // "PB", "PW"
            case 4: // "DT"
            case 5: // "CP"
            case 6: // "GC"
            case 7: // "EV"
            case 8: // "RO"
            case 9: // "PC"
            case 10: // "BT", "WT"
            case 11: // "SO"
            case 12: // "AN"
            case 13: // "US"
            case 23: // "C"
            case 27: // "N"
                // Colored groups such as PB/PW keep the subtype as the color.
                if (Param.hasColor(paramType))
                    tree.add(new Param(paramType, subtype, arg));
                else
                    tree.add(new Param(paramType, arg));
                break;
            case 15: // "AB", "AW", "AE"
            case 18: // "M", "TR"
            case 19: // "SQ"
            case 20: // "CR"
            case 21: // "TB", "TW"
            case 22:
            case 29: // "MA"
                // An argument may name one point or a rectangle like "aa:cc", and each point
                // becomes its own parameter.
                for (Iterator i = parseLocs(arg, lineNum); i.hasNext();) {
                    Loc l = (Loc) i.next();
                    if (Param.hasColor(paramType)) {
                        Param param = new Param(paramType, subtype, l);
                        // A conflict with parameters already on the node is only a warning; the
                        // parameter is still added.
                        if (tree.getActiveNode().hasConflicts(param))
                            warnBuf.append(Defs.getString(
                                    FileIo.class, "conflictWarn",
                                    new Object[] {
                                            getParamCode(param),
                                            new Integer(lineNum)})).
                                    append('\n');
                        tree.add(param);
                    } else
                        tree.add(new Param(paramType, l));
                }
                break;
            case 16: // "BL", "WL", "OB", "OW"
                // Bit 0 of the subtype is the color (BL and OB give 0, WL and OW give 1), and bit
                // 1 tells the clock time of BL/WL from the period count of OB/OW.
                parseTimeParam(paramType, subtype & 1,
                        (subtype & 2) == 0, arg, lineNum);
                break;
            case 24: // "RE"
                try {
                    // An unreadable result is a warning, not an error, so the rest of the file
                    // still loads.
                    tree.add(parseResult(arg, lineNum));
                } catch (SgfException e) {
                    warnBuf.append(e.getMessage()).append('\n');
                }
                break;
            case 14: // "B", "W"
                // A move may be a pass, which parseLoc returns for an empty argument or a pass
                // coordinate.
                Param param = new Param(paramType, subtype,
                		parseLoc(arg, lineNum));
                if (tree.getActiveNode().hasConflicts(param))
                    warnBuf.append(Defs.getString(
                            FileIo.class, "conflictWarn", new Object[] {
                                    getParamCode(param), new Integer(lineNum)})).
                            append('\n');
                tree.add(param);
                break;
            case 3: // "BR", "WR"
                try {
                    tree.add(new Param(paramType, subtype,
                    		parseRank(arg, lineNum)));
                } catch (SgfException e) {
                    warnBuf.append(e.getMessage()).append('\n');
                }
                break;
            case 25: // "PL"
                // Accepts B/W or the numeric 1/2 form; the stored color is 0 for black and 1 for
                // white.
                arg = arg.trim();
                if (arg.equals("B") || arg.equals("1"))
                    tree.add(new Param(paramType, 0));
                else if (arg.equals("W") || arg.equals("2"))
                    tree.add(new Param(paramType, 1));
                else
                    throw new SgfException(Defs.getString(
                            FileIo.class, "\"{0}\" at line {1} is not a valid color",
                            new Object[] {clipText(arg), new Integer(lineNum)}));
                break;
            case 17: // "L", "LB"
                if (subtype == 0) {
                        // "L" labels its points with consecutive letters.
                    if (argIndex > 25)
                        argIndex = 25;
                    tree.add(new Param(17, parseLoc(arg, lineNum),
                            "" + (char) ('A' + argIndex)));
                } else
                    tree.add(parseLabel(arg, lineNum));
                break;
            case 26: // "MN"
                tree.add(new Param(paramType, parseInt(arg, lineNum)));
                break;
            default:
                throw new IllegalArgumentException(
                        "Don't know how to read type " + paramType);
        }
    }

    private String fetchArg(SgfReader sgf) throws IOException, SgfException {
        // Anything between the code and '[' is skipped, not only whitespace.
        int startLine = sgf.lineNumber();
        int ch;

            // Skip to the opening bracket.
        while (true) {
            ch = sgf.read();
            if (ch == '[')
                break;
            if (ch == -1)
                throw new SgfException(Defs.getString(
                        FileIo.class, "No argument for parameter on line {0}", startLine));
        }

            // Read to the closing square bracket.
        StringBuffer arg = new StringBuffer();
        boolean escaped = false;
        // Restarted at the bracket so an unterminated argument is reported where it opened.
        startLine = sgf.lineNumber();
        outer: while (true) {
            ch = sgf.read();
            // A backslash makes the next character literal, including ']' and '\', and the
            // backslash itself is dropped: "[a\]b]" yields "a]b". A backslash just before end of
            // file still ends in the unterminated error, since -1 is never appended.
            if (escaped && (ch != -1)) {
                arg.append((char) ch);
                escaped = false;
                continue;
            }
            switch (ch) {
                case -1:
                    throw new SgfException(Defs.getString(
                            FileIo.class, "Unterminated parameter argument on line {0}",
                            startLine));
                case ']':
                    break outer;
                case '\\':
                    escaped = true;
                    break;
                default:
                    arg.append((char) ch);
                    break;
            }
        }
        return arg.toString();
    }

    /**
     * Save the file to the default file name. Throw an
     * IllegalStateException if the file has a null default name.
     */
    public final void save() throws IOException {
        save(null);
    }

    /**
     * Save the file.
     */
    public void save(File f) throws IOException
    {
        // A null argument reuses defaultFile; a non-null one becomes the new default even if the
        // write then fails.
        if (f == null) {
            if (defaultFile == null)
                throw new IllegalStateException("Saving with null file name!");
            f = defaultFile;
        } else
            defaultFile = f;

        // Both passes change the tree itself, not just the output, before anything is written.
        condenseComments(tree);
        stripRedundantAddStoneParameters(tree);
        
            // Open the file.
        try {
            // Always written as UTF-8, matching CA[UTF-8] in the header, whatever encoding the
            // file was loaded with.
            Writer writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(f), "UTF-8"));
            try {
                    // Write header
                writer.write("(;GM[1]FF[4]CA[UTF-8]AP[" + getApplication() + "]");
                writer.write("ST[" + getStyle() + "]");
                    // Write game tree.
                writeNode(writer, tree.root);
                writer.write("\n");
            } finally {
                writer.close();
            }
        } catch (SecurityException e) {
            throw new IOException(Defs.getString(FileIo.class,
                    "Security error opening file."));
        }
        // Reached only when every write and the close succeeded, so a failed save does not clear
        // the flag.
        setModified(false);
    }
    
    /**
     * Merges every C parameter of a node into one, joined by newlines, so comments "a" and "b"
     * become "a\nb"; nodes with no comment are untouched.
     */
    private static void condenseComments(Tree tree) {
    	StringBuffer newComment = new StringBuffer();
    	Node.NodeIterator nodeIt = tree.nodes();
    	while (nodeIt.hasNext()) {
    		Node node = nodeIt.nextNode();
    		for (Iterator it = node.params(); it.hasNext();) {
    			Param p = (Param) it.next();
    			if (p.type == 23) {
    				if (newComment.length() > 0)
    					newComment.append('\n');
    				newComment.append(p.getText());
    			}
    		}
    		
    		// Each C is removed and one combined C added, so even a lone comment is replaced; the
    		// buffer is then cleared for the next node.
    		if (newComment.length() > 0) {
    			Param param;
    			while ((param = node.findParam(23)) != null)
    				node.remove(param);
    			node.add(new Param(23, newComment.toString()));
    			newComment.setLength(0);
    		}
    	}
    }

            
    /**
     * Write a set of nodes beneath a node.
     */
    private void writeNode(Writer writer, Node node) throws IOException {
        // A chain of single children is walked in this loop, not by recursion, so a long main line
        // does not deepen the call stack; recursion happens only at branches.
        for (;;) {
            prevCode = null;
            for (Iterator i = node.params(); i.hasNext();)
                writeParam(writer, (Param) i.next());
    
            // A single child continues with "\n;", a leaf closes the current sequence with ')',
            // and each branch child opens "\n(;" and is closed by its own recursive call, after
            // which the parent's sequence is closed too.
            switch (node.countChildren()) {
                case 0:
                    writer.write(")");
                    return;
                case 1:
                    writer.write("\n;");
                    node = node.getChild(0);
                    break;
                default:
                    for (Iterator i = node.children(); i.hasNext();) {
                        writer.write("\n(;");
                        writeNode(writer, (Node) i.next());
                    }
                    writer.write(")");
                    return;
            }
        }
    }


    /**
     * Write a parameter to the file.
     */
    protected void writeParam(Writer writer, Param param) throws IOException {
        switch (param.type) {
            // The rules parameter expands into several codes on a line of their own; HA is left
            // out when zero and OT is written only for byo-yomi or Canadian time, e.g. 5 periods
            // of 30 give OT[5x30 byo-yomi], which parseRules reads back.
            case 0: // rules
                Rules r = param.getRules();
                
                writer.write('\n');
                writeParam(writer, "RU", ruleTypeNames[r.getType()]);
                writeParam(writer, "SZ", Integer.toString(r.getSize()));
                if (r.getHandicap() != 0)
                    writeParam(writer, "HA", Integer.toString(r.getHandicap()));
                writeParam(writer, "KM", scoreFormatter.format(r.getKomi()));
                // An empty TM marks no time system; parseRules maps an empty TM back to TIME_NONE.
                writeParam(writer, "TM", (r.getTimeSystem() == Rules.TIME_NONE)
                        ? "" : Integer.toString(r.getMainTime()));
                if (r.getTimeSystem() == Rules.TIME_BYOYOMI)
                    writeParam(writer, "OT", r.getByoYomiPeriods() + "x" +
                            r.getByoYomiTime() + " byo-yomi");
                else if (r.getTimeSystem() == Rules.TIME_CANADIAN)
                    writeParam(writer, "OT", r.getByoYomiStones() + "/" +
                            r.getByoYomiTime() + " Canadian");
                writer.write('\n');
                break;
            case 16: // "BL", "WL", "OB", "OW"
                // One parameter holds both clock and periods and is split into two codes: white
                // with 27.25 seconds and 3 periods becomes WL[27.25]OW[3], and a zero period count
                // is not written.
                char color = "BW".charAt(param.getColor());
                writeParam(writer, color + "L", timeFormatter.format(param.getDouble()));
                if (param.getInt() != 0)
                    writeParam(writer, "O" + color, Integer.toString(param.getInt()));
                break;
            case 28: // proprietary: code, space, argument
                // The text is "CODE argument" as readNode stored it, split at the first space.
                int dex = param.getText().indexOf(' ');
                writeParam(writer,
                        param.getText().substring(0, dex),
                        param.getText().substring(dex + 1));
                break;
            default:
                // Types without a code in paramTypeToCode, such as 22, are skipped without output.
                if (getParamCode(param) != null)
                    writeParam(writer, getParamCode(param), formatArg(param));
                break;
        }
    }


    /**
     * Format the argument for a single parameter.
     */
    protected String formatArg(Param param) {
        switch (param.type) {
            case 25: // "PL"
                // Color 0 writes B and any other color writes W.
                return (param.getColor() == 0) ? "B" : "W";
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 23:
            case 27:
                return param.getText();
            case 24: // "RE"
                // The sign of the stored number carries the winner, positive for white and
                // otherwise black, mirroring parseResult.
                String points = null;
                if (param.getDouble() > 0.0)
                    points = "W+";
                else
                    points = "B+";
                // The int selects the kind: 0 score, 1 resign, 2 time, 3 forfeit, 4 void, 5
                // unknown. Example: int 0 with -3.5 gives "B+3.50", and int 0 with 0.0 gives "0".
                switch (param.getInt()) {
                    case 0:
                        if (param.getDouble() == 0.0)
                            return "0";
                        return points + scoreFormatter.format(Math.abs(param.getDouble()));
                    case 3:
                        return points + "Forfeit";
                    case 2:
                        return points + "Time";
                    case 1:
                        return points + "Resign";
                    case 4:
                        return "Void";
                    case 5:
                        return "?";
                    default:
                        throw new IllegalArgumentException("Result int val " +
                                param.getInt());
                }
            case 14:
            case 15:
            case 18:
            case 19:
            case 20:
            case 21:
            case 29:
                // A pass comes out as an empty argument through formatLoc.
                return formatLoc(param.getLoc());
            case 17: // "LB"
                return formatLoc(param.getLoc()) + ":" + param.getText();
            case 3: // "BR", "WR"
                return formatRank(param.getInt());
            case 26: // "MN"
                return Integer.toString(param.getInt());
            default:
                throw new IllegalArgumentException(
                        "Don't know how to format arg for param " + param);
        }
    }


    /**
     * Write a code and its bracketed argument, omitting the code when it
     * repeats the previous one.
     */
    protected final void writeParam(Writer writer, String code, String arg)
    throws IOException {
        // Successive parameters with the same code thus share one code with several bracketed
        // arguments, such as AB[aa][bb], which readNode reads back as continued parameters.
        if (!code.equals(prevCode))
            writer.write(code);
        writer.write(braceify(arg));
        prevCode = code;
    }

    /**
     * Add braces with backslashes before necessary characters in an argument.
     */
    private static String braceify(String arg) {
        StringBuffer b = new StringBuffer();
        b.append('[');
        for (int i = 0; i < arg.length(); i++) {
            char ch = arg.charAt(i);
            // Only '\' and ']' need escaping; for example a]b becomes [a\]b].
            if ((ch == '\\') || (ch == ']'))
                b.append('\\');
            b.append(ch);
        }
        b.append(']');
        return b.toString();
    }

    /**
     * Install a new type of parameter.
     */
    protected static void installParameter(int type, String codes) {
        // subtype counts only installed codes, so each group numbers its concrete codes 0, 1, 2 in
        // order.
        int subtype = 0;
        String code = null;
        StringTokenizer st = new StringTokenizer(codes);
        while (st.hasMoreElements()) {
            code = st.nextToken();
            // A duplicate code throws IllegalArgumentException, which inside the static block
            // aborts class initialization.
            if (code.indexOf('?') == -1) // Don't install variable codes.
                if (paramCodeToInfo.put(code,
                        new ParamInfo(type, subtype++)) != null)
                    throw new IllegalArgumentException(
                            "SGF code " + code +
                            " maps to multiple parameters!");
        }
        if (type >= 0) { // Don't install internal-only parameter
            // The list is padded with nulls so types can be installed with gaps; code holds the
            // group's last token, e.g. "A?" for type 15 or "OT" for type 0.
            while (paramTypeToCode.size() < type + 1)
                paramTypeToCode.add(null);
            if (paramTypeToCode.get(type) != null)
                throw new IllegalArgumentException(
                        "Param type " + type + " has multiple codes.");
            paramTypeToCode.set(type, code);
        }
    }

    /**
     * Parse board location, or pass.
     */
    protected Loc parseLoc(String str, int lineNumber) throws SgfException {
        // Surrounding whitespace is ignored; two characters are needed for a point.
        str = str.trim();
        if (str.length() == 0)
            return Loc.pass;
        if (str.length() == 2) {
            Loc loc = new Loc(charToCoordinate(str.charAt(0)),
                    charToCoordinate(str.charAt(1)));
            // Any location read while passes are ambiguous marks the size as assumed to be 19, so
            // a later SZ other than 19 is rejected.
            sizeForcedTo19 |= ambiguousPasses;
            // Since && binds tighter than ||, this means: with ambiguous passes, x and y both
            // equal to the size is a pass, and (19,19), "tt", is a pass on any board of size 19 or
            // less. Example: on 13x13 under FF[3], "nn" gives (13,13), a pass.
            if (ambiguousPasses &&
                    (loc.x == rules.getSize()) && (loc.y == rules.getSize()) ||
                    (loc.x == 19) && (loc.y == 19) && (rules.getSize() <= 19))
                return Loc.pass;
            // The size bound applies only when passes are ambiguous or SZ was seen; under FF[4]
            // with no SZ yet, any non-negative pair is accepted, and negative values come from
            // non-letter characters.
            if ((loc.x >= 0) && (loc.y >= 0) &&
                 ((ambiguousPasses || ruleParamsFound[RULEPARAM_SIZE]) ?
                  ((loc.x < rules.getSize()) && (loc.y < rules.getSize())) :
                  true)
                )
                return loc;
        }
        throw new SgfException(Defs.getString(
                FileIo.class, "Invalid board location \"{0}\" on line {1}",
                new Object[] {clipText(str), new Integer(lineNumber)}));
    }

    /**
     * Parse a list of board locations into the tree.
     */
    protected Iterator parseLocs(String str, int lineNumber) throws SgfException {
        // Either a single point or two corners split at ':'; the corners may come in any order
        // because the bounds are sorted below.
        int dex = str.indexOf(':');
        Loc loc1, loc2;

        if (dex == -1)
            loc1 = loc2 = parseLoc(str, lineNumber);
        else {
            loc1 = parseLoc(str.substring(0, dex), lineNumber);
            loc2 = parseLoc(str.substring(dex + 1), lineNumber);
        }

        // Passes cannot be part of a point list.
        if ((loc1 == Loc.pass) || (loc2 == Loc.pass))
            throw new SgfException(Defs.getString(
                    FileIo.class, "Invalid board location \"{0}\" on line {1}",
                    new Object[] {clipText(str), new Integer(lineNumber)}));
        final int x1 = (loc1.x < loc2.x) ? loc1.x : loc2.x;
        final int x2 = (loc1.x < loc2.x) ? loc2.x : loc1.x;
        final int y1 = (loc1.y < loc2.y) ? loc1.y : loc2.y;
        final int y2 = (loc1.y < loc2.y) ? loc2.y : loc1.y;

        // The iterator walks the rectangle row by row: for "aa:bb", x starts one before x1 and it
        // yields (0,0), (1,0), (0,1), (1,1); a single point yields exactly one Loc.
        return new Iterator() {
            private int x = x1 - 1;
            private int y = y1;

            public boolean hasNext() {
                return (x < x2) || (y < y2);
            }

            public Object next() {
                if (++x > x2) {
                    x = x1;
                    y++;
                }
                return new Loc(x, y);
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Maps 'a'..'z' to 0..25 and 'A'..'Z' to 26..51; anything else gives -1, which parseLoc
     * rejects.
     */
    private int charToCoordinate(char c) {
        if ((c >= 'a') && (c <= 'z'))
            return c - 'a';
        if ((c >= 'A') && (c <= 'Z'))
            return c - 'A' + 26;
        return -1;
    }

    /**
     * Parse a rank string: 1..30 are 30k..1k, 31..37 are 1d..7d, higher
     * values are professional ranks, 0 is unknown.
     * @throw SgfException if badly-formatted.
     */
    private int parseRank(String arg, int lineNumber) throws SgfException {
        // Digits, optional spaces, then a letter k, d or p; text after the letter is ignored, so
        // "5 kyu" reads as 5k.
        arg = arg.trim();
        if (arg.length() >= 2) {
            int digitEnd = 0;
            while ((digitEnd < arg.length()) && ((arg.charAt(digitEnd) >= '0') &&
                    (arg.charAt(digitEnd) <= '9')))
                digitEnd++;
            int dex = digitEnd;
            while ((dex < arg.length()) && (arg.charAt(dex) == ' '))
                dex++;
            if (dex < arg.length()) {
                char kind = Character.toLowerCase(arg.charAt(dex));
                try {
                    int num = Integer.parseInt(arg.substring(0, digitEnd));
                    // Kyu counts down: 30k gives 1, 5k gives 26 and 1k gives 30.
                    if ((kind == 'k') && (num <= 30) && (num > 0))
                        return 30 - num + 1;
                    // Dan 1 to 7 gives 31 to 37.
                    if ((kind == 'd') && (num <= 7) && (num > 0))
                        return 30 + num;
                    // Any positive p, and d above 7, become professional values 37+n, so "8d" is
                    // stored as 45 and later written as 8p.
                    if (((kind == 'p') || (kind == 'd')) &&
                            (num > 0))
                        return 37 + num;
                } catch (NumberFormatException e) {}
            }
        } else if ((arg.length() == 1) && arg.equals("?"))
            return 0;
        throw new SgfException(Defs.getString(
                FileIo.class, "Unknown rank \"{0}\" on line {1}",
                new Object[] {clipText(arg), new Integer(lineNumber)}));
    }

    /**
     * Inverse of parseRank: 0 is "?", 1 to 30 are kyu (26 gives 5k), 31 to 37 dan, larger values
     * professional (38 gives 1p).
     */
    private static String formatRank(int rank) {
        if (rank == 0)
            return "?";
        if (rank <= 30)
            return Integer.toString(30 - rank + 1) + "k";
        if (rank <= 37)
            return Integer.toString(rank - 30) + "d";
        return Integer.toString(rank - 37) + "p";
    }

    private Param parseResult(String text, int lineNum) throws SgfException {
        // Upper-cased, so "w+r" and "W+R" read the same.
        text = text.trim().toUpperCase();
        // Sign for the winner: -1 for black, set to +1 for white just before falling into the
        // black case.
        double winner = -1.0;

        if (text.length() > 0) {
            switch (text.charAt(0)) {
                // A leading 0, D or J is stored as a score of zero, ? as unknown, and N or V as
                // void.
                case '0':
				case 'D':
                case 'J':
                    return new Param(24, 0, 0.0);
                case '?':
                    return new Param(24, 5, 0.0);
                case 'N':
                case 'V':
                    return new Param(24, 4, 0.0);
                case 'W':
                    winner = 1.0;
                    // Fall through
                case 'B':
                    // Needs '+' and a third character: a digit starts a score, "W+6.5" giving 6.5
                    // and "B+3" giving -3.0, while F, R and T give forfeit, resign and time with
                    // only the sign; anything else, such as "B+", falls through to the exception.
                    if ((text.length() >= 3) && (text.charAt(1) == '+'))
                        switch (text.charAt(2)) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                return new Param(24, 0,
                                        winner * parseDouble(
                                                text.substring(2), lineNum));
                            case 'F':
                                return new Param(24, 3,
                                        winner);
                            case 'R':
                                return new Param(24, 1,
                                        winner);
                            case 'T':
                                return new Param(24, 2,
                                        winner);
                        }
            }
        }
        throw new SgfException(Defs.getString(
                FileIo.class, "Unreadable result \"{0}\" on line {1}",
                new Object[] {clipText(text), new Integer(lineNum)}));
    }

    /**
     * Shortens text for messages: more than 20 characters become the first 20 passed through the
     * "{0}..." resource format.
     */
    protected String clipText(String text) {
        if (text.length() > 20)
            return Defs.getString(FileIo.class, "{0}...", text.substring(0, 20));
        else
            return text;
    }

    /**
     * Merges a clock value (BL/WL) or a period count (OB/OW) with the other half already stored
     * for that color on the active node, so BL[300] followed by OB[5] gives one parameter with 300
     * seconds and 5 periods. Any failure of either number parse is reported as an invalid time
     * specification.
     */
    private void parseTimeParam(int paramType, int subType, boolean clockTime, String timeStr, int lineNum)
    throws SgfException {
        try {
            double secs = 0.0;
            int periods = 0;

            Param param = tree.getActiveNode().findParam(paramType, subType);
            
            if (param != null) {
                secs = param.getDouble();
                periods = param.getInt();
            }
            
            // Clock times go through the US-locale timeFormatter; periods must be a plain integer
            // with no surrounding whitespace.
            if (clockTime)
                secs = timeFormatter.parse(timeStr.trim()).doubleValue();
            else
                periods = Integer.parseInt(timeStr);
            tree.add(new Param(paramType, subType, periods, secs));
            
        } catch (Exception e) {
            throw new SgfException(Defs.getString(
                    FileIo.class, "Invalid time specification \"{0}\" at line {1}",
                    new Object[] {clipText(timeStr), new Integer(lineNum)}));
        }
    }
    
    /**
     * Leading and trailing whitespace is allowed; any other non-numeric text fails with the line
     * number.
     */
    protected int parseInt(String text, int lineNum) throws SgfException {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {}
        throw new SgfException(Defs.getString(
                FileIo.class, "Argument \"{0}\" on line {1} is not a valid integer",
                new Object[] {clipText(text), new Integer(lineNum)}));
    }
    
    /**
     * Works like parseInt but accepts every form Double.parseDouble does, exponents included.
     */
    protected double parseDouble(String text, int lineNum) throws SgfException {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {}
        throw new SgfException(Defs.getString(
                FileIo.class, "Argument \"{0}\" on line {1} is not a valid number",
                new Object[] {clipText(text), new Integer(lineNum)}));
    }

    /**
     * Expects "pt:text": the point is the first two characters and the text one or two characters
     * after the colon, so "cd:AB" keeps AB and "cd:Hello" keeps "He".
     */
    private Param parseLabel(String str, int lineNo) throws SgfException {
        str = str.trim();
        if ((str.length() < 4) || (str.charAt(2) != ':'))
            throw new SgfException(Defs.getString(
                    FileIo.class, "Label \"{0}\" on line {1} is invalid",
                    new Object[] {clipText(str), new Integer(lineNo)}));
        return new Param(17, parseLoc(str.substring(0, 2), lineNo),
                str.substring(3, (str.length() == 4) ? 4 : 5));
    }

    /**
     * Follows single children down to a leaf; at a branch it visits the children from last to
     * first, so the final setActiveNode comes from the path that takes child 0 at every branch.
     */
    private void resetActiveNode(Node current) {
        int num;

        while ((num = current.countChildren()) == 1)
            current = current.getActiveChild();
        if (num == 0)
            tree.setActiveNode(current);
        else while (--num >= 0)
            resetActiveNode(current.getChild(num));
    }

    public boolean isModified() {
        return modified;
    }

    public final File getFile() {
        return defaultFile;
    }

    /**
     * Styles 0 and 1 mark the variations with letter labels: on the parent
     * node for style 0, on every child for style 1.
     */
    protected void convertStyle(int newStyle) {
    	// Other styles, including the default 2, leave the tree as it is.
    	if ((newStyle != 0) && (newStyle != 1))
    		return;
        Node.NodeIterator it = tree.nodes();
        while (it.hasNext()) {
            Node node = it.nextNode();
            // Only branching nodes get labels, and only their first 26 children, letters A to Z.
            if (node.countChildren() > 1)
                for (int i = 0; (i < node.countChildren()) && (i < 26); i++) {
                    Param p = node.getChild(i).findParam(14);
                    // The label sits at the child's move point; a child with no move or a pass
                    // gets no letter, but its index still uses one up.
                    if ((p != null) && (p.getLoc() != Loc.pass)) {
                    	Param newParam = new Param(17, p.getLoc(), "" + (char) ('A' + i));
                        // Style 1 puts the same label on each sibling where it does not conflict;
                        // style 0 puts it once on the parent.
                        if (newStyle != 0) {
                            for (int j = 0; j < node.countChildren(); j++)
                                if (!node.getChild(j).hasConflicts(newParam))
                                    node.getChild(j).add(newParam);
                        } else if (!node.hasConflicts(newParam))
                            node.add(newParam);
                    }
                }
        }
    }

    /**
     * Up to three decimals with trailing zeros dropped: 27.25 formats as "27.25" and 300 as "300".
     */
    private static NumberFormat makeTimeFormatter() {
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(3);
        nf.setGroupingUsed(false);
        return nf;
    }

    /**
     * Always two decimals, so komi 6.5 is written "6.50" and 0 as "0.00".
     */
    private static NumberFormat makeScoreFormatter() {
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        nf.setGroupingUsed(false);
        return nf;
    }

    /**
     * Does nothing when the flag already has the requested value, so this method never attaches or
     * removes the listener twice in a row.
     */
    public void setModified(boolean modified) {
        if (modified == this.modified)
            return;

        this.modified = modified;
        Node.NodeIterator it = tree.nodes();

        // Becoming modified removes the listener from the tree and every node so later edits do
        // not reach it; becoming unmodified attaches it, so the next change event sets the flag
        // again.
        if (this.modified) {
                // We just started editing.
            tree.removeListener(treeListener);
            while (it.hasNext())
                it.nextNode().removeListener(treeListener);
        } else {
                // We just finished editing.
            tree.addListener(treeListener);
            while (it.hasNext())
                it.nextNode().addListener(treeListener);
        }
    }

    /**
     * Types past the end of the table give null, as does a gap; for colored parameters '?' is
     * replaced by B, W or E for colors 0, 1, 2, so type 15 with color 2 gives "AE".
     */
    protected final String getParamCode(Param param) {
        String code;
        try {
            code = (String) paramTypeToCode.get(param.type);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
        if (param.hasColor() && (code != null))
            code = code.replace('?', "BWE".charAt(param.getColor()));
        return code;
    }

	/**
	 * Strip out any AB or AW or AE codes that don't change the board.
	 */
    private static void stripRedundantAddStoneParameters(Tree tree) {
		// The active node is recorded here and put back after the pass, so any change of it while
		// boards are built does not outlast the save.
		Node startNode = tree.getActiveNode();

		Node.NodeIterator it = tree.nodes();
		while (it.hasNext()) {
			Node node = it.nextNode();
			if (node.findParam(15) != null)
				stripRedundantAddStoneParameters(tree, node);
		}
		
		tree.setActiveNode(startNode);
    }
    
    private static void stripRedundantAddStoneParameters(Tree tree, Node node) {
		if (node.parent != null) {
			// The board before this node is rebuilt from its parent, and an add-stone parameter
			// whose color equals the board's color at its point is removed through the params
			// iterator.
			Goban goban = GameUpdater.buildBoard(tree, node.parent);
			for (Iterator i = node.params(); i.hasNext();) {
				Param p = (Param) i.next();
				if ((p.type == 15) &&
						(p.getColor() == goban.getColor(p.getLoc())))
					i.remove();
			}
		} else
			for (Iterator i = node.params(); i.hasNext();) {
				Param p = (Param) i.next();
				// "AE" on the root board changes nothing.
				if ((p.type == 15) &&
						(p.getColor() == 2))
					i.remove();
			}
    }
    
    /*
     * ------------- DERIVED METHODS ------------- 
     */
    protected String getApplication() { return "CGoban:2"; }
    /**
     * The style written as ST on save; with getApplication it fixes the header whatever ST and AP
     * the file was read with.
     */
    protected int getStyle() { return 2; }
    /**
     * Receives each AP argument during loading and ignores it here.
     */
    protected void handleApplication(String app) { }

    /**
     * Formats 1 to 4 are accepted; only 4 makes passes unambiguous, so FF[3] keeps the
     * size-by-size pass form and the size bound on locations.
     */
    protected void handleFileFormat(int format) throws SgfException {
        if ((format < 1) || (format > 4))
            throw new SgfException(Defs.getString(
                    FileIo.class, "File format is {0}; should be 1 through 4",
                    format));
        else
            ambiguousPasses = (format != 4);
    }

    /**
     * Exact, case-sensitive match against ruleTypeNames; anything else gives -1, which parseRules
     * ignores.
     */
    private int argToRuleSet(String arg) {
        for (int i = 0; i < ruleTypeNames.length; i++)
            if (arg.equals(ruleTypeNames[i]))
                return i;
        return -1;
    }

    /**
    * Format a board location.
    */
    protected static String formatLoc(Loc loc) {
        // Inverse of charToCoordinate: 0 to 25 become 'a' to 'z' and 26 to 51 become 'A' to 'Z',
        // so (27, 2) is "Bc"; a pass becomes an empty argument.
        if (loc.equals(Loc.pass))
            return "";
        StringBuffer sb = new StringBuffer(2);
        sb.append((char) ((loc.x < 26) ? ('a' + loc.x) : ('A' + (loc.x - 26))));
        sb.append((char) ((loc.y < 26) ? ('a' + loc.y) : ('A' + (loc.y - 26))));
        return sb.toString();
    }

    private void parseRules(int subtype, String arg, int lineNum) throws SgfException {
        // Each rule code may appear once per file; a repeat throws even if it carries the same
        // value.
        arg = arg.trim();
		if (ruleParamsFound[subtype])
			throw new SgfException(Defs.getString(
					FileIo.class, "Redundant rule specification at line {0}",
					lineNum));
		else
			ruleParamsFound[subtype] = true;
        
        switch (subtype) {
            case RULEPARAM_RULESET: // RU
                int type = argToRuleSet(arg.trim());
                if (type != -1)
                    rules.setType(type);
                break;
            case RULEPARAM_SIZE: // SZ
                int size = parseInt(arg, lineNum);
                // Sizes 2 to 38 are accepted; a size other than 19 after a location read under
                // ambiguous passes throws IllegalStateException rather than SgfException.
                if ((size > 38) || (size < 2))
                    throw new SgfException(Defs.getString(
                            FileIo.class, "Bogus board size \"{0}\" at line {1}",
                            new Object[] {clipText(arg), new Integer(lineNum)}));
                else if ((size != 19) && sizeForcedTo19)
                    throw new IllegalStateException(Defs.getString(
                            FileIo.class, "The board size follows a location definition in an ambiguous manner"));
                rules.setSize(size);
                break;
            case RULEPARAM_HANDICAP: // HA
                int h = parseInt(arg, lineNum);
                // HA[1] leaves the handicap as it was; any other non-negative value is set.
                if (h < 0)
                    throw new SgfException(Defs.getString(
                            FileIo.class, "Invalid handicap \"{0}\" at line {1}",
                            new Object[] {clipText(arg), new Integer(lineNum)}));
                else if (h != 1)
                    rules.setHandicap(h);
                break;
            case RULEPARAM_KOMI: // KM
                float komi;
                try {
                    // Any parse failure is rethrown with the komi-specific message.
                    komi = (float) parseDouble(arg, lineNum);
                } catch (Exception e) {
					throw new SgfException(Defs.getString(
							FileIo.class, "Invalid komi \"{0}\" at line {1}",
							new Object[] {clipText(arg), new Integer(lineNum)}));
                }
				ruleParamsFound[RULEPARAM_KOMI] = true;
                rules.setKomi(komi);
                break;
            case RULEPARAM_OVERTIME: // OT
                int system = Rules.TIME_NONE;
                String splitter = null;
                // An 'x' selects byo-yomi and a '/' Canadian; the first two numbers, split on that
                // separator or a space, are periods or stones and then the time, so "25/600
                // Canadian" gives 25 stones and time 600.
                if (arg.indexOf('x') != -1) {
                    system = Rules.TIME_BYOYOMI;
                    splitter = "x ";
                } else if (arg.indexOf('/') != -1) {
                    system = Rules.TIME_CANADIAN;
                    splitter = "/ ";
                }
                if (system != Rules.TIME_NONE)
					try {
						StringTokenizer st = new StringTokenizer(arg, splitter);
						int p1 = Integer.parseInt(st.nextToken());
						int t = Integer.parseInt(st.nextToken());
                        // The rules change only after both numbers parse, so a malformed OT leaves
                        // them untouched.
                        rules.setTimeSystem(system);
						rules.setByoYomiTime(t);
						if (system == Rules.TIME_CANADIAN)
							rules.setByoYomiStones(p1);
						else
							rules.setByoYomiPeriods(p1);
					} catch (NumberFormatException | NoSuchElementException e) {
                        // Malformed overtime spec.  Do nothing.
					}
                break;
            case RULEPARAM_TIME: // TM
                // An empty TM, as written for no time system, clears the time system.
                if (arg.length() == 0) {
                    rules.setTimeSystem(Rules.TIME_NONE);
                    break;
                }
                try {
                    int mainTime = Integer.parseInt(arg);
                    // A main time keeps any system OT already set and otherwise selects system 1,
                    // while a main time of 0 forces Canadian; non-integer text such as "300.5" is
                    // ignored.
                    if (rules.getTimeSystem() == Rules.TIME_NONE)
                        rules.setTimeSystem(1);
                    if (mainTime == 0)
                        rules.setTimeSystem(Rules.TIME_CANADIAN);
                    rules.setMainTime(mainTime);
                } catch (NumberFormatException e) {}
                // Do nothing for malformed time
        }
    }
    
    /**
     * Return a newline-delimited string containing warnings issued
     * during the load phase, or null if no warnings.
     */
    public String getLoadWarnings() {
        return (warnBuf.length() == 0) ? null : warnBuf.toString();
    }

    /**
     * Wraps an existing tree without loading: rules stays null, no listener is attached and the
     * record counts as modified.
     */
    public FileIo(Tree tree) {
        this.tree = tree;
    }
    
    /**
     * Creates a record: with a null file, an empty tree named from the untitled resource,
     * otherwise the parsed file. The root first gets a 19x19 rules parameter whose Rules object
     * the rules field refers to while parsing. CharConversionException is caught before
     * IOException because it is a subclass of it, and both become SgfException carrying the line
     * reached.
     */
    public FileIo(File defaultFile) throws IOException, SgfException {
        tree = new Tree();
        tree.root.add(new Param(0, rules = new Rules(19)));
        if (defaultFile == null) {
            this.defaultFile = new File(Defs.getString(FileIo.class, "untitled.sgf"));
            tree.add(new Param(0, new Rules()));
        } else {
            this.defaultFile = defaultFile;
            SgfReader sgf = new SgfReader(defaultFile);
            try {
                readSgf(sgf);
            } catch (CharConversionException e) {
                throw new SgfException(Defs.getString(FileIo.class, "corruptedText",
                        new Object[] {sgf.getEncoding(), new Integer(sgf.lineNumber())}));
            } catch (IOException e) {
                String message = e.getMessage();
                if (message == null)
                    message = e.toString();
                throw new SgfException(Defs.getString(FileIo.class, "ioErrInFile",
                        new Object[] {message, new Integer(sgf.lineNumber())}));
            } finally {
                sgf.close();
            }
        }
        // After parsing: apply the file's variation style, start at the root, then mark
        // unmodified, which attaches the change listener; rules is cleared so it serves only this
        // load.
        convertStyle(fileStyle);
        tree.setActiveNode(tree.root);
        setModified(false);
        rules = null;
    }
    
    /**
     * Character source over a file that can be reopened in another encoding midway; it counts
     * lines and characters and holds one pushed-back character.
     */
    private static class SgfReader {
        private final File file;
        private InputStreamReader r;
        private int lineNumber = 1;
        private boolean pushed = false;
        private int prevChar;
        private int charCount = 0;

        /**
         * Reopens the file from the start and skips the charCount characters already read, so
         * reading continues after the CA argument. The skip counts characters of the new encoding,
         * so it lands in the same place only when the earlier text has one character per byte
         * there, as ASCII does in UTF-8. On an unknown encoding the old reader is already closed
         * and the new stream is closed before throwing.
         */
        public void setEncoding(String enc) throws SgfException, IOException {
            if (r != null)
                r.close();
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            try {
                r = new InputStreamReader(in, enc);
            } catch (UnsupportedEncodingException e) {
                in.close();
                throw new SgfException(Defs.getString(FileIo.class, "badEncoding",
                        new Object[] {enc, new Integer(lineNumber)}));
            }
            if (charCount > 0)
                r.skip(charCount);
        }
        
        public SgfReader(File file) throws IOException {
            this.file = file;
            try {
                // ISO-8859-1 maps every byte to one character, so the text up to CA can be read
                // whatever the real encoding is.
                setEncoding("ISO-8859-1");
            } catch (SgfException e) {
                throw new IllegalStateException("ISO-8859-1 can't be decoded?");
            }
        }
        
        public String getEncoding() {
            return r.getEncoding();
        }
        
        public int read() throws IOException {
            int ch;
            // A pushed-back character is returned again without being counted twice for lines or
            // characters.
            if (pushed) {
                pushed = false;
                ch = prevChar;
            } else {
                ch = r.read();
                // CR counts a line and LF counts one only when not right after CR, so CRLF, CR and
                // LF endings each count once.
                if ((ch == '\r') || ((ch == '\n') && (prevChar != '\r')))
                    lineNumber++;
                charCount++;
                prevChar = (char) ch;
            }
            return ch;
        }

        public void close() throws IOException {
            r.close();
        }

        public int lineNumber() {
            return lineNumber;
        }

        /**
         * Only the last character read can be pushed back, and only once before the next read.
         */
        public void unread() {
            if (pushed)
                throw new IllegalStateException(
                        "Attempt to push back more than one character.");
            else
                pushed = true;
        }
    }
}
