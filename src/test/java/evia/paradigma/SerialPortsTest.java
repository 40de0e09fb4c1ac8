/*
 * Checks that SerialPorts.natural orders names with runs of digits by their numeric value.
 */
package evia.paradigma;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SerialPortsTest {
    @Test
    void numbersInNamesCountAsNumbers() {
        var names = new ArrayList<>(List.of("COM10", "v6.20", "COM2", "v6.5", "COM1"));
        // COM2 comes before COM10, and v6.5 before v6.20, because 2 < 10 and 5 < 20 as numbers.
        names.sort(SerialPorts::natural);
        assertEquals(List.of("COM1", "COM2", "COM10", "v6.5", "v6.20"), names);
    }
}
