package evia.paradigma;

/** The tools the build commands run, and their download pages. */
final class Toolchains {
    private Toolchains() {}

    /** Opens a web page in the browser. */
    static void browse(String url) {
    }
}
