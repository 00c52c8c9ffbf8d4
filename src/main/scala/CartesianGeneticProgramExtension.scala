/*
 * Exposes CGP objects to NetLogo as per-turtle brains, through primitives that create, copy,
 * evaluate, serialize and remove them. All state lives in turtlesToCGPs, keyed by (turtle id,
 * brain index). The plain primitives always use index 0, and each "-n" twin takes the index as an
 * extra argument. Reporters look up the caller's entry and call `.get`, so a brain must first be
 * made with random-brain, brain-from-list or brain-from-parent (or their -n forms). clearAll,
 * exportWorld and importWorld reset, write and rebuild the whole map.
 */
import org.nlogo.api._
import ScalaConversions._
import org.nlogo.core.Syntax._
import org.nlogo.core.{ LogoList, Syntax }

// The extension is a thin pass-through to the CGP library: it keeps a map from
// (turtle who number, brain index) to CGPs, so NetLogo only deals with simple
// values such as numbers, lists and strings.

class CartesianGeneticProgramExtension extends DefaultClassManager {

  /**
   * A LinkedHashMap keeps insertion order, so exportWorld writes brains in the order they were
   * first stored. Assigning an existing key replaces its CGP but keeps its place. clearAll and
   * importWorld swap in a fresh map rather than clearing this one.
   */
  var turtlesToCGPs: collection.mutable.Map[(Long, Int), CGP] = collection.mutable.LinkedHashMap[(Long, Int), CGP]()
  val maxOutput: Double = 1e6
  val minOutput: Double = 1e-7

  /**
   * The position in this list is the function id used by funcs, by showFunctions and by any
   * function-index list passed from NetLogo. Each entry holds a lambda over its inputs, an arity
   * and a description. Arity-0 entries ignore x entirely.
   */
  val funcLib = List[CGPFunction](
    new CGPFunction((x: List[Double]) => (x(0) * x(1)), 2, "Multiplication, Arity: 2, Yields: x0 * x1"),
    new CGPFunction((x: List[Double]) => (x(0) + x(1)), 2, "Addition, Arity: 2, Yields: x0 + x1"),
    new CGPFunction((x: List[Double]) => (x(0) - x(1)), 2, "Subtraction, Arity: 2, Yields: x0 - x1"),
    new CGPFunction((x: List[Double]) => (if (x(1) != 0) x(0) / x(1) else 0), 2, "Protected Division, Arity: 2, Yields: x0 / x1 if x1 != 0 else 0.0"),
    new CGPFunction((x: List[Double]) => 1, 0, "Constant 1.0, Arity: 0, Yields: 1.0"),
    new CGPFunction((x: List[Double]) => ((x(0) + x(1)) / 2), 2, "Addition Div 2, Arity: 2, Yields: (x0 + x1) / 2.0"),
    new CGPFunction((x: List[Double]) => ((x(0) - x(1)) / 2), 2, "Subtraction Div 2, Arity: 2, Yields: (x0 - x1) / 2.0"),
    new CGPFunction((x: List[Double]) => (if (x(0) > x(1)) 1.0 else -1.0), 2, "Comparison (1,-1), Arity: 2, Yields: if x0 > x1 (1.0) else (-1.0)"),
    new CGPFunction((x: List[Double]) => (if (x(0) > x(1)) 1.0 else 0.0), 2, "Comparison (1,0), Arity: 2, Yields: if x0 > x1 (1.0) else (0.0)"),
    new CGPFunction((x: List[Double]) => (if (x(0) > 0.0) 1.0 else -1.0), 1, "Step Function (1,-1), Arity: 1, Yields: if x0 > 0.0 (1.0) else (-1.0)"),
    new CGPFunction((x: List[Double]) => (if (x(0) > 0.0) 1.0 else 0.0), 1, "Step Function (1,0), Arity: 1, Yields: if x0 > 0.0 (1.0) else (0.0)"),
    new CGPFunction((x: List[Double]) => (if (x(0) < 0.0) 1.0 else -1.0), 1, "Inverted Step Function (1,-1), Arity: 1, Yields: if x0 < 0.0 (1.0) else (-1.0)"),
    new CGPFunction((x: List[Double]) => (if (x(0) < 0.0) 1.0 else 0.0), 1, "Inverted Step Function (1,0), Arity: 1, Yields: if x0 < 0.0 (1.0) else (0.0)"),
    new CGPFunction((x: List[Double]) => (x(0) * -1.0), 1, "Invert Sign, Arity: 1, Yields: x0 * -1.0"),
    new CGPFunction((x: List[Double]) => (if (x(0) == 1.0) 0.0 else if (x(0) == 0.0) 1.0 else x(0)), 1, "Invert 0 and 1, Arity: 1, Yields: if x0 == 0.0 (1.0) else if x0 == 1.0 (0.0) else x0"),
    new CGPFunction((x: List[Double]) => (if ((x(0) > 0.0) & (x(1) > 0.0)) 1.0 else -1.0), 2, "AND (1,-1), Arity: 2, Yields: if (x0 > 0.0) and (x1 > 0.0) (1.0) else (-1.0)"),
    new CGPFunction((x: List[Double]) => (if (!(x(0) > 0.0) & !(x(1) > 0.0)) -1.0 else 1.0), 2, "OR (1,-1), Arity: 2, Yields: if (x0 > 0.0) or (x1 > 0.0) (1.0) else (-1.0)"),
    new CGPFunction((x: List[Double]) => (if ((x(0) > 0.0) & (x(1) > 0.0)) 1.0 else 0.0), 2, "AND (1,0), Arity: 2, Yields: if (x0 > 0.0) and (x1 > 0.0) (1.0) else (0.0)"),
    new CGPFunction((x: List[Double]) => (if (!(x(0) > 0.0) & !(x(1) > 0.0)) 0.0 else 1.0), 2, "OR (1,0), Arity: 2, Yields: if (x0 > 0.0) or (x1 > 0.0) (1.0) else (0.0)"),
    new CGPFunction((x: List[Double]) => (if ((x(0) > 0.0) ^ (x(1) > 0.0)) 1.0 else -1.0), 2, "XOR (1,-1), Arity: 2, Yields: if (x0 > 0.0) xor (x1 > 0.0) (1.0) else (-1.0)"),
    new CGPFunction((x: List[Double]) => (if ((x(0) > 0.0) ^ (x(1) > 0.0)) 1.0 else 0.0), 2, "XOR (1, 0), Arity: 2, Yields: if (x0 > 0.0) xor (x1 > 0.0) (1.0) else (0.0)")
  )

