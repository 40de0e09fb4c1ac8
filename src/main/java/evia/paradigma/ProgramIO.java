package evia.paradigma;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/** Reads and writes programs (.evia) and modules (.eviam) in their line format. */
final class ProgramIO {
    private ProgramIO() {}

    static String snapshot(Library lib) { return ""; }

    static void load(Library lib, Path file) throws IOException {
    }

    static void save(Library lib, Path file) throws IOException {
    }

    static void loadExample(Library lib) {
    }

    static List<BlockDef> importModule(Library lib, Path file) throws IOException { return List.of(); }

    static void exportModule(Library lib, List<BlockDef> defs, Path file) throws IOException {
    }
}
