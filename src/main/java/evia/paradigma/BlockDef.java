package evia.paradigma;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/** A class: its name, colour, methods and, when it comes from a module, that module's file. */
final class BlockDef {
    final Library lib;
    final int id;
    String name;
    Color color;
    /** The absolute path of the .eviam file the class lives in, or null. */
    String module;
    final List<Method> methods = new ArrayList<>();

    BlockDef(Library lib, int id, String name, Color color) {
        this.lib = lib;
        this.id = id;
        this.name = name;
        this.color = color;
    }

    Method addMethod(String name, List<String> params) {
        var m = new Method(lib, this, name, params);
        methods.add(m);
        return m;
    }

    /** The method of that name, or null. */
    Method method(String name) {
        for (var m : methods) if (m.name.equals(name)) return m;
        return null;
    }
}
