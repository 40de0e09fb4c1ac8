package evia.paradigma;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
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
import java.awt.geom.Path2D;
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
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/** A chart's canvas, the main chart's or a method's: its blocks and links, and their editing. */
final class FlowCanvas extends JComponent {
    static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    /** The fill of each block type, by ordinal; a CALL takes its class's colour. */
    private static final int[] FILL = {0xbfe6b5, 0xf2b8b0, 0xcfe0f5, 0xf7e7a6, 0xf7d6a6, 0xf5c6e0,
        0xdddddd, 0xbfe6b5, 0xf2b8b0};
    final Library lib;
    /** The method this canvas is the body of, or null for the main chart. */
    final Method owner;
    private final List<Block> blocks = new ArrayList<>();
    private int nextId = 1;
    private boolean locked;
    private double zoom = 1;
    private Runnable zoomListener = () -> {};
    /** The selected blocks, in the order they were picked. */
    final Set<Block> selection = new LinkedHashSet<>();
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
        for (char c : "hjklxi".toCharArray()) registerKeyboardAction(e -> vim(c), KeyStroke.getKeyStroke(c), WHEN_FOCUSED);
        var m = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                press = null;
                if (locked || popup(e) || !SwingUtilities.isLeftMouseButton(e)) return;
                press = mouse = model(e);
                linkFrom = null;
                for (var o : blocks)
                    for (int i = 0; i < o.ports().size(); i++)
                        if (port(o, i).distance(press) < 8) {
                            linkFrom = o;
                            linkPort = i;
                            return;
                        }
                var b = blockAt(press);
                band = b == null;
                if (b != null && e.isShiftDown()) {
                    if (!selection.remove(b)) selection.add(b);
                } else if (b == null ? !e.isShiftDown() : !selection.contains(b)) pick(b);
                repaint();
                if (b != null && e.getClickCount() == 2) edit(b);
            }

            public void mouseDragged(MouseEvent e) {
                if (press == null) return;
                var p = model(e);
                if (linkFrom == null && !band) shift(p.x - mouse.x, p.y - mouse.y);
                mouse = p;
                revalidate();
                repaint();
            }

            public void mouseReleased(MouseEvent e) {
                if (locked || popup(e) || press == null) return;
                var p = model(e);
                if (linkFrom != null) connect(linkFrom, linkPort, blockAt(p));
                else if (band) {
                    var r = new Rectangle(press);
                    r.add(p);
                    for (var b : blocks) if (r.intersects(box(b))) selection.add(b);
                } else if (!p.equals(press)) {
                    // Moved exits can change the order of the ports on the callers.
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
        selection.remove(b);
        for (var o : blocks)
            for (int i = 0; i < o.ports().size(); i++) if (o.next(i) == b) o.setNext(i, null);
        changed();
    }

    void clear() {
        blocks.clear();
        selection.clear();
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

    void setActive(Block b) { reveal(active = b); }

    void setError(Block b) { reveal(error = b); }

    void clearMarks() { reveal(active = error = null); }

    /** Scrolls a marked block into sight. */
    private void reveal(Block b) {
        if (b != null) {
            var r = box(b);
            scrollRectToVisible(new Rectangle((int) (r.x * zoom), (int) (r.y * zoom), (int) (r.width * zoom),
                    (int) (r.height * zoom)));
        }
        repaint();
    }

    /** Selects only this block, or nothing. */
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
        if (!locked) for (var b : List.copyOf(selection)) remove(b);
    }

    private void vim(char c) {
        if (c == 'x') deleteSelection();
        else if (c == 'i') selection.stream().findFirst().ifPresent(this::edit);
        else if (!locked) {
            shift(c == 'h' ? -10 : c == 'l' ? 10 : 0, c == 'j' ? 10 : c == 'k' ? -10 : 0);
            changed();
        }
    }

    /** Moves the selected blocks, never past the top or left edge. */
    private void shift(int dx, int dy) {
        for (var b : selection) {
            b.x = Math.max(0, b.x + dx);
            b.y = Math.max(0, b.y + dy);
        }
    }

    void groupSelection() {
        var why = locked || selection.isEmpty() ? null : group();
        if (why != null) JOptionPane.showMessageDialog(this, why, Text.t("Group into class"), JOptionPane.WARNING_MESSAGE);
    }

    /** Moves the selected blocks into the run method of a new class and puts one CALL of it in
     *  their place; returns why it cannot, or null. */
    String group() {
        var sel = List.copyOf(selection);
        var top = sel.get(0);
        int x0 = top.x, y1 = 0;
        for (var b : sel) {
            if (b.type == BlockType.START || b.type == BlockType.ENTER || b.type == BlockType.EXIT)
                return Text.t("Start, Enter and Exit blocks stay in their chart.");
            x0 = Math.min(x0, b.x);
            y1 = Math.max(y1, b.y);
            if (b.y < top.y) top = b;
        }
        // Where no link leads in, the topmost block is the entry.
        Block entry = null;
        for (var o : blocks)
            for (int i = 0; i < o.ports().size(); i++) {
                var t = o.next(i);
                if (selection.contains(o) || !selection.contains(t)) continue;
                if (entry != null && entry != t)
                    return Text.t("Links from outside lead to more than one block of the selection; a method has one entry.");
                entry = t;
            }
        if (entry == null) entry = top;
        int y0 = top.y;
        var d = lib.createEmpty(lib.uniqueName("Group"), null);
        var c = d.addMethod("run", List.of()).body;
        var copy = new HashMap<Block, Block>();
        for (var b : sel) {
            var n = c.addBlock(b.type, b.getCode(), b.def, b.x - x0 + 60, b.y - y0 + 120);
            n.methodName = b.methodName;
            n.refresh();
            copy.put(b, n);
        }
        c.connect(c.addBlock(BlockType.ENTER, entry.x - x0 + 60, 30), 0, copy.get(entry));
        // Each distinct place the group leaves to gets an EXIT, left to right, so the CALL's port k
        // leads to place k; copy maps the place to its EXIT.
        var places = new ArrayList<Block>();
        for (var b : sel)
            for (int i = 0; i < b.ports().size(); i++) {
                var t = b.next(i);
                if (t != null && !copy.containsKey(t)) {
                    int k = places.size();
                    places.add(t);
                    copy.put(t, c.addBlock(BlockType.EXIT, k == 0 ? "next" : "next" + (k + 1), null, 60 + 160 * k,
                            y1 - y0 + 220));
                }
                if (t != null) c.connect(copy.get(b), i, copy.get(t));
            }
        var call = addBlock(BlockType.CALL, "", d, entry.x, entry.y);
        for (var o : blocks)
            for (int i = 0; i < o.ports().size(); i++)
                if (selection.contains(o.next(i)) && !selection.contains(o)) o.setNext(i, call);
        for (int k = 0; k < places.size(); k++) call.setNext(k, places.get(k));
        for (var b : sel) remove(b);
        pick(call);
        lib.changed();
        return null;
    }

    double zoom() { return zoom; }

    /** Runs r after each change of the zoom. */
    void onZoom(Runnable r) { zoomListener = r; }

    void zoomIn() { setZoom(zoom * 1.25); }

    void zoomOut() { setZoom(zoom / 1.25); }

    void zoomReset() { setZoom(1); }

    /** Fits the chart, from the top left corner, into the visible part. */
    void zoomToFit() {
        var p = getParent();
        if (p == null || blocks.isEmpty()) return;
        var s = extent();
        setZoom(Math.min(p.getWidth() / (double) s.width, p.getHeight() / (double) s.height));
        scrollRectToVisible(new Rectangle());
    }

    private void setZoom(double z) {
        zoom = Math.max(0.2, Math.min(4, z));
        // Sized at once, so the viewport can scroll within the new size straight away.
        setSize(getPreferredSize());
        revalidate();
        repaint();
        zoomListener.run();
    }

    private void wheel(MouseWheelEvent e) {
        if (!Settings.wheelZoom() || !(getParent() instanceof JViewport vp)) {
            // Handed on, the event scrolls the pane as if the canvas did not listen.
            var sp = SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
            if (sp != null) sp.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, sp));
            return;
        }
        // The model point under the pointer stays under it.
        double old = zoom;
        var at = vp.getViewPosition();
        setZoom(zoom * Math.pow(1.1, -e.getPreciseWheelRotation()));
        vp.setViewPosition(new Point(Math.max(0, (int) (e.getX() / old * zoom) - e.getX() + at.x),
                Math.max(0, (int) (e.getY() / old * zoom) - e.getY() + at.y)));
    }

    /** The model size of the chart, with room to drag blocks further. */
    private Dimension extent() {
        var r = new Rectangle();
        for (var b : blocks) r.add(box(b));
        return new Dimension(r.width + 100, r.height + 100);
    }

    // A viewport stretches a smaller canvas to its own size, so blocks can be dropped anywhere in sight.
    @Override
    public Dimension getPreferredSize() {
        var d = extent();
        return new Dimension((int) (d.width * zoom), (int) (d.height * zoom));
    }

    private Point model(MouseEvent e) { return new Point((int) (e.getX() / zoom), (int) (e.getY() / zoom)); }

    private Block blockAt(Point p) {
        // The last drawn is on top.
        for (int i = blocks.size() - 1; i >= 0; i--) if (box(blocks.get(i)).contains(p)) return blocks.get(i);
        return null;
    }

    /** Adds a block from the palette, centred at p (canvas pixels). */
    void drop(BlockType t, BlockDef d, Point p) {
        if (locked) return;
        var b = addBlock(t, t == BlockType.EXIT ? "next" : "", d, 0, 0);
        var r = box(b);
        b.x = Math.max(0, (int) (p.x / zoom) - r.width / 2);
        b.y = Math.max(0, (int) (p.y / zoom) - r.height / 2);
        pick(b);
        changed();
        requestFocusInWindow();
    }

    /** Shows the menu of the block under a popup click; false if not one. */
    private boolean popup(MouseEvent e) {
        var b = blockAt(model(e));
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

    /** Asks a block's code, and a CALL's method. */
    void edit(Block b) {
        // Start, End and Enter have no code.
        if (locked || b.type.ordinal() < 2 || b.type == BlockType.ENTER) return;
        var call = b.type == BlockType.CALL;
        var methods = new JComboBox<>(call ? b.def.methods.stream().map(m -> m.name).toArray(String[]::new) : new String[0]);
        methods.setSelectedItem(b.methodName);
        var prompt = Text.t(call ? "Object and arguments: c, c(1, 2), (1, 2) or nothing"
                : b.type == BlockType.EXIT ? "Label (the caller's port):" : "Code:");
        var code = JOptionPane.showInputDialog(this, call ? new Object[] {Text.t("Method:"), methods, prompt} : prompt,
                b.title(), JOptionPane.PLAIN_MESSAGE, null, null, b.getCode());
        if (code == null) return;
        if (call) {
            b.methodName = (String) methods.getSelectedItem();
            b.refresh();
        }
        setCode(b, code.toString().trim());
    }

    /** A block's place and size in model coordinates. */
    Rectangle box(Block b) {
        var fm = getFontMetrics(FONT);
        int w = 0;
        var text = text(b);
        for (var s : text) w = Math.max(w, fm.stringWidth(s));
        w = Math.max(Math.max(120, 70 * b.ports().size()), w + (b.type == BlockType.IF ? 80 : 34));
        return new Rectangle(b.x, b.y, w, 30 + 14 * text.length);
    }

    private static String[] text(Block b) {
        var c = b.getCode();
        var t = b.type;
        // INPUT, PRINT and EXIT name themselves, since their code is only names.
        return (c.isBlank() ? b.title() : t == BlockType.CALL ? b.title() + "\n" + c
                : t == BlockType.ASSIGN || t == BlockType.IF ? c : t.display + " " + c).split("\n");
    }

    /** Where out-port i sits: IF's at the diamond's side corners, others along the bottom. */
    private Point port(Block b, int i) {
        var r = box(b);
        if (b.type == BlockType.IF) return new Point(i == 0 ? r.x : r.x + r.width, r.y + r.height / 2);
        return new Point(r.x + r.width * (i + 1) / (b.ports().size() + 1), r.y + r.height);
    }

    private static Shape shape(BlockType t, int x, int y, int w, int h) {
        int a = x + 12, b = x + w - 12, c = x + w, m = y + h / 2, e = y + h;
        return switch (t) {
            case START, END -> new RoundRectangle2D.Double(x, y, w, h, h, h);
            case IF -> poly(x, m, x + w / 2, y, c, m, x + w / 2, e);
            case INPUT -> poly(a, y, c, y, b, e, x, e);
            case PRINT -> poly(x, y, b, y, c, e, a, e);
            case ENTER -> poly(x, y, c, y, c, e - 10, x + w / 2, e, x, e - 10);
            case EXIT -> poly(a, y, b, y, c, m, b, e, a, e, x, m);
            default -> new Rectangle(x, y, w, h);
        };
    }

    private static Polygon poly(int... c) {
        var p = new Polygon();
        for (int i = 0; i < c.length; i += 2) p.addPoint(c[i], c[i + 1]);
        return p;
    }

    /** Draws a block of type t in r with its lines of text; a CALL in its class's colour with side bars. */
    static void drawBlock(Graphics2D g, BlockType t, BlockDef d, Rectangle r, String... lines) {
        var s = shape(t, r.x, r.y, r.width, r.height);
        g.setColor(d != null ? d.color : new Color(FILL[t.ordinal()]));
        g.fill(s);
        g.setColor(Color.DARK_GRAY);
        g.draw(s);
        if (t == BlockType.CALL)
            for (int x : new int[] {r.x + 7, r.x + r.width - 7}) g.drawLine(x, r.y, x, r.y + r.height);
        g.setColor(Color.BLACK);
        var fm = g.getFontMetrics();
        for (int i = 0; i < lines.length; i++)
            g.drawString(lines[i], r.x + (r.width - fm.stringWidth(lines[i])) / 2,
                    r.y + (r.height + fm.getAscent()) / 2 - 2 + (2 * i - lines.length + 1) * 8);
    }

    @Override
    protected void paintComponent(Graphics g0) {
        var g = (Graphics2D) g0.create();
        g.setColor(Theme.consoleBg());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.scale(zoom, zoom);
        g.setFont(FONT);
        var fg = Theme.consoleFg();
        g.setColor(fg);
        for (var b : blocks)
            for (int i = 0; i < b.ports().size(); i++) {
                var t = b.next(i);
                if (t == null) continue;
                // Links leave their port downwards and enter their block from above.
                var p = port(b, i);
                var r = box(t);
                int qx = r.x + r.width / 2, qy = r.y, sx = Math.max(r.x + r.width, box(b).x + box(b).width) + 30;
                var path = new Path2D.Double();
                path.moveTo(p.x, p.y);
                if (qy > p.y) path.curveTo(p.x, (p.y + qy) / 2, qx, (p.y + qy) / 2, qx, qy);
                else {
                    // A link back up goes round the right of both blocks.
                    path.curveTo(p.x, p.y + 50, sx, p.y + 50, sx, (p.y + qy) / 2);
                    path.curveTo(sx, qy - 50, qx, qy - 50, qx, qy);
                }
                g.draw(path);
                g.fillPolygon(new int[] {qx - 5, qx + 5, qx}, new int[] {qy - 9, qy - 9, qy}, 3);
            }
        for (var b : blocks) {
            var r = box(b);
            drawBlock(g, b.type, b.def, r, text(b));
            var mark = b == error ? Color.RED : b == active ? Color.ORANGE : selection.contains(b) ? new Color(0x3080ff) : null;
            if (mark != null) {
                g.setColor(mark);
                g.setStroke(new BasicStroke(3));
                g.draw(shape(b.type, r.x - 3, r.y - 3, r.width + 6, r.height + 6));
                g.setStroke(new BasicStroke(1));
            }
            g.setColor(fg);
            for (int i = 0; i < b.ports().size(); i++) {
                var p = port(b, i);
                g.fillOval(p.x - 4, p.y - 4, 8, 8);
                int side = b.type == BlockType.IF ? 1 : 0;
                g.drawString(b.ports().get(i), p.x + 6 - 14 * side, p.y + 14 - 22 * side);
            }
        }
        if (press != null && linkFrom != null) {
            var p = port(linkFrom, linkPort);
            g.drawLine(p.x, p.y, mouse.x, mouse.y);
        }
        if (press != null && band) {
            var r = new Rectangle(press);
            r.add(mouse);
            g.draw(r);
        }
        g.dispose();
    }
}
