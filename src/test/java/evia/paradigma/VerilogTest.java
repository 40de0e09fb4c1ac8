/*
 * Turns FPGA examples into SystemVerilog and runs them in Icarus Verilog with a small testbench.
 * The testbench decodes the design's UART output and prints the LED value after each newline, and
 * the drive text can feed bytes in. The tests need iverilog and vvp on the path.
 */
package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VerilogTest {
    @TempDir
    Path dir;

    /** The UART output of an example, with the LEDs after each newline; drive may send(byte) to rx. */
    String simulate(String example, Board board, String drive) throws Exception {
        Files.writeString(dir.resolve("top.sv"), Verilog.generate(RunTest.example(example), board).code());
        // With CLK_HZ 1000 and BAUD 100 one bit takes 10 clocks, which is 20 time units at a clock
        // period of 2. The reader waits 30 units after the start edge, which is 20 for the start
        // bit plus 10 to sample the middle of bit 0. send drives a start bit, eight bits with the
        // lowest first, and a stop bit.
        Files.writeString(dir.resolve("tb.sv"), """
                module tb;
                logic clk = 0, rx = 1, tx; logic [3:0] led, sw = 0, btn = 0;
                top #(.CLK_HZ(1000), .BAUD(100)) dut(.clk, .uart_rx(rx), .sw, .btn, .uart_tx(tx), .led);
                always #1 clk = !clk;
                always @(negedge tx) begin : rd
                  logic [7:0] c; #30;
                  for (int i = 0; i < 8; i++) begin c[i] = tx; #20; end
                  $write("%c", c); if (c == 10) $write("led=%0d\\n", led);
                end
                task send(input logic [7:0] c); rx = 0; #20; for (int i = 0; i < 8; i++) begin rx = c[i]; #20; end rx = 1; #20; endtask
                initial begin """ + drive + " #12000 $finish; end\nendmodule\n");
        // -g2012 enables the SystemVerilog features the generated code and the testbench use.
        var p = new ProcessBuilder("sh", "-c", "iverilog -g2012 -o s top.sv tb.sv && vvp -n s").directory(dir.toFile()).redirectErrorStream(true).start();
        var out = new String(p.getInputStream().readAllBytes());
        // The combined compiler and simulator output becomes the failure message if either step
        // fails.
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void fpgaExamplesRunInSimulation() throws Exception {
        for (var ex : MainFrame.FPGA_EXAMPLES)
            for (var b : new Board[] {Board.ARTY_A7, Board.GATEMATE}) simulate(ex[0], b, "");
        // The counter prints each count, and the LEDs show the same value after each newline.
        assertTrue(simulate("fpga/counter.evia", Board.ARTY_A7, "").startsWith("count 0\nled=0\ncount 1\nled=1\ncount 2\nled=2\n"));
        // After "hello" the bytes o and k sent at time 2000 echo back, and with no newline after
        // them no led line follows.
        assertEquals("hello\nled=0\nok", simulate("fpga/uart_hello.evia", Board.ARTY_A7, "#2000 send(\"o\"); send(\"k\");"));
    }
}
