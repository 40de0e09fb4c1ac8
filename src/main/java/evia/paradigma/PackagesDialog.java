package evia.paradigma;

import java.awt.Component;

/** The external tools the build commands use, found or not. */
final class PackagesDialog {
    private PackagesDialog() {}

    static void show(Component owner, boolean onlyMissing) {
    }
}
