package evia.paradigma;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** The toolbar's language choice and board, following every change made elsewhere. */
final class TargetBar extends JPanel {
    private final JComboBox<String> lang = new JComboBox<>(
            Arrays.stream(Target.Lang.values()).map(l -> l.display).toArray(String[]::new));
    private final JLabel board = new JLabel();

    TargetBar() {
        super(new FlowLayout(FlowLayout.LEFT, 6, 0));
        follow();
        // Setting the index from follow() fires this too, which stores nothing new.
        lang.addActionListener(e -> Settings.setTarget(Settings.target().withLang(Target.Lang.values()[lang.getSelectedIndex()])));
        add(lang);
        add(board);
        Settings.onChange(this::follow);
    }

    private void follow() {
        var l = Settings.target().lang();
        lang.setSelectedIndex(l.ordinal());
        var b = Settings.board(l);
        board.setText(b == null ? "" : b.display);
    }

    // The toolbar would otherwise stretch the panel over its whole width.
    @Override public Dimension getMaximumSize() { return getPreferredSize(); }
}
