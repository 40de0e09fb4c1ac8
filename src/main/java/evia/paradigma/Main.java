package evia.paradigma;

import java.io.File;

import javax.swing.SwingUtilities;

/** Starts the program: the saved theme, the main window, and the file given as argument. */
final class Main {
    private Main() {}

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            Theme.apply(Settings.themeMode());
            var frame = new MainFrame();
            frame.setVisible(true);
            if (args.length > 0) frame.openFile(new File(args[0]));
        });
    }
}
