package evia.paradigma;

import java.util.Locale;

/** The operating system the program runs on, where the desktop differs. */
final class ExternalEditor {
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    static final boolean WINDOWS = OS.startsWith("windows");
    static final boolean MAC = OS.contains("mac");

    private ExternalEditor() {}
}
