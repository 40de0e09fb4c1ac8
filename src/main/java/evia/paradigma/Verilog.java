package evia.paradigma;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Pattern;

import evia.paradigma.Expr.*;

/** The SystemVerilog generator: the chart as one state machine in a top module for an FPGA board.
 *  Values are signed 32-bit integers. Each block is one or more states of {@code st}; states 0-5
 *  are shared: to the start, wait, find the digit of nm at pw, a "-" or the digit out, send tb
 *  (these four go back to ret), halt. Classes are left out: a method would need its own copy per
 *  call and object. */
final class Verilog {
    private static final String SEND = "tb = %s; ret = #; st = 4;";
    /** The top module up to the chart's states. Registers start at 0 (the UART lines are kept
     *  inverted so), as an FPGA clears them when configured; only a simulator is told so. */
    private static final String TOP = """
        // %s: pins 0-3 are LEDs to write and switches to read, pin 16 + k is button k.
        module top #(parameter CLK_HZ = %s, BAUD = 115200) (
            input logic clk, uart_rx,
            input logic [3:0] sw, btn,
            output logic uart_tx,
            output logic [3:0] led);
            localparam BIT = CLK_HZ / BAUD, MS = CLK_HZ / 1000;
            function automatic signed [31:0] b(input x); b = x; endfunction
            logic signed [63:0] wcy;
            logic signed [31:0] t, ur%s;
            logic [31:0] nm, pw, txc, rxc, st, ret;
            logic [31:0] duty;
            logic [9:0] txs, rxb;
            logic [7:0] tb, rxd, pwm;
            logic [3:0] dd, txn, rxn;
            logic [1:0] rxs;
            logic neg, on, rxf;
        `ifndef SYNTHESIS
            initial {st, txn, txs, rxs, rxn, rxf, pwm, duty%s} = 0;
        `endif
            assign uart_tx = !txs[0];
            for (genvar i = 0; i < 4; i++) assign led[i] = pwm < duty[i * 8 +: 8];
            always @(posedge clk) begin
                pwm = pwm == 254 ? 0 : pwm + 1;
                if (txn != 0) if (txc >= BIT - 1) begin txc = 0; txs = txs >> 1; txn = txn - 1; end else txc = txc + 1;
                rxs = {rxs[0], !uart_rx};
                if (rxn == 0) begin if (rxs[1]) begin rxn = 10; rxc = BIT / 2; end end
                else if (rxc >= BIT - 1) begin rxc = 0; rxb = {!rxs[1], rxb[9:1]}; rxn = rxn - 1; if (rxn == 0) begin rxd = rxb[8:1]; rxf = 1; end end
                else rxc = rxc + 1;
                case (st)
                0: st = %s;
                1: if (wcy <= 0) st = ret; else wcy = wcy - 1;
                2: if (nm >= pw) begin nm = nm - pw; dd = dd + 1; end else if (dd == 0 && !on && pw != 1) pw = pw / 10; else st = 3;
                3: if (txn == 0) begin tb = neg ? 45 : {4'd3, dd}; txs = ~{1'b1, tb, 1'b0}; txn = 10; txc = 0;
                    if (neg) neg = 0; else begin on = 1; dd = 0; if (pw == 1) st = ret; else begin pw = pw / 10; st = 2; end end end
                4: if (txn == 0) begin txs = ~{1'b1, tb, 1'b0}; txn = 10; txc = 0; st = ret; end
                5: ;
        """;
    private static final int HEAD = (int) TOP.lines().count();

    private final List<String> out = new ArrayList<>();
    private final Map<String, String> fill = new HashMap<>();
    private final Map<Object, List<int[]>> map = new HashMap<>();
    private final Set<String> regs = new TreeSet<>();

    static CodeGenerator.Result generate(Library lib, Board board) {
        return new Verilog().write(lib, board);
    }

