package evia.paradigma;

/** The user-facing text of the program, formatted with its arguments. */
final class Text {
    private Text() {}

    static String t(String text, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
