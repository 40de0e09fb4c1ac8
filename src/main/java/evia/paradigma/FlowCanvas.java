/*
 * Holds one chart's blocks, draws them scaled by zoom, and turns mouse and key input into edits.
 * Blocks keep model coordinates: model divides event pixels by zoom, and paintComponent scales by
 * it again. A left press chooses the drag by where it lands: near a port it draws a link, on a
 * block it moves the selection, and on empty space it draws a rubber band. Adding, removing,
 * relinking, recoding and moves by key go through changed, which resyncs the library for a
 * method's canvas and then revalidates and repaints. group lifts the selection into a new class's
 * run method, joined to this chart by a CALL.
 */
package evia.paradigma;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/** A chart's canvas, the main chart's or a method's: its blocks and links, and their editing. */
final class FlowCanvas extends JComponent {
    final Library lib;
    /** The method this canvas is the body of, or null for the main chart. */
    final Method owner;
    /**
     * Kept in insertion order, which is the paint order and the order in which ports and blockAt
     * are searched.
     */
    private final List<Block> blocks = new ArrayList<>();
    /**
     * One above the highest id added since the last clear, so ids given by load are kept and new
     * blocks take ids above them.
     */
    private int nextId = 1;
    /**
     * While set, presses, drops, edits, deletion, grouping and moves by key are refused.
     */
    private boolean locked;
    private double zoom = 1;
    private Runnable zoomListener = () -> {};
    /**
     * Ordered by when blocks joined, so the first is the one that i edits.
     */
    final Set<Block> selection = new LinkedHashSet<>();
    /**
     * When painting, error is red, which wins over orange for active and blue for selected.
     */
    private Block active, error;
    /** Where a drag began (null: none) and is now, in model coordinates. */
    private Point press, mouse;
    /** The port a link is drawn from, else whether a rubber band is drawn. */
    private Block linkFrom;
    private int linkPort;
    private boolean band;

    FlowCanvas(Library lib, Method owner) {
        this.lib = lib;
        this.owner = owner;
        setFocusable(true);
        int menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        // Bound in the window, so a class window (which has no menu) has them too.
        registerKeyboardAction(e -> deleteSelection(), KeyStroke.getKeyStroke("DELETE"), WHEN_IN_FOCUSED_WINDOW);
        registerKeyboardAction(e -> selectAll(), KeyStroke.getKeyStroke('A', menu), WHEN_IN_FOCUSED_WINDOW);
        registerKeyboardAction(e -> groupSelection(), KeyStroke.getKeyStroke('G', menu), WHEN_IN_FOCUSED_WINDOW);
        // The letters act only while the canvas has focus: h and l move the selection 10 left or
        // right, j and k move it 10 down or up, x deletes and i edits.
        for (char c : "hjklxi".toCharArray()) registerKeyboardAction(e -> vim(c), KeyStroke.getKeyStroke(c), WHEN_FOCUSED);
        var m = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Focus lets the letter keys reach the canvas after a click.
                requestFocusInWindow();
                // Cleared first so that a refused or non-left press starts no drag.
                press = null;
                if (locked || popup(e) || !SwingUtilities.isLeftMouseButton(e)) return;
                press = mouse = model(e);
                linkFrom = null;
                // Ports are tested before block bodies within 8 model pixels, so a press on a port
                // starts a link even where a block lies under it.
                for (var o : blocks)
                    for (int i = 0; i < o.ports().size(); i++)
                        if (port(o, i).distance(press) < 8) {
                            linkFrom = o;
                            linkPort = i;
                            return;
                        }
                var b = blockAt(press);
                band = b == null;
                // Shift toggles the block; a plain press on an unselected block or on empty space
                // makes that block, or nothing, the whole selection, and a press on a selected
                // block keeps the selection so it moves together.
                if (b != null && e.isShiftDown()) {
                    if (!selection.remove(b)) selection.add(b);
                } else if (!selection.contains(b)) pick(b);
                repaint();
                if (b != null && e.getClickCount() == 2) edit(b);
            }

