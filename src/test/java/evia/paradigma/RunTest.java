/*
 * Runs charts through the interpreter and checks the printed text. The helpers library, example,
 * chain and method build libraries and linked blocks, and run feeds scripted answers to a Host and
 * joins its output. Each test gets its own cleared preferences node, so stored settings cannot
 * change results.
 */
package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RunTest {
    final Library lib = library();

    @BeforeEach
    void freshSettings() throws Exception {
        // Tests write settings into a separate node, and clearing it first removes values left
        // from earlier runs.
        Settings.prefs = Preferences.userRoot().node("evia/paradigma-test");
        Settings.prefs.clear();
    }

    /** A library with an empty main chart. */
    static Library library() {
        var lib = new Library();
        lib.main = new FlowCanvas(lib, null);
        return lib;
    }

    /** A fresh library holding the example file of that name. */
    static Library example(String name) throws Exception {
        var lib = library();
        ProgramIO.load(lib, MainFrame.extractExample(name));
        return lib;
    }

    /** Blocks "TYPE code" or "Class.method code", each linked to the next through its first port. */
    static List<Block> chain(FlowCanvas c, String... specs) {
        var bs = new ArrayList<Block>();
        for (var s : specs) {
            // Adding a space first makes split always give two parts, so "START" becomes ["START",
            // ""] with empty code.
            var p = (s + " ").split(" ", 2);
            // A dot marks a call: "M.sum (k - 1)" gives class M and method sum with code "(k -
            // 1)".
            var t = p[0].split("\\.");
            var b = c.addBlock(t.length > 1 ? BlockType.CALL : BlockType.valueOf(t[0]), p[1].trim(), c.lib.byName(t[0]), 0, 0);
            if (t.length > 1) b.methodName = t[1];
            b.refresh();
            // Port 0 of the previous block leads to this one, so the chain reads in order.
            if (!bs.isEmpty()) c.connect(bs.get(bs.size() - 1), 0, b);
            bs.add(b);
        }
        return bs;
    }

    /** A method whose Enter leads through the blocks to its Exit "next". */
    Method method(BlockDef d, String name, List<String> params, String... specs) {
        var m = lib.newMethod(d, name, params);
        var bs = chain(m.body, specs);
        m.body.connect(m.enter(), 0, bs.get(0));
        // The body's second block is taken to be the Exit, so this relies on newMethod creating
        // Enter and then Exit first.
        m.body.connect(bs.get(bs.size() - 1), 0, m.body.getBlocks().get(1));
        return m;
    }

    /** The program's output lines, board events and error (with its block's code), given answers;
     *  the last answer repeats, and none at all is Cancel. */
    static String run(Library lib, String... answers) {
        var out = new ArrayList<String>();
        var in = new ArrayDeque<>(List.of(answers));
        try {
            new Interpreter().run(Interpreter.prepare(lib), new Interpreter.Host() {
                public void step(Block b) {}
                public void print(String t) { out.add(t); }
                // With one answer left it is only peeked, so it repeats forever. An empty deque
                // yields null, which the interpreter takes as Cancel.
                public String input(String p) { return in.size() > 1 ? in.poll() : in.peek(); }
                public boolean cancelled() { return false; }
                public void board(String e) { out.add("board " + e); }
                public void sleep(long ms) { out.add("sleep " + ms); }
            });
        } catch (FlowException e) {
            // The error text is followed by the failing block's code, or by nothing when the error
            // has no block.
            out.add("error " + e.getMessage() + (e.block == null ? "" : " at " + e.block.getCode()));
        }
        // Entries are joined with "|", so tests match fragments such as "sleep 500|board ...".
        return String.join("|", out);
    }

    @Test
    void languageRules() {
        var p = chain(lib.main, "START", "PRINT 1 + 2 * 3, not 1 == 2, 2 < 1 or 0, 1 or 1 / 0, "
                + "\"a\" + 1.5, 2 / 3, 0.1 + 0.2, \"1\" == 1, round(-2.5), -1 / 10000000", "END").get(1);
        // The values trace as 1+2*3=7, not false=1, false or 0=0, and 1 or 1/0=1 without dividing.
        // Then "a"+1.5 gives a1.5, 2/3 shows six decimals, 0.1+0.2 shows 0.3, text never equals a
        // number (0), round(-2.5) gives -3, and a tiny negative result shows 0.
        assertEquals("7 1 0 1 a1.5 0.666667 0.3 0 -3 0", run(lib));
        p.setCode("1 / (2 - 2)");
        assertEquals("error Division by zero at 1 / (2 - 2)", run(lib));
        p.setCode("\"a\" * 2");
        assertEquals("error \"a\" is text, not a number at \"a\" * 2", run(lib));
    }

    @Test
    void recursionAndExits() {
        var d = lib.create("M");
        // sum(k) adds k, k - 1, ..., 1 to r: k must come back after the call inside.
        var sum = method(d, "sum", List.of("k"), "IF k > 0", "M.sum (k - 1)", "ASSIGN r = r + k");
        // In sum, block 2 is the IF, and its port 1 (k not > 0) goes straight to the Exit.
        sum.body.connect(sum.body.getBlocks().get(2), 1, sum.body.getBlocks().get(1));
        var sign = method(d, "sign", List.of("x"), "IF x >= 0");
        // A false test in sign leaves through a second Exit named "neg", which becomes port 1 of
        // the calling block.
        sign.body.connect(sign.body.getBlocks().get(2), 1, sign.body.addBlock(BlockType.EXIT, "neg", null, 200, 0));
        // sum(5) leaves r at 5+4+3+2+1 = 15, and sign(-1) takes the neg exit.
        var sg = chain(lib.main, "START", "M.sum (5)", "M.sign (-1)").get(2);
        lib.main.connect(sg, 0, chain(lib.main, "PRINT r, \"pos\"", "END").get(0));
        lib.main.connect(sg, 1, chain(lib.main, "PRINT r, \"neg\"", "END").get(0));
        assertEquals("15 neg", run(lib));
        // With the argument 1 the IF is true, so the call leaves through port 0 and prints pos.
        sg.setCode("(1)");
        assertEquals("15 pos", run(lib));
    }

    @Test
    void prepareErrors() {
        // The main chart is still empty here, so prepare fails before anything runs.
        assertEquals("error The chart has no Start block", run(lib));
        var p = chain(lib.main, "START", "PRINT 2 +").get(1);
        assertEquals("error the expression ends too early at 2 +", run(lib));
        p.setCode("2");
        var m = lib.newMethod(lib.create("A"), "f", List.of("p"));
        var c = chain(lib.main, "A.f").get(0);
        // A has method f but no chain behind it, and the call block has no code, so its text after
        // "at" is empty.
        assertEquals("error A.f needs an Enter block and 1 argument(s) at ", run(lib));
        c.setCode("(2)");
        // Renaming the method leaves the call pointing at a name that no longer resolves.
        m.name = "g";
        assertEquals("error A.f: that method is gone at (2)", run(lib));
        m.name = "f";
        // A second START block is added to the main chart.
        chain(lib.main, "START");
        assertEquals("error The chart has more than one Start block at ", run(lib));
    }

    @Test
    void everyExampleLoadsAndGivesWhatItsTitlePromises() throws Exception {
        // Each example: its answers, then a part of its output; the others repeat a path shown here
        // and only run without an error.
        var t = List.of("tutorial.evia", "|count: 3|done", "classes.evia", "|area: 12|count: 1",
                "factorial.evia", "5|of 5 is 120", "loops.evia", "|while 2|do-while 0",
                "expressions.evia", "|1 0 1|a + b is 9", "example.evia", "7 4|7 is odd|average: 5.5",
                "boards/blink.evia", "|sleep 500|board digitalWrite 13 = 0", "boards/button.evia", "1|13 = 1|button 1",
                "boards/fade.evia", "|analogWrite 13 = 255", "boards/analog_meter.evia", "512|volts: 2.502444",
                "boards/uart_echo.evia", "|sent 67 read 67", "boards/spi_loopback.evia", "|sent 48 got 48",
                "boards/i2c_memory.evia", "|register 2 holds 27", "boards/mqtt_sensor.evia", "9|sent 9 command 9",
                "boards/mqtt_esk2.evia", "1|button 1 led 1", "fpga/counter.evia", "|count 15",
                "fpga/switches.evia", "1|13 = 1|board digitalWrite 1 = 1", "fpga/button_counter.evia", "1 0 1 0 1|presses: 3",
                "fpga/uart_hello.evia", "72|hello|board uartWrite 72", "android/hello.evia", "Ann|Nice to meet you, Ann",
                "android/gps.evia", "45.5|altitude 45.5", "android/motion.evia", "-1|gyro -1 -1 -1");
        for (var g : List.of(MainFrame.EXAMPLES, MainFrame.BOARD_EXAMPLES, MainFrame.FPGA_EXAMPLES, MainFrame.ANDROID_EXAMPLES))
            for (var ex : g) {
                // Each table entry gives space-separated answers before "|" and an expected output
                // fragment after it. For an unlisted example "|" gives one empty answer and an
                // empty fragment, so only the no-error check counts. For example, factorial.evia
                // gets the answer 5 and must print "of 5 is 120".
                var row = (t.contains(ex[0]) ? t.get(t.indexOf(ex[0]) + 1) : "|").split("\\|", 2);
                var out = run(example(ex[0]), row[0].split(" "));
                assertTrue(out.contains(row[1]) && !out.contains("error"), ex[0] + ": " + out);
            }
    }
}
