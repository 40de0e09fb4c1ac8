package evia.paradigma;

import java.awt.Color;
import java.io.*;
import java.nio.file.*;
import java.util.*;

/** Reads and writes programs (.evia) and modules (.eviam) in their line format. */
final class ProgramIO {
    private ProgramIO() {}

    /** The whole program as text, with each module's classes, to tell a change. */
    static String snapshot(Library lib) {
        var sb = new StringBuilder();
        for (var m : lib.modules()) sb.append("module " + m + "\n" + classes(lib, m));
        return sb + program(lib);
    }

    /** Reads a program and the modules it names into the emptied library. */
    static void load(Library lib, Path file) throws IOException {
        var files = new ArrayList<Path>();
        var dir = file.toAbsolutePath().getParent();
        for (var l : Files.readAllLines(file))
            if (l.startsWith("module ")) files.add(dir.resolve(l.substring(7).trim()).normalize());
        files.add(file);
        lib.clear();
        lib.main.clear();
        read(lib, files, file);
    }

    /** Writes the program, and each module's classes back into the module's own file. */
    static void save(Library lib, Path file) throws IOException {
        var dir = file.toAbsolutePath().getParent();
        var sb = new StringBuilder();
        for (var m : lib.modules()) {
            Files.writeString(Path.of(m), classes(lib, m));
            // Relative, so a program and its modules can move together.
            sb.append("module " + dir.relativize(Path.of(m)) + "\n");
        }
        Files.writeString(file, sb + program(lib));
    }

    /** Opens the tutorial, its classes taken out of their module. */
    static void loadExample(Library lib) {
        try {
            load(lib, MainFrame.extractExample("tutorial.evia"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (var d : lib.defs()) d.module = null;
        lib.changed();
    }

    /** Adds the module's classes whose names are new, and returns them. */
    static List<BlockDef> importModule(Library lib, Path file) throws IOException {
        return read(lib, List.of(file.toAbsolutePath().normalize()), null);
    }

    static void exportModule(Library lib, List<BlockDef> defs, Path file) throws IOException {
        var m = file.toAbsolutePath().normalize().toString();
        for (var d : defs) d.module = m;
        Files.writeString(file, classes(lib, m));
        lib.changed();
    }

    private static String classes(Library lib, String module) {
        var sb = new StringBuilder();
        for (var d : lib.defs()) {
            if (!Objects.equals(d.module, module)) continue;
            sb.append("class " + d.id + " " + d.name + String.format(" #%06x\n", d.color.getRGB() & 0xffffff));
            for (var m : d.methods)
                sb.append(("method " + m.name + " " + String.join(" ", m.params)).strip() + "\n" + chart(m.body));
        }
        return sb.toString();
    }

    private static String program(Library lib) { return classes(lib, null) + "main\n" + chart(lib.main); }

    private static String chart(FlowCanvas c) {
        var sb = new StringBuilder();
        for (var b : c.getBlocks())
            sb.append(("block " + b.id + " " + b.type + " " + b.x + " " + b.y + " "
                    + (b.def == null ? "-" : b.title()) + " " + b.getCode()).strip() + "\n");
        for (var b : c.getBlocks())
            for (int i = 0; i < b.ports().size(); i++)
                if (b.next(i) != null) sb.append("link " + b.id + " " + i + " " + b.next(i).id + "\n");
        return sb.toString();
    }

    /**
     * Reads the files, modules and the program (null for an import), in three passes: classes, so a
     * block may call a class of a later file; blocks; links, once CALL blocks know their exits.
     */
    private static List<BlockDef> read(Library lib, List<Path> files, Path program) throws IOException {
        var made = new ArrayList<BlockDef>();
        for (int pass = 0, k = 0; pass < 3; pass++, k = 0) {
            if (pass == 2) lib.sync();
            for (var file : files) {
                BlockDef d = null;
                FlowCanvas c = null;
                var lines = Files.readAllLines(file);
                var module = file.equals(program) ? null : file.toString();
                for (int i = 0; i < lines.size(); i++) try {
                    var p = lines.get(i).strip().split(" ", lines.get(i).startsWith("block") ? 7 : 0);
                    var w = p[0];
                    if (w.equals("class") && pass > 0) d = made.get(k++);
                    else if (w.equals("class") && program == null && lib.nameTaken(p[2], null)) made.add(d = null);
                    else if (w.equals("class")) {
                        int id = Integer.parseInt(p[1]);
                        var color = Color.decode(p[3]);
                        // Modules may reuse an id; a taken one gets a new id.
                        d = lib.byId(id) == null ? lib.create(id, p[2], color, List.of())
                                : lib.createEmpty(p[2], color);
                        d.methods.clear();
                        d.module = module;
                        made.add(d);
                    } else if (w.equals("method")) {
                        c = d == null ? null : pass == 0 ? d.addMethod(p[1], List.of(p).subList(2, p.length)).body
                                : d.method(p[1]).body;
                    } else if (w.equals("main")) {
                        c = module == null ? lib.main : null;
                    } else if (w.equals("block") && pass == 1 && c != null) {
                        var dot = p[5].lastIndexOf('.');
                        var def = dot < 0 ? null : Objects.requireNonNull(lib.byName(p[5].substring(0, dot)));
                        var b = c.addBlock(Integer.parseInt(p[1]), BlockType.valueOf(p[2]), p.length > 6 ? p[6] : "",
                                def, Integer.parseInt(p[3]), Integer.parseInt(p[4]));
                        if (def != null) b.methodName = p[5].substring(dot + 1);
                    } else if (w.equals("link") && pass == 2 && c != null) {
                        c.connect(c.byId(Integer.parseInt(p[1])), Integer.parseInt(p[2]), c.byId(Integer.parseInt(p[3])));
                    }
                } catch (RuntimeException e) {
                    throw new IOException(Text.t("%s line %s: cannot read \"%s\"", file.getFileName(), i + 1, lines.get(i)));
                }
            }
        }
        lib.changed();
        made.removeIf(Objects::isNull);
        return made;
    }
}
