/**
 * Builds a random CGP from multiply and add primitives and derives a second one through
 * initFromOther at rate 0.1. It then prints both structures and their evaluations at inputs 1 and
 * 10 for side-by-side comparison.
 */
object TestDriver {
  def main(args: Array[String]) {
    val functions = List(new CGPFunction({x => x(0) * x(1)}, 2),
      new CGPFunction({x => x(0) + x(1)}, 2))

    val aCGP = new CGP( 1, // Inputs
                  1, // Outputs
                  5, // Columns-back
                  10, // Rows
                  10, // Columns
                  functions, // Primitives
                  List( 0, 1) )
    aCGP.initRandom()

    // Mutate aCGP slightly
    val bCGP = new CGP(aCGP)
    bCGP.initFromOther(aCGP, 0.1)

    def showCGP(someCGP: CGP): Unit = {
      println("CGP:")
      // Node labels start at 3, while output labels below start at 0.
      var c = 3;
      for (node <- someCGP.nodes) {
	print("Node #" + c + ": ")
	print("inputs: " + node.inputs)
	print(", function: " + node.function)
	println(", arity: " + node.arity)
	c += 1
      }
      c = 0;
      for (output <- someCGP.outputNodes) {
	println("Output #" + c + ": " + output)
	c += 1
      }

      for (n <- someCGP.activeNodes) {
	println(n)
      }
    }
    showCGP(aCGP)
    showCGP(bCGP)

    // Each evaluate result is a list, printed whole.
    println(aCGP.evaluate(List(1)))
    println(bCGP.evaluate(List(1)))
    println(aCGP.evaluate(List(10)))
    println(bCGP.evaluate(List(10)))

  }
}
