package evia.paradigma;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JFrame;

/** The generated-code window, with Regenerate and the build button of its language. */
final class CodeViewer extends JFrame {
    private Runnable regenerator = () -> {};
    private Supplier<Path> androidDir;

    void setRegenerator(Runnable r) { regenerator = r; }

    void setAndroidDir(Supplier<Path> dir) { androidDir = dir; }

    /** Shows the code, with the given line ranges highlighted (null for none). */
    void show(String code, String name, List<int[]> ranges, Target t) {
    }
}
