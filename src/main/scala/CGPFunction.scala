/**
 * Arity defaults to 0, and the wrapped function reads its arguments from a list.
 */
class CGPFunction(val theFunction: List[Double] => Double, val arity: Int = 0, val description: String = "None") {
  /* This class defines a wrapper for real functions that can be used for CGP.
   * It encapsulates the function as well as it's arity */
}
