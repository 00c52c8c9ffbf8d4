/*
 * Evolves 100 CGP programs toward a fixed fifth-degree polynomial and stops only when the best
 * summed error reaches exactly zero. Each generation scores every program by absolute error over
 * 100 fresh random points in [-10, 10). One pass then finds the two lowest scores, and the whole
 * population is rebuilt: slots 0–69 from the best program and 70–99 from the runner-up, each
 * through initFromOther with rate 0.05.
 */
import scala.math._
import scala.util.Random

object PolynomialApproximate {

  def main(args: Array[String]) {

    // Division yields 0 for a zero divisor, and the last primitive is the arity-0 constant 1.
    val funcs = List(
      new CGPFunction({x => x(0) * x(1)}, 2),
      new CGPFunction({x => x(0) + x(1)}, 2),
      new CGPFunction({x => x(0) - x(1)}, 2),
      new CGPFunction({x => if (x(1) == 0) 0 else x(0) / x(1)}, 2),
      new CGPFunction({x => 1}, 0)
    )
    val CGPs = new Array[CGP](100)
    val scores = new Array[Double](100)
    for (i <- 0 until 100) {
      CGPs(i) = new CGP(1, 1, 4, 5, 20, funcs, List(0,1,2,3,4))
      CGPs(i).initRandom()
    }

    // Target curve, e.g. truth(1) = 7 - 33 + 10 + 71 = 55.
    def truth(x: Double) = 7*pow(x, 5) - 33*pow(x, 3) + 10* pow(x, 2) + 71

    var minScore = 1000.0
    var generation = 0
    val random = new Random(System.nanoTime())
    while (minScore > 0) {
      generation += 1

      // Scores accumulate with +=, so each generation must start from zero.
      for (i <- 0 until 100) scores(i) = 0

      for (x <- 0 until 100) {
        val points = (0 until 100).map({i => random.nextDouble() * 20 - 10}).toList
        for (p <- points) {
          val result = CGPs(x).evaluate(List(p))(0)
          scores(x) += (result - truth(p)).abs
        }
      }

      // On a tie, index 0 becomes the best.
      var firstIdx = if (scores(0) <= scores(1)) 0 else 1
      var secondIdx = if (scores(0) > scores(1)) 0 else 1
      var firstScore = if (scores(0) <= scores(1)) scores(0) else scores(1)
      var secondScore = if (scores(0) > scores(1)) scores(0) else scores(1)

      for (x <- 2 until 100) {
        if (scores(x) < firstScore) {
          secondIdx = firstIdx
          secondScore = firstScore
          firstScore = scores(x)
          firstIdx = x
        }
        else if (scores(x) < secondScore) {
          secondIdx = x
          secondScore = scores(x)
        }
      }

      minScore = firstScore
      if (generation % 1 == 0) println("Generation " + generation + " Min-score: " + firstScore)

      // Clone best CGPs
      val firstCGP = CGPs(firstIdx)
      val secondCGP = CGPs(secondIdx)
      for (x <- 0 until 70) {
        CGPs(x) = new CGP(firstCGP)
        CGPs(x).initFromOther(firstCGP, 0.05)
      }
      for (x <- 70 until 100) {
        CGPs(x) = new CGP(secondCGP)
        CGPs(x).initFromOther(secondCGP, 0.05)
      }

    }
  }
}
