package evia.paradigma;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The parser of the block language, shared by the interpreter and the code generators. Errors
 *  are FlowExceptions without a block; the caller names the block. */
final class Expr {
    sealed interface Node permits Num, Str, Var, Field, Unary, Bin, Call {}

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

    /** One statement of an ASSIGN block: {@code target = value}, or a call alone (target null). */
    record Assign(Node target, Node value) {}

    /** A CALL block's code: the object variable (or null) and the arguments. */
    record CallCode(String obj, List<Node> args) {}

    /** The functions of the language with their number of arguments. */
    static final Map<String, Integer> FUNCTIONS = Map.ofEntries(
            Map.entry("abs", 1), Map.entry("sqrt", 1), Map.entry("round", 1), Map.entry("floor", 1),
            Map.entry("wait", 1), Map.entry("digitalWrite", 2), Map.entry("digitalRead", 1),
            Map.entry("analogWrite", 2), Map.entry("analogRead", 1), Map.entry("uartWrite", 1),
            Map.entry("uartRead", 0), Map.entry("spiTransfer", 1), Map.entry("i2cWrite", 3),
            Map.entry("i2cRead", 2), Map.entry("mqttPublish", 2), Map.entry("mqttRead", 1),
            Map.entry("latitude", 0), Map.entry("longitude", 0), Map.entry("altitude", 0),
            Map.entry("accel", 1), Map.entry("gyro", 1));

    /** The board constants. */
    static final List<String> CONSTANTS = List.of("LED", "BUTTON", "A0");

    private final List<String> toks;
    private int pos;

    private Expr(String src) {
        toks = lex(src);
    }

    /** One whole expression. */
    static Node parse(String src) {
        var p = new Expr(src);
        var n = p.or();
        p.end();
        return n;
    }

    /** Expressions separated by commas, as in a PRINT block; empty code gives none. */
    static List<Node> list(String src) {
        var p = new Expr(src);
        var out = new ArrayList<Node>();
        if (p.toks.isEmpty()) return out;
        out.add(p.or());
        while (p.eat(",")) out.add(p.or());
        p.end();
        return out;
    }

    /** The statements of an ASSIGN block, separated by ';'. */
    static List<Assign> assignments(String src) {
        var p = new Expr(src);
        var out = new ArrayList<Assign>();
        while (p.pos < p.toks.size()) {
            if (p.eat(";")) continue;
            Node target = null;
            if (p.isName(p.peek(0)) && "=".equals(p.peek(1))) {
                target = new Var(p.toks.get(p.pos));
                p.pos += 2;
            } else if ("self".equals(p.peek(0)) && ".".equals(p.peek(1)) && p.isName(p.peek(2)) && "=".equals(p.peek(3))) {
                target = new Field(p.peek(2));
                p.pos += 4;
            }
            var value = p.or();
            if (target == null && !(value instanceof Call))
                throw new FlowException("expected 'name = value' or a call, not " + src.trim(), null);
            if (target instanceof Var v && CONSTANTS.contains(v.name()))
                throw new FlowException(v.name() + " is a constant of the board", null);
            out.add(new Assign(target, value));
            if (p.pos < p.toks.size()) p.expect(";");
        }
        if (out.isEmpty()) throw new FlowException("the block has no code", null);
        return out;
    }

    /** The variable an INPUT block fills: a name or self.name. */
    static Node variable(String src) {
        var n = parse(src);
        if (n instanceof Var v && !CONSTANTS.contains(v.name()) || n instanceof Field) return n;
        throw new FlowException("an input needs a variable name, not " + src.trim(), null);
    }

    /** A CALL block's code: {@code obj}, {@code obj(args)}, {@code (args)} or empty. */
    static CallCode callCode(String src) {
        var p = new Expr(src);
        String obj = null;
        if (p.isName(p.peek(0))) obj = p.toks.get(p.pos++);
        var args = new ArrayList<Node>();
        if (p.eat("(") && !p.eat(")")) {
            do args.add(p.or()); while (p.eat(","));
            p.expect(")");
        }
        p.end();
        return new CallCode(obj, args);
    }

    /** Whether the text is an identifier, as class, method and variable names must be. */
    static boolean identifier(String s) {
        return s != null && s.matches("[A-Za-z_][A-Za-z0-9_]*");
    }

