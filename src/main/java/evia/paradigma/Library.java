package evia.paradigma;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** El registro de clases del proyecto, con su lienzo principal y los lienzos de sus métodos. */
final class Library {
    /**
     * Colours cycle by id: with 8 entries, id 9 gets the same colour as id 1.
     */
    private static final Color[] PALETTE = {
        new Color(255, 170, 120), new Color(150, 210, 240), new Color(200, 225, 120),
        new Color(240, 160, 200), new Color(180, 180, 240), new Color(250, 215, 140),
        new Color(140, 220, 180), new Color(220, 190, 160) };

    private final List<BlockDef> defs = new ArrayList<>();
    private final List<Runnable> listeners = new ArrayList<>();
    /**
     * This is the next id createEmpty hands out. create(int, ...) raises it past loaded ids so new
     * classes don't reuse them.
     */
    private int nextId = 1;
    /**
     * Guards sync() against re-entry, for example when a block refresh leads back into sync().
     */
    private boolean syncing;

    /** El lienzo principal del proyecto, o null si no hay. */
    FlowCanvas main;

    /**
     * The view is read-only, so the list only changes through create, remove and clear.
     */
    List<BlockDef> defs() { return Collections.unmodifiableList(defs); }

    BlockDef byId(int id) {
        for (BlockDef d : defs) if (d.id == id) return d;
        return null;
    }

    BlockDef byName(String name) {
        for (BlockDef d : defs) if (d.name.equals(name)) return d;
        return null;
    }

    BlockDef create(String name) {
        // Unlike create(int, ...), this gives "run" its enter and exit blocks and notifies
        // listeners.
        var d = createEmpty(name, null);
        newMethod(d, "run", List.of());
        changed();
        return d;
    }

    /** Crea un método nuevo ya montado: su enter y su exit en su canvas propio. */
    Method newMethod(BlockDef d, String name, List<String> params) {
        var m = d.addMethod(name, params);
        m.body.addBlock(BlockType.ENTER, "", null, 60, 30);
        m.body.addBlock(BlockType.EXIT, "next", null, 60, 260);
        return m;
    }

    /** Crea una clase sin método ninguno. Un color null la toma de la paleta. */
    BlockDef createEmpty(String name, Color color) {
        // The colour is taken before the increment: nextId 3 gives PALETTE[2]. Neither createEmpty
        // nor create(int, ...) calls changed(), so callers must.
        var d = new BlockDef(this, nextId, name, color != null ? color : PALETTE[(nextId - 1) % PALETTE.length]);
        nextId++;
        defs.add(d);
        return d;
    }

    BlockDef create(int id, String name, Color color, List<String> params) {
        var d = new BlockDef(this, id, name, color);
        // This is for loading: "run" gets no enter or exit blocks here.
        d.addMethod("run", params);
        defs.add(d);
        // Example: loading ids 4 and then 2 leaves nextId at 5.
        nextId = Math.max(nextId, id + 1);
        return d;
    }

    void remove(BlockDef d) {
        // Only the registry entry is removed here; blocks on canvases are not touched.
        defs.remove(d);
        changed();
    }

    /** ¿Hay algún bloque suyo en algún lienzo que no sea de sus propios métodos? */
    boolean isUsed(BlockDef d) {
        for (FlowCanvas c : canvases()) {
            // Blocks inside the class's own methods, such as recursive calls, do not count as
            // uses.
            if (c.owner != null && c.owner.cls == d) continue;
            for (Block b : c.getBlocks()) if (b.def == d) return true;
        }
        return false;
    }

    /** Si algún bloque del proyecto llama al método {@code m} de su clase. */
    boolean isUsed(Method m) {
        for (FlowCanvas c : canvases())
            for (Block b : c.getBlocks())
                if (b.def == m.cls && b.method() == m) return true;
        return false;
    }

    /** Todos los canvases del proyecto: el principal y los de método de cada clase. */
    List<FlowCanvas> canvases() {
        var out = new ArrayList<FlowCanvas>();
        if (main != null) out.add(main);
        for (BlockDef d : defs)
            for (Method m : d.methods) out.add(m.body);
        return out;
    }

    /** Los módulos que piden las clases del proyecto, sin repetir y en orden de aparición. */
    List<String> modules() {
        var out = new ArrayList<String>();
        for (BlockDef d : defs)
            if (d.module != null && !out.contains(d.module)) out.add(d.module);
        return out;
    }

    /** ¿Hay ya una clase con ese nombre, sin distinguir mayúsculas? {@code except} es la clase
     *  que se está renombrando. */
    boolean nameTaken(String name, BlockDef except) {
        // The comparison ignores case, so "Motor" and "motor" clash. except lets a class being
        // renamed keep its own name or change only its case.
        for (BlockDef d : defs) if (d != except && d.name.equalsIgnoreCase(name)) return true;
        return false;
    }

    /** El nombre de una clase nueva: el pedido, o el primero libre con un número detrás. */
    String uniqueName(String base) {
        var n = base;
        // Example: with "Motor" and "Motor2" taken, uniqueName("Motor") returns "Motor3".
        int i = 2;
        while (nameTaken(n, null)) n = base + i++;
        return n;
    }

    /** Refresca las etiquetas de los bloques de clase y repinta cada lienzo. */
    void sync() {
        if (syncing) return;
        syncing = true;
        try {
            for (FlowCanvas c : canvases()) {
                for (Block b : c.getBlocks()) if (b.def != null) b.refresh();
                c.repaint();
            }
        } finally {
            syncing = false;
        }
    }

    /** Refresca los lienzos y avisa a los oyentes. */
    void changed() {
        sync();
        // Iterating over a copy lets a listener add or remove listeners while running.
        for (Runnable r : List.copyOf(listeners)) r.run();
    }

    void addListener(Runnable r) { listeners.add(r); }

    void removeListener(Runnable r) { listeners.remove(r); }

    /** Vacía el registro y reinicia los ids. */
    void clear() {
        defs.clear();
        // main and the listeners are kept.
        nextId = 1;
        changed();
    }

    /** Bloquea o libera todos los canvases de una vez: el del proyecto y el de cada método. */
    void setLocked(boolean v) {
        for (FlowCanvas c : canvases()) c.setLocked(v);
    }

    /** Abre el editor de una clase; por defecto no hace nada. */
    Consumer<BlockDef> editorOpener = d -> {};

    void openEditor(BlockDef d) { editorOpener.accept(d); }

    /** Muestra el código de un bloque, método o clase; por defecto no hace nada. */
    Consumer<Object> sourceViewer = o -> {};

    void viewSource(Object blockMethodOrClass) { sourceViewer.accept(blockMethodOrClass); }
}
