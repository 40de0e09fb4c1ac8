package evia.paradigma;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

/** A chart's canvas: the main chart's (owner null) or a method's. It holds the blocks and links
 *  and lets the user edit them. */
final class FlowCanvas extends JComponent {
    final Library lib;
    /** The method this canvas is the body of, or null for the main chart. */
    final Method owner;
    private final List<Block> blocks = new ArrayList<>();
    private int nextId = 1;
    private boolean locked;
    private double zoom = 1;
    private final List<Runnable> zoomListeners = new ArrayList<>();

    FlowCanvas(Library lib, Method owner) {
        this.lib = lib;
        this.owner = owner;
    }

    List<Block> getBlocks() { return Collections.unmodifiableList(blocks); }

    Block addBlock(BlockType type, int x, int y) { return addBlock(type, "", null, x, y); }

    Block addBlock(BlockType type, String code, BlockDef def, int x, int y) {
        return addBlock(nextId, type, code, def, x, y);
    }

    /** Adds a block under a given id, as loading does; later blocks get higher ids. */
    Block addBlock(int id, BlockType type, String code, BlockDef def, int x, int y) {
        var b = new Block(this, id, type, code, def, x, y);
        nextId = Math.max(nextId, id + 1);
        blocks.add(b);
        changed();
        return b;
    }

    Block byId(int id) {
        for (var b : blocks) if (b.id == id) return b;
        return null;
    }

    /** Links an out-port to a block; a null block unlinks it. */
    void connect(Block from, int port, Block to) {
        from.setNext(port, to);
        changed();
    }

    /** Removes the block and every link that leads to it. */
    void remove(Block b) {
        blocks.remove(b);
        for (var o : blocks)
            for (int i = 0; i < o.ports().size(); i++) if (o.next(i) == b) o.setNext(i, null);
        changed();
    }

    void clear() {
        blocks.clear();
        nextId = 1;
        changed();
    }

    /** A change of this chart: exits of a method change the ports of its callers. */
    private void changed() {
        if (owner != null) lib.sync();
        repaint();
    }

    void setLocked(boolean v) { locked = v; }

    boolean locked() { return locked; }

    void setActive(Block b) {
    }

    void setError(Block b) {
    }

    void clearMarks() {
    }

    void selectAll() {
    }

    void deleteSelection() {
    }

    void groupSelection() {
    }

    double zoom() { return zoom; }

    void onZoom(Runnable r) { zoomListeners.add(r); }

    void zoomIn() {
    }

    void zoomOut() {
    }

    void zoomReset() {
    }

    void zoomToFit() {
    }
}
