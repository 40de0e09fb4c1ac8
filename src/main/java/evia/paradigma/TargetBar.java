package evia.paradigma;

import javax.swing.JPanel;

/** The toolbar's language choice and board. */
final class TargetBar extends JPanel {
}
