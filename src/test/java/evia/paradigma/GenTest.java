package evia.paradigma;

import static evia.paradigma.Target.Flow.JUMPS;
import static evia.paradigma.Target.Flow.STRUCTURED;
import static evia.paradigma.Target.Lang.*;
import static evia.paradigma.Target.Values.FAST;
import static evia.paradigma.Target.Values.SAFE;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GenTest {
    @BeforeEach
    void freshSettings() throws Exception {
        Settings.prefs = Preferences.userRoot().node("evia/paradigma-test");
        Settings.prefs.clear();
    }

    static Library example(String name) throws Exception {
        var lib = new Library();
        lib.main = new FlowCanvas(lib, null);
        ProgramIO.load(lib, MainFrame.extractExample(name + ".evia"));
        return lib;
    }

    /** What Run prints, one line per PRINT, with the given input lines. */
    static String run(Library lib, String input) {
        var out = new StringBuilder();
        var in = new ArrayDeque<>(List.of(input.split("\n")));
        new Interpreter().run(Interpreter.prepare(lib), new Interpreter.Host() {
            public void step(Block b) {}
            public void print(String text) { out.append(text).append('\n'); }
            public String input(String prompt) { return in.poll(); }
            public boolean cancelled() { return false; }
            public void board(String event) {}
            public void sleep(long ms) {}
        });
        return out.toString();
    }

    /** What the generated code prints when built and run by the language's default command. */
    static String compiled(Library lib, Target t, String input) throws Exception {
        var file = Files.createTempDirectory("gen").resolve("prog." + t.lang().tag());
        Files.writeString(file, CodeGenerator.generate(lib, t));
        var cmd = Toolchains.fill(Toolchains.defaultCommand(t.lang()), file, t.lang());
        var p = new ProcessBuilder("sh", "-c", cmd).directory(file.getParent().toFile())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (var o = p.getOutputStream()) {
            o.write(input.getBytes());
        }
        var out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), t.text() + ": " + out);
        return out;
    }

    @Test
    void compiledExamplesPrintWhatRunPrints() throws Exception {
        Object[][] cases = {
                {"tutorial", C, STRUCTURED, SAFE}, {"factorial", C, JUMPS, FAST},
                {"loops", CPP98, JUMPS, SAFE}, {"expressions", CPP98, STRUCTURED, FAST},
                {"counters", PYTHON, STRUCTURED, FAST}, {"expressions", PYTHON, JUMPS, SAFE},
                {"factorial", JAVA, STRUCTURED, SAFE}, {"loops", JAVA, JUMPS, FAST},
                {"expressions", KOTLIN, STRUCTURED, SAFE}, {"tutorial", KOTLIN, JUMPS, FAST}};
        for (var c : cases) {
            var lib = example((String) c[0]);
            var t = new Target((Target.Lang) c[1], (Target.Flow) c[2], (Target.Values) c[3]);
            var expected = run(lib, "6\n");
            assertFalse(expected.isEmpty());
            assertEquals(expected, compiled(lib, t, "6\n"), c[0] + " in " + t.text());
        }
    }

    @Test
    void sourceMapGivesTheLinesOfABlockMethodAndClass() throws Exception {
        var lib = example("tutorial");
        var lost = lib.main.addBlock(BlockType.PRINT, "\"never\"", null, 0, 0);
        var done = lib.main.getBlocks().stream().filter(b -> b.getCode().equals("\"done\"")).findFirst().get();
        var show = lib.byName("Counter").method("show");
        var r = CodeGenerator.generateWithMap(lib, new Target(C, STRUCTURED, SAFE));
        var lines = r.code().split("\n");
        var at = r.sourceMap().get(done).get(0);
        assertEquals(1, at[1] - at[0]);
        assertEquals("printf(\"done\\n\");", lines[at[0]].trim());
        at = r.sourceMap().get(show).get(0);
        assertTrue(lines[at[0]].contains("Counter_show(Counter *self) {"), lines[at[0]]);
        assertEquals("}", lines[at[1] - 1]);
        assertTrue(r.sourceMap().get(lib.byName("Counter")).size() > 3);
        assertNull(r.sourceMap().get(lost));
    }

    @Test
    void chartsTheStructuredFlowCannotWriteAskForJumps() {
        // A loop with two ways out to two places: while needs one.
        var lib = new Library();
        var c = lib.main = new FlowCanvas(lib, null);
        var s = c.addBlock(BlockType.START, 0, 0);
        var h = c.addBlock(BlockType.IF, "i < 5", null, 0, 0);
        var a = c.addBlock(BlockType.ASSIGN, "i = i + 1", null, 0, 0);
        var t = c.addBlock(BlockType.IF, "i == 3", null, 0, 0);
        var three = c.addBlock(BlockType.PRINT, "\"three\"", null, 0, 0);
        var five = c.addBlock(BlockType.PRINT, "\"five\"", null, 0, 0);
        c.connect(s, 0, h);
        c.connect(h, 0, a);
        c.connect(h, 1, five);
        c.connect(a, 0, t);
        c.connect(t, 0, three);
        c.connect(t, 1, h);
        var e = assertThrows(FlowException.class, () -> CodeGenerator.generate(lib, new Target(JAVA, STRUCTURED, SAFE)));
        assertSame(h, e.block);
        assertTrue(e.getMessage().contains("jumps flow"));
        assertTrue(CodeGenerator.generate(lib, new Target(JAVA, JUMPS, SAFE)).contains("case " + three.id));
        // What the desktop languages cannot do.
        a.setCode("s = \"x\"");
        e = assertThrows(FlowException.class, () -> CodeGenerator.generate(lib, new Target(C, JUMPS, FAST)));
        assertSame(a, e.block);
        a.setCode("digitalWrite(LED, 1)");
        e = assertThrows(FlowException.class, () -> CodeGenerator.generate(lib, new Target(PYTHON, JUMPS, SAFE)));
        assertEquals("digitalWrite is not available in Python.", e.getMessage());
    }

    @Test
    void buildAndRunShowsTheOutputAndSendsTypedLines() throws Exception {
        var v = new CodeViewer();
        var code = "print('name?')\nprint('hello ' + input())\n";
        v.show(code, "hello", List.of(new int[] {1, 2}), new Target(PYTHON, STRUCTURED, SAFE));
        var area = (JTextArea) find(v, JTextArea.class, 0);
        var out = (JTextArea) find(v, JTextArea.class, 1);
        assertEquals(1, area.getHighlighter().getHighlights().length);
        ((JButton) find(v, JButton.class, 1)).doClick();
        waitFor(out, "name?");
        var in = (JTextField) find(v, JTextField.class, 0);
        in.setText("Ada");
        in.postActionEvent();
        waitFor(out, "hello Ada");
        waitFor(out, "exit code 0");
        v.dispose();
    }

    private static void waitFor(JTextArea a, String text) throws Exception {
        for (int i = 0; i < 200 && !a.getText().contains(text); i++) Thread.sleep(50);
        assertTrue(a.getText().contains(text), a.getText());
    }

    private static java.awt.Component find(java.awt.Container c, Class<?> type, int n) {
        var all = new java.util.ArrayList<java.awt.Component>();
        collect(c, type, all);
        return all.get(n);
    }

    private static void collect(java.awt.Container c, Class<?> type, List<java.awt.Component> all) {
        for (var k : c.getComponents()) {
            if (type.isInstance(k)) all.add(k);
            if (k instanceof java.awt.Container d) collect(d, type, all);
        }
    }
}
