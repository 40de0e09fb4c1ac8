/*
 * Turns the library's classes and main chart into source text for a non-FPGA target, and records
 * which output lines each block, method and class produced. Per-language snippets come from a
 * resource read once into LANGS; a section can start as a copy of another, and keys hold format
 * strings or multi-line parts. A run first collects the functions, globals, objects and fields in
 * use, then writes the prelude, the declarations, each class with its methods, and the main chart.
 * Each chart is analysed by a DFS for loops, predecessors and post-dominators. It is then written
 * either with if/while/do/switch or as labels with goto or a switch-driven state loop.
 */
package evia.paradigma;

import java.util.*;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

/** Turns the program into code: one emitter, and per language a syntax table and prelude from
 *  languages.txt. */
final class CodeGenerator {
    /** The code and, for each Block, Method and BlockDef, its 0-based half-open line ranges. */
    record Result(String code, Map<Object, List<int[]>> sourceMap) {}

    /** An expression of kind 'B' boolean, 'N' number or 'V' safe value (number or text). */
    private record E(String c, char k) {}

    /** No block: no join after a branch, no loop around. */
    private static final Block NONE = new Block(null, 0, BlockType.END, "", null, 0, 0);
    private static final Map<String, Map<String, String>> LANGS = new HashMap<>();

    static {
        var in = new Scanner(CodeGenerator.class.getResourceAsStream("languages.txt"), "UTF-8");
        Map<String, String> t = null;
        String key = null;
        while (in.hasNextLine()) {
            // After a "-- key" line, plain lines are appended to that key, each with its newline,
            // until the next "--" or "==" line.
            var l = in.nextLine();
            // "== NAME BASE" starts a table that begins as a copy of BASE, so BASE must appear
            // earlier in the file.
            if (l.startsWith("== ")) {
                var w = l.substring(3).split(" ");
                LANGS.put(w[0], t = new LinkedHashMap<>(w.length > 1 ? LANGS.get(w[1]) : Map.of()));
                key = null;
            } else if (l.startsWith("-- ")) t.put(key = l.substring(3), "");
            else if (key != null) t.merge(key, l + "\n", String::concat);
            else if (t != null && !l.isEmpty()) {
                // Only the first space splits, so "k a b" gives key k and value "a b"; a lone word
                // maps to an empty value.
                var w = l.split(" ", 2);
                t.put(w[0], w.length > 1 ? w[1] : "");
            }
        }
    }

    private final Library lib;
    private final Target t;
    private final Map<String, String> syn;
    /**
     * Read from the table: py uses colon blocks and pass, cfam has forward declarations and prints
     * with formats, jmp has goto.
     */
    private final boolean safe, py, cfam, jmp;
    private final String type, where;
    private final Board board;
    /** The functions and block types used, which pick the prelude's parts. */
    private final Set<String> used = new HashSet<>();
    private final StringBuilder out = new StringBuilder();
    private final Map<Object, List<int[]>> map = new HashMap<>();
    private final Set<String> globals = new LinkedHashSet<>();
    private final Map<String, BlockDef> objs = new LinkedHashMap<>();
    private final Map<BlockDef, Set<String>> fields = new HashMap<>();
    private final Deque<Integer> opened = new ArrayDeque<>();
    private int lines, ind;
    private Method cur;
    private Block at;
    // The chart being written: DFS order, loop header to latches and to body, predecessors,
    // post-dominators (nearest first, without back edges), blocks written.
    private final List<Block> pre = new ArrayList<>();
    private final Map<Block, Set<Block>> latches = new HashMap<>(), loops = new HashMap<>();
    private final Map<Block, List<Block>> preds = new HashMap<>(), pd = new HashMap<>();
    private final Set<Block> done = new HashSet<>();

