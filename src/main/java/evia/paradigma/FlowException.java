package evia.paradigma;

/** An error in a chart, with the block it is about (null when it is about no single block). */
final class FlowException extends RuntimeException {
    final Block block;

    FlowException(String message, Block block) {
        super(message);
        this.block = block;
    }
}
