package evia.paradigma;

/** The SystemVerilog generator: the chart as one state machine in a top module for an FPGA board. */
final class Verilog {
    private Verilog() {}

    static CodeGenerator.Result generate(Library lib, Board board) {
        throw new FlowException("SystemVerilog is not there yet", null);
    }

    /** The board's pin constraints file, written beside the code at build time. */
    static String constraints(Board board) { return ""; }
}
