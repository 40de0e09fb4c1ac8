package evia.paradigma;

import java.awt.Component;

import javax.swing.JPanel;

/** The blocks that can be dragged onto a canvas, and one entry per class. */
final class PalettePanel extends JPanel {
    PalettePanel(Library lib, FlowCanvas canvas) {
    }

    /** Asks a class name and creates the class. */
    static void newDefinition(Component owner, Library lib) {
    }
}