    private CodeGenerator(Library lib, Target t) {
        this.lib = lib;
        this.t = t;
        board = Settings.board(t.lang());
        // A board may have a section of its own: "ARDUINO/ESP32".
        syn = LANGS.getOrDefault(t.lang() + "/" + board, LANGS.get(t.lang().name()));
        where = t.lang().display + (board == null ? "" : " on " + board.display);
        // Values are safe only when the target asks for them and is not embedded.
        safe = t.values() == Target.Values.SAFE && !t.embedded();
        py = has("py");
        cfam = has("fwd");
        jmp = has("goto");
        // T holds a safe type and a fast type; the added space ensures index 1 exists. So "A B"
        // gives A or B, and a lone "A" gives an empty fast type.
        type = (s("T") + " ").split(" ", -1)[safe ? 0 : 1];
    }

    /** A language's table, which also holds the files its build writes. */
    static Map<String, String> syntax(Target.Lang lang) { return LANGS.getOrDefault(lang.name(), Map.of()); }

    static String generate(Library lib, Target t) { return generateWithMap(lib, t).code(); }

    static Result generateWithMap(Library lib, Target t) {
        // Every other language goes through the Interpreter's prepare, whose result is the start
        // block of the main chart.
        if (t.lang().fpga()) return Verilog.generate(lib, Settings.board(t.lang()));
        return new CodeGenerator(lib, t).run(Interpreter.prepare(lib));
    }

    private Result run(Block start) {
        collect();
        // The prelude is "pre" plus "safe" or "fast", followed by every "+" part whose listed
        // names meet the used set.
        var p = new StringBuilder(s("pre") + s(safe ? "safe" : "fast"));
        // "+f g ...": a part for those functions or block types.
        syn.forEach((k, v) -> {
            if (k.startsWith("+") && Arrays.stream(k.substring(1).split(" ")).anyMatch(used::contains)) p.append("\n").append(v);
        });
        // Placeholders are filled only when a board is chosen; the settings pass through q and so
        // become quoted literals.
        var pre = board == null ? p.toString() : p.toString().replace("{clock}", "" + board.clock)
                .replace("{wifi}", q(Settings.wifiName())).replace("{password}", q(Settings.wifiPassword()))
                .replace("{broker}", q(Settings.broker()));
        out.append(pre);
        // lines counts the newlines written so far, so every later range in the source map is a
        // 0-based line index into the whole output.
        lines = (int) pre.chars().filter(c -> c == '\n').count();
        // A wrapping language puts everything in one outer block: indentation starts at 1, and
        // this push pairs with the final close("}").
        if (has("wrap")) {
            ind = 1;
            opened.push(lines);
        }
        gap();
        // The C family declares each class ahead, before the globals and objects that refer to it.
        for (var d : lib.defs()) if (cfam) line(f("fwd", id(d.name)));
        for (var g : globals) line(f("glob", id(g), type));
        objs.forEach((o, d) -> line(f("obj", id(o), id(d.name))));
        for (var d : lib.defs()) {
            gap();
            int from = lines;
            open(blk(f("cls", id(d.name))));
            for (var x : fields.get(d)) line(f("field", fld(x), type));
            // Other languages write method bodies inside the class. The C family writes only idecl
            // declarations here, then odecl lines, then the bodies after all classes.
            for (var m : d.methods) if (!cfam) method(m); else if (has("idecl")) line(head("idecl", m));
            close(s("cend"));
            if (has("ctor")) line(f("ctor", id(d.name)));
            // The class gets the range of its declaration block; method() adds the ranges of its
            // method bodies to it as well.
            add(d, from, lines);
        }
        for (var d : lib.defs()) for (var m : d.methods) if (has("odecl")) line(head("odecl", m));
        for (var d : lib.defs()) for (var m : d.methods) if (cfam) method(m);
        // A null cur marks the main chart: self fields are refused there, and an EXIT is written
        // as a plain end.
        cur = null;
        gap();
        int from = lines;
        if (has("main")) open(blk(s("main")));
        if (has("start")) line(s("start"));
        // The start block maps to the main header line when there is one; -1 skips that.
        chart(start, has("main") ? from : -1);
        if (has("main")) close(s("}"));
        if (has("wrap")) close("}");
        out.append(s("tail"));
        return new Result(out.toString(), map);
    }