  /**
   * Ids 0 to 4 select multiplication, addition, subtraction, protected division and the constant
   * 1.0.
   */
  val defaultFuncs: List[Int] = List(0, 1, 2, 3, 4)

  /**
   * Used by random-brain and random-brain-n when no function list is given. Only clearAll assigns
   * it in this class, resetting it to defaultFuncs.
   */
  var funcs: List[Int] = defaultFuncs

  // Keeps the sign of a non-zero output and clamps its magnitude into [minOutput, maxOutput]
  def capOutputs(in: Double): Double = {
    var t = in
    // Worked example: 5e-9 becomes 1e-7, and 3e8 becomes 1e6.
    if (t > 0) {
      if (t < minOutput) {
        t = minOutput
      } else if (t > maxOutput) {
        t = maxOutput
      }
    } else if (t < 0) {
      // Worked example: -2e-9 becomes -1e-7, and -2e7 becomes -1e6. Zero fails both sign tests and
      // is returned unchanged, and so is NaN, because every comparison with NaN is false.
      if (t > (minOutput * -1.0)) {
        t = (minOutput * -1.0)
      } else if (t < maxOutput * -1.0) {
        t = (maxOutput * -1.0)
      }
    }
    t
  }

  /**
   * Reports the caller's index-0 brain as a list of four lists: params, functions, nodes and
   * outputs. This is the same shape that brain-from-list reads back. If the turtle has no brain at
   * index 0, `.get` throws NoSuchElementException.
   */
  object CGPtoList extends Reporter {
    override def getSyntax: Syntax = reporterSyntax(ret = ListType, right = List(), agentClassString = "-T--")
    def report(args: Array[Argument], context: Context): AnyRef = {
      val theCGP = turtlesToCGPs.get((context.getAgent.asInstanceOf[Turtle].id, 0)).get
      List(
        theCGP.getParamsList.toLogoList,
        theCGP.getFuncList.toLogoList,
        theCGP.getNodesList.toLogoList,
        theCGP.getOutsList.toLogoList
      ).toLogoList
    }
  }

