package evia.paradigma;

import java.awt.Font;

/** The fonts the program shares. */
final class Fonts {
    private Fonts() {}

    /** A monospaced font for code and output. */
    static Font mono(int style, int size) { return new Font(Font.MONOSPACED, style, size); }
}