    /**
     * Runs over all canvases before anything is written, since the globals, fields, objects and
     * prelude parts must be known before the code that uses them.
     */
    private void collect() {
        for (var d : lib.defs()) fields.put(d, new LinkedHashSet<>());
        for (var c : lib.canvases())
            for (var b : c.getBlocks()) {
                // The owning method tells parameters and fields apart; walk also accepts null
                // here.
                var m = c.owner;
                used.add(b.type.name().toLowerCase());
                // Any unconnected port needs the "fail" part of the prelude.
                if (succ(b).contains(null)) used.add("fail");
                var code = b.getCode();
                switch (b.type) {
                    case ASSIGN -> Expr.assignments(code).forEach(a -> {
                        walk(a.target(), m);
                        walk(a.value(), m);
                    });
                    case INPUT -> walk(Expr.variable(code), m);
                    case PRINT -> Expr.list(code).forEach(n -> walk(n, m));
                    case IF -> walk(Expr.parse(code), m);
                    case CALL -> {
                        var cc = Expr.callCode(code);
                        cc.args().forEach(n -> walk(n, m));
                        // An object named in calls is declared with the class of the last block
                        // seen; its place in the order stays that of its first appearance.
                        if (cc.obj() != null) objs.put(cc.obj(), b.def);
                    }
                    default -> {}
                }
            }
    }

    private void walk(Expr.Node n, Method m) {
        // A variable that is neither a board constant nor a parameter of the current method
        // becomes a global.
        if (n instanceof Expr.Var v && !Expr.CONSTANTS.contains(v.name()) && (m == null || !m.params.contains(v.name())))
            globals.add(v.name());
        else if (n instanceof Expr.Field f && m != null) fields.get(m.cls).add(f.name());
        else if (n instanceof Expr.Unary u) walk(u.arg(), m);
        else if (n instanceof Expr.Bin b) {
            walk(b.left(), m);
            walk(b.right(), m);
        } else if (n instanceof Expr.Call c) {
            // And its family: "i2c" for i2cRead.
            used.addAll(List.of(c.fn(), c.fn().split("[A-Z]")[0]));
            c.args().forEach(a -> walk(a, m));
        }
    }

    /**
     * Reserved words and names that start with "_" get a trailing "_", keeping them apart from
     * generated names such as _pc, _n and _eq.
     */
    private String id(String n) { return (" " + s("reserved") + " ").contains(" " + n + " ") || n.startsWith("_") ? n + "_" : n; }

    /** A field named as a global gets a "_", as methods see both. */
    private String fld(String n) { return globals.contains(n) ? id(n) + "_" : id(n); }

    private boolean has(String k) { return !s(k).isEmpty(); }

    private String s(String k) { return syn.getOrDefault(k, ""); }

    /**
     * Locale.ROOT keeps the format's numbers free of the user's locale.
     */
    private String f(String k, Object... a) { return String.format(Locale.ROOT, s(k), a); }

    private FlowException fe(String msg, Object... a) { return new FlowException(Text.t(msg, a), at); }

    private void line(String l) {
        // All output lines pass through line or gap, so lines stays equal to the newlines in out.
        out.append("    ".repeat(ind)).append(l).append('\n');
        lines++;
    }

    private void gap() {
        out.append('\n');
        lines++;
    }

    private String blk(String head) { return head + (py ? ":" : " {"); }

    private void open(String l) {
        line(l);
        ind++;
        // The pushed count is the line just after the header; close finds it unchanged when
        // nothing was written inside.
        opened.push(lines);
    }

    /** Ends a block; an empty Python block gets a "pass". */
    private void close(String end) {
        if (opened.pop() == lines && py) line("pass");
        ind--;
        if (!end.isEmpty()) line(end);
    }

    private void add(Object key, int from, int to) {
        // Empty ranges are dropped, so a block that wrote no line gets no map entry.
        if (to > from) map.computeIfAbsent(key, k -> new ArrayList<>()).add(new int[] {from, to});
    }

    /** The format gets class, method, parameters, ", " and parameters. */
    private String head(String k, Method m) {
        var ps = String.join(", ", m.params.stream().map(p -> f("param", id(p), type)).toList());
        // With parameters a and b, the fourth argument lists both as formatted by "param", and the
        // fifth is the same list after ", ", for formats where parameters follow a receiver.
        return f(k, id(m.cls.name), id(m.name), ps, ps.isEmpty() ? "" : ", " + ps);
    }

