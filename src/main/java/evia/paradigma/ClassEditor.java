package evia.paradigma;

import javax.swing.JFrame;

/** The window of one class: its methods and the canvas of the selected one. */
final class ClassEditor extends JFrame {
    final Library lib;
    final BlockDef def;

    ClassEditor(Library lib, BlockDef def) {
        this.lib = lib;
        this.def = def;
    }

    void refresh() {
    }

    void showMethod(Method m) {
    }
}
