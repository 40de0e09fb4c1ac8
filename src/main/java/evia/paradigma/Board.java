package evia.paradigma;

/** The boards code can be made for, with what their generators and commands need. */
enum Board {
    UNO("Arduino Uno", "arduino:avr:uno", "atmega328p", 16_000_000, 13, 2, 14),
    NANO("Arduino Nano", "arduino:avr:nano", "atmega328p", 16_000_000, 13, 2, 14),
    MEGA("Arduino Mega 2560", "arduino:avr:mega", "atmega2560", 16_000_000, 13, 2, 54),
    ESP32("ESP32 DevKit", "esp32:esp32:esp32", "esp32", 240_000_000, 2, 0, 36),
    PIC32_ESK2("PIC32MX Ethernet Starter Kit II", "", "32MX795F512L", 80_000_000, 0, 6, 0),
    PIC32MX("PIC32MX250F128B (bare chip)", "", "32MX250F128B", 40_000_000, 0, 1, 0),
    NUCLEO_F401("STM32 Nucleo-F401RE", "STMicroelectronics:stm32:Nucleo_64:pnum=NUCLEO_F401RE",
            "STM32F401RE", 16_000_000, 5, 45, 0),
    ARTY_A7("Digilent Arty A7-35T (Artix-7)", "", "xc7a35ticsg324-1L", 100_000_000, 0, 16, 0),
    GATEMATE("GateMate A1 Evaluation Board", "", "CCGM1A1", 10_000_000, 0, 16, 0);

    final String display;
    /** The Arduino CLI board name, or empty. */
    final String fqbn;
    /** The microcontroller or FPGA part the tools are told. */
    final String chip;
    /** The CPU or FPGA clock in Hz. */
    final long clock;
    /** The pin numbers of the constants LED, BUTTON and A0 on this board. */
    final int led, button, a0;

    Board(String display, String fqbn, String chip, long clock, int led, int button, int a0) {
        this.display = display;
        this.fqbn = fqbn;
        this.chip = chip;
        this.clock = clock;
        this.led = led;
        this.button = button;
        this.a0 = a0;
    }

    boolean isArduinoAvr() { return this == UNO || this == NANO || this == MEGA; }

    boolean isEsp32() { return this == ESP32; }

    boolean isPic32() { return this == PIC32_ESK2 || this == PIC32MX; }

    boolean isStm32() { return this == NUCLEO_F401; }

    boolean isFpga() { return this == ARTY_A7 || this == GATEMATE; }

    /** Whether code in that language can be made for this board. */
    boolean suits(Target.Lang lang) {
        return switch (lang) {
            case ARDUINO -> isArduinoAvr() || isEsp32() || isStm32();
            case AVR -> isArduinoAvr();
            case PIC32 -> isPic32();
            case STM32 -> isStm32();
            case SYSTEMVERILOG -> isFpga();
            default -> false;
        };
    }
}
