package evia.paradigma;

import java.awt.Component;

/** The help topics, the tutorial and the web pages of the Help menu. */
final class HelpWindow {
    /** {resource, title} of each PDF tutorial. */
    static final String[][] TUTORIALS = {};

    private HelpWindow() {}

    static void showTopic(Component owner, String topic) {
    }

    static void openTutorial(Component owner, String resource) {
    }

    static void browse(Component owner, String url) {
    }
}
