/*
 * Checks editing on a FlowCanvas that is the main chart of its Library: grouping a selection into
 * a method, call ports following the called method's exits, and which methods and classes
 * ClassEditor may delete. Both group and the delete calls return null when they succeed and
 * non-null when they refuse, so each test asserts both outcomes. Each test builds its own chart
 * through addBlock and connect.
 */
package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class CanvasTest {
    final Library lib = new Library();
    final FlowCanvas main = new FlowCanvas(lib, null);

    {
        lib.main = main;
    }

    @Test
    void groupingEntersAtEnterAndLeavesThroughOneExitPerPlace() {
        var start = main.addBlock(BlockType.START, 0, 0);
        var in = main.addBlock(BlockType.INPUT, "x", null, 0, 100);
        var small = main.addBlock(BlockType.IF, "x < 3", null, 0, 200);
        var big = main.addBlock(BlockType.IF, "x > 9", null, 200, 200);
        var print = main.addBlock(BlockType.PRINT, "x", null, 0, 300);
        var end = main.addBlock(BlockType.END, 200, 300);
        main.connect(start, 0, in);
        main.connect(in, 0, small);
        main.connect(small, 0, print);
        main.connect(small, 1, big);
        main.connect(big, 0, print);
        main.connect(big, 1, end);
        main.connect(print, 0, in);
        // print and end are entered from two places.
        main.selection.addAll(List.of(print, end));
        // A non-null result means the grouping was refused, and no class was added to the library.
        assertNotNull(main.group());
        assertEquals(List.of(), lib.defs());

        main.selection.clear();
        main.selection.addAll(List.of(in, small, big));
        // Grouping in, small and big succeeds; the three are replaced by one call block, appended
        // last to the chart and wired after start.
        assertNull(main.group());
        var call = start.next(0);
        assertEquals(List.of(start, print, end, call), main.getBlocks());
        // print's way back into the loop now leads to the call, and the call's first port goes to
        // print, its second to end.
        assertSame(call, print.next(0));
        assertSame(print, call.next(0));
        assertSame(end, call.next(1));
        // Inside the new method, enter leads to the copy of in, and that to the copy of small.
        var small2 = call.method().enter().next(0).next(0);
        var big2 = small2.next(1);
        // Both old routes to print share the first exit, "next", while the route to end gets its
        // own exit, "next2".
        assertSame(small2.next(0), big2.next(0));
        assertEquals("next", big2.next(0).getCode());
        assertEquals("next2", big2.next(1).getCode());
    }

    @Test
    void callPortsFollowTheExitsOfTheMethod() {
        var run = lib.create("Counter").method("run");
        var call = main.addBlock(BlockType.CALL, "", run.cls, 0, 0);
        var after = main.addBlock(BlockType.END, 0, 100);
        main.connect(call, 0, after);
        run.body.addBlock(BlockType.EXIT, "err", null, 300, 260);
        // Adding an EXIT block to the method's body adds a port to every call of it.
        assertEquals(List.of("next", "err"), call.ports());
        // Renaming the body's first exit renames port 0, and the connection on that port stays.
        run.body.setCode(run.body.getBlocks().get(1), "done");
        assertEquals(List.of("done", "err"), call.ports());
        assertSame(after, call.next(0));
    }

    @Test
    void calledMethodsAndClassesCannotBeDeleted() {
        var d = lib.create("Counter");
        var inc = lib.newMethod(d, "inc", List.of());
        var call = main.addBlock(BlockType.CALL, "", d, 0, 0);
        var editor = new ClassEditor(lib, d);
        // With a call on the chart, run and the class are refused, while the uncalled inc can go.
        assertNotNull(editor.deleteMethod(d.method("run")));
        assertNotNull(editor.deleteClass());
        assertNull(editor.deleteMethod(inc));
        // The last method stays, even when not called.
        main.remove(call);
        // Once the call is removed, run is still refused as the class's last method, but the class
        // itself can be deleted.
        assertNotNull(editor.deleteMethod(d.method("run")));
        assertNull(editor.deleteClass());
        assertEquals(List.of(), lib.defs());
        editor.dispose();
    }
}
