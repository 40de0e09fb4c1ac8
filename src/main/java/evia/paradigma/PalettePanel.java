package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** The blocks that can be dragged onto a canvas, and one entry per class. */
final class PalettePanel extends JPanel {
    private final Library lib;
    private final FlowCanvas canvas;
    private final JPanel list = new JPanel(new GridLayout(0, 1, 0, 6));
    private final Runnable rebuild = this::rebuild;

    PalettePanel(Library lib, FlowCanvas canvas) {
        super(new BorderLayout());
        this.lib = lib;
        this.canvas = canvas;
        add(list, BorderLayout.NORTH);
    }

    // Follows the classes while shown; a closed class window's palette stops listening.
    @Override
    public void addNotify() {
        super.addNotify();
        lib.addListener(rebuild);
        rebuild();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        lib.removeListener(rebuild);
    }

    private void rebuild() {
        list.removeAll();
        boolean method = canvas.owner != null;
        // START only in the main chart, ENTER and EXIT only in methods.
        for (var t : BlockType.values())
            if (t == BlockType.START ? !method : t == BlockType.ENTER || t == BlockType.EXIT ? method : t != BlockType.CALL)
                list.add(entry(t, null));
        for (var d : lib.defs()) list.add(entry(BlockType.CALL, d));
        var b = new JButton(Text.t("New class..."));
        b.addActionListener(e -> {
            if (!canvas.locked()) newDefinition(this, lib);
        });
        list.add(b);
        list.revalidate();
        list.repaint();
    }

    /** Released over the canvas, an entry adds its block there. */
    private JButton entry(BlockType t, BlockDef d) {
        var c = new JButton(d == null ? Text.t(t.display) : d.name);
        c.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                var p = SwingUtilities.convertPoint(c, e.getPoint(), canvas);
                if (canvas.getVisibleRect().contains(p)) canvas.drop(t, d, p);
            }
        });
        return c;
    }

    static void newDefinition(Component owner, Library lib) {
        var name = ClassEditor.askName(owner, Text.t("Name of the new class:"), "", n -> lib.nameTaken(n, null));
        if (name != null) lib.openEditor(lib.create(name));
    }
}
