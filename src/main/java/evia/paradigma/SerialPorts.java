package evia.paradigma;

import java.util.Arrays;
import java.util.List;

import com.fazecast.jSerialComm.SerialPort;

/** The serial ports, listed in natural order. */
final class SerialPorts {
    private SerialPorts() {}

    /** The serial ports of this computer: device paths, or COM names on Windows. */
    static List<String> names() {
        return Arrays.stream(SerialPort.getCommPorts())
                .map(p -> ExternalEditor.WINDOWS ? p.getSystemPortName() : p.getSystemPortPath())
                .sorted(SerialPorts::natural).toList();
    }

    /** Compares names with their runs of digits as numbers: COM2 before COM10, v6.5 before v6.20. */
    static int natural(String a, String b) {
        int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            char c = a.charAt(i), d = b.charAt(j);
            if (Character.isDigit(c) && Character.isDigit(d)) {
                int i2 = i, j2 = j;
                while (i2 < a.length() && Character.isDigit(a.charAt(i2))) i2++;
                while (j2 < b.length() && Character.isDigit(b.charAt(j2))) j2++;
                var x = new java.math.BigInteger(a.substring(i, i2));
                var y = new java.math.BigInteger(b.substring(j, j2));
                int r = x.compareTo(y);
                if (r != 0) return r;
                i = i2;
                j = j2;
            } else {
                if (c != d) return Character.compare(c, d);
                i++;
                j++;
            }
        }
        return Integer.compare(a.length() - i, b.length() - j);
    }
}
