package evia.paradigma;

/** Runs a chart block by block. */
final class Interpreter {
    /** What the running program talks to: the window, or a test. */
    interface Host {
        void step(Block b);

        void print(String text);

        /** The entered text, or null when the user cancelled. */
        String input(String prompt);

        boolean cancelled();

        /** A board output, such as "digitalWrite 13 = 1". */
        void board(String event);

        void sleep(long ms);
    }

    /** Checks the program and returns its START block. */
    static Block prepare(Library lib) {
        throw new FlowException("Run is not there yet", null);
    }

    void run(Block start, Host host) {
    }
}
