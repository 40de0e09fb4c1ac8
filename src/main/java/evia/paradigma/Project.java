package evia.paradigma;

import java.io.IOException;
import java.nio.file.Path;

/** A project folder: its settings file, main program, modules and build output. */
final class Project {
    final Path dir;

    private Project(Path dir) { this.dir = dir; }

    static Path defaultParent() { return Path.of(System.getProperty("user.home"), "EVIA Paradigma"); }

    static boolean validName(String name) { return !name.isEmpty(); }

    static String safeName(String name) { return name; }

    static Project create(Path parent, String name) throws IOException { throw new IOException("not there yet"); }

    static Project load(Path file) throws IOException { return null; }

    static Project inFolder(Path dir) throws IOException { return null; }

    static Project ofProgram(Path program) { return null; }

    String name() { return dir.getFileName().toString(); }

    Target target() { return null; }

    void setTarget(Target t) throws IOException {
    }

    Path mainProgram() { return dir.resolve("main.evia"); }

    Path modulesDir() { return dir.resolve("modules"); }

    Path buildDir() { return dir.resolve("build"); }

    Path codeFile(Target t) { return buildDir().resolve(safeName(name()) + "." + t.lang().tag()); }
}
