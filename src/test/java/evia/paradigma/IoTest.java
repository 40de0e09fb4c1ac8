package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IoTest {
    private static Library lib() {
        var lib = new Library();
        lib.main = new FlowCanvas(lib, null);
        return lib;
    }

    @Test
    void saveAndLoadKeepTheProgramAndItsModules(@TempDir Path dir) throws Exception {
        var lib = lib();
        ProgramIO.load(lib, MainFrame.extractExample("classes.evia"));
        var module = dir.resolve("rect.eviam");
        ProgramIO.exportModule(lib, List.of(lib.byName("Rect")), module);
        ProgramIO.save(lib, dir.resolve("p.evia"));
        var again = lib();
        ProgramIO.load(again, dir.resolve("p.evia"));
        assertEquals(ProgramIO.snapshot(lib), ProgramIO.snapshot(again));
        assertEquals(module.toString(), again.byName("Rect").module);
        assertTrue(Files.readString(dir.resolve("p.evia")).startsWith("module ../"));
        // Import adds only the classes whose names are new.
        assertEquals(List.of(), ProgramIO.importModule(again, module));
        var fresh = lib();
        fresh.createEmpty("Counter", null);
        assertEquals("Rect", ProgramIO.importModule(fresh, module).get(0).name);
        Files.writeString(module, "class 1 Rect #zz\n");
        assertTrue(assertThrows(IOException.class, () -> ProgramIO.load(lib(), dir.resolve("p.evia")))
                .getMessage().contains("rect.eviam line 1"));
    }

    @Test
    void projectIsCreatedAndReopenedWithItsTarget(@TempDir Path dir) throws Exception {
        var p = Project.create(dir, "My Lab");
        var t = new Target(Target.Lang.PYTHON, Target.Flow.JUMPS, Target.Values.FAST);
        p.setTarget(t);
        for (var f : List.of("My Lab.eviaproj", "main.evia", "modules", "build", "README.md", ".gitignore"))
            assertTrue(Files.exists(p.dir.resolve(f)), f);
        var again = Project.inFolder(p.dir);
        assertEquals("My Lab", again.name());
        assertEquals(t, again.target());
        assertEquals(p.dir, Project.ofProgram(again.mainProgram()).dir);
        assertEquals(p.dir.resolve("build/My_Lab.py"), again.codeFile(t));
        ProgramIO.load(lib(), again.mainProgram());
        assertThrows(IOException.class, () -> Project.create(dir, "My Lab"));
        assertNull(Project.inFolder(p.modulesDir()));
        assertFalse(Project.validName("a/b"));
    }

    @Test
    void everyExampleLoadsAndItsCodeParses() throws Exception {
        for (var group : List.of(MainFrame.EXAMPLES, MainFrame.BOARD_EXAMPLES, MainFrame.FPGA_EXAMPLES,
                MainFrame.ANDROID_EXAMPLES))
            for (var ex : group) {
                var lib = lib();
                ProgramIO.load(lib, MainFrame.extractExample(ex[0]));
                assertEquals(1, lib.main.getBlocks().stream().filter(b -> b.type == BlockType.START).count());
                for (var c : lib.canvases())
                    for (var b : c.getBlocks()) {
                        var where = ex[0] + " " + b.id;
                        assertDoesNotThrow(() -> {
                            switch (b.type) {
                                case ASSIGN -> Expr.assignments(b.getCode());
                                case INPUT -> Expr.variable(b.getCode());
                                case PRINT -> Expr.list(b.getCode());
                                case IF -> Expr.parse(b.getCode());
                                case CALL -> assertEquals(b.method().params.size(),
                                        Expr.callCode(b.getCode()).args().size());
                                default -> {}
                            }
                        }, where);
                        for (int i = 0; i < b.ports().size(); i++) assertNotNull(b.next(i), where);
                    }
            }
        // The startup tutorial's classes belong to the program.
        var lib = lib();
        ProgramIO.loadExample(lib);
        assertNull(lib.byName("Counter").module);
    }
}
