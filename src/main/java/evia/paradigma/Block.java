package evia.paradigma;

import java.util.ArrayList;
import java.util.List;

/** One block of a chart: its type, code, place and the block each out-port leads to. */
final class Block {
    final int id;
    final BlockType type;
    private String code;
    /** The class a CALL block calls, else null. */
    BlockDef def;
    /** The name of the method a CALL block calls. */
    String methodName = "run";
    /** The place on the canvas, in model coordinates (unzoomed). */
    int x, y;
    private List<String> ports;
    /** One target per out-port; null where the port is not connected. */
    private final List<Block> next = new ArrayList<>();
    final FlowCanvas canvas;

    Block(FlowCanvas canvas, int id, BlockType type, String code, BlockDef def, int x, int y) {
        this.canvas = canvas;
        this.id = id;
        this.type = type;
        this.code = code;
        this.def = def;
        this.x = x;
        this.y = y;
        refresh();
    }

    String getCode() { return code; }

    void setCode(String code) { this.code = code; }

    int modelX() { return x; }

    FlowCanvas canvas() { return canvas; }

    /** The called method of a CALL block, or null when it is gone. */
    Method method() { return def == null ? null : def.method(methodName); }

    String title() { return def == null ? type.display : def.name + "." + methodName; }

    /** The labels of the out-ports. */
    List<String> ports() { return ports; }

    Block next(int port) { return port < next.size() ? next.get(port) : null; }

    void setNext(int port, Block to) { next.set(port, to); }

    /** Re-reads the ports from the class, after a rename or a changed exit. */
    void refresh() {
        var m = method();
        var fresh = type != BlockType.CALL ? type.ports() : m == null ? List.<String>of() : m.exitNames();
        if (fresh.equals(ports)) return;
        // A link follows its port's label; a port with a new label keeps the link of the place it
        // takes when that place's old label is gone.
        var old = ports == null ? List.<String>of() : ports;
        var kept = new ArrayList<Block>();
        for (int i = 0; i < fresh.size(); i++) {
            int at = old.indexOf(fresh.get(i));
            if (at < 0 && i < old.size() && !fresh.contains(old.get(i))) at = i;
            kept.add(at >= 0 ? next.get(at) : null);
        }
        ports = fresh;
        next.clear();
        next.addAll(kept);
    }
}
