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

    /** Blocks in a row, each linked to the next; returns the blocks. */
    static Block[] row(FlowCanvas c, Object... typeCode) {
        var bs = new Block[typeCode.length / 2];
        for (int i = 0; i < bs.length; i++) {
            bs[i] = c.addBlock((BlockType) typeCode[2 * i], (String) typeCode[2 * i + 1], null, 0, i * 80);
            if (i > 0) c.connect(bs[i - 1], 0, bs[i]);
        }
        return bs;
    }

    /** Simulates the design with a testbench that prints each UART byte and, after a newline,
     *  the LEDs; {@code drive} runs beside it (e.g. sends bytes on rx with send). */
    String sim(Library lib, String drive) throws Exception {
        var r = Verilog.generate(lib, Board.ARTY_A7);
        Files.writeString(dir.resolve("top.sv"), r.code());
        Files.writeString(dir.resolve("tb.sv"), """
                module tb;
                logic clk = 0, rx = 1, tx; logic [3:0] led, sw = 5, btn = 1;
                top #(.CLK_HZ(1000), .BAUD(100)) dut(.clk, .uart_rx(rx), .sw, .btn, .uart_tx(tx), .led);
                always #1 clk = !clk;
                always @(negedge tx) begin : rd
                  logic [7:0] c; #30;
                  for (int i = 0; i < 8; i++) begin c[i] = tx; #20; end
                  $write("%c", c); if (c == 10) $write("led=%0d\\n", led);
                end
                task send(input logic [7:0] c); rx = 0; #20; for (int i = 0; i < 8; i++) begin rx = c[i]; #20; end rx = 1; #20; endtask
                initial begin """ + drive + " #12000 $finish; end\nendmodule\n");
        var p = new ProcessBuilder("sh", "-c", "iverilog -g2012 -o s top.sv tb.sv && vvp -n s")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        var s = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), s);
        return s;
    }

    @Test
    void counterShowsOnLedsAndUart() throws Exception {
        var lib = new Library();
        lib.main = new FlowCanvas(lib, null);
        var b = row(lib.main, START, "", ASSIGN, "n = 0",
                ASSIGN, "digitalWrite(LED, n % 2); digitalWrite(1, floor(n / 2) % 2); digitalWrite(2, floor(n / 4) % 2)",
                PRINT, "\"count\", n", ASSIGN, "wait(200); n = n + 1");
        lib.main.connect(b[4], 0, b[2]);
        assertTrue(sim(lib, "").startsWith("count 0\nled=0\ncount 1\nled=1\ncount 2\nled=2\ncount 3\nled=3\n"));
    }

    @Test
    void uartHelloEchoes() throws Exception {
        var lib = new Library();
        lib.main = new FlowCanvas(lib, null);
        var b = row(lib.main, START, "", PRINT, "\"Hello\"", ASSIGN, "c = uartRead()", IF, "c >= 0", ASSIGN, "uartWrite(c)");
        lib.main.connect(b[3], 1, b[2]);
        lib.main.connect(b[4], 0, b[2]);
        assertEquals("Hello\nled=0\nok", sim(lib, "#2000 send(\"o\"); send(\"k\");"));
    }

    @Test
    void refusesWhatTheFpgaCannotDo() {
        var lib = new Library();
        lib.main = new FlowCanvas(lib, null);
        var b = row(lib.main, START, "", ASSIGN, "mqttPublish(\"t\", 1)");
        var e = assertThrows(FlowException.class, () -> Verilog.generate(lib, Board.GATEMATE));
        assertEquals("mqttPublish is not available in SystemVerilog", e.getMessage());
        assertSame(b[1], e.block);
        lib.main.remove(b[1]);
        var d = lib.create("R");
        var body = d.method("run").body;
        var again = body.addBlock(CALL, "", d, 0, 0);
        body.connect(body.getBlocks().get(0), 0, again);
        lib.main.connect(b[0], 0, lib.main.addBlock(CALL, "", d, 0, 0));
        e = assertThrows(FlowException.class, () -> Verilog.generate(lib, Board.GATEMATE));
        assertEquals("recursion is not available in SystemVerilog", e.getMessage());
        assertSame(again, e.block);
    }
}
