package evia.paradigma;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import evia.paradigma.Target.Lang;

/** The languages CodeGenerator writes: for each, a syntax table of "key format" lines (a language
 *  lists only what differs from the one it builds on) and its runtime prelude, in a part for both
 *  value models and one each for safe and fast values. */
final class Syntax {
    private Syntax() {}

    /** Words a name must not be in some language or prelude. */
    static final Set<String> RESERVED = Set.of(("auto break case char const continue default do double else enum "
            + "extern float for goto if int long register return short signed sizeof static struct switch typedef union "
            + "unsigned void volatile while bool true false class new delete this template public private protected "
            + "operator namespace using try catch throw virtual friend main exit printf abs sqrt round floor fmod exp "
            + "log pow sin cos tan y0 y1 yn j0 j1 jn index div rand free time V as assert def del elif except finally "
            + "from global import in is lambda nonlocal pass raise with yield None True False print input str "
            + "isinstance math sys abstract boolean byte final implements instanceof interface native package super "
            + "synchronized throws transient var Object String Math System Double Thread Program fun val object "
            + "typealias when null Any Int").split(" "));

    private static final Map<Lang, Map<String, String>> TABLES = new EnumMap<>(Lang.class);

    static Map<String, String> of(Lang l) { return TABLES.get(l); }

    /** Adds a language: the table of base (or none) with these lines, and the prelude's parts. */
    static void define(Lang l, Lang base, String lines, String pre, String safe, String fast) {
        var t = new HashMap<>(base == null ? Map.of() : TABLES.get(base));
        for (var s : lines.split("\n")) {
            int i = s.indexOf(' ');
            t.put(i < 0 ? s : s.substring(0, i), i < 0 ? "" : s.substring(i + 1));
        }
        t.put("pre", pre);
        t.put("safe", safe);
        t.put("fast", fast);
        TABLES.put(l, t);
    }

