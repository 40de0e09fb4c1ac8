package evia.paradigma;

import java.awt.Component;

/** A terminal on a serial port or over SSH. */
final class TerminalWindow {
    private TerminalWindow() {}

    static void open(Component owner) {
    }
}
