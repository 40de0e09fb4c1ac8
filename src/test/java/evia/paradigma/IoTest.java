/*
 * Round-trips program files and project folders. A saved example reloaded into a fresh library
 * must give the same snapshot, and a created project must reopen with its name and target and a
 * loadable main program.
 */
package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IoTest {
    @Test
    void saveAndLoadKeepTheProgramAndItsModules(@TempDir Path dir) throws Exception {
        var lib = RunTest.example("classes.evia");
        ProgramIO.save(lib, dir.resolve("p.evia"));
        var again = RunTest.library();
        ProgramIO.load(again, dir.resolve("p.evia"));
        // Snapshots compare whole libraries, so any class or method lost on saving shows up here.
        assertEquals(ProgramIO.snapshot(lib), ProgramIO.snapshot(again));
    }

    @Test
    void projectIsCreatedAndReopenedWithItsTarget(@TempDir Path dir) throws Exception {
        var p = Project.create(dir, "My Lab");
        var t = new Target(Target.Lang.PYTHON, Target.Flow.JUMPS, Target.Values.FAST);
        p.setTarget(t);
        // A new project must write its project file named after the project, the main chart, the
        // module and build folders, a readme and a .gitignore.
        for (var f : List.of("My Lab.eviaproj", "main.evia", "modules", "build", "README.md", ".gitignore"))
            assertTrue(Files.exists(p.dir.resolve(f)), f);
        var again = Project.inFolder(p.dir);
        assertEquals("My Lab", again.name());
        assertEquals(t, again.target());
        // The main program that Project.create wrote must load without throwing.
        ProgramIO.load(RunTest.library(), again.mainProgram());
    }
}
