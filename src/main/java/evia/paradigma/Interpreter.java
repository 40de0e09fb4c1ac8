package evia.paradigma;

import java.util.*;

import evia.paradigma.Expr.*;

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

    /** Ends the program quietly: END, Stop or Cancel. */
    private static final class Halt extends RuntimeException {}

    private record Obj(BlockDef def, Map<String, Object> fields) {}

    private final Map<String, Object> globals = new HashMap<>();
    /** What the program last wrote on the simulated board, under the read's name. */
    private final Map<String, Object> board = new HashMap<>();
    private Host host;

    static Block prepare(Library lib) {
        Block start = null;
        for (var c : lib.canvases())
            for (var b : c.getBlocks()) {
                var m = b.method();
                if (Expr.of(b) instanceof CallCode cc && (m == null || m.enter() == null || cc.args().size() != m.params.size()))
                    throw new FlowException(m == null ? Text.t("%s: that method is gone", b.title())
                            : Text.t("%s needs an Enter block and %s argument(s)", m.qualified(), m.params.size()), b);
                if (c != lib.main || b.type != BlockType.START) continue;
                if (start != null) throw new FlowException(Text.t("The chart has more than one Start block"), b);
                start = b;
            }
        if (start == null) throw new FlowException(Text.t("The chart has no Start block"), null);
        return start;
    }

    void run(Block start, Host host) {
        this.host = host;
        var p = Objects.requireNonNullElse(Settings.board(Settings.target().lang()), Board.UNO);
        // The parser lets nothing assign these.
        globals.putAll(Map.of("LED", (double) p.led, "BUTTON", (double) p.button, "A0", (double) p.a0));
        try {
            walk(start, Map.of());
        } catch (Halt end) {
        }
    }

    /** Runs blocks from b to an EXIT and returns its label. f holds the parameters and, under
     *  "self" (no variable's name), the object the method runs on. */
    private String walk(Block b, Map<String, Object> f) {
        while (true) {
            host.step(b);
            if (host.cancelled()) throw new Halt();
            int port = 0;
            try {
                var code = Expr.of(b);
                switch (b.type) {
                    case END -> throw new Halt();
                    case EXIT -> { return (String) code; }
                    case ASSIGN -> ((List<Assign>) code).forEach(a -> set(a.target(), eval(a.value(), f), f));
                    case INPUT -> set((Node) code, ask(b.getCode().trim()), f);
                    case PRINT -> host.print(String.join(" ", ((List<Node>) code).stream().map(n -> str(eval(n, f))).toList()));
                    case IF -> port = num(eval((Node) code, f)) != 0 ? 0 : 1;
                    case CALL -> port = b.ports().indexOf(call(b, (CallCode) code, f));
                    default -> {}
                }
            } catch (FlowException e) {
                throw Expr.at(b, e);
            }
            if (b.next(port) == null) throw new FlowException(Text.t("Nothing is connected after this block"), b);
            b = b.next(port);
        }
    }

    private String call(Block b, CallCode cc, Map<String, Object> f) {
        var m = b.method();
        var locals = new HashMap<String, Object>();
        for (int i = 0; i < m.params.size(); i++) locals.put(m.params.get(i), eval(cc.args().get(i), f));
        if (cc.obj() != null) {
            if (m.isConstructor()) {
                globals.put(cc.obj(), new Obj(m.cls, new HashMap<>()));
            } else if (!(globals.get(cc.obj()) instanceof Obj o && o.def == m.cls)) {
                throw new FlowException(Text.t("%s holds no %s object", cc.obj(), m.cls.name), b);
            }
            locals.put("self", globals.get(cc.obj()));
        }
        return walk(m.enter(), locals);
    }

    private void set(Node target, Object v, Map<String, Object> f) {
        if (target instanceof Field fl) self(f).put(fl.name(), v);
        else if (target instanceof Var x) (f.containsKey(x.name()) ? f : globals).put(x.name(), v);
    }

    private static Map<String, Object> self(Map<String, Object> f) {
        if (f.get("self") instanceof Obj o) return o.fields;
        throw new FlowException(Text.t("self needs an object"), null);
    }

    private Object eval(Node n, Map<String, Object> f) {
        if (n instanceof Num x) return x.value();
        if (n instanceof Str s) return s.text();
        if (n instanceof Field fl) return self(f).getOrDefault(fl.name(), 0.0);
        if (n instanceof Var v) return f.containsKey(v.name()) ? f.get(v.name()) : globals.getOrDefault(v.name(), 0.0);
        if (n instanceof Unary u) {
            var a = num(eval(u.arg(), f));
            return u.op().equals("-") ? -a : bool(a == 0);
        }
        if (n instanceof Call c) return function(c, f);
        var b = (Bin) n;
        var op = b.op();
        var l = eval(b.left(), f);
        // "and" and "or" look at the right side only when it decides.
        if (op.equals("and")) return bool(num(l) != 0 && num(eval(b.right(), f)) != 0);
        if (op.equals("or")) return bool(num(l) != 0 || num(eval(b.right(), f)) != 0);
        var r = eval(b.right(), f);
        if (op.equals("+") && (l instanceof String || r instanceof String)) return str(l) + str(r);
        if (op.equals("==") || op.equals("!="))
            return bool((l instanceof Double x && r instanceof Double y ? x.doubleValue() == y : l.equals(r)) == op.equals("=="));
        double x = num(l), y = num(r);
        return switch (op) {
            case "+" -> x + y;
            case "-" -> x - y;
            case "*" -> x * y;
            case "/", "%" -> {
                if (y == 0) throw new FlowException(Text.t("Division by zero"), null);
                yield op.equals("/") ? x / y : x % y;
            }
            case "<" -> bool(x < y);
            case "<=" -> bool(x <= y);
            case ">" -> bool(x > y);
            default -> bool(x >= y);
        };
    }

    /** The built-in functions; the board and the phone are simulated. */
    private Object function(Call c, Map<String, Object> f) {
        var a = c.args().stream().map(n -> eval(n, f)).toList();
        var s = a.stream().map(Interpreter::str).toList();
        var fn = c.fn();
        var x = a.isEmpty() ? null : a.get(0);
        switch (fn) {
            case "abs": return Math.abs(num(x));
            case "floor": return Math.floor(num(x));
            // Half away from zero, as C rounds.
            case "round": return Math.copySign(Math.floor(Math.abs(num(x)) + 0.5), num(x));
            case "sqrt": return Math.sqrt(num(x));
            case "wait": host.sleep(Math.max(0, (long) num(x))); return 0.0;
            // A wire from MOSI to MISO: the byte sent comes back.
            case "spiTransfer": host.board(fn + " " + s.get(0)); return num(x);
            case "uartWrite": host.board(fn + " " + s.get(0)); board.put("uartRead", num(x)); return 0.0;
            case "digitalWrite", "analogWrite", "i2cWrite", "mqttPublish":
                // Kept under the read of the same place: "digitalRead 13".
                var place = String.join(" ", s.subList(0, s.size() - 1));
                var v = fn.startsWith("d") ? bool(num(a.get(a.size() - 1)) != 0) : a.get(a.size() - 1);
                host.board(fn + " " + place + " = " + str(v));
                board.put(fn.replaceAll("Write|Publish", "Read") + " " + place, v);
                return 0.0;
            default:
                // A read nothing wrote, and the phone's sensors, are typed in; blank is no UART byte.
                var key = (fn + " " + String.join(" ", s)).trim();
                if (board.containsKey(key)) return board.get(key);
                var r = ask(key);
                if (fn.equals("uartRead") && r.toString().isBlank()) return -1.0;
                return fn.equals("mqttRead") ? r : num(r);
        }
    }

    /** The entered text, as a number when it reads as one. */
    private Object ask(String prompt) {
        var s = host.input(prompt);
        if (s == null) throw new Halt();
        var t = s.trim();
        return t.matches("-?\\d*\\.?\\d+") ? (Object) Double.parseDouble(t) : s;
    }

    private static Double bool(boolean b) { return b ? 1.0 : 0.0; }

    private static double num(Object v) {
        if (v instanceof Double d) return d;
        throw new FlowException(Text.t("\"%s\" is text, not a number", v), null);
    }

    /** How a value prints: whole numbers without decimals, others with up to 6. */
    static String str(Object v) {
        if (!(v instanceof Double d)) return (String) v;
        var t = String.format(Locale.ROOT, "%.6f", d).replaceAll("\\.?0+$", "");
        return t.equals("-0") ? "0" : t;
    }
}