    private void method(Method m) {
        gap();
        cur = m;
        int from = lines;
        open(blk(head("meth", m)));
        for (var p : m.params) if (has("pcopy")) line(f("pcopy", id(p)));
        // Python names the globals a method may assign.
        var g = new ArrayList<>(globals);
        g.addAll(objs.keySet());
        // Parameters are local, so they are left out of the global statement.
        g.removeAll(m.params);
        if (py && !g.isEmpty()) line("global " + String.join(", ", g.stream().map(this::id).toList()));
        chart(m.enter(), from);
        close(s("}"));
        add(m, from, lines);
        add(m.cls, from, lines);
    }

    /** Writes a chart from its Start or Enter block, whose head line (or -1) is given. */
    private void chart(Block entry, int head) {
        if (entry != null && head >= 0) add(entry, head, head + 1);
        pre.clear();
        done.clear();
        // The analysis maps hold one chart at a time, so each chart starts with them empty.
        for (var c : List.of(latches, loops, preds, pd)) c.clear();
        if (entry != null) dfs(entry);
        // A loop body is found backwards from each latch along predecessors; the header is in body
        // first, so the walk stops there.
        for (var h : latches.keySet()) {
            // The header and the blocks that reach a latch without it.
            var body = new HashSet<>(Set.of(h));
            var work = new ArrayDeque<>(latches.get(h));
            while (!work.isEmpty()) {
                var b = work.pop();
                if (body.add(b)) work.addAll(preds.getOrDefault(b, List.of()));
            }
            loops.put(h, body);
        }
        if (t.flow() == Target.Flow.STRUCTURED) seq(entry, NONE, NONE, false);
        else jumps(entry);
    }

    private void dfs(Block b) {
        // pre is the DFS preorder. A successor already in pre but without a pd entry is still
        // being visited, so the edge to it goes back and b is a latch of that header.
        pre.add(b);
        List<Block> d = null;
        for (var n : succ(b)) {
            if (n != null && !pre.contains(n)) dfs(n);
            else if (n != null && !pd.containsKey(n)) latches.computeIfAbsent(n, k -> new LinkedHashSet<>()).add(b);
            if (n != null) preds.computeIfAbsent(n, k -> new ArrayList<>()).add(b);
            // b, then the common tail of its successors' post-dominators.
            var o = pd.getOrDefault(n, List.of());
            // Lists are matched from their tails, since they end in what the paths share. For
            // example d=[X,J,E] and o=[Y,J,E] leave d=[J,E]. A back edge or an empty port adds an
            // empty list and so leaves no shared tail.
            int i = d == null ? 0 : d.size(), j = o.size();
            while (d != null && i > 0 && j > 0 && d.get(i - 1) == o.get(j - 1)) {
                i--;
                j--;
            }
            d = d == null ? o : d.subList(i, d.size());
        }
        var l = new ArrayList<>(List.of(b));
        if (d != null) l.addAll(d);
        // The list starts with b itself, so entry 1, when present, is where b's branches join
        // again.
        pd.put(b, l);
    }

    private static List<Block> succ(Block b) {
        var l = new ArrayList<Block>();
        // END and EXIT have no successors; unconnected ports stay as null entries.
        if (!end(b)) for (int i = 0; i < b.ports().size(); i++) l.add(b.next(i));
        return l;
    }

    private static boolean end(Block b) { return b == null || b.type == BlockType.END || b.type == BlockType.EXIT; }

    private FlowException refuse(Block b) {
        return new FlowException(Text.t("This part of the chart cannot be written with if/else, while, do-while and switch; choose the jumps flow."), b);
    }

