package evia.paradigma;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.formdev.flatlaf.FlatDarculaLaf;
import com.formdev.flatlaf.FlatIntelliJLaf;

/** The look of the program: the system's, FlatLaf light or FlatLaf dark, switched live. */
final class Theme {
    enum Mode {SYSTEM, LIGHT, DARK}

    private static final List<Runnable> listeners = new ArrayList<>();

    private Theme() {}

    static void onChange(Runnable r) { listeners.add(r); }

    static boolean dark() { return Settings.themeMode() == Mode.DARK; }

    /** Switches every open window to the look and remembers it. */
    static void apply(Mode m) {
        try {
            LookAndFeel laf = switch (m) {
                case LIGHT -> new FlatIntelliJLaf();
                case DARK -> new FlatDarculaLaf();
                case SYSTEM -> (LookAndFeel) Class.forName(UIManager.getSystemLookAndFeelClassName())
                        .getDeclaredConstructor().newInstance();
            };
            UIManager.setLookAndFeel(laf);
        } catch (Exception e) {
            // The look stays as it was; the choice is still remembered.
        }
        if (Settings.themeMode() != m) Settings.setThemeMode(m);
        for (Window w : Window.getWindows()) SwingUtilities.updateComponentTreeUI(w);
        for (var r : List.copyOf(listeners)) r.run();
    }

    static Color consoleBg() { return dark() ? new Color(0x2b, 0x2b, 0x2b) : Color.WHITE; }

    static Color consoleFg() { return dark() ? new Color(0xdc, 0xdc, 0xdc) : new Color(0x20, 0x20, 0x20); }
}
