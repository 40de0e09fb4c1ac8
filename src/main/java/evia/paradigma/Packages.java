package evia.paradigma;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

/** File helpers for installed packages. */
final class Packages {
    private Packages() {}

    /** Deletes a folder with all it holds; a missing folder is fine. */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var s = Files.walk(dir)) {
            // Deepest first, so each folder is empty when its turn comes.
            for (var p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
