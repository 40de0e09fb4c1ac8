package evia.paradigma;

import java.io.IOException;
import java.nio.file.*;
import java.util.Properties;

/** A project folder: its settings file, main program, modules and build output. */
final class Project {
    final Path dir;
    private final Path file;
    private final Properties props = new Properties();

    private Project(Path file) {
        this.file = file.toAbsolutePath().normalize();
        this.dir = this.file.getParent();
    }

    static Path defaultParent() { return Path.of(System.getProperty("user.home"), "EVIA Paradigma"); }

    /** Whether the name can be a folder on every system. */
    static boolean validName(String name) {
        return !name.isBlank() && !name.matches(".*[/\\\\:*?\"<>|].*");
    }

    /** The name as letters, digits and _, for file names and generated code. */
    static String safeName(String name) {
        var s = name.replaceAll("[^A-Za-z0-9_]", "_");
        return Expr.identifier(s) ? s : "_" + s;
    }

    /** Makes the folder {@code parent/name} with all a project holds and the starter program. */
    static Project create(Path parent, String name) throws IOException {
        var dir = parent.resolve(name);
        if (Files.exists(dir)) throw new IOException(Text.t("%s already exists", dir));
        var p = new Project(dir.resolve(name + ".eviaproj"));
        Files.createDirectories(p.modulesDir());
        Files.createDirectories(p.buildDir());
        Files.writeString(dir.resolve("README.md"), "# " + name + "\n");
        Files.writeString(dir.resolve(".gitignore"), "build/\n");
        p.props.setProperty("name", name);
        p.setTarget(Target.DEFAULT);
        var lib = new Library();
        lib.main = new FlowCanvas(lib, null);
        MainFrame.starterProgram(lib.main, name);
        ProgramIO.save(lib, p.mainProgram());
        return p;
    }

    static Project load(Path file) throws IOException {
        var p = new Project(file);
        try (var r = Files.newBufferedReader(file)) {
            p.props.load(r);
        }
        return p;
    }

    /** The project of a folder holding a .eviaproj file, or null. */
    static Project inFolder(Path dir) throws IOException {
        try (var s = Files.list(dir)) {
            var f = s.filter(p -> p.toString().endsWith(".eviaproj")).findFirst();
            return f.isPresent() ? load(f.get()) : null;
        }
    }

    /** The project whose folder holds the program, or null. */
    static Project ofProgram(Path program) {
        try {
            return inFolder(program.toAbsolutePath().getParent());
        } catch (IOException e) {
            return null;
        }
    }

    String name() { return props.getProperty("name"); }

    /** The stored target, or null. */
    Target target() {
        var t = props.getProperty("target");
        return t == null ? null : Target.parse(t);
    }

    void setTarget(Target t) throws IOException {
        props.setProperty("target", t.text());
        // Written by hand: store() would add a date line, so the file would change on every save.
        Files.writeString(file, "name=" + name() + "\ntarget=" + t.text() + "\n");
    }

    Path mainProgram() { return dir.resolve("main.evia"); }

    Path modulesDir() { return dir.resolve("modules"); }

    Path buildDir() { return dir.resolve("build"); }

    Path codeFile(Target t) { return buildDir().resolve(safeName(name()) + "." + t.lang().tag()); }
}
