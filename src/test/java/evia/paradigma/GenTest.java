/*
 * Checks the code generators against the interpreter, their source maps, and the errors they raise
 * for charts or targets they cannot handle. freshSettings runs before each test and clears a
 * separate preferences node, so default commands and boards apply, not the user's. compiled writes
 * the generated program, fills and runs the language's default command through sh with "6" on its
 * input, and returns the output lines joined by "|", the same shape as RunTest.run, so the two can
 * be compared directly.
 */
package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GenTest {
    @BeforeEach
    void freshSettings() throws Exception {
        Settings.prefs = Preferences.userRoot().node("evia/paradigma-test");
        Settings.prefs.clear();
    }

    /** The lines the code prints, given 6, when the language's default command builds and runs it, joined by "|". */
    static String compiled(Library lib, Target t) throws Exception {
        var file = Files.createTempDirectory("gen").resolve("prog." + t.lang().tag());
        Files.writeString(file, CodeGenerator.generate(lib, t));
        var cmd = Toolchains.fill(Toolchains.defaultCommand(t.lang()), file, t.lang());
        var p = new ProcessBuilder("sh", "-c", cmd).directory(file.getParent().toFile())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Closing the input after "6\n" gives a program that reads further an end of stream rather
        // than a wait.
        try (var o = p.getOutputStream()) {
            o.write("6\n".getBytes());
        }
        // Reading all output before waitFor keeps the process from blocking on a full output pipe.
        var out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), t.text() + ": " + out);
        return String.join("|", out.lines().toList());
    }

    @Test
    void compiledExamplesPrintWhatRunPrints() throws Exception {
        // Each language in both flows and both value models.
        for (var c : List.of("tutorial C STRUCTURED SAFE", "factorial C JUMPS FAST",
                "loops CPP98 JUMPS SAFE", "expressions CPP98 STRUCTURED FAST",
                "counters PYTHON STRUCTURED FAST", "expressions PYTHON JUMPS SAFE",
                "factorial JAVA STRUCTURED SAFE", "loops JAVA JUMPS FAST",
                "expressions KOTLIN STRUCTURED SAFE", "tutorial KOTLIN JUMPS FAST")) {
            // Splits at the first space only: "tutorial C STRUCTURED SAFE" gives the example
            // "tutorial" and the target "C STRUCTURED SAFE".
            var p = c.split(" ", 2);
            var lib = RunTest.example(p[0] + ".evia");
            assertEquals(RunTest.run(lib, "6"), compiled(lib, Target.parse(p[1])), c);
        }
    }

    @Test
    void sourceMapGivesTheLinesOfABlockMethodAndClass() throws Exception {
        var lib = RunTest.example("tutorial.evia");
        // An unconnected Print is never reached from Start, so it makes no code and has no source
        // map entry.
        var lost = lib.main.addBlock(BlockType.PRINT, "\"never\"", null, 0, 0);
        var done = lib.main.getBlocks().stream().filter(b -> b.getCode().equals("\"done\"")).findFirst().get();
        var show = lib.byName("Counter").method("show");
        var r = CodeGenerator.generateWithMap(lib, Target.parse("C STRUCTURED SAFE"));
        var lines = r.code().split("\n");
        // Each entry is a pair of 0-based lines, the first line and the one after the last; the
        // done Print takes exactly one line.
        var at = r.sourceMap().get(done).get(0);
        assertEquals("printf(\"done\\n\");", lines[at[0]].trim());
        assertEquals(1, at[1] - at[0]);
        at = r.sourceMap().get(show).get(0);
        // A method's entry starts at its function header, named after the class and the method.
        assertEquals("static int Counter_show(Counter *self) {", lines[at[0]]);
        assertNull(r.sourceMap().get(lost));
    }

    @Test
    void chartsTheStructuredFlowCannotWriteAskForJumps() {
        // A loop with ways out to two places, where a while has one.
        var lib = RunTest.library();
        // Blocks are chained in order; the loop at b.get(1) exits to "five" on its second port,
        // and the IF at b.get(3) leaves to "three" or goes back to the loop, giving two ways out.
        var b = RunTest.chain(lib.main, "START", "IF i < 5", "ASSIGN i = i + 1", "IF i == 3", "PRINT \"three\"");
        lib.main.connect(b.get(1), 1, lib.main.addBlock(BlockType.PRINT, "\"five\"", null, 0, 0));
        lib.main.connect(b.get(3), 1, b.get(1));
        var e = assertThrows(FlowException.class, () -> CodeGenerator.generate(lib, Target.parse("JAVA STRUCTURED SAFE")));
        // The error names the loop head as the block at fault.
        assertSame(b.get(1), e.block);
        assertTrue(e.getMessage().contains("jumps flow"));
        // Text with fast values, and a board function on a computer.
        b.get(2).setCode("s = \"x\"");
        // A text value in the FAST model is refused at the assignment that holds it.
        assertSame(b.get(2), assertThrows(FlowException.class, () -> CodeGenerator.generate(lib, Target.parse("C JUMPS FAST"))).block);
        b.get(2).setCode("digitalWrite(LED, 1)");
        e = assertThrows(FlowException.class, () -> CodeGenerator.generate(lib, Target.parse("PYTHON JUMPS SAFE")));
        assertEquals("digitalWrite is not available in Python.", e.getMessage());
    }
}