    // ---------- grammar ----------

    /** The binary operators by precedence, loosest first; the empty level is where "not" binds. */
    private static final List<List<String>> LEVELS = List.of(List.of("or"), List.of("and"), List.of(),
            List.of("<", "<=", ">", ">=", "==", "!="), List.of("+", "-"), List.of("*", "/", "%"));

    private Node or() { return level(0); }

    private Node level(int i) {
        if (i == LEVELS.size()) return unary();
        if (LEVELS.get(i).isEmpty() && eat("not")) return new Unary("not", level(i));
        var n = level(i + 1);
        while (LEVELS.get(i).contains(peek(0))) {
            var op = toks.get(pos++);
            n = new Bin(op, n, level(i + 1));
        }
        return n;
    }

    private Node unary() {
        if (eat("-")) return new Unary("-", unary());
        return primary();
    }

    private Node primary() {
        var t = peek(0);
        if (t.isEmpty()) throw new FlowException("the expression ends too early", null);
        pos++;
        if (t.equals("(")) {
            var n = or();
            expect(")");
            return n;
        }
        if (t.startsWith("\"")) return new Str(t.substring(1));
        if (Character.isDigit(t.charAt(0)) || t.length() > 1 && t.charAt(0) == '.') return new Num(Double.parseDouble(t));
        if (t.equals("self")) {
            expect(".");
            var f = peek(0);
            if (!isName(f)) throw new FlowException("expected a field name after self.", null);
            pos++;
            return new Field(f);
        }
        if (!isName(t)) throw new FlowException("unexpected '" + t + "'", null);
        if (eat("(")) {
            var args = new ArrayList<Node>();
            if (!eat(")")) {
                do args.add(or()); while (eat(","));
                expect(")");
            }
            var arity = FUNCTIONS.get(t);
            if (arity == null) throw new FlowException("unknown function " + t, null);
            if (arity != args.size())
                throw new FlowException(t + " takes " + arity + " argument(s), not " + args.size(), null);
            return new Call(t, args);
        }
        return new Var(t);
    }

    // ---------- tokens ----------

    private boolean isName(String t) {
        return identifier(t) && !List.of("and", "or", "not", "self").contains(t);
    }

    private String peek(int ahead) {
        return pos + ahead < toks.size() ? toks.get(pos + ahead) : "";
    }

    private boolean eat(String t) {
        if (!t.equals(peek(0))) return false;
        pos++;
        return true;
    }

    private void expect(String t) {
        if (!eat(t)) throw new FlowException("expected '" + t + "'" + (peek(0).isEmpty() ? " at the end" : " before '" + show(peek(0)) + "'"), null);
    }

    private void end() {
        if (pos < toks.size()) throw new FlowException("unexpected '" + show(toks.get(pos)) + "'", null);
    }

    private static String show(String tok) {
        return tok.startsWith("\"") ? tok + "\"" : tok;
    }

    /** Splits the code into tokens; a text token is its value behind a leading quote. */
    private static List<String> lex(String s) {
        var out = new ArrayList<String>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                var sb = new StringBuilder("\"");
                i++;
                while (true) {
                    if (i >= s.length()) throw new FlowException("a text is not closed with \"", null);
                    char d = s.charAt(i++);
                    if (d == '"') break;
                    if (d == '\\' && i < s.length()) {
                        char e = s.charAt(i++);
                        sb.append(e == 'n' ? '\n' : e);
                    } else {
                        sb.append(d);
                    }
                }
                out.add(sb.toString());
            } else if (Character.isDigit(c) || c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
                int j = i;
                while (j < s.length() && Character.isDigit(s.charAt(j))) j++;
                if (j < s.length() && s.charAt(j) == '.') {
                    j++;
                    while (j < s.length() && Character.isDigit(s.charAt(j))) j++;
                }
                out.add(s.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) j++;
                out.add(s.substring(i, j));
                i = j;
            } else {
                var two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if (List.of("<=", ">=", "==", "!=").contains(two)) {
                    out.add(two);
                    i += 2;
                } else if ("+-*/%()<>=,;.".indexOf(c) >= 0) {
                    out.add(String.valueOf(c));
                    i++;
                } else {
                    throw new FlowException("unexpected character '" + c + "'", null);
                }
            }
        }
        return out;
    }
}
