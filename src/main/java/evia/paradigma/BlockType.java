package evia.paradigma;

import java.util.List;

/** The kinds of block a chart is made of, with the out-ports of each. */
enum BlockType {
    START("Start"), END("End"), ASSIGN("Assign"), INPUT("Input"), PRINT("Print"), IF("If"),
    CALL("Call"), ENTER("Enter"), EXIT("Exit");

    final String display;

    BlockType(String display) { this.display = display; }

    /** The fixed port labels; a CALL's ports come from its method's exits instead. */
    List<String> ports() {
        return switch (this) {
            case START, ASSIGN, INPUT, PRINT, ENTER -> List.of("");
            case IF -> List.of("yes", "no");
            case CALL, END, EXIT -> List.of();
        };
    }
}
