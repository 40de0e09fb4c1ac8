package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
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

    /** What Run prints, with the given input lines. */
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

    /** What the code prints when the language's default command builds and runs it. */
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
        // Each language in both flows and both value models.
        String[][] cases = {
                {"tutorial", "C STRUCTURED SAFE"}, {"factorial", "C JUMPS FAST"},
                {"loops", "CPP98 JUMPS SAFE"}, {"expressions", "CPP98 STRUCTURED FAST"},
                {"counters", "PYTHON STRUCTURED FAST"}, {"expressions", "PYTHON JUMPS SAFE"},
                {"factorial", "JAVA STRUCTURED SAFE"}, {"loops", "JAVA JUMPS FAST"},
                {"expressions", "KOTLIN STRUCTURED SAFE"}, {"tutorial", "KOTLIN JUMPS FAST"}};
        for (var c : cases) {
            var lib = example(c[0]);
            assertEquals(run(lib, "6\n"), compiled(lib, Target.parse(c[1]), "6\n"), c[0] + " in " + c[1]);
        }
    }

    @Test
    void sourceMapGivesTheLinesOfABlockMethodAndClass() throws Exception {
        var lib = example("tutorial");
        var lost = lib.main.addBlock(BlockType.PRINT, "\"never\"", null, 0, 0);
        var done = lib.main.getBlocks().stream().filter(b -> b.getCode().equals("\"done\"")).findFirst().get();
        var show = lib.byName("Counter").method("show");
        var r = CodeGenerator.generateWithMap(lib, Target.parse("C STRUCTURED SAFE"));
        var lines = r.code().split("\n");
        var at = r.sourceMap().get(done).get(0);
        assertEquals("printf(\"done\\n\");", lines[at[0]].trim());
        assertEquals(1, at[1] - at[0]);
        at = r.sourceMap().get(show).get(0);
        assertEquals("static int Counter_show(Counter *self) {", lines[at[0]]);
        assertEquals("}", lines[at[1] - 1]);
        assertEquals(4, r.sourceMap().get(lib.byName("Counter")).size());
        assertNull(r.sourceMap().get(lost));
    }

    @Test
    void chartsTheStructuredFlowCannotWriteAskForJumps() {
        // A loop with ways out to two places, where a while has one.
        var lib = new Library();
        var c = lib.main = new FlowCanvas(lib, null);
        var types = "START IF ASSIGN IF PRINT PRINT".split(" ");
        var codes = List.of("", "i < 5", "i = i + 1", "i == 3", "\"three\"", "\"five\"");
        var b = new ArrayList<Block>();
        for (int i = 0; i < 6; i++) b.add(c.addBlock(BlockType.valueOf(types[i]), codes.get(i), null, 0, 0));
        for (var l : new int[][] {{0, 0, 1}, {1, 0, 2}, {1, 1, 5}, {2, 0, 3}, {3, 0, 4}, {3, 1, 1}})
            c.connect(b.get(l[0]), l[1], b.get(l[2]));
        var e = assertThrows(FlowException.class, () -> CodeGenerator.generate(lib, Target.parse("JAVA STRUCTURED SAFE")));
        assertSame(b.get(1), e.block);
        assertTrue(e.getMessage().contains("jumps flow"));
        assertTrue(CodeGenerator.generate(lib, Target.parse("JAVA JUMPS SAFE")).contains("case 5:"));
        // Text with fast values, and a board function on a computer.
        b.get(2).setCode("s = \"x\"");
        assertSame(b.get(2), assertThrows(FlowException.class, () -> CodeGenerator.generate(lib, Target.parse("C JUMPS FAST"))).block);
        b.get(2).setCode("digitalWrite(LED, 1)");
        e = assertThrows(FlowException.class, () -> CodeGenerator.generate(lib, Target.parse("PYTHON JUMPS SAFE")));
        assertEquals("digitalWrite is not available in Python.", e.getMessage());
    }

    @Test
    void buildAndRunShowsTheOutputAndSendsTypedLines() throws Exception {
        var v = new CodeViewer();
        v.show("print('name?')\nprint('hello ' + input())\n", "hi", List.of(new int[] {1, 2}), Target.parse("PYTHON STRUCTURED SAFE"));
        var all = new ArrayList<Component>();
        parts(v, all);
        var areas = all.stream().filter(JTextArea.class::isInstance).map(JTextArea.class::cast).toList();
        assertEquals(1, areas.get(0).getHighlighter().getHighlights().length);
        all.stream().filter(k -> k instanceof JButton b && b.getText().equals("Build and Run")).forEach(k -> ((JButton) k).doClick());
        waitFor(areas.get(1), "name?");
        var in = (JTextField) all.stream().filter(JTextField.class::isInstance).findFirst().get();
        in.setText("Ada");
        in.postActionEvent();
        waitFor(areas.get(1), "hello Ada");
        v.dispose();
    }

    private static void waitFor(JTextArea a, String text) throws Exception {
        for (int i = 0; i < 200 && !a.getText().contains(text); i++) Thread.sleep(50);
        assertTrue(a.getText().contains(text), a.getText());
    }

    private static void parts(Container c, List<Component> all) {
        for (var k : c.getComponents()) {
            all.add(k);
            if (k instanceof Container d) parts(d, all);
        }
    }
}
