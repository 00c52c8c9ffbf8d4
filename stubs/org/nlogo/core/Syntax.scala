// Stand-in for NetLogo: the part of org.nlogo.core.Syntax that the extension uses to declare its
// primitives. NetLogo supplies the real one when it loads cgp.jar.
package org.nlogo.core

case class Syntax(right: List[Int], ret: Int, defaultOption: Option[Int], agentClassString: String)

object Syntax {
  // Types are bits, so that a repeatable list is ListType | RepeatableType.
  val NumberType = 1
  val StringType = 2
  val ListType = 4
  val TurtleType = 8
  val RepeatableType = 16

  def commandSyntax(right: List[Int] = List(), defaultOption: Option[Int] = None, agentClassString: String = "OTPL"): Syntax =
    Syntax(right, 0, defaultOption, agentClassString)

  def reporterSyntax(right: List[Int] = List(), ret: Int, agentClassString: String = "OTPL"): Syntax =
    Syntax(right, ret, None, agentClassString)
}
