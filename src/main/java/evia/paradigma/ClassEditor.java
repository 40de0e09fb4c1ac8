/*
 * Edits one class in its own window: a toolbar of actions, a list of method signatures on the
 * left, and a body showing the palette and canvas of the selected method. Every toolbar action is
 * ignored while the main window reports itself locked. Actions that change the class edit the
 * shared BlockDef or Method in place, then call lib.changed(). refresh re-reads the names and
 * keeps the shown method while it still exists. Selection flows both ways between the list and
 * showMethod.
 */
package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/** The window of one class: its methods and the canvas of the selected one. */
final class ClassEditor extends JFrame {
    final Library lib;
    final BlockDef def;
    private final JList<String> list = new JList<>();
    private final JPanel body = new JPanel(new BorderLayout());
    private final JToolBar tb = new JToolBar();
    /**
     * The method whose palette and canvas are in the body; null until the first refresh.
     */
    private Method current;

    ClassEditor(Library lib, BlockDef def) {
        this.lib = lib;
        this.def = def;
        AppIcon.apply(this);
        button("Rename Class...", this::renameClass);
        button("Delete Class", () -> say(deleteClass()));
        button("View Class Code", () -> lib.viewSource(def));
        button("New Method...", this::newMethod);
        button("Rename Method...", this::renameMethod);
        button("Parameters...", this::parameters);
        button("Delete Method", () -> say(deleteMethod(current)));
        button("View Method Code", () -> lib.viewSource(current));
        // Also fired by showMethod's own selection, which then changes nothing.
        list.addListSelectionListener(e -> {
            if (list.getSelectedIndex() >= 0) showMethod(def.methods.get(list.getSelectedIndex()));
        });
        add(tb, BorderLayout.NORTH);
        add(new JScrollPane(list), BorderLayout.WEST);
        add(body);
        setSize(1000, 700);
        // On the first run current is null, so refresh shows methods.get(0); the class must hold a
        // method, which deleteMethod keeps true.
        refresh();
    }

    private void button(String text, Runnable r) {
        var b = new JButton(Text.t(text));
        b.addActionListener(e -> {
            // The lock is checked at click time, so one button can work or not depending on the
            // main window's state.
            if (!lib.main.locked()) r.run();
        });
        tb.add(b);
    }

    private void say(String why) {
        if (why != null) JOptionPane.showMessageDialog(this, why);
    }

    /** Re-reads the class; the shown method stays unless it is gone. */
    void refresh() {
        setTitle(Text.t("Class %s", def.name));
        list.setListData(def.methods.stream().map(Method::signature).toArray(String[]::new));
        showMethod(def.methods.contains(current) ? current : def.methods.get(0));
    }

    void showMethod(Method m) {
        // Comparing by identity keeps the canvas when the list's own selection event calls back
        // with the method already shown.
        if (m != current) {
            current = m;
            body.removeAll();
            body.add(new JScrollPane(new PalettePanel(lib, m.body)), BorderLayout.WEST);
            body.add(new JScrollPane(m.body));
            body.revalidate();
            body.repaint();
        }
        // Setting the index fires the list listener again, which reaches showMethod with m ==
        // current and so only reselects.
        list.setSelectedIndex(def.methods.indexOf(m));
    }

    /** Asks an identifier that is not taken; null when cancelled. */
    static String askName(Component owner, String prompt, String name, Predicate<String> taken) {
        // Each reply replaces name, so a rejected entry is offered again for correction;
        // cancelling ends the loop with null.
        while ((name = JOptionPane.showInputDialog(owner, prompt, name)) != null) {
            name = name.trim();
            // The reply is trimmed first, so " x " is checked and returned as "x".
            if (Expr.identifier(name) && !taken.test(name)) return name;
            JOptionPane.showMessageDialog(owner, Text.t("\"%s\" is taken or not a name.", name));
        }
        return null;
    }

    private void renameClass() {
        var n = askName(this, Text.t("New name of class %s:", def.name), def.name, s -> lib.nameTaken(s, def));
        if (n == null) return;
        def.name = n;
        lib.changed();
    }

    /** Deletes the class; returns why it cannot, or null. */
    String deleteClass() {
        if (lib.isUsed(def)) return Text.t("Class %s is still used.", def.name);
        lib.remove(def);
        return null;
    }

    private void newMethod() {
        var n = askName(this, Text.t("Name of the new method:"), "", s -> def.method(s) != null);
        if (n == null) return;
        var m = lib.newMethod(def, n, List.of());
        lib.changed();
        showMethod(m);
    }

    private void renameMethod() {
        var n = askName(this, Text.t("New name of method %s:", current.name), current.name, s -> def.method(s) != null);
        if (n == null) return;
        // Calls name their method, so they follow it.
        for (var c : lib.canvases())
            for (var b : c.getBlocks()) if (b.method() == current) b.methodName = n;
        // Blocks are renamed before the method, because b.method() looks the method up by
        // b.methodName and finds current only under its old name.
        current.name = n;
        lib.changed();
    }

    private void parameters() {
        var s = JOptionPane.showInputDialog(this, Text.t("Parameters of %s, separated by commas:", current.name),
                String.join(", ", current.params));
        if (s == null) return;
        // For example " a , b " strips to "a , b" and splits to [a, b]; a blank reply gives no
        // parameters.
        var ps = s.isBlank() ? List.<String>of() : List.of(s.strip().split("\\s*,\\s*"));
        // Rejects any entry that is not an identifier, and duplicates: "a, a" has 2 entries but
        // only 1 distinct.
        if (ps.stream().allMatch(Expr::identifier) && ps.stream().distinct().count() == ps.size()) {
            current.params = ps;
            lib.changed();
        } else say(Text.t("Parameters are names, each once."));
    }

    /** Deletes a method; returns why it cannot, or null. */
    String deleteMethod(Method m) {
        // Refused before the use check, so the last method stays even when nothing calls it.
        if (def.methods.size() == 1) return Text.t("A class keeps at least one method.");
        if (lib.isUsed(m)) return Text.t("%s is still called.", m.qualified());
        def.methods.remove(m);
        lib.changed();
        return null;
    }
}
