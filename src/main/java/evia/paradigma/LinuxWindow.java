package evia.paradigma;

import java.awt.Component;

/** The Linux images window. */
final class LinuxWindow {
    /** What the window does once it is open. */
    enum Then {NOTHING, NEW, BUILD, WRITE, CHECK}

    private LinuxWindow() {}

    static void open(Component owner, Then then) {
    }

    static void openFolder(Component owner) {
    }
}
