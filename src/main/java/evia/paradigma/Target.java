package evia.paradigma;

/** What Generate Code makes: the language, the flow style and the value model. */
record Target(Lang lang, Flow flow, Values values) {
    static final Target DEFAULT = new Target(Lang.C, Flow.STRUCTURED, Values.SAFE);

    /** The languages, in menu order. */
    enum Lang {
        C("C", "this computer, gcc", "c"),
        CPP98("C++98", "this computer, g++", "cpp"),
        PYTHON("Python", "this computer, python3", "py"),
        JAVA("Java", "this computer, JDK", "java"),
        KOTLIN("Kotlin", "this computer, kotlinc", "kt"),
        ANDROID("Android", "phone app in Kotlin", "kt"),
        ARDUINO("Arduino", "Arduino, ESP32 and STM32 boards", "ino"),
        AVR("AVR C", "bare-metal ATmega, avr-gcc", "c"),
        PIC32("PIC32 C", "XC32 and MPLAB IPE", "c"),
        STM32("STM32 C", "bare-metal Nucleo, arm-none-eabi-gcc", "c"),
        SYSTEMVERILOG("SystemVerilog", "FPGA boards", "sv");

        final String display, note;
        private final String tag;

        Lang(String display, String note, String tag) {
            this.display = display;
            this.note = note;
            this.tag = tag;
        }

        /** The file extension of the generated code. */
        String tag() { return tag; }

        /** The board languages, whose code runs on a board rather than on a computer or phone. */
        boolean embedded() { return ordinal() >= ARDUINO.ordinal(); }

        boolean fpga() { return this == SYSTEMVERILOG; }
    }

    enum Flow {
        STRUCTURED("Structured"), JUMPS("Jumps");

        final String display;

        Flow(String display) { this.display = display; }
    }

    enum Values {
        SAFE("Safe"), FAST("Fast");

        final String display;

        Values(String display) { this.display = display; }
    }

    Target withLang(Lang l) { return new Target(l, flow, values); }

    Target withFlow(Flow f) { return new Target(lang, f, values); }

    Target withValues(Values v) { return new Target(lang, flow, v); }

    boolean embedded() { return lang.embedded(); }

    /** "C (structured flow, safe values)"; board languages always use fast values. */
    String describe() {
        if (lang.fpga()) return lang.display;
        return lang.display + " (" + flow.display.toLowerCase() + " flow"
                + (embedded() ? "" : ", " + values.display.toLowerCase() + " values") + ")";
    }

    /** The text form kept in project files and settings: "C STRUCTURED SAFE". */
    String text() { return lang.name() + " " + flow.name() + " " + values.name(); }

    /** Reads {@link #text()} back; anything it cannot read gives the default. */
    static Target parse(String s) {
        try {
            var p = s.trim().split("\\s+");
            return new Target(Lang.valueOf(p[0]), Flow.valueOf(p[1]), Values.valueOf(p[2]));
        } catch (RuntimeException e) {
            return DEFAULT;
        }
    }
}
