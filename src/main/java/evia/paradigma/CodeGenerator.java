package evia.paradigma;

import java.util.List;
import java.util.Map;

/** Turns the program into code in the target's language. */
final class CodeGenerator {
    /** The code and, for each Block, Method and BlockDef, its 0-based half-open line ranges. */
    record Result(String code, Map<Object, List<int[]>> sourceMap) {}

    private CodeGenerator() {}

    static String generate(Library lib, Target t) { return generateWithMap(lib, t).code(); }

    static Result generateWithMap(Library lib, Target t) {
        if (t.lang().fpga()) return Verilog.generate(lib, Settings.board(t.lang()));
        throw new FlowException("code generation is not there yet", null);
    }
}