            public void mouseDragged(MouseEvent e) {
                if (press == null) return;
                var p = model(e);
                // Moves by the step since the last event; shift clamps positions at 0.
                if (linkFrom == null && !band) shift(p.x - mouse.x, p.y - mouse.y);
                mouse = p;
                repaint();
            }

            public void mouseReleased(MouseEvent e) {
                if (popup(e) || press == null) return;
                // Released over no block, the port is unlinked.
                if (linkFrom != null) connect(linkFrom, linkPort, blockAt(mouse));
                else if (band) {
                    // The band spans press and mouse in any direction, and blocks it touches join
                    // the existing selection.
                    var r = new Rectangle(press);
                    r.add(mouse);
                    for (var b : blocks) if (r.intersects(box(b))) selection.add(b);
                } else {
                    // Moved exits can reorder the callers' ports.
                    changed();
                }
                press = null;
                repaint();
            }
        };
        addMouseListener(m);
        addMouseMotionListener(m);
        addMouseWheelListener(this::wheel);
    }

    List<Block> getBlocks() { return blocks; }

    Block addBlock(BlockType type, int x, int y) { return addBlock(type, "", null, x, y); }

    Block addBlock(BlockType type, String code, BlockDef def, int x, int y) {
        return addBlock(nextId, type, code, def, x, y);
    }

    /**
     * Each addBlock overload ends here; the given id raises nextId past it.
     */
    Block addBlock(int id, BlockType type, String code, BlockDef def, int x, int y) {
        var b = new Block(this, id, type, code, def, x, y);
        nextId = Math.max(nextId, id + 1);
        blocks.add(b);
        changed();
        return b;
    }

    /**
     * Null when no block has the id.
     */
    Block byId(int id) {
        for (var b : blocks) if (b.id == id) return b;
        return null;
    }

    /** Links an out-port to a block; null unlinks it. */
    void connect(Block from, int port, Block to) {
        from.setNext(port, to);
        changed();
    }

    void remove(Block b) {
        blocks.remove(b);
        selection.remove(b);
        // Links from other blocks to b are cleared, while b's own out-links stay on b.
        relink(b, null);
        changed();
    }

    /** Points every link to b at to instead; null unlinks them. */
    private void relink(Block b, Block to) {
        for (var o : blocks)
            for (int i = 0; i < o.ports().size(); i++) if (o.next(i) == b) o.setNext(i, to);
    }

    void clear() {
        blocks.clear();
        selection.clear();
        // Ids restart at 1 only because no block remains.
        nextId = 1;
        changed();
    }

    void setCode(Block b, String code) {
        b.setCode(code);
        changed();
    }

    /** A change of this chart; the exits of a method are the ports of its callers. */
    private void changed() {
        if (owner != null) lib.sync();
        revalidate();
        repaint();
    }

    void setLocked(boolean v) { locked = v; }

    boolean locked() { return locked; }

    void setActive(Block b) {
        active = b;
        repaint();
    }

    void setError(Block b) {
        error = b;
        repaint();
    }

    void clearMarks() {
        active = error = null;
        repaint();
    }

    private void pick(Block b) {
        selection.clear();
        if (b != null) selection.add(b);
        repaint();
    }

    void selectAll() {
        selection.addAll(blocks);
        repaint();
    }

    void deleteSelection() {
        // Copied because remove edits the selection while the loop runs.
        if (!locked) for (var b : List.copyOf(selection)) remove(b);
    }

    private void vim(char c) {
        if (c == 'x') deleteSelection();
        else if (c == 'i') selection.stream().findFirst().ifPresent(this::edit);
        else if (!locked) {
            // h gives (-10, 0), l gives (10, 0), j gives (0, 10) and k gives (0, -10).
            shift(c == 'h' ? -10 : c == 'l' ? 10 : 0, c == 'j' ? 10 : c == 'k' ? -10 : 0);
            changed();
        }
    }

    private void shift(int dx, int dy) {
        for (var b : selection) {
            b.x = Math.max(0, b.x + dx);
            b.y = Math.max(0, b.y + dy);
        }
    }

    void groupSelection() {
        // Locked or empty, it does nothing and shows no message; otherwise any reason group
        // returns is shown.
        var why = locked || selection.isEmpty() ? null : group();
        if (why != null) JOptionPane.showMessageDialog(this, why);
    }

    /** Moves the selection into a new class's run method, leaving one CALL; returns why not, or null. */
    String group() {
        var sel = List.copyOf(selection);
        // top ends as the selected block with the smallest y, the earlier one on a tie, and the
        // copies are placed relative to it.
        var top = sel.get(0);
        for (var b : sel) {
            if (b.type == BlockType.START || b.type == BlockType.ENTER || b.type == BlockType.EXIT)
                return Text.t("Start, Enter and Exit belong to their chart; leave them out of the group.");
            if (b.y < top.y) top = b;
        }
        Block entry = null;
        // The entry is the one selected block that unselected blocks link to; two different
        // targets refuse the group.
        for (var o : blocks)
            for (int i = 0; i < o.ports().size(); i++) {
                var t = o.next(i);
                if (selection.contains(o) || !selection.contains(t)) continue;
                if (entry != null && entry != t)
                    return Text.t("A method has one entry; the selection has more.");
                entry = t;
            }
        // With no link from outside, the topmost block becomes the entry.
        if (entry == null) entry = top;
        var d = lib.createEmpty(lib.uniqueName("Group"), null);
        var c = d.addMethod("run", List.of()).body;
        var copy = new HashMap<Block, Block>();
        for (var b : sel) {
            // The copies keep type, code, class and method, shifted so the top block sits at y
            // 120, under the ENTER at y 30.
            var n = c.addBlock(b.type, b.getCode(), b.def, b.x, b.y - top.y + 120);
            n.methodName = b.methodName;
            n.refresh();
            copy.put(b, n);
        }
        c.connect(c.addBlock(BlockType.ENTER, entry.x, 30), 0, copy.get(entry));
        var call = addBlock(BlockType.CALL, "", d, entry.x, entry.y);
        for (var b : sel)
            for (int i = 0; i < b.ports().size(); i++) {
                var t = b.next(i);
                if (t == null) continue;
                if (!copy.containsKey(t)) {
                    // Each outside place gets an EXIT; the CALL's new port k leads there.
                    int k = call.ports().size();
                    // k 0 names the EXIT "next", k 1 "next2" and k 2 "next3"; each sits 160
                    // further right, and because copy now maps t to it, later links to the same
                    // outside block reuse it.
                    copy.put(t, c.addBlock(BlockType.EXIT, k == 0 ? "next" : "next" + (k + 1), null, entry.x + 160 * k,
                            copy.get(b).y + 100));
                    call.setNext(k, t);
                }
                // Links inside the group are copied between the copies.
                c.connect(copy.get(b), i, copy.get(t));
            }
        // Done before the removals, whose relink to null would otherwise drop these links into the
        // entry.
        relink(entry, call);
        for (var b : sel) remove(b);
        lib.changed();
        return null;
    }

    double zoom() { return zoom; }

    void onZoom(Runnable r) { zoomListener = r; }

    void zoomIn() { setZoom(zoom * 1.25); }

    void zoomOut() { setZoom(zoom / 1.25); }

    void zoomReset() { setZoom(1); }

    /**
     * Preferred size already includes zoom, hence the product: at zoom 1, a 1000x500 chart in a
     * 500x500 parent gives 0.5.
     */
    void zoomToFit() {
        var p = getParent();
        var s = getPreferredSize();
        setZoom(zoom * Math.min(p.getWidth() / (double) s.width, p.getHeight() / (double) s.height));
    }

    private void setZoom(double z) {
        // Clamped to 0.2 through 4.
        zoom = Math.max(0.2, Math.min(4, z));
        // Sized at once, so the viewport can scroll within the new size straight away.
        setSize(getPreferredSize());
        revalidate();
        repaint();
        zoomListener.run();
    }

    private void wheel(MouseWheelEvent e) {
        var vp = (JViewport) getParent();
        if (!Settings.wheelZoom()) {
            // Handed on, the event scrolls the pane as if the canvas did not listen.
            var pane = vp.getParent();
            pane.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, pane));
            return;
        }
        // The model point under the pointer stays under it.
        var p = model(e);
        var at = vp.getViewPosition();
        // Each notch scales by 1.1, and wheel-up zooms in. Example: view at x 200, pointer at
        // canvas x 500, so p.x is 500; at 1.1 the view goes to 550 - 500 + 200 = 250, and the
        // pointer still rests 300 into the view.
        setZoom(zoom * Math.pow(1.1, -e.getPreciseWheelRotation()));
        vp.setViewPosition(new Point(Math.max(0, (int) (p.x * zoom) - e.getX() + at.x),
                Math.max(0, (int) (p.y * zoom) - e.getY() + at.y)));
    }

    @Override
    public Dimension getPreferredSize() {
        // The empty Rectangle sits at the origin and grows to take in every box, so the size
        // reaches from 0 to the farthest edge plus a margin of 100.
        var r = new Rectangle();
        for (var b : blocks) r.add(box(b));
        return new Dimension((int) ((r.width + 100) * zoom), (int) ((r.height + 100) * zoom));
    }

    /**
     * Truncates, so a model point is never to the right of or below the pixel.
     */
    private Point model(MouseEvent e) { return new Point((int) (e.getX() / zoom), (int) (e.getY() / zoom)); }

    private Block blockAt(Point p) {
        // Returns the earliest-added block containing p.
        for (var b : blocks) if (box(b).contains(p)) return b;
        return null;
    }

    /** Adds a palette block at p (canvas pixels). */
    void drop(BlockType t, BlockDef d, Point p) {
        // An EXIT starts with the code "next", and the dropped block becomes the only selection.
        if (!locked) pick(addBlock(t, t == BlockType.EXIT ? "next" : "", d, (int) (p.x / zoom), (int) (p.y / zoom)));
    }

    /** Shows the menu of the block under a popup click; false if not one. */
    private boolean popup(MouseEvent e) {
        var b = blockAt(model(e));
        // Over empty space a popup trigger still returns true, so the press or release handler
        // stops there.
        if (!e.isPopupTrigger() || b == null) return e.isPopupTrigger();
        if (!selection.contains(b)) pick(b);
        var m = new JPopupMenu();
        m.add(Text.t("Edit...")).addActionListener(a -> edit(b));
        m.add(Text.t("View Code")).addActionListener(a -> lib.viewSource(b));
        m.add(Text.t("Delete")).addActionListener(a -> deleteSelection());
        if (b.def != null) m.add(Text.t("Open Class")).addActionListener(a -> lib.openEditor(b.def));
        m.show(this, e.getX(), e.getY());
        return true;
    }

    private void edit(Block b) {
        if (locked || b.type == BlockType.START || b.type == BlockType.END || b.type == BlockType.ENTER) return;
        var call = b.type == BlockType.CALL;
        var methods = new JComboBox<String>();
        // The combo lists the class's methods, and the block's current method is preselected.
        if (call) b.def.methods.forEach(m -> methods.addItem(m.name));
        methods.setSelectedItem(b.methodName);
        var prompt = Text.t(call ? "Object and arguments: c, c(1, 2), (1, 2) or nothing" : "Code:");
        var code = JOptionPane.showInputDialog(this, call ? new Object[] {Text.t("Method:"), methods, prompt} : prompt,
                b.title(), JOptionPane.PLAIN_MESSAGE, null, null, b.getCode());
        // Cancelling keeps the code and the method unchanged.
        if (code == null) return;
        if (call) {
            b.methodName = (String) methods.getSelectedItem();
            b.refresh();
        }
        setCode(b, code.toString().trim());
    }

    private Rectangle box(Block b) {
        // Uses the unscaled component font, so boxes are in model units.
        var fm = getFontMetrics(getFont());
        int w = 0;
        var text = text(b);
        for (var s : text) w = Math.max(w, fm.stringWidth(s));
        // Width is the largest of 120, 70 per port, and the widest line plus 34, or plus 80 for
        // IF; an IF with two ports and a 100-pixel line is 180 wide.
        w = Math.max(Math.max(120, 70 * b.ports().size()), w + (b.type == BlockType.IF ? 80 : 34));
        return new Rectangle(b.x, b.y, w, 30 + 14 * text.length);
    }

    private static String[] text(Block b) {
        var c = b.getCode();
        // The title comes first, then one line per line of code.
        return (c.isBlank() ? b.title() : b.title() + "\n" + c).split("\n");
    }

    private Point port(Block b, int i) {
        var r = box(b);
        // IF ports are its left and right corners at mid-height; others spread along the bottom,
        // so 2 ports on a 120-wide box sit at 40 and 80.
        if (b.type == BlockType.IF) return new Point(i == 0 ? r.x : r.x + r.width, r.y + r.height / 2);
        return new Point(r.x + r.width * (i + 1) / (b.ports().size() + 1), r.y + r.height);
    }

    private static Shape shape(BlockType t, Rectangle r) {
        // a and b inset the slanted edges by 12; m is the middle y and e is the bottom.
        int x = r.x, y = r.y, w = r.width, h = r.height, a = x + 12, b = x + w - 12, c = x + w, m = y + h / 2, e = y + h;
        return switch (t) {
            case START, END -> new RoundRectangle2D.Double(x, y, w, h, h, h);
            case CALL -> new RoundRectangle2D.Double(x, y, w, h, 16, 16);
            case IF -> poly(x, m, x + w / 2, y, c, m, x + w / 2, e);
            case INPUT -> poly(a, y, c, y, b, e, x, e);
            case PRINT -> poly(x, y, b, y, c, e, a, e);
            case ENTER -> poly(x, y, c, y, c, e - 10, x + w / 2, e, x, e - 10);
            case EXIT -> poly(a, y, b, y, c, m, b, e, a, e, x, m);
            default -> r;
        };
    }

    private static Polygon poly(int... c) {
        var p = new Polygon();
        for (int i = 0; i < c.length; i += 2) p.addPoint(c[i], c[i + 1]);
        return p;
    }

    @Override
    protected void paintComponent(Graphics g0) {
        // A copy, so the scale and hints do not leak to other painting.
        var g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.scale(zoom, zoom);
        var fm = g.getFontMetrics();
        for (var b : blocks) {
            var r = box(b);
            var s = shape(b.type, r);
            g.setColor(b.def != null ? b.def.color : Color.WHITE);
            g.fill(s);
            var mark = b == error ? Color.RED : b == active ? Color.ORANGE : selection.contains(b) ? Color.BLUE : null;
            g.setColor(mark != null ? mark : Color.DARK_GRAY);
            g.setStroke(new BasicStroke(mark != null ? 3 : 1));
            g.draw(s);
            g.setColor(Color.BLACK);
            var lines = text(b);
            for (int i = 0; i < lines.length; i++)
                g.drawString(lines[i], r.x + (r.width - fm.stringWidth(lines[i])) / 2, r.y + 13 + fm.getAscent() + 14 * i);
            g.setColor(Theme.consoleFg());
            for (int i = 0; i < b.ports().size(); i++) {
                var p = port(b, i);
                g.fillOval(p.x - 4, p.y - 4, 8, 8);
                g.drawString(b.ports().get(i), p.x + 5, p.y + 14);
                var t = b.next(i);
                if (t != null) {
                    var q = box(t);
                    // Arrows end at the middle of the target's top edge.
                    int x = q.x + q.width / 2, y = q.y;
                    g.drawLine(p.x, p.y, x, y);
                    g.fillPolygon(new int[]{x - 5, x + 5, x}, new int[]{y - 9, y - 9, y}, 3);
                }
            }
        }
        // The band is drawn in model coordinates under the same scale.
        if (press != null && band) {
            var r = new Rectangle(press);
            r.add(mouse);
            g.draw(r);
        }
        g.dispose();
    }
}