    static {
        define(Lang.C, null, """
                T V double
                fwd typedef struct %1$s %1$s;
                glob static %2$s %1$s;
                obj static %2$s *%1$s;
                cls struct %s
                cend };
                field %2$s %1$s;
                ctor static %1$s *%1$s_new(void) { return (%1$s *)calloc(1, sizeof(%1$s)); }
                odecl static int %1$s_%2$s(%1$s *self%4$s);
                meth static int %1$s_%2$s(%1$s *self%4$s)
                param %2$s %1$s
                new %s_new()
                ref %s
                self self
                dot ->
                call %1$s_%2$s(%3$s%5$s)
                main int main(void)
                start setvbuf(stdout, NULL, _IOLBF, 0);
                end exit(0);
                ret return %d;
                semi ;
                } }
                if if (%s)
                if1 if (%s) %s
                while while (%s)
                true 1
                do do
                od } while (%s);
                sw switch (%s)
                case case %d:
                dflt default:
                brk break;
                ! !
                and &&
                or ||
                b2n (%s)
                box _num(%s)
                str _str(%s)
                mod fmod(%s, %s)
                fn fabs sqrt floor
                nil !%s
                label L%d:
                goto goto L%d;""", """
                #include <math.h>
                #include <stdio.h>
                #include <stdlib.h>
                #include <string.h>
                #include <unistd.h>

                static void _fail(const char *m) {
                    fflush(stdout);
                    fprintf(stderr, "error: %s\\n", m);
                    exit(1);
                }

                /* A number as text: up to 6 decimals, no trailing zeros. */
                static char *_f(double n) {
                    char *s = (char *)malloc(400), *e;
                    sprintf(s, "%.6f", n + 0.0);
                    for (e = s + strlen(s) - 1; *e == '0'; e--) *e = 0;
                    if (*e == '.') *e = 0;
                    return s;
                }

                static double _wait(double ms) {
                    fflush(stdout);
                    usleep((useconds_t)(ms * 1000));
                    return 0;
                }
                """, """

                /* A value: a number, or a text when s is set. */
                typedef struct { double n; const char *s; } V;

                static V _num(double n) { V v; v.n = n; v.s = 0; return v; }
                static V _str(const char *s) { V v; v.n = 0; v.s = s; return v; }
                static const char *_t(V v) { return v.s ? v.s : _f(v.n); }
                static int _eq(V a, V b) { return a.s || b.s ? a.s && b.s && !strcmp(a.s, b.s) : a.n == b.n; }

                static double _n(V v) {
                    if (v.s) _fail("text used as a number");
                    return v.n;
                }

                static double _nz(double d) {
                    if (d == 0) _fail("division by zero");
                    return d;
                }

                static V _add(V a, V b) {
                    const char *x, *y;
                    if (!a.s && !b.s) return _num(a.n + b.n);
                    x = _t(a);
                    y = _t(b);
                    return _str(strcat(strcpy((char *)malloc(strlen(x) + strlen(y) + 1), x), y));
                }

                static V _in(void) {
                    char *s = (char *)malloc(1000), *e;
                    if (!fgets(s, 1000, stdin)) exit(0);
                    s[strcspn(s, "\\r\\n")] = 0;
                    strtod(s, &e);
                    return *s && !*e ? _num(atof(s)) : _str(s);
                }

                """, """
                #define _t _f

                static double _in(void) {
                    char s[1000];
                    if (!fgets(s, 1000, stdin)) exit(0);
                    return atof(s);
                }

                """);
        define(Lang.CPP98, Lang.C, """
                odecl
                idecl int %2$s(%3$s);
                meth int %1$s::%2$s(%3$s)
                ctor
                new (new %s())
                self this
                call %3$s->%2$s(%4$s)""", of(Lang.C).get("pre"), of(Lang.C).get("safe"), of(Lang.C).get("fast"));
        define(Lang.JAVA, Lang.C, """
                T Object double
                fwd
                glob static %2$s %1$s = 0.0;
                obj static %2$s %1$s;
                cls static class %s
                cend }
                field %2$s %1$s = 0.0;
                ctor
                odecl
                meth int %2$s(%3$s)
                new new %s()
                self this
                dot .
                call %3$s.%2$s(%4$s)
                main public static void main(String[] args)
                start
                end System.exit(0);
                dead return 0;
                true true
                b2n (%s ? 1.0 : 0.0)
                box %s
                str %s
                mod (%s %% %s)
                fn Math.abs Math.sqrt Math.floor
                nil %s == null
                label
                goto
                pc int _pc = %d;
                tern %s ? %s : %s
                print System.out.println(%s);
                wrap 1""", """
                class Program {
                    static java.io.BufferedReader _stdin = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));

                    static void _fail(String m) {
                        System.out.flush();
                        System.err.println("error: " + m);
                        System.exit(1);
                    }

                    /** A number as text: up to 6 decimals, no trailing zeros. */
                    static String _t(double n) {
                        return String.format(java.util.Locale.ROOT, "%.6f", n + 0.0).replaceAll("0+$", "").replaceAll("\\\\.$", "");
                    }

                    static double _wait(double ms) {
                        try {
                            Thread.sleep((long) ms);
                        } catch (InterruptedException e) {
                        }
                        return 0;
                    }

                    static String _line() {
                        try {
                            String s = _stdin.readLine();
                            if (s != null) return s;
                        } catch (java.io.IOException e) {
                        }
                        System.exit(0);
                        return null;
                    }

                """, """
                    static double _n(Object v) {
                        if (v instanceof String) _fail("text used as a number");
                        return (Double) v;
                    }

                    static double _nz(double d) {
                        if (d == 0) _fail("division by zero");
                        return d;
                    }

                    static String _t(Object v) {
                        return v instanceof String ? (String) v : _t((double) (Double) v);
                    }

                    static Object _add(Object a, Object b) {
                        if (a instanceof String || b instanceof String) return _t(a) + _t(b);
                        return (Double) a + (Double) b;
                    }

                    static boolean _eq(Object a, Object b) {
                        return a.equals(b);
                    }

                    static Object _in() {
                        String s = _line();
                        try {
                            return Double.parseDouble(s);
                        } catch (NumberFormatException e) {
                            return s;
                        }
                    }

                """, """
                    static double _in() {
                        return Double.parseDouble(_line().trim());
                    }

                """);
        define(Lang.KOTLIN, Lang.JAVA, """
                T Any Double
                glob var %1$s: %2$s = 0.0
                obj var %1$s: %2$s? = null
                cls class %s
                field var %1$s: %2$s = 0.0
                meth fun %2$s(%3$s): Int
                param %1$s: %2$s
                pcopy var %1$s = %1$s
                new %s()
                ref %s!!
                main fun main()
                end exitProcess(0)
                dead return 0
                ret return %d
                semi
                od } while (%s)
                sw when (%s)
                case %d -> {
                dflt else -> {
                cclose }
                brk
                b2n (if (%s) 1.0 else 0.0)
                pc var _pc = %d
                tern if (%s) %s else %s
                print println(%s)
                wrap
                dollar 1""", """
                import kotlin.system.exitProcess

                fun _fail(m: String): Nothing {
                    System.out.flush()
                    System.err.println("error: " + m)
                    exitProcess(1)
                }

                /** A number as text: up to 6 decimals, no trailing zeros. */
                fun _f(n: Double) = String.format(java.util.Locale.ROOT, "%.6f", n + 0.0).trimEnd('0').trimEnd('.')

                fun _wait(ms: Double): Double {
                    Thread.sleep(ms.toLong())
                    return 0.0
                }

                fun _line() = readLine() ?: exitProcess(0)
                """, """
                fun _n(v: Any) = if (v is Double) v else _fail("text used as a number")
                fun _nz(d: Double) = if (d == 0.0) _fail("division by zero") else d
                fun _t(v: Any): String = if (v is Double) _f(v) else v as String
                fun _add(a: Any, b: Any): Any = if (a is Double && b is Double) a + b else _t(a) + _t(b)
                fun _eq(a: Any, b: Any) = a == b
                fun _in(): Any = _line().let { it.toDoubleOrNull() ?: it }

                """, """
                fun _t(n: Double) = _f(n)
                fun _in() = _line().trim().toDouble()

                """);
        define(Lang.PYTHON, Lang.JAVA, """
                T
                py 1
                glob %1$s = 0.0
                obj %1$s = None
                cls class %s
                cend
                field %1$s = 0.0
                meth def %2$s(self%4$s)
                param %1$s
                new %s()
                self self
                main
                end sys.exit(0)
                dead
                ret return %d
                semi
                }
                if if %s
                if1 if %s: %s
                while while %s
                true True
                do while True
                od if %s: break
                case elif _r == %d:
                dflt else:
                brk
                ! not
                and and
                or or
                b2n float(%s)
                mod math.fmod(%s, %s)
                fn abs math.sqrt math.floor
                nil %s is None
                pc _pc = %d
                tern %2$s if %1$s else %3$s
                print print(%s)
                wrap""", """
                import math, sys, time


                def _fail(m):
                    sys.stdout.flush()
                    sys.exit("error: " + m)


                def _f(n):
                    \"""A number as text: up to 6 decimals, no trailing zeros.\"""
                    return ("%.6f" % (n + 0.0)).rstrip("0").rstrip(".")


                def _wait(ms):
                    time.sleep(ms / 1000)
                    return 0.0


                def _in():
                    try:
                        s = input()
                    except EOFError:
                        sys.exit(0)
                    try:
                        return float(s)
                    except ValueError:
                        return s

                """, """

                def _n(v):
                    if isinstance(v, str):
                        _fail("text used as a number")
                    return v


                def _nz(d):
                    if d == 0:
                        _fail("division by zero")
                    return d


                def _t(v):
                    return v if isinstance(v, str) else _f(v)


                def _add(a, b):
                    if isinstance(a, str) or isinstance(b, str):
                        return _t(a) + _t(b)
                    return a + b


                def _eq(a, b):
                    return isinstance(a, str) == isinstance(b, str) and a == b


                """, """
                _t = _f


                """);
    }
}
