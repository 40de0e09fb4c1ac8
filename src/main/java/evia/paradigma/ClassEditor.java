package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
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
    private final DefaultListModel<String> names = new DefaultListModel<>();
    private final JList<String> list = new JList<>(names);
    private final JPanel body = new JPanel(new BorderLayout());
    private Method current;
    /** Set while the list is refilled, so its selection events are not the user's. */
    private boolean filling;

    ClassEditor(Library lib, BlockDef def) {
        this.lib = lib;
        this.def = def;
        AppIcon.apply(this);
        var tb = new JToolBar();
        tb.setFloatable(false);
        button(tb, "Rename Class...", this::renameClass);
        button(tb, "Delete Class", () -> {
            if (lib.isUsed(def) || JOptionPane.showConfirmDialog(this, Text.t("Delete class %s and its methods?", def.name),
                    getTitle(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) say(deleteClass());
        });
        button(tb, "View Class Code", () -> lib.viewSource(def));
        var side = new JPanel(new BorderLayout());
        side.add(new JScrollPane(list));
        var buttons = new JPanel(new GridLayout(0, 1));
        button(buttons, "New Method...", this::newMethod);
        button(buttons, "Rename...", this::renameMethod);
        button(buttons, "Parameters...", this::parameters);
        button(buttons, "Delete", () -> say(deleteMethod(current)));
        button(buttons, "View Code", () -> lib.viewSource(current));
        side.add(buttons, BorderLayout.SOUTH);
        side.setBorder(BorderFactory.createTitledBorder(Text.t("Methods")));
        list.addListSelectionListener(e -> {
            int i = list.getSelectedIndex();
            if (!filling && i >= 0) showMethod(def.methods.get(i));
        });
        add(tb, BorderLayout.NORTH);
        add(side, BorderLayout.WEST);
        add(body);
        setSize(1000, 700);
        refresh();
    }

    /** A button that does nothing while a program runs (the canvases are locked then). */
    private void button(JComponent c, String text, Runnable r) {
        var b = new JButton(Text.t(text));
        b.addActionListener(e -> {
            if (current != null && !current.body.locked()) r.run();
        });
        c.add(b);
    }

    private void say(String why) {
        if (why != null) JOptionPane.showMessageDialog(this, why, getTitle(), JOptionPane.WARNING_MESSAGE);
    }

    /** Re-reads the class: its name and methods; the shown method stays unless it is gone. */
    void refresh() {
        setTitle(Text.t("Class %s", def.name));
        filling = true;
        names.clear();
        for (var m : def.methods) names.addElement(m.signature());
        filling = false;
        showMethod(def.methods.contains(current) ? current : def.methods.isEmpty() ? null : def.methods.get(0));
    }

    /** Shows a method's canvas with its own palette. */
    void showMethod(Method m) {
        if (m != current) {
            current = m;
            body.removeAll();
            if (m != null) {
                body.add(new JScrollPane(new PalettePanel(lib, m.body)), BorderLayout.WEST);
                body.add(new JScrollPane(m.body));
            }
            body.revalidate();
            body.repaint();
        }
        filling = true;
        list.setSelectedIndex(def.methods.indexOf(m));
        filling = false;
    }

    /** Asks a name until it is an identifier that {@code check} lets pass (it gives why not, or
     *  null); null when cancelled. */
    static String ask(Component owner, String prompt, String name, Function<String, String> check) {
        while ((name = (String) JOptionPane.showInputDialog(owner, prompt, null, JOptionPane.QUESTION_MESSAGE, null,
                null, name)) != null) {
            name = name.trim();
            var why = !Expr.identifier(name) ? Text.t("A name is letters, digits and _, not starting with a digit.")
                    : check.apply(name);
            if (why == null) return name;
            JOptionPane.showMessageDialog(owner, why, null, JOptionPane.WARNING_MESSAGE);
        }
        return null;
    }

    /** Asks a class name no other class than {@code except} has. */
    static String askClassName(Component owner, Library lib, BlockDef except, String prompt) {
        return ask(owner, prompt, except == null ? "" : except.name,
                n -> lib.nameTaken(n, except) ? Text.t("There is already a class %s.", n) : null);
    }

    private String askMethodName(String prompt, Method except) {
        return ask(this, prompt, except == null ? "" : except.name, n -> def.method(n) != null && def.method(n) != except
                ? Text.t("%s already has a method %s.", def.name, n) : null);
    }

    private void renameClass() {
        var n = askClassName(this, lib, def, Text.t("New name of class %s:", def.name));
        if (n == null) return;
        def.name = n;
        lib.changed();
    }

    /** Deletes the class; returns why it cannot, or null. */
    String deleteClass() {
        if (lib.isUsed(def)) return Text.t("Class %s is still used; delete its blocks first.", def.name);
        lib.remove(def);
        return null;
    }

    private void newMethod() {
        var n = askMethodName(Text.t("Name of the new method:"), null);
        if (n == null) return;
        var m = lib.newMethod(def, n, List.of());
        lib.changed();
        showMethod(m);
    }

    private void renameMethod() {
        var m = current;
        var n = askMethodName(Text.t("New name of method %s:", m.name), m);
        if (n == null) return;
        // Calls name their method, so they follow it.
        for (var c : lib.canvases())
            for (var b : c.getBlocks()) if (b.def == def && b.methodName.equals(m.name)) b.methodName = n;
        m.name = n;
        lib.changed();
    }

    private void parameters() {
        var s = JOptionPane.showInputDialog(this, Text.t("Parameters of %s, separated by commas:", current.name),
                String.join(", ", current.params));
        if (s == null) return;
        var ps = s.isBlank() ? List.<String>of() : Arrays.stream(s.split(",")).map(String::trim).toList();
        for (var p : ps)
            if (!Expr.identifier(p) || ps.indexOf(p) != ps.lastIndexOf(p)) {
                say(Text.t("\"%s\" is not a name, or is there twice.", p));
                return;
            }
        current.params = ps;
        lib.changed();
    }

    /** Deletes a method; returns why it cannot, or null. */
    String deleteMethod(Method m) {
        if (def.methods.size() == 1) return Text.t("A class keeps at least one method.");
        if (lib.isUsed(m)) return Text.t("%s is still called; delete its calls first.", m.qualified());
        def.methods.remove(m);
        lib.changed();
        return null;
    }
}
