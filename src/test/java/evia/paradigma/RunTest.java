package evia.paradigma;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RunTest {
    final Library lib = new Library();

    @BeforeEach
    void freshSettings() throws Exception {
        Settings.prefs = Preferences.userRoot().node("evia/paradigma-test");
        Settings.prefs.clear();
        lib.main = new FlowCanvas(lib, null);
    }

    /** Blocks "TYPE code" or "Class.method code", each linked to the next through its first port. */
    List<Block> chain(FlowCanvas c, String... specs) {
        var bs = new ArrayList<Block>();
        for (var s : specs) {
            var p = (s + " ").split(" ", 2);
            var t = p[0].split("\\.");
            var b = c.addBlock(t.length > 1 ? BlockType.CALL : BlockType.valueOf(t[0]), p[1].trim(), lib.byName(t[0]), 0, 0);
            if (t.length > 1) b.methodName = t[1];
            b.refresh();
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
        m.body.connect(bs.get(bs.size() - 1), 0, m.body.getBlocks().get(1));
        return m;
    }

    /** The program's output, board lines, prompts and error (with its block's code), given answers. */
    String run(String... answers) {
        var out = new ArrayList<String>();
        var in = new ArrayDeque<>(List.of(answers));
        try {
            new Interpreter().run(Interpreter.prepare(lib), new Interpreter.Host() {
                public void step(Block b) {}
                public void print(String t) { out.add(t); }
                public String input(String p) { out.add("? " + p); return in.poll(); }
                public boolean cancelled() { return false; }
                public void board(String e) { out.add("board " + e); }
                public void sleep(long ms) { out.add("sleep " + ms); }
            });
        } catch (FlowException e) {
            out.add("error " + e.getMessage() + (e.block == null ? "" : " at " + e.block.getCode()));
        }
        return String.join("|", out);
    }

    String print(String code) {
        lib.main = new FlowCanvas(lib, null);
        chain(lib.main, "START", "PRINT " + code, "END");
        return run();
    }

    @Test
    void runsALoopWithInput() {
        var bs = chain(lib.main, "START", "INPUT n", "ASSIGN i = 0; s = \"\"", "IF i < n",
                "ASSIGN i = i + 1; s = s + i", "PRINT s, i / 2", "END");
        lib.main.connect(bs.get(4), 0, bs.get(3));
        lib.main.connect(bs.get(3), 1, bs.get(5));
        assertEquals("? n|123 1.5", run("3"));
        // Cancel in the dialog stops the program quietly.
        assertEquals("? n", run());
        assertEquals("? n|error \"x\" is text, not a number at i < n", run("x"));
    }

    @Test
    void languageRules() {
        assertEquals("7 9 1 0 1", print("1 + 2 * 3, (1 + 2) * 3, not 1 == 2, 2 < 1 or 0, 1 or 1 / 0"));
        assertEquals("a1.5 0.666667 -2 0.3 1 1 0", print("\"a\" + 1.5, 2 / 3, -4 / 2, 0.1 + 0.2, 7 % 3, \"b\" == \"b\", \"1\" == 1"));
        assertEquals("3 -3 2 0", print("round(2.5), round(-2.5), floor(2.7), -1 / 10000000"));
        assertEquals("error Division by zero at 1 / (2 - 2)", print("1 / (2 - 2)"));
        assertEquals("error \"a\" is text, not a number at \"a\" * 2", print("\"a\" * 2"));
    }

    @Test
    void boardAndPhoneAreSimulated() {
        chain(lib.main, "START", "ASSIGN digitalWrite(LED, 5); wait(250); mqttPublish(\"t\", \"on\"); uartWrite(65)",
                "PRINT digitalRead(LED), digitalRead(BUTTON), mqttRead(\"t\"), spiTransfer(7), accel(1), uartRead(), uartRead()", "END");
        assertEquals("board digitalWrite 13 = 1|sleep 250|board mqttPublish t = on|board uartWrite 65|? digitalRead 2|"
                + "board spiTransfer 7|? accel 1|? uartRead|1 0 on 7 -9.8 65 -1", run("0", "-9.8", ""));
    }

    @Test
    void objectsRecursionAndExits() {
        var d = lib.create("Counter");
        method(d, "init", List.of("start"), "ASSIGN self.n = start");
        method(d, "inc", List.of(), "ASSIGN self.n = self.n + 1; last = self.n");
        // fact(k): r = 1 when k <= 1, else fact(k - 1) then r = r * k.
        var fact = method(d, "fact", List.of("k"), "IF k <= 1", "ASSIGN r = 1");
        var rec = chain(fact.body, "Counter.fact (k - 1)", "ASSIGN r = r * k");
        fact.body.connect(fact.body.getBlocks().get(2), 1, rec.get(0));
        fact.body.connect(rec.get(1), 0, fact.body.getBlocks().get(1));
        var sign = method(d, "sign", List.of("x"), "IF x >= 0");
        sign.body.connect(sign.body.getBlocks().get(2), 1, sign.body.addBlock(BlockType.EXIT, "neg", null, 200, 0));
        var bs = chain(lib.main, "START", "Counter.init a(10)", "Counter.init b(20)", "Counter.inc a", "Counter.inc b",
                "Counter.inc a", "Counter.fact (5)", "Counter.sign (-1)");
        var sg = bs.get(7);
        assertEquals(List.of("next", "neg"), sg.ports());
        lib.main.connect(sg, 0, chain(lib.main, "PRINT \"pos\"", "END").get(0));
        lib.main.connect(sg, 1, chain(lib.main, "PRINT last, r, \"neg\"", "END").get(0));
        assertEquals("12 120 neg", run());
        sg.setCode("(1)");
        assertEquals("pos", run());
        bs.get(3).setCode("c");
        assertEquals("error c holds no Counter object: call Counter.init first at c", run());
    }

    @Test
    void errorsAtTheirBlock() {
        assertEquals("error The chart has no Start block", run());
        var bs = chain(lib.main, "START", "PRINT 1 +");
        assertEquals("error the expression ends too early at 1 +", run());
        bs.get(1).setCode("1");
        assertEquals("1|error Nothing is connected after this block at 1", run());
        var m = method(lib.create("A"), "f", List.of("p"), "PRINT p");
        var c = chain(lib.main, "A.f").get(0);
        lib.main.connect(bs.get(1), 0, c);
        assertEquals("error A.f takes 1 argument(s), not 0 at ", run());
        c.setCode("(2)");
        assertEquals("1|2|error Nothing is connected to the port 'next' at (2)", run());
        m.name = "g";
        assertEquals("error A.f: that method is gone at (2)", run());
        m.name = "f";
        chain(lib.main, "START");
        assertEquals("error The chart has more than one Start block at ", run());
    }
}
