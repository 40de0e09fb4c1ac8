package evia.paradigma;

import java.nio.file.Path;
import java.util.StringJoiner;

/** The tools the build commands run: their default commands, placeholders and download pages. */
final class Toolchains {
    private Toolchains() {}

    /** The command a language builds and runs or uploads with, until Settings changes it; only the
     *  FPGA flow depends on the board. The commands run in the code file's folder. */
    static String defaultCommand(Target.Lang lang) {
        return switch (lang) {
            case C -> "gcc -O2 -o {name} {file} -lm && ./{name}";
            case CPP98 -> "g++ -std=c++98 -O2 -o {name} {file} && ./{name}";
            case PYTHON -> "python3 -u {file}";
            case JAVA -> "java {file}";
            case KOTLIN -> "kotlinc -nowarn {file} -include-runtime -d {name}.jar && java -jar {name}.jar";
            case ANDROID -> "gradle assembleDebug && adb install -r app/build/outputs/apk/debug/app-debug.apk";
            case ARDUINO -> "arduino-cli compile --fqbn {fqbn} {dir} && arduino-cli upload -p {port} --fqbn {fqbn} {dir}";
            case AVR -> "avr-gcc -mmcu={mcu} -DF_CPU={clock}UL -Os -o {name}.elf {file} && avr-objcopy -O ihex -R .eeprom {name}.elf {hex} && avrdude -p {mcu} -c arduino -P {port} -D -U flash:w:{hex}:i";
            // A bare ipecmd programs with the programmer chosen in the PIC32 settings (see fill).
            case PIC32 -> "xc32-gcc -mprocessor={chip} -O1 -o {name}.elf {file} && xc32-bin2hex {name}.elf && ipecmd";
            // The vectors at the start of flash, variables in RAM.
            case STM32 -> "arm-none-eabi-gcc -mcpu=cortex-m4 -mthumb -O2 -nostartfiles -Wl,--section-start=.vectors=0x8000000,-Ttext=0x8000200,-Tbss=0x20000000 -o {name}.elf {file} -lm && arm-none-eabi-objcopy -O binary {name}.elf {name}.bin && st-flash write {name}.bin 0x8000000";
            case SYSTEMVERILOG -> Settings.board(lang) == Board.GATEMATE
                    ? "yosys -q -p 'synth_gatemate -vlog {name}_syn.v' {file} && p_r -i {name}_syn.v -ccf {name}.ccf -o {name} && openFPGALoader -b gatemate_evb_jtag {name}_00.cfg"
                    : "echo \"read_verilog -sv {name}.sv; read_xdc {name}.xdc; synth_design -top top -part {chip}; opt_design; place_design; route_design; write_bitstream -force {name}.bit\" > {name}.tcl"
                    + " && vivado -mode batch -nojournal -nolog -source {name}.tcl && openFPGALoader -b arty_a7_35t {name}.bit";
        };
    }

    /** The command with its placeholders filled for a code file. */
    static String fill(String cmd, Path file, Target.Lang lang) {
        var b = Settings.board(lang);
        file = file.toAbsolutePath();
        var dir = file.getParent();
        var n = file.getFileName().toString();
        var name = n.contains(".") ? n.substring(0, n.lastIndexOf('.')) : n;
        var chip = b == null ? "" : b.chip;
        var out = new StringJoiner(" && ");
        for (var part : cmd.trim().split("\\s*&&\\s*")) {
            if (part.equals("ipecmd")) part = IpeInstaller.PRESETS[Settings.programmer()][1];
            part = part.replace("{file}", q(file)).replace("{name}", q(name)).replace("{dir}", q(dir))
                    .replace("{fqbn}", b == null ? "" : b.fqbn).replace("{mcu}", chip).replace("{chip}", chip)
                    .replace("{clock}", b == null ? "" : "" + b.clock)
                    .replace("{hex}", q(dir.resolve(name + ".hex"))).replace("{port}", Settings.port());
            out.add(IpeInstaller.resolve(part));
        }
        return out.toString();
    }

    /** Quoted for the shell when it holds a space (the projects folder does). */
    private static String q(Object s) {
        var t = s.toString();
        return t.contains(" ") ? "\"" + t + "\"" : t;
    }

    static void browse(String url) { HelpWindow.browse(null, url); }
}
