/*
 * Holds a feed-forward program as a column-major grid of function nodes plus output addresses, and
 * evaluates it on a list of doubles. A genome can be built from a dash-separated string, from flat
 * integer lists, at random, or as a mutated copy of another instance. Each init method fills nodes
 * and outputNodes first, then derives activeNodes and activeNodeCount from them, so that order
 * matters. evaluate reads only nodes reachable from the outputs.
 */
import collection.mutable.ListBuffer
import scala.util.Random

class CGP(val inputs: Int = 0,
          val outputs: Int = 0,
          val columnsBack: Int = 0,
          val rows: Int = 0,
          val columns: Int = 0,
          val funcLib: List[CGPFunction],
          val funcList: List[Int]) {
  /**
   * An input address below the outer inputs count names a program input. An address a ≥ inputs
   * names node a-inputs. function indexes funcList, which in turn indexes funcLib.
   */
  class Node(var inputs: List[Int] = List(0,0),
             val function: Int = 0,
             val arity: Int = 0
             )
  /**
   * These stay null until an init method runs. Node i sits in column i/rows.
   */
  var nodes = null : Array[Node]
  var outputNodes = null : Array[Int]
  var activeNodes = null : Array[Boolean]

  var activeNodeCount = 0

  /**
   * Writes the funcList entries, ':', the five parameters, the output addresses, then each node as
   * arity, function and inputs, every value followed by '-'.
   */
  override def toString(): String = {
    var str = new StringBuilder()
    funcList.foreach(n => str.append(n + "-"))
    str.append(":" + inputs + "-" + outputs + "-" + columnsBack + "-" + rows + "-" + columns + "-")
    outputNodes.foreach(n => str.append(n + "-"))
    nodes.foreach(n => {
      str.append(n.arity + "-" + n.function + "-")
      n.inputs.foreach(l => str.append(l + "-"))
    })
    return str.toString
  }

  /**
   * The first five dash fields supply the parameters, so outputs is known before initFromString
   * slices the output addresses.
   */
  def this(str:String, funcLib: List[CGPFunction], funcList: List[Int]) = {
    this(str.split("-")(0).toInt, str.split("-")(1).toInt, str.split("-")(2).toInt, str.split("-")(3).toInt, str.split("-")(4).toInt, funcLib, funcList)
    initFromString(str)
  }

  def this(ins: Int, outs: Int, colsback: Int, rs: Int, cs: Int, fLib: List[CGPFunction], fList: List[Int], nodeList: List[Int], outList: List[Int]) = {
    this(ins, outs, colsback, rs, cs, fLib, fList)
    initFromLists(nodeList, outList)
  }

  //Copies the parameters only; nodes are filled in later, e.g. by initFromOther
  def this(otherCGP: CGP) = {
    this(otherCGP.inputs, otherCGP.outputs, otherCGP.columnsBack, otherCGP.rows, otherCGP.columns, otherCGP.funcLib, otherCGP.funcList)
  }

  /**
   * nList repeats function, arity and arity input addresses per node. For example, [2,2,0,1,0,1,4]
   * yields node(func 2, inputs 0,1) and node(func 0, input 4).
   */
  def initFromLists(nList: List[Int], oList: List[Int]): Unit = {
    var theList = List[Node]()
    var start = 0
    while(start < nList.length)
    {
      val func = nList(start)
      val arity = nList(start+1)
      val inputs = nList.slice(start+2, start+2+arity).toList
      theList :+= new Node(inputs, func, arity)
      start += arity+2
    }
    nodes = theList.toArray
    outputNodes = oList.toArray[Int]
    activeNodes = getActiveNodes
    activeNodeCount = countActiveNodes
  }

  /**
   * Fields after the five parameters are the output addresses, then per node arity before
   * function, the reverse of initFromLists.
   */
  def initFromString(s: String): Unit = {
    var nodeData = s.split("-").map(x => x.toInt)
    outputNodes = nodeData.slice(5,5+outputs)
    var start = 5+outputs
    var theList = List[Node]()
    while(start < nodeData.length)
    {
      val arity = nodeData(start)
      val func = nodeData(start+1)
      val inputs = nodeData.slice(start+2, start+2+arity).toList
      theList :+= new Node(inputs, func, arity)
      start += arity+2
    }
    nodes = theList.toArray
    activeNodes = getActiveNodes
    activeNodeCount = countActiveNodes
  }

  def initRandom(): Unit = {
    nodes = initializeRandomNodes()
    outputNodes = initializeRandomOutputs()
    activeNodes = getActiveNodes
    activeNodeCount = countActiveNodes
  }

  /**
   * Flattens nodes in the same function, arity, inputs order that initFromLists reads.
   */
  def getNodesList(): List[Int] = {
    nodes.foldLeft(List[Int]())((result, n) => result ++ List(n.function, n.arity) ++ n.inputs)
  }

  def getOutsList(): List[Int] = {
    outputNodes.toList
  }

  def getParamsList(): List[Int] = {
    List(inputs, outputs, columnsBack, rows, columns)
  }

  def getFuncList(): List[Int] = {
    funcList
  }

  //For feed forward networks only
  private def getRangeBack(index: Int): List[Int] = {
    val max = index-(index%rows)-1+inputs
    val min = if (max-(rows*columnsBack)+1 >= 0)
      max-(rows*columnsBack)+1
    else
      0
    List(min, max)
  }

  private def initializeRandomNodes(): Array[Node] = {
    val random = new Random(System.nanoTime())
    val theNodes = new Array[Node](rows*columns)
    for( i <- 0 until rows*columns) {
      // This is an index into funcList, stored as-is in Node.function.
      val theFunc = random.nextInt(funcList.length)
      val rangeBack = getRangeBack(i)
      val theArity = funcLib(funcList(theFunc)).arity

      //Inputs
      val ins = (for (i <- 0 until theArity) yield {
        (rangeBack(0) + random.nextInt(rangeBack(1) - rangeBack(0) + 1))
      }).toList
      theNodes(i) = new Node(ins, theFunc, theArity)
    }
    theNodes
  }

  private def initializeRandomOutputs(): Array[Int] = {
    val random = new Random(System.nanoTime())
    val theOutputs = new Array[Int](outputs)
    for (i <- 0 until outputs) {
      // Any program input or any node may drive an output.
      theOutputs(i) = random.nextInt(inputs+(rows*columns))
    }
    theOutputs
  }

  //Called after nodes are initialized
  private def getActiveNodes(): Array[Boolean] = {
    val theActiveNodes = new Array[Boolean](rows*columns)
    // setNodeActive is a local def, so it can be called before its definition in this block.
    outputNodes.foreach(out => setNodeActive(out))

    def setNodeActive(index: Int): Unit = {
      // Program inputs are skipped, and an already-marked node stops the recursion, so shared
      // subgraphs are visited once.
      if (index >= inputs && !theActiveNodes(index-inputs)) {
        theActiveNodes(index-inputs) = true
        nodes(index-inputs).inputs.foreach{i => if (i >= inputs) setNodeActive(i)}
      }
    }

    theActiveNodes
  }

  /**
   * Index order works because node inputs only point to earlier addresses. Inactive entries stay
   * 0.0, and `in` needs at least `inputs` values.
   */
  def evaluate(in: List[Double]): List[Double] = {
    val values = new Array[Double](rows*columns)

    for (i <- 0 until activeNodes.length) {
      if (activeNodes(i) == true) {
        val params = new ListBuffer[Double]()
        nodes(i).inputs.foreach({ j =>
          if (j < inputs) params += in(j)
          else params += values(j-inputs) })

        values(i) = funcLib(funcList(nodes(i).function)).theFunction(params.toList)
      }
    }

    val result = new ListBuffer[Double]

    outputNodes.foreach({ i =>
      if (i < inputs) result += in(i)
      else result += values(i-inputs) })

    result.toList
  }

  private def mutatedNodes(other: CGP, mRate: Double): Array[Node] = {
    val random = new Random(System.nanoTime())
    val theNodes = new Array[Node](rows*columns)
    for( i <- 0 until rows*columns) {
      // With probability mRate the whole node is redrawn, meaning its function and all inputs
      // together; otherwise it copies the same position in other.
      if (mRate > random.nextDouble()) {
        val theFunc = random.nextInt(funcList.length)
        val rangeBack = getRangeBack(i)
        val theArity = funcLib(funcList(theFunc)).arity

        //Inputs
        val ins = (for (i <- 0 until theArity) yield {
          (rangeBack(0) + random.nextInt(rangeBack(1) - rangeBack(0) + 1))
        }).toList
        theNodes(i) = new Node(ins, theFunc, theArity)
      } else {
        theNodes(i) = new Node(other.nodes(i).inputs, other.nodes(i).function, other.nodes(i).arity)
      }
    }
    theNodes
  }

  private def mutatedOutputs( other: CGP, mRate: Double): Array[Int] = {
    val random = new Random(System.nanoTime())
    val theOutputs = new Array[Int](outputs)
    for( i <- 0 until outputs) {
      if (mRate > random.nextDouble()) {
        // Each output is redrawn independently with the same probability.
        theOutputs(i) = random.nextInt(inputs+(rows*columns))
      } else {
        theOutputs(i) = other.outputNodes(i)
      }
    }
    theOutputs
  }

  private def countActiveNodes(): Int = {
    return activeNodes.count(_ == true)
  }

  /**
   * otherCGP must have the same grid and output count, since positions are copied index by index.
   */
  def initFromOther(otherCGP: CGP, mutationRate: Double): Unit = {
    nodes = mutatedNodes(otherCGP, mutationRate)
    outputNodes = mutatedOutputs(otherCGP, mutationRate)
    activeNodes = getActiveNodes
    activeNodeCount = countActiveNodes
  }

}
