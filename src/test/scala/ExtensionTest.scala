/*
 * Runs CartesianGeneticProgramExtension's primitives by name through the stub HostPrimitiveManager
 * as one of two turtles, then checks their results and the extension's brain map, function list,
 * output capping, export and import. Brains are keyed by a turtle's who number and an index, and
 * the plain primitives use index 0. JUnit makes a new test object for each test, so every test
 * starts from a freshly loaded extension with no brains.
 */
import org.junit.Assert._
import org.junit.Test
import org.nlogo.api._
import org.nlogo.core.LogoList

class ExtensionTest {
  val extension = new CartesianGeneticProgramExtension
  val manager = new HostPrimitiveManager
  extension.runOnce(new ExtensionManager {})
  extension.load(manager)
  val first = new HostTurtle(0)
  val second = new HostTurtle(1)

  // Two inputs, one output, columns-back 2, one row, three columns, functions [0 1] (multiply,
  // add): node 2 = in0 + in1, node 3 = node2 * node2 (the output), node 4 = node2 + node3 unused.
  val known = List(List(2, 1, 2, 1, 3), List(0, 1), List(1, 2, 0, 1, 0, 2, 2, 2, 1, 2, 2, 3), List(3))

  /**
   * Values pass through ScalaConversions, so Ints arrive as Doubles and Scala Lists as LogoLists;
   * a command gives back null.
   */
  def run(name: String, turtle: Turtle, values: Any*): AnyRef = manager.run(name, turtle, values: _*)
  /**
   * Comparing this LogoList of Doubles with Lists of Ints works because Scala's == counts a boxed
   * 2 and 2.0 as equal.
   */
  def brainList(turtle: Turtle, index: Int): LogoList = run("get-brain-as-list-n", turtle, index).asInstanceOf[LogoList]

  @Test def randomBrainWithAndWithoutFunctions(): Unit = {
    run("random-brain", first, 2, 1, 3, 2, 6)
    run("random-brain-n", first, 1, 3, 2, 1, 4, 5, List(1, 3))
    // The first entry echoes the five settings in the order given, and the second is the function
    // list, which is [0 1 2 3 4] when none is passed.
    assertEquals(List(List(2, 1, 3, 2, 6), List(0, 1, 2, 3, 4)), brainList(first, 0).take(2))
    assertEquals(List(List(3, 2, 1, 4, 5), List(1, 3)), brainList(first, 1).take(2))
  }

  @Test def evaluateCapsOutputs(): Unit = {
    run("brain-from-list", first, known)
    run("brain-from-list-n", first, 2, known)
    assertEquals(List(49.0), run("evaluate", first, List(3, 4)))
    // (1000 + 1000) squared is 4e6, which is capped to 1e6.
    assertEquals(List(1e6), run("evaluate-n", first, 2, List(1000, 1000)))
    // The XOR functions 19 and 20 as a brain's two outputs: 0 is not above zero and 5 is.
    run("brain-from-list-n", first, 3, List(List(2, 2, 2, 1, 2), List(19, 20), List(0, 2, 0, 1, 1, 2, 0, 1), List(2, 3)))
    assertEquals(List(1.0, 1.0), run("evaluate-n", first, 3, List(0, 5)))
  }

  @Test def activeNodesCountsReachableNodes(): Unit = {
    run("brain-from-list", first, known)
    run("brain-from-list-n", first, 1, known)
    // Nodes 2 and 3 feed the output and node 4 does not, so the count is 2.
    assertEquals(2.0, run("active-nodes", first))
    assertEquals(2.0, run("active-nodes-n", first, 1))
  }

  @Test def clearBrainRemovesOnlyThatBrain(): Unit = {
    run("brain-from-list", first, known)
    run("brain-from-list-n", first, 1, known)
    run("clear-brain", first)
    assertEquals(Set((0L, 1)), extension.turtlesToCGPs.keySet)
    run("clear-brain-n", first, 1)
    assertTrue(extension.turtlesToCGPs.isEmpty)
  }

