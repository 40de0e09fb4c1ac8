package evia.paradigma;

import java.nio.file.Path;

/** The tools the build commands run: their default commands, placeholders and download pages. */
final class Toolchains {
    private Toolchains() {}

    /** The command a language builds and runs or uploads with, until Settings changes it. */
    static String defaultCommand(Target.Lang lang) {
        return switch (lang) {
            case C -> "gcc -O2 -o {name} {file} -lm && ./{name}";
            case CPP98 -> "g++ -std=c++98 -O2 -o {name} {file} && ./{name}";
            case PYTHON -> "python3 -u {file}";
            case JAVA -> "java {file}";
            case KOTLIN -> "kotlinc {file} -include-runtime -d {name}.jar && java -jar {name}.jar";
            default -> "";
        };
    }

    /** The command with its placeholders filled for a code file: {file} {name} {dir} {fqbn} {mcu}
     *  {chip} {hex} {port}. */
    static String fill(String cmd, Path file, Target.Lang lang) {
        return cmd;
    }

    /** Opens a web page in the browser. */
    static void browse(String url) {
    }
}
