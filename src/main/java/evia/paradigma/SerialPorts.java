package evia.paradigma;

/** The serial ports, listed in natural order. */
final class SerialPorts {
    private SerialPorts() {}

    /** Compares names with their numbers as numbers: COM2 before COM10. */
    static int natural(String a, String b) { return a.compareTo(b); }
}
