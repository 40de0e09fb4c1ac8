package evia.paradigma;

import java.util.Comparator;
import java.util.List;

/** Un método de una clase: firma y canvas propio. */
final class Method {
    final BlockDef cls;
    String name;
    List<String> params;
    final FlowCanvas body;

    Method(Library lib, BlockDef cls, String name, List<String> params) {
        this.cls = cls;
        this.name = name;
        // The copy keeps later changes to the caller's list out of the signature. List.copyOf
        // throws on a null list or a null element.
        this.params = List.copyOf(params);
        this.body = new FlowCanvas(lib, this);
    }

    /** {@code init} es el constructor de la clase. */
    boolean isConstructor() { return name.equals("init"); }

    /** El bloque enter del método, o null. */
    Block enter() {
        for (var b : body.getBlocks()) if (b.type == BlockType.ENTER) return b;
        return null;
    }

    /** Las etiquetas de los bloques exit del método, sin repetir y en orden de posición. */
    List<String> exitNames() {
        // Ties in x are broken by id so the order is stable. Repeated labels keep only the
        // leftmost: exits "next", "err", "next" from left to right give [next, err]. Labels are
        // trimmed before duplicates are removed.
        return body.getBlocks().stream()
                .filter(b -> b.type == BlockType.EXIT)
                .sorted(Comparator.comparingInt(Block::modelX).thenComparingInt(b -> b.id))
                .map(b -> b.getCode().trim())
                .distinct().toList();
    }

    /** Firma legible: "nombre(p1, p2)". */
    String signature() {
        return name + "(" + String.join(", ", params) + ")";
    }

    /** "Clase.metodo". */
    String qualified() {
        return cls.name + "." + name;
    }
}
