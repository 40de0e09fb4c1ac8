package evia.paradigma;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import com.fazecast.jSerialComm.SerialPort;

/** The serial ports, listed in natural order. */
final class SerialPorts {
    private static final Pattern DIGITS = Pattern.compile("\\d+");

    private SerialPorts() {}

    /** The device paths of this computer's serial ports. */
    static List<String> names() {
        return Arrays.stream(SerialPort.getCommPorts()).map(SerialPort::getSystemPortPath).sorted(SerialPorts::natural).toList();
    }

    /** Compares names with their runs of digits as numbers: COM2 before COM10, v6.5 before v6.20. */
    static int natural(String a, String b) { return padded(a).compareTo(padded(b)); }

    /** The name with its runs of digits padded to 20 places, so text order is number order. */
    private static String padded(String s) {
        return DIGITS.matcher(s).replaceAll(m -> "0".repeat(Math.max(0, 20 - m.group().length())) + m.group());
    }
}