    /** Writes the chart from n until stop or its loop's header; false when the code cannot go on
     *  after it. With enter, n is written plainly even when it heads a loop. */
    private boolean seq(Block n, Block stop, Block head, boolean enter) {
        // With enter set, the first block is written even when it equals stop or head, because
        // do-while and while-true bodies begin at their header.
        while (enter || n != stop && n != head) {
            if (end(n)) {
                term(n);
                return false;
            }
            if (!enter && loops.containsKey(n)) {
                if ((n = loop(n)) == NONE) return false;
                continue;
            }
            enter = false;
            // A block that structured writing reaches twice cannot be expressed without jumps.
            if (!done.add(n)) throw refuse(n);
            var b = n;
            // The join j is the nearest post-dominator after b. Both branches are written up to
            // it, then writing goes on from it; with no join, they run to the caller's stop.
            var j = pd.get(b).size() > 1 ? pd.get(b).get(1) : NONE;
            var st = j == NONE ? stop : j;
            int from = lines;
            boolean on = true;
            if (b.type == BlockType.IF) {
                open(blk(f("if", bare(cond(b)))));
                add(b, from, lines);
                on = seq(b.next(0), st, head, false);
                // When the no-port goes straight to the join or the loop head, no else is written
                // and control falls through, so the code goes on.
                if (b.next(1) == st || b.next(1) == head) on = true;
                else {
                    // close("") ends the then-block without a closing line, so the else line
                    // itself carries the brace, as in "} else {".
                    close("");
                    open(py ? "else:" : "} else {");
                    on |= seq(b.next(1), st, head, false);
                }
                close(s("}"));
            } else if (b.type == BlockType.CALL && b.ports().size() > 1) {
                var e = call(b);
                // One more line is mapped to the block: the switch header that sw writes next.
                add(b, from, lines + 1);
                on = sw(e, IntStream.range(0, b.ports().size()).toArray(), k -> seq(b.next(k), st, head, false));
            } else {
                stmt(b);
                add(b, from, lines);
                // Only a CALL with no exits gets here without ports, and the code cannot go past
                // it.
                if (b.ports().isEmpty()) return dead();
                n = b.next(0);
                continue;
            }
            if (j == NONE) return on;
            n = j;
        }
        return true;
    }

    /** Writes the loop headed by h; returns the block after it, NONE when nothing follows. */
    private Block loop(Block h) {
        if (done.contains(h)) throw refuse(h);
        var body = loops.get(h);
        Set<Block> outs = new LinkedHashSet<>(), ends = new LinkedHashSet<>();
        for (var b : body)
            for (var n : succ(b)) if (n != null && !body.contains(n)) (end(n) ? ends : outs).add(n);
        // A loop that only END or EXIT leaves is a while-true unless a test ends it.
        boolean only = outs.isEmpty();
        // With no ordinary exit, a single END or EXIT target counts as the exit, so a test leading
        // to it can become a loop condition.
        if (only && ends.size() == 1) outs = ends;
        if (outs.size() > 1) throw refuse(h);
        var f = outs.isEmpty() ? NONE : outs.iterator().next();
        // l is set only when the loop has exactly one latch; the do-while form needs it.
        var l = latches.get(h).size() == 1 ? latches.get(h).iterator().next() : null;
        int from = lines;
        // The while form needs an IF header with exactly one port leaving to f. The condition is
        // negated when the yes-port is the one that leaves.
        if (h.type == BlockType.IF && (h.next(0) == f) != (h.next(1) == f)) {
            done.add(h);
            var c = cond(h);
            open(blk(f("while", bare(h.next(0) == f ? not(c) : c))));
            add(h, from, lines);
            seq(h.next(h.next(0) == f ? 1 : 0), h, h, false);
            close(s("}"));
        } else if (l != null && l != h && l.type == BlockType.IF && f != NONE
                && (l.next(0) == h && l.next(1) == f || l.next(1) == h && l.next(0) == f)) {
            // The do-while form needs the single latch to be an IF that goes back to h on one port
            // and to f on the other.
            open(blk(s("do")));
            seq(h, l, h, true);
            done.add(l);
            // The latch's range is only the closing line, which holds its condition.
            from = lines;
            var c = cond(l);
            if (l.next(0) == f) c = not(c);
            close(f("od", bare(c)));
            add(l, from, lines);
        } else if (only) {
            open(blk(f("while", s("true"))));
            seq(h, NONE, h, true);
            close(s("}"));
            return NONE;
        } else throw refuse(h);
        return f;
    }

