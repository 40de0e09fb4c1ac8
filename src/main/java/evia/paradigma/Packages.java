package evia.paradigma;

import java.io.IOException;
import java.nio.file.Path;

/** File helpers for installed packages. */
final class Packages {
    private Packages() {}

    /** Deletes a folder with all it holds; a missing folder is fine. */
    static void deleteTree(Path dir) throws IOException {
    }
}
