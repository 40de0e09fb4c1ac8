package evia.paradigma;

import static evia.paradigma.BlockType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VerilogTest {
    @TempDir
    Path dir;

    static Library example(String name) throws Exception {
        var lib = new Library();
        lib.main = new FlowCanvas(lib, null);
        ProgramIO.load(lib, MainFrame.extractExample(name));
        return lib;
    }

    String run(String cmd) throws Exception {
        var p = new ProcessBuilder("sh", "-c", cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        var s = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), s);
        return s;
    }

    /** Simulates an example on the Arty board with a testbench that prints each UART byte and,
     *  after a newline, the LEDs; {@code drive} runs beside it (send puts a byte on rx). */
    String sim(String name, String drive) throws Exception {
        Files.writeString(dir.resolve("top.sv"), Verilog.generate(example(name), Board.ARTY_A7).code());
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
        return run("iverilog -g2012 -o s top.sv tb.sv && vvp -n s");
    }

    @Test
    void everyFpgaExampleCompilesForEveryBoard() throws Exception {
        for (var ex : MainFrame.FPGA_EXAMPLES)
            for (var b : new Board[] {Board.ARTY_A7, Board.GATEMATE}) {
                Files.writeString(dir.resolve("x.sv"), Verilog.generate(example(ex[0]), b).code());
                run("iverilog -g2012 -o x x.sv");
            }
        assertTrue(Verilog.constraints(Board.GATEMATE).contains("Net \"btn[0]\" Loc = "));
        assertTrue(Verilog.constraints(Board.ARTY_A7).contains("{PACKAGE_PIN E3 IOSTANDARD LVCMOS33} [get_ports {clk}]"));
    }

    @Test
    void counterShowsOnLedsAndUart() throws Exception {
        assertTrue(sim("fpga/counter.evia", "").startsWith("count 0\nled=0\ncount 1\nled=1\ncount 2\nled=2\ncount 3\nled=3\n"));
    }

    @Test
    void uartHelloEchoes() throws Exception {
        assertEquals("hello\nled=0\nok", sim("fpga/uart_hello.evia", "#2000 send(\"o\"); send(\"k\");"));
    }

    @Test
    void refusesWhatTheFpgaCannotDo() {
        var lib = new Library();
        lib.main = new FlowCanvas(lib, null);
        var s = lib.main.addBlock(START, 0, 0);
        var b = lib.main.addBlock(ASSIGN, "mqttPublish(\"t\", 1)", null, 0, 0);
        lib.main.connect(s, 0, b);
        var e = assertThrows(FlowException.class, () -> Verilog.generate(lib, Board.GATEMATE));
        assertEquals("mqttPublish is not available in SystemVerilog", e.getMessage());
        assertSame(b, e.block);
        b = lib.main.addBlock(CALL, "", lib.create("R"), 0, 0);
        lib.main.connect(s, 0, b);
        e = assertThrows(FlowException.class, () -> Verilog.generate(lib, Board.GATEMATE));
        assertEquals("a class is not available in SystemVerilog", e.getMessage());
        assertSame(b, e.block);
    }
}
