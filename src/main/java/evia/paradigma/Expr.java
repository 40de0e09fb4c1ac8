package evia.paradigma;

import java.util.*;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The parser of the block language, shared by the interpreter and the code generators. Errors
 *  are FlowExceptions without a block, except from {@link #of}. */
final class Expr {
    sealed interface Node {}

    record Num(double value) implements Node {}

    record Str(String text) implements Node {}

    /** A variable, or one of the board's constants LED, BUTTON and A0. */
    record Var(String name) implements Node {}

    /** {@code self.name}: a field of the object the method runs on. */
    record Field(String name) implements Node {}

    /** "-" or "not". */
    record Unary(String op, Node arg) implements Node {}

    record Bin(String op, Node left, Node right) implements Node {}

    record Call(String fn, List<Node> args) implements Node {}

    /** A statement: {@code target = value}, or a call alone (target null). */
    record Assign(Node target, Node value) {}

    /** A CALL block's code: the object variable (or null) and the arguments. */
    record CallCode(String obj, List<Node> args) {}

    static final Map<String, Integer> FUNCTIONS = new HashMap<>();

    static {
        var byArgumentCount = List.of("uartRead latitude longitude altitude",
                "abs sqrt round floor wait digitalRead analogRead uartWrite spiTransfer mqttRead accel gyro",
                "digitalWrite analogWrite i2cRead mqttPublish", "i2cWrite");
        for (int n = 0; n < 4; n++) for (var f : byArgumentCount.get(n).split(" ")) FUNCTIONS.put(f, n);
    }

    static final List<String> CONSTANTS = List.of("LED", "BUTTON", "A0");

    private final List<String> toks;
    private int pos;

    private Expr(String src) {
        toks = TOKEN.matcher(src).results().map(MatchResult::group).toList();
    }

    static Node parse(String src) {
        var p = new Expr(src);
        return p.end(p.or());
    }

    /** Expressions separated by commas, as in a PRINT block; empty code gives none. */
    static List<Node> list(String src) {
        var p = new Expr(src);
        return p.end(p.toks.isEmpty() ? List.of() : p.items());
    }

    /** The statements of an ASSIGN block, separated (or ended) by ';'. */
    static List<Assign> assignments(String src) {
        var p = new Expr(src);
        var out = new ArrayList<Assign>();
        do {
            Node target = null, value = p.or();
            if (p.eat("=")) {
                target = variable(value);
                value = p.or();
            } else if (!(value instanceof Call)) {
                throw new FlowException("expected 'name = value' or a call", null);
            }
            out.add(new Assign(target, value));
        } while (p.eat(";") && !p.peek().isEmpty());
        return p.end(out);
    }

    /** An INPUT block's variable: a name or self.name. */
    static Node variable(String src) {
        return variable(parse(src));
    }

    private static Node variable(Node n) {
        if (n instanceof Var v && !CONSTANTS.contains(v.name()) || n instanceof Field) return n;
        throw new FlowException("expected a variable name", null);
    }

    /** A CALL block's code: {@code obj}, {@code obj(args)}, {@code (args)} or empty. */
    static CallCode callCode(String src) {
        var p = new Expr(src);
        var obj = p.isName(p.peek()) ? p.toks.get(p.pos++) : null;
        var args = p.eat("(") ? p.args() : List.<Node>of();
        return p.end(new CallCode(obj, args));
    }

    /** A block's code in the form its type needs (an EXIT's label); errors are at the block. */
    static Object of(Block b) {
        var s = b.getCode();
        try {
            return switch (b.type) {
                case ASSIGN -> assignments(s);
                case INPUT -> variable(s);
                case PRINT -> list(s);
                case IF -> parse(s);
                case CALL -> callCode(s);
                default -> s.trim();
            };
        } catch (FlowException e) {
            throw at(b, e);
        }
    }

    /** The error, at b when it names no block. */
    static FlowException at(Block b, FlowException e) {
        return e.block == null ? new FlowException(e.getMessage(), b) : e;
    }

    /** Whether s is an identifier, as class, method and variable names must be. */
    static boolean identifier(String s) {
        return s.matches("[A-Za-z_]\\w*");
    }

    /** The binary operators by precedence, loosest first; the empty level is where "not" binds. */
    private static final List<List<String>> LEVELS = List.of(List.of("or"), List.of("and"), List.of(),
            List.of("<", "<=", ">", ">=", "==", "!="), List.of("+", "-"), List.of("*", "/", "%"));

    private Node or() { return level(0); }

    private Node level(int i) {
        if (i == LEVELS.size()) return unary();
        if (LEVELS.get(i).isEmpty() && eat("not")) return new Unary("not", level(i));
        var n = level(i + 1);
        while (LEVELS.get(i).contains(peek())) n = new Bin(toks.get(pos++), n, level(i + 1));
        return n;
    }

    private List<Node> items() {
        var out = new ArrayList<Node>();
        do out.add(or()); while (eat(","));
        return out;
    }

    private List<Node> args() {
        if (eat(")")) return List.of();
        var out = items();
        expect(")");
        return out;
    }

    private Node unary() {
        return eat("-") ? new Unary("-", unary()) : primary();
    }

    private Node primary() {
        var t = peek();
        if (t.isEmpty()) throw new FlowException("the expression ends too early", null);
        pos++;
        if (t.equals("(")) {
            var n = or();
            expect(")");
            return n;
        }
        if (t.startsWith("\"") && t.length() > 1) {
            var text = ESCAPE.matcher(t.substring(1, t.length() - 1));
            return new Str(text.replaceAll(e -> e.group(1).equals("n") ? "\n" : Matcher.quoteReplacement(e.group(1))));
        }
        if (t.matches("\\.?\\d.*")) return new Num(Double.parseDouble(t));
        if (t.equals("self") && eat(".") && isName(peek())) return new Field(toks.get(pos++));
        if (!isName(t)) throw new FlowException("unexpected '" + t + "'", null);
        if (eat("(")) {
            var args = args();
            var arity = FUNCTIONS.get(t);
            if (arity == null) throw new FlowException("unknown function " + t, null);
            if (arity != args.size()) throw new FlowException(t + " takes " + arity + " argument(s)", null);
            return new Call(t, args);
        }
        return new Var(t);
    }

    private boolean isName(String t) {
        return identifier(t) && !List.of("and", "or", "not", "self").contains(t);
    }

    private String peek() {
        return pos < toks.size() ? toks.get(pos) : "";
    }

    private boolean eat(String t) {
        if (!t.equals(peek())) return false;
        pos++;
        return true;
    }

    private void expect(String t) {
        if (!eat(t)) throw new FlowException("expected '" + t + "'", null);
    }

    private <T> T end(T result) {
        if (pos < toks.size()) throw new FlowException("unexpected '" + toks.get(pos) + "'", null);
        return result;
    }

    /** A number, a name, an operator, a text in quotes (with \" \\ and \n inside), or any other
     *  character, which the parser then finds unexpected. */
    private static final Pattern TOKEN = Pattern.compile(
            "\\d+\\.?\\d*|\\.\\d+|\\w+|<=|>=|==|!=|\"(\\\\.|[^\"\\\\])*\"|\\S");
    private static final Pattern ESCAPE = Pattern.compile("\\\\(.)");
}