    /** A switch on e with case values v, whose bodies tell whether they go on. */
    private boolean sw(String e, int[] v, IntPredicate body) {
        boolean on = false;
        open(blk(f("sw", e)));
        for (int k = 0; k < v.length; k++) {
            // With several cases the last one becomes the default, so every value has a branch; a
            // single case keeps its case label.
            open(k > 0 && k == v.length - 1 ? s("dflt") : f("case", v[k]));
            boolean r = body.test(k);
            // A break is written only after bodies that can reach their end.
            if (r && has("brk")) line(s("brk"));
            on |= r;
            close(s("cclose"));
        }
        close(s("}"));
        return on;
    }

    /** Labels and goto, or a state loop on _pc; state 0 is a port that leads nowhere. */
    private void jumps(Block entry) {
        // States follow the DFS preorder, so a successor visited there first follows its block
        // directly, and go() can leave out that goto.
        var order = new ArrayList<>(pre);
        // State 0 is added when there is no entry or any port is unconnected; term(null) writes
        // its failure line.
        if (entry == null || pre.stream().anyMatch(b -> succ(b).contains(null))) order.add(null);
        // Without goto, _pc holds the state and a while-true switch dispatches on it.
        if (!jmp) {
            line(f("pc", st(entry)));
            open(blk(f("while", s("true"))));
        }
        IntPredicate state = k -> {
            var b = order.get(k);
            if (jmp) {
                // Labels are written one level further out than the code.
                ind--;
                line(f("label", st(b)));
                ind++;
            }
            // lines - 1 takes in the label or case line written just before, so that line maps to
            // the block too.
            int from = lines - 1;
            boolean on = state(b, k + 1 < order.size() ? order.get(k + 1) : NONE);
            if (b != null) add(b, from, lines);
            return on;
        };
        if (jmp) for (int k = 0; k < order.size(); k++) state.test(k);
        else {
            sw("_pc", order.stream().mapToInt(this::st).toArray(), state);
            close(s("}"));
        }
    }

    /**
     * State numbers are block ids; null, an unconnected port, maps to 0.
     */
    private int st(Block b) { return b == null ? 0 : b.id; }

    /** Writes one block and the jump to the next; false when it does not go on. */
    private boolean state(Block b, Block next) {
        if (end(b)) {
            term(b);
            return false;
        }
        if (b.type == BlockType.IF) {
            var c = bare(cond(b));
            // The tern format picks the state of the yes-port or the no-port; for example yes to
            // block 7 and no to block 9 stores 7 or 9.
            if (!jmp) line("_pc = " + f("tern", c, st(b.next(0)), st(b.next(1))) + s("semi"));
            else {
                line(f("if1", c, f("goto", st(b.next(0)))));
                // The yes-port always jumps; the no-port falls through when its block is the next
                // state.
                go(b.next(1), next);
            }
        } else if (b.type == BlockType.CALL && b.ports().size() > 1) {
            sw(call(b), IntStream.range(0, b.ports().size()).toArray(), k -> {
                go(b.next(k), NONE);
                // In the state loop each case breaks back to the loop; with goto the jump already
                // leaves.
                return !jmp;
            });
        } else {
            stmt(b);
            if (b.ports().isEmpty()) return dead();
            go(b.next(0), next);
        }
        return true;
    }

    private void go(Block n, Block next) {
        if (!jmp) line("_pc = " + st(n) + s("semi"));
        else if (n != next) line(f("goto", st(n)));
    }

    /** END, EXIT, or a port that leads nowhere. */
    private void term(Block b) {
        int from = lines;
        if (b == null) line("_fail(\"a port that leads nowhere was reached\")" + s("semi"));
        else if (b.type == BlockType.EXIT && cur != null) line(f("ret", cur.exitNames().indexOf(b.getCode().trim())));
        else line(s("end"));
        // EXIT already returns, so only END and the failure line get the dead line.
        if (b == null || b.type == BlockType.END) dead();
        if (b != null) add(b, from, lines);
    }

    /** Some languages want a return after a call that never returns. */
    private boolean dead() {
        if (cur != null && has("dead")) line(s("dead"));
        return false;
    }