  @Test def brainFromParentCopiesAtRateZeroAndParentKeepsItsBrain(): Unit = {
    run("random-brain", first, 2, 2, 3, 3, 8)
    run("random-brain-n", first, 1, 2, 2, 3, 3, 8)
    val parentBrain = brainList(first, 0)
    run("brain-from-parent", second, first, 0)
    // The asserts show that the first number is the parent's brain index and the second is the
    // index the copy goes to.
    run("brain-from-parent-n", second, 1, 2, first, 0)
    assertEquals(parentBrain, brainList(second, 0))
    assertEquals(brainList(first, 1), brainList(second, 2))
    assertEquals(parentBrain, brainList(first, 0))
  }

  @Test def brainFromListEvaluatesAsTheOriginal(): Unit = {
    run("random-brain", first, 3, 2, 2, 4, 10)
    run("brain-from-list", second, run("get-brain-as-list", first))
    for (inputs <- List(List(1, 2, 3), List(-4, 0.5, 7)))
      assertEquals(run("evaluate", first, inputs), run("evaluate", second, inputs))
  }

  @Test def showFunctionsListsEachFunction(): Unit = {
    val lines = run("show-functions", first).toString.split("\n")
    assertEquals(21, lines.length)
    assertEquals("Func: 6 Subtraction Div 2, Arity: 2, Yields: (x0 - x1) / 2.0", lines(6))
    assertEquals("Func: 13 Invert Sign, Arity: 1, Yields: x0 * -1.0", lines(13))
  }

  @Test def clearAllDropsBrainsAndRestoresDefaultFunctions(): Unit = {
    run("brain-from-list", first, known)
    extension.funcs = List(2)
    extension.clearAll()
    assertTrue(extension.turtlesToCGPs.isEmpty)
    assertEquals(List(0, 1, 2, 3, 4), extension.funcs)
  }

  @Test def exportedBrainsImportIntoAFreshExtension(): Unit = {
    run("random-brain", first, 2, 1, 2, 2, 5, List(0, 2, 3))
    run("brain-from-list-n", second, 3, known)
    val fresh = new CartesianGeneticProgramExtension
    // The export string goes in as a single line with a single cell.
    fresh.importWorld(java.util.Collections.singletonList(Array(extension.exportWorld().toString)), null, null)
    assertEquals(extension.turtlesToCGPs.keys.toList, fresh.turtlesToCGPs.keys.toList)
    for (((who, index), brain) <- extension.turtlesToCGPs)
      assertEquals(brain.toString, fresh.turtlesToCGPs((who, index)).toString)
  }

  @Test def importReadsOlderEntriesAndSkipsOthers(): Unit = {
    val brain = "2-1-2-1-3-3-2-1-0-1-2-0-2-2-2-1-2-3"
    // Entries are split on |. who:index:brain lands at that index and who:brain lands at index 0,
    // while the two malformed entries are skipped.
    extension.importWorld(java.util.Collections.singletonList(Array("5:1:" + brain + "|7:" + brain + "|1:2:3:4:5|junk")), null, null)
    assertEquals(Set((5L, 1), (7L, 0)), extension.turtlesToCGPs.keySet)
    assertEquals(List(49.0), extension.turtlesToCGPs((7L, 0)).evaluate(List(3, 4)))
    // A brain read from this form gets the default function list.
    assertEquals(List(0, 1, 2, 3, 4), extension.turtlesToCGPs((5L, 1)).funcList)
  }

  @Test def capOutputsClampsMagnitudeAndKeepsSign(): Unit = {
    // Magnitudes under 1e-7 rise to 1e-7 and those over 1e6 fall to 1e6, keeping their sign; zero
    // and values in range are unchanged.
    val cases = List(3e-9 -> 1e-7, -3e-9 -> -1e-7, 2e7 -> 1e6, -2e7 -> -1e6, 0.0 -> 0.0, -0.5 -> -0.5)
    for ((in, out) <- cases) assertEquals(out, extension.capOutputs(in), 0.0)
    assertTrue(extension.capOutputs(Double.NaN).isNaN)
  }

  @Test def protectedDivisionByZeroYieldsZero(): Unit = {
    // Function 3 divides its first argument by its second and gives 0 when the divisor is zero.
    assertEquals(0.0, extension.funcLib(3).theFunction(List(5, 0)), 0.0)
    assertEquals(2.5, extension.funcLib(3).theFunction(List(5, 2)), 0.0)
  }
}