  object CGPfromList extends Command {
    override def getSyntax: Syntax = commandSyntax(right = List(ListType), agentClassString = "-T--")
    override def perform(args: Array[Argument], context: Context): Unit = {
      // The argument must be a list of lists. NetLogo numbers arrive as Doubles, so each value is
      // cast to Double and then truncated with toInt.
      val lists       = args(0).getList.map( {case b => b.asInstanceOf[LogoList]})
      val params      = lists(0).map({ case a => a.asInstanceOf[Double].toInt })
      val funcList    = lists(1).map({ case a => a.asInstanceOf[Double].toInt }).toList
      val nodeList    = lists(2).map({ case a => a.asInstanceOf[Double].toInt }).toList
      val outsList    = lists(3).map({ case a => a.asInstanceOf[Double].toInt }).toList
      // Only the first five params are read. The CGP is built from the given lists as they are,
      // with no initRandom call, so it reproduces the saved brain.
      val theCGP      = new CGP(params(0), params(1), params(2), params(3), params(4), funcLib, funcList, nodeList, outsList)
      context.getAgent match{
        // Stores the new brain under index 0, replacing any brain the turtle already had there.
        case t: Turtle => turtlesToCGPs((t.id, 0)) = theCGP
      }
    }
  }

  object CGPtoListn extends Reporter {
    override def getSyntax: Syntax = reporterSyntax(ret = ListType, right = List(NumberType), agentClassString = "-T--")
    def report(args: Array[Argument], context: Context): AnyRef = {
      // Like get-brain-as-list, but the brain index comes from the first argument.
      val theCGP = turtlesToCGPs.get((context.getAgent.asInstanceOf[Turtle].id, args(0).getIntValue)).get
      List(
        theCGP.getParamsList.toLogoList,
        theCGP.getFuncList.toLogoList,
        theCGP.getNodesList.toLogoList,
        theCGP.getOutsList.toLogoList
      ).toLogoList
    }
  }

  object CGPfromListn extends Command {
    override def getSyntax: Syntax = commandSyntax(right = List(NumberType, ListType), agentClassString = "-T--")
    override def perform(args: Array[Argument], context: Context): Unit = {
      // The index is args(0), so the nested list is args(1). The parsing below matches
      // brain-from-list.
      val lists       = args(1).getList.map( {case b => b.asInstanceOf[LogoList]})
      val params      = lists(0).map({ case a => a.asInstanceOf[Double].toInt })
      val funcList    = lists(1).map({ case a => a.asInstanceOf[Double].toInt }).toList
      val nodeList    = lists(2).map({ case a => a.asInstanceOf[Double].toInt }).toList
      val outsList    = lists(3).map({ case a => a.asInstanceOf[Double].toInt }).toList
      val theCGP      = new CGP(params(0), params(1), params(2), params(3), params(4), funcLib, funcList, nodeList, outsList)
      context.getAgent match{
        case t: Turtle => turtlesToCGPs((t.id, args(0).getIntValue)) = theCGP
      }
    }
  }

  /**
   * Returns one line per funcLib entry in the form "Func: <id> <description>", so users can see
   * which ids to pass as function lists. Because it has no agent restriction, it can run from any
   * context.
   */
  object showFunctions extends Reporter {
    override def getSyntax: Syntax = reporterSyntax(right = List(), ret = StringType)
    def report(args: Array[Argument], context: Context): AnyRef = {
      var result = ""
      for(x <- List.range(0, funcLib.length)){
        result += ("Func: " + x.toString + " " + funcLib(x).description + "\n")
      }
      result
    }
  }

  object addCGP extends Command {
    /**
     * With defaultOption Some(5), the plain form passes five numbers. The parenthesised form can
     * add a list of function ids.
     */
    override def getSyntax = commandSyntax(
      right = List(NumberType, NumberType, NumberType, NumberType, NumberType, ListType | RepeatableType),
      defaultOption = Some(5),
      agentClassString = "-T--"
    )
    override def perform(args: Array[Argument], context: Context): Unit = {
      val arg0 = args(0).getIntValue
      val arg1 = args(1).getIntValue
      val arg2 = args(2).getIntValue
      val arg3 = args(3).getIntValue
      val arg4 = args(4).getIntValue
      var funcList: List[Int] = List()
      // Only five arguments means no list was given, so the current funcs are used.
      if(args.length == 5) {
        funcList = funcs
      }
      else{
        // Function ids come from NetLogo as Doubles and are truncated to Int indices into funcLib.
        funcList    = args(5).getList.map({ case a => a.asInstanceOf[Double].toInt }).toList
      }
      val theCGP: CGP = new CGP(arg0, arg1, arg2, arg3, arg4, funcLib, funcList)
      // The brain's structure is filled randomly before it is stored under index 0.
      theCGP.initRandom()
      context.getAgent match{
        case t: Turtle => turtlesToCGPs((t.id, 0)) = theCGP
      }
    }
  }