    private void stmt(Block b) {
        at = b;
        var c = b.getCode();
        switch (b.type) {
            case ASSIGN -> {
                for (var a : Expr.assignments(c)) {
                    var v = ex(a.value());
                    // An assignment without a target is written as a bare expression; otherwise
                    // the value is boxed when values are safe.
                    line((a.target() == null ? v.c : lhs(a.target()) + " = " + bare(val(v))) + s("semi"));
                }
            }
            case INPUT -> line(lhs(Expr.variable(c)) + " = _in()" + s("semi"));
            case PRINT -> print(Expr.list(c));
            case CALL -> line(call(b) + s("semi"));
            default -> {}
        }
    }

    /** The C family prints with a format; the others join texts with +. */
    private void print(List<Expr.Node> items) {
        // The C family builds one format with %s per value and doubles any literal %. The others
        // join quoted texts and _t() values with +. For items "x =" and x, this gives "x = %s\n"
        // with _t(x), or "x = " + _t(x).
        var lit = new StringBuilder();
        var args = new ArrayList<String>();
        var ps = new ArrayList<Expr.Node>();
        // A space between items; the pieces of one item join without it.
        for (var n : items) {
            if (!ps.isEmpty()) ps.add(new Expr.Str(" "));
            pieces(n, ps);
        }
        for (var n : ps) {
            if (n instanceof Expr.Str x) {
                lit.append(cfam ? x.text().replace("%", "%%") : x.text());
                continue;
            }
            var e = ex(n);
            if (cfam) lit.append("%s");
            else if (lit.length() > 0) {
                args.add(q(lit.toString()));
                lit.setLength(0);
            }
            // Outside the C family a boolean is first turned into a number; the C family prints
            // the boxed value when values are safe.
            args.add("_t(" + bare(cfam && safe ? val(e) : e.k == 'B' ? num(e) : e.c) + ")");
        }
        if (cfam) args.add(0, q(lit + "\n"));
        else if (lit.length() > 0) args.add(q(lit.toString()));
        line(f("print", String.join(cfam ? ", " : " + ", args)));
    }

    /** Splits a join of texts into its pieces, so that fast values print it too. */
    private static void pieces(Expr.Node n, List<Expr.Node> out) {
        // Only a + chain that contains a text literal is split; a + b of two numbers stays one
        // value.
        if (text(n) && n instanceof Expr.Bin b) {
            pieces(b.left(), out);
            pieces(b.right(), out);
        } else out.add(n);
    }

    private static boolean text(Expr.Node n) {
        return n instanceof Expr.Str || n instanceof Expr.Bin b && b.op().equals("+") && (text(b.left()) || text(b.right()));
    }

    /** A CALL block: writes what comes before the call and returns the call. */
    private String call(Block b) {
        at = b;
        var m = b.method();
        var cc = Expr.callCode(b.getCode());
        var a = String.join(", ", cc.args().stream().map(x -> bare(val(ex(x)))).toList());
        var c = id(m.cls.name);
        // Without an object the receiver is the class's "new" form; with one, a constructor first
        // stores a new instance in it, and the call goes through "ref".
        var o = f("new", c);
        if (cc.obj() != null) {
            o = id(cc.obj());
            if (m.isConstructor()) line(o + " = " + f("new", c) + s("semi"));
            o = f("ref", o);
        }
        return f("call", c, id(m.name), o, a, a.isEmpty() ? "" : ", " + a);
    }

    private String cond(Block b) {
        at = b;
        return bool(ex(Expr.parse(b.getCode())));
    }

    private String lhs(Expr.Node n) { return n instanceof Expr.Var v ? var(v.name()) : field(((Expr.Field) n).name()); }

    private String var(String n) {
        int k = Expr.CONSTANTS.indexOf(n);
        if (k < 0) return id(n);
        if (board == null) throw fe("%s is not available in %s.", n, where);
        return f("pin", new int[] {board.led, board.button, board.a0}[k]);
    }

    private String field(String n) {
        if (cur == null) throw fe("self.%s is only for methods.", n);
        return s("self") + s("dot") + fld(n);
    }

