import org.junit.Assert._
import org.junit.Test

class CGPTest {
  val twoArgs = List(new CGPFunction(x => x(0) + x(1), 2), new CGPFunction(x => x(0) * x(1), 2))

  // Node i sits in column i / rows and may only read the columnsBack columns before its own,
  // the inputs counting as the addresses below the first column.
  def assertFeedForward(cgp: CGP): Unit = {
    for ((node, i) <- cgp.nodes.zipWithIndex; address <- node.inputs) {
      val max = cgp.inputs + (i / cgp.rows) * cgp.rows - 1
      assertTrue(s"node $i reads $address", address <= max && address >= math.max(0, max - cgp.rows * cgp.columnsBack + 1))
    }
    assertTrue(cgp.outputNodes.forall(_ < cgp.inputs + cgp.rows * cgp.columns))
  }

  @Test def connectionsStayWithinColumnsBack(): Unit = {
    val parent = new CGP(2, 3, 2, 3, 20, twoArgs, List(0, 1))
    parent.initRandom()
    assertFeedForward(parent)
    for (rate <- List(0.5, 1.0)) {
      val child = new CGP(parent)
      child.initFromOther(parent, rate)
      assertFeedForward(child)
    }
  }

  @Test def onlyNodesReachableFromOutputsAreActiveAndEvaluated(): Unit = {
    val failing = new CGPFunction(x => throw new IllegalStateException("inactive node evaluated"), 2)
    // node 2 = in0 + in1, node 3 fails, node 4 = node2 * in1 (unused), node 5 = node2 + node2
    val cgp = new CGP(2, 1, 4, 1, 4, twoArgs :+ failing, List(0, 1, 2), List(0, 2, 0, 1, 2, 2, 0, 1, 1, 2, 2, 1, 0, 2, 2, 2), List(5))
    assertEquals(List(true, false, false, true), cgp.activeNodes.toList)
    assertEquals(2, cgp.activeNodeCount)
    assertEquals(List(10.0), cgp.evaluate(List(2, 3)))
  }

  @Test def testDriverShowsBothCGPsAndTheirOutputs(): Unit = {
    val out = new java.io.ByteArrayOutputStream
    Console.withOut(out)(TestDriver.main(Array()))
    val lines = out.toString.split("\n").toList
    assertEquals(2, lines.count(_ == "CGP:"))
    assertEquals(200, lines.count(_.startsWith("Node #")))
    assertEquals(200, lines.count(l => l == "true" || l == "false"))
    assertTrue(lines.takeRight(4).forall(_.matches("List\\(-?[0-9.E-]+\\)")))
  }
}