  /**
   * Same as random-brain, except that args(0) is the brain index and every other argument shifts
   * along by one.
   */
  object addCGPn extends Command {
    override def getSyntax = commandSyntax(
      right = List(NumberType, NumberType, NumberType, NumberType, NumberType, NumberType, ListType | RepeatableType),
      defaultOption = Some(6),
      agentClassString = "-T--"
    )
    override def perform(args: Array[Argument], context: Context): Unit = {
      val arg1 = args(1).getIntValue
      val arg2 = args(2).getIntValue
      val arg3 = args(3).getIntValue
      val arg4 = args(4).getIntValue
      val arg5 = args(5).getIntValue
      var funcList: List[Int] = List()
      if(args.length == 6){
        funcList = funcs
      }
      else{
        funcList    = args(6).getList.map({ case a => a.asInstanceOf[Double].toInt }).toList
      }
      val theCGP: CGP = new CGP(arg1, arg2, arg3, arg4, arg5, funcLib, funcList)
      theCGP.initRandom()
      context.getAgent match{
        case t: Turtle => turtlesToCGPs((t.id, args(0).getIntValue)) = theCGP
      }
    }
  }

  /**
   * Removes the caller's index-0 brain. If there is no such brain, this does nothing.
   */
  object clearCGP extends Command {
    override def getSyntax = commandSyntax(right = List(), agentClassString = "-T--")
    def perform(args: Array[Argument], context: Context): Unit = {
      turtlesToCGPs.remove((context.getAgent.asInstanceOf[Turtle].id, 0))
    }
  }

  object clearCGPn extends Command {
    override def getSyntax = commandSyntax(right = List(NumberType), agentClassString = "-T--")
    def perform(args: Array[Argument], context: Context): Unit = {
      turtlesToCGPs.remove((context.getAgent.asInstanceOf[Turtle].id, args(0).getIntValue))
    }
  }

  /**
   * Takes a parent turtle and a number. The parent's index-0 brain is copied with the CGP copy
   * constructor, then initFromOther is given the parent and the number. The child is stored at the
   * caller's index 0. If the parent has no brain, `.get` throws. If the parent is the caller, its
   * own brain is replaced by the child.
   */
  object CGPFromParent extends Command {
    override def getSyntax = commandSyntax(right = List(TurtleType, NumberType), agentClassString = "-T--")
    def perform(args: Array[Argument], context: Context): Unit = {
      args(0).getAgent match {
        case otherT: Turtle => {
          val parentCGP = turtlesToCGPs.get((otherT.id, 0))
          val childCGP  = new CGP(parentCGP.get)
          childCGP.initFromOther(parentCGP.get, args(1).getDoubleValue)
          context.getAgent match{
            case t: Turtle => turtlesToCGPs((t.id, 0)) = childCGP
          }
        }
      }
    }
  }

  object CGPFromParentn extends Command {
    /**
     * Argument order is parent index, child index, parent turtle, then the number passed to
     * initFromOther.
     */
    override def getSyntax = commandSyntax(right = List(NumberType, NumberType, TurtleType, NumberType), agentClassString = "-T--")
    def perform(args: Array[Argument], context: Context): Unit = {
      args(2).getAgent match {
        case otherT: Turtle => {
          val parentCGP = turtlesToCGPs.get((otherT.id, args(0).getIntValue))
          val childCGP  = new CGP(parentCGP.get)
          childCGP.initFromOther(parentCGP.get, args(3).getDoubleValue)
          context.getAgent match{
            case t: Turtle => turtlesToCGPs((t.id, args(1).getIntValue)) = childCGP
          }
        }
      }
    }
  }

  /**
   * Casts each input to Double, evaluates the caller's index-0 brain, clamps every output with
   * capOutputs and reports the results as a NetLogo list.
   */
  object evaluateCGP extends Reporter {
    override def getSyntax = reporterSyntax(right = List(ListType), ret = ListType, agentClassString = "-T--")
    def report(args: Array[Argument], context: Context): AnyRef = {
      turtlesToCGPs.get((context.getAgent.asInstanceOf[Turtle].id, 0))
        .get.evaluate(args(0).getList.map(_.asInstanceOf[Double]).toList).map(capOutputs).toLogoList
    }
  }