    private E ex(Expr.Node n) {
        char v = safe ? 'V' : 'N';
        if (n instanceof Expr.Num x) {
            double d = x.value();
            // Whole numbers below 1e15 are written as "n.0", so 3 becomes "3.0" and stays floating
            // point; others use Java's own form.
            return new E(d == Math.rint(d) && d < 1e15 ? (long) d + ".0" : String.valueOf(d), 'N');
        }
        if (n instanceof Expr.Str x) {
            if (!safe) throw fe("Text in expressions needs safe values.");
            return new E(f("str", q(x.text())), 'V');
        }
        if (n instanceof Expr.Var x) return new E(var(x.name()), v);
        if (n instanceof Expr.Field x) return new E(field(x.name()), v);
        if (n instanceof Expr.Unary x)
            return x.op().equals("-") ? new E("(-" + num(ex(x.arg())) + ")", 'N') : new E(not(bool(ex(x.arg()))), 'B');
        if (n instanceof Expr.Call x) {
            // A function is a format string stored under its own name in the table; a missing key
            // means the language lacks it.
            if (!has(x.fn())) throw fe("%s is not available in %s.", x.fn(), where);
            // A text argument (an MQTT topic) stays a literal.
            return new E(f(x.fn(), x.args().stream().map(a -> a instanceof Expr.Str y ? q(y.text()) : bare(num(ex(a)))).toArray()), 'N');
        }
        var b = (Expr.Bin) n;
        var l = ex(b.left());
        var r = ex(b.right());
        var op = b.op();
        // With safe values, an operand of kind V may be text, so == and + go through the _eq and
        // _add helpers.
        boolean text = safe && (l.k == 'V' || r.k == 'V');
        var eq = "_eq(" + val(l) + ", " + val(r) + ")";
        return switch (op) {
            case "and", "or" -> new E("(" + bool(l) + " " + s(op) + " " + bool(r) + ")", 'B');
            case "==", "!=" -> new E(!text ? "(" + num(l) + " " + op + " " + num(r) + ")" : op.equals("==") ? eq : not(eq), 'B');
            case "<", "<=", ">", ">=" -> new E("(" + num(l) + " " + op + " " + num(r) + ")", 'B');
            // The divisor of % and / goes through _nz only with safe values.
            case "%" -> new E(f("mod", bare(num(l)), nz(num(r))), 'N');
            default -> op.equals("+") && text ? new E("_add(" + val(l) + ", " + val(r) + ")", 'V')
                    : new E("(" + num(l) + " " + op + " " + (op.equals("/") ? nz(num(r)) : num(r)) + ")", 'N');
        };
    }

    /**
     * Kinds convert as needed: B to N through b2n and V to N through _n; bool compares a number
     * with 0.0, and val boxes numbers when safe.
     */
    private String num(E e) { return e.k == 'N' ? e.c : e.k == 'B' ? f("b2n", bare(e.c)) : "_n(" + e.c + ")"; }

    private String bool(E e) { return e.k == 'B' ? e.c : "(" + num(e) + " != 0.0)"; }

    private String val(E e) { return e.k == 'V' ? e.c : safe ? f("box", bare(num(e))) : num(e); }

    private String nz(String d) { return safe ? "_nz(" + bare(d) + ")" : d; }

    private String not(String c) { return s("!") + "(" + bare(c) + ")"; }

    /** The expression without the parentheses around all of it. */
    private static String bare(String c) {
        // The outer pair is removed only when the first "(" closes at the last character. "(a) +
        // (b)" reaches depth 0 at index 2 and is kept, while "((a) + b)" becomes "(a) + b".
        if (!c.startsWith("(")) return c;
        int depth = 0;
        for (int i = 0; i < c.length() - 1; i++)
            if ((depth += c.charAt(i) == '(' ? 1 : c.charAt(i) == ')' ? -1 : 0) == 0) return c;
        return c.substring(1, c.length() - 1);
    }

    private String q(String s) {
        // Backslashes are escaped first, so those added for quotes and newlines are not doubled;
        // "$" is escaped too when the table sets dollar.
        var r = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        return "\"" + (has("dollar") ? r.replace("$", "\\$") : r) + "\"";
    }
}
