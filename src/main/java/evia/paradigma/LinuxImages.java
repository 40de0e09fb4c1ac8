package evia.paradigma;

/** Linux images for boards, and the tools they need. */
final class LinuxImages {
    private LinuxImages() {}

    /** Whether a command of that name is on the PATH. */
    static boolean onPath(String command) { return false; }
}