  object evaluateCGPn extends Reporter {
    override def getSyntax = reporterSyntax(right = List(NumberType, ListType), ret = ListType, agentClassString = "-T--")
    def report(args: Array[Argument], context: Context): AnyRef = {
      // The brain index is args(0), and the input list is args(1).
      turtlesToCGPs.get((context.getAgent.asInstanceOf[Turtle].id, args(0).getIntValue))
        .get.evaluate(args(1).getList.map(_.asInstanceOf[Double]).toList).map(capOutputs).toLogoList
    }
  }

  object getActiveNodes extends Reporter {
    override def getSyntax = reporterSyntax(right = List(), ret = NumberType, agentClassString = "-T--")
    def report(args: Array[Argument], context: Context): AnyRef = {
      // Returns activeNodeCount boxed as a Double, because NetLogo numbers are Doubles.
      Double.box(turtlesToCGPs.get((context.getAgent.asInstanceOf[Turtle].id, 0)).get.activeNodeCount.toDouble)
    }
  }

  object getActiveNodesn extends Reporter {
    override def getSyntax = reporterSyntax(right = List(NumberType), ret = NumberType, agentClassString = "-T--")
    def report(args: Array[Argument], context: Context): AnyRef = {
      // Same as active-nodes, for the brain at the index given in args(0).
      Double.box(turtlesToCGPs.get((context.getAgent.asInstanceOf[Turtle].id, args(0).getIntValue)).get.activeNodeCount.toDouble)
    }
  }

  /**
   * Drops every brain and restores the default function set.
   */
  override def clearAll() {
    super.clearAll()
    turtlesToCGPs = collection.mutable.LinkedHashMap[(Long, Int), CGP]()
    funcs = defaultFuncs
  }

  override def runOnce(em: ExtensionManager) {
    super.runOnce(em)
    // Clears the state when the extension is first loaded, so that loading starts with no brains.
    clearAll()
  }

  override def exportWorld(): java.lang.StringBuilder = {
    val str = new java.lang.StringBuilder
    // Each brain is written as "id:index:text|", using the CGP's toString for text. For example,
    // turtle 3's brain 0 becomes "3:0:<text>|".
    for (((i, n), cg) <- turtlesToCGPs) str.append(i.toString + ":" + n.toString + ":" + cg.toString + "|")
    str
  }

  override def importWorld(lines: java.util.List[Array[String]], reader: ExtensionManager, handler: ImportErrorHandler): Unit = {
    turtlesToCGPs = collection.mutable.LinkedHashMap[(Long, Int), CGP]()
    // Reads only the first cell of the first line, splits it into records on "|", then splits each
    // record on ":". Java's split drops the trailing empty piece left by the final "|".
    lines.get(0)(0).split("\\|").foreach((s: String) => {
      val d = s.split(":")
      // Four fields are read as id, index, function ids joined by "-", and the CGP text.
      if(d.length == 4){
        turtlesToCGPs.update((d(0).toLong, d(1).toInt), new CGP(d(3), funcLib, d(2).split("-").map(_.toInt).toList))
      }
      else if(d.length == 3){
        turtlesToCGPs.update((d(0).toLong, d(1).toInt), new CGP(d(2), funcLib, defaultFuncs))
      }
      else if(d.length == 2){
        turtlesToCGPs.update((d(0).toLong, 0), new CGP(d(1), funcLib, defaultFuncs))
      }
    })
  }

  /**
   * Registers each primitive under its NetLogo name. Each unsuffixed name works on index 0, and
   * its "-n" twin takes the brain index as an extra argument.
   */
  def load(manager: PrimitiveManager) {
    manager.addPrimitive("random-brain", addCGP)
    manager.addPrimitive("active-nodes", getActiveNodes)
    manager.addPrimitive("clear-brain", clearCGP)
    manager.addPrimitive("brain-from-parent", CGPFromParent)
    manager.addPrimitive("evaluate", evaluateCGP)

    manager.addPrimitive("random-brain-n", addCGPn)
    manager.addPrimitive("active-nodes-n", getActiveNodesn)
    manager.addPrimitive("clear-brain-n", clearCGPn)
    manager.addPrimitive("brain-from-parent-n", CGPFromParentn)
    manager.addPrimitive("evaluate-n", evaluateCGPn)

    manager.addPrimitive("get-brain-as-list", CGPtoList)
    manager.addPrimitive("brain-from-list", CGPfromList)
    manager.addPrimitive("get-brain-as-list-n", CGPtoListn)
    manager.addPrimitive("brain-from-list-n", CGPfromListn)

    manager.addPrimitive("show-functions", showFunctions)
  }
}