    /** The board's pin constraints file, written beside the code at build time: clock, LEDs,
     *  switches, buttons, UART tx and rx (GateMate: switches, buttons 1-3 and UART on header pins). */
    static String constraints(Board board) {
        var gm = board == Board.GATEMATE;
        var pins = (gm ? "IO_SB_A8,IO_EB_B1 IO_EB_A1 IO_EB_B2 IO_EB_A2,IO_EB_B5 IO_EB_A5 IO_EB_B6 IO_EB_A6,"
                + "IO_EB_B0 IO_NB_A1 IO_NB_B1 IO_NB_A2,IO_NB_A0,IO_NB_B0"
                : "E3,H5 J5 T9 T10,A8 C11 C10 A10,D9 C9 B9 B8,D10,A9").split(",");
        var pin = gm ? "Net \"%s\" Loc = \"%s\";\n" : "set_property -dict {PACKAGE_PIN %2$s IOSTANDARD LVCMOS33} [get_ports {%1$s}]\n";
        var names = "clk led sw btn uart_tx uart_rx".split(" ");
        var out = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            var q = pins[i].split(" ");
            for (int k = 0; k < q.length; k++) out.append(pin.formatted(names[i] + (q.length > 1 ? "[" + k + "]" : ""), q[k]));
        }
        return out.toString();
    }

    private CodeGenerator.Result write(Library lib, Board board) {
        var start = Interpreter.prepare(lib);
        block(start);
        var rs = regs.stream().map(r -> ", " + r).reduce("", String::concat);
        var code = TOP.formatted(board.display, board.clock, rs, rs, go(start));
        for (var s : out) code += "        " + s + "\n";
        code = Pattern.compile("@(\\w+)@").matcher(code + "        endcase\n    end\nendmodule\n")
                .replaceAll(m -> fill.get(m.group(1)));
        return new CodeGenerator.Result(code, map);
    }

    /** The first state of a block, or halt. */
    private static String go(Block b) { return b == null ? "5" : "@" + b.id + "@"; }

    private int num() { return out.size() + 6; }

    /** Adds a block's states, one per step, then the blocks after it. "#" in a step is the next
     *  state; a jump to a block is @id@ until its state is known. */
    private void block(Block b) {
        int from = out.size();
        fill.put("" + b.id, "" + num());
        var st = new ArrayList<String>();
        try {
            switch (b.type) {
                case START -> st.add("st = #;");
                case END -> st.add("st = 5;");
                case INPUT, CALL -> throw unavailable(b.title());
                case IF -> st.add("if (" + ex(Expr.parse(b.getCode())) + ") st = " + go(b.next(0)) + "; else st = " + go(b.next(1)) + ";");
                case PRINT -> {
                    var items = Expr.list(b.getCode());
                    for (int i = 0; i < items.size(); i++) {
                        if (i > 0) text(st, " ");
                        if (items.get(i) instanceof Str s) text(st, s.text());
                        else st.add("t = " + ex(items.get(i)) + "; neg = t < 0; nm = neg ? -t : t; pw = 1000000000; dd = 0; on = 0; ret = #; st = 2;");
                    }
                    text(st, "\n");
                }
                case ASSIGN -> Expr.assignments(b.getCode()).forEach(a -> st.add(assign(a)));
            }
        } catch (FlowException e) {
            throw Expr.at(b, e);
        }
        for (int i = 0; i < st.size(); i++) {
            // A step that reads ur (uartRead()) first takes the received byte, or -1.
            var step = (st.get(i).matches(".*\\bur\\b.*") ? "ur = rxf ? rxd : -1; rxf = 0; " : "") + st.get(i);
            out.add(num() + ": begin " + step.replace("#", i < st.size() - 1 ? "" + (num() + 1) : go(b.next(0))) + " end");
        }
        map.put(b, List.of(new int[] {HEAD + from, HEAD + out.size()}));
        // Only the blocks reached from Start make code.
        for (int k = 0; k < b.ports().size(); k++) if (b.next(k) != null && !fill.containsKey("" + b.next(k).id)) block(b.next(k));
    }

    private void text(List<String> st, String s) {
        for (var c : s.getBytes(StandardCharsets.UTF_8)) st.add(SEND.formatted(c & 0xff));
    }

    /** A statement; a value alone, such as uartRead(), goes into t. */
    private String assign(Assign a) {
        if (a.target() == null && a.value() instanceof Call c && !c.args().isEmpty()) {
            var args = c.args().stream().map(this::ex).toList();
            var x = args.get(args.size() - 1);
            var pin = "duty[(" + args.get(0) + ") * 8 +: 8] = ";
            switch (c.fn()) {
                case "digitalWrite": return pin + x + " != 0 ? 255 : 0; st = #;";
                case "analogWrite": return pin + x + "; st = #;";
                case "wait": return "wcy = " + x + " * MS; ret = #; st = 1;";
                case "uartWrite": return SEND.formatted(x);
            }
        }
        return (a.target() == null ? "t" : ex(a.target())) + " = " + ex(a.value()) + "; st = #;";
    }

    private static FlowException unavailable(String fn) {
        return new FlowException(Text.t("%s is not available in SystemVerilog", fn), null);
    }

    private String ex(Node n) {
        if (n instanceof Num x) return "" + (int) x.value();
        if (n instanceof Str) throw unavailable("Text outside Print");
        if (n instanceof Var v) {
            if (v.name().equals("LED")) return "0";
            if (v.name().equals("BUTTON")) return "16";
            if (v.name().equals("A0")) throw unavailable("A0");
            regs.add("v_" + v.name());
            return "v_" + v.name();
        }
        if (n instanceof Unary u) return u.op().equals("-") ? "(-" + ex(u.arg()) + ")" : "b(!" + ex(u.arg()) + ")";
        if (n instanceof Bin b) {
            var o = b.op().equals("and") ? "&&" : b.op().equals("or") ? "||" : b.op();
            var t = ex(b.left()) + " " + o + " " + ex(b.right());
            return "+-*/%".contains(o) ? "(" + t + ")" : "b(" + t + ")";
        }
        if (!(n instanceof Call c)) throw unavailable("self");
        if (c.fn().equals("uartRead")) return "ur";
        if (!c.fn().equals("digitalRead")) throw unavailable(c.fn());
        var pin = ex(c.args().get(0));
        return "b(" + pin + " >= 16 ? btn[" + pin + " - 16] : sw[" + pin + "])";
    }
}
