// Stand-in for NetLogo: the host's side of the extension API, what NetLogo hands the extension
// when a model runs one of its primitives as a turtle.
package org.nlogo.api

import org.nlogo.core.LogoList

class HostTurtle(val id: Long) extends Turtle

class HostArgument(value: AnyRef) extends Argument {
  // NetLogo truncates a number where a primitive asks for an integer.
  def getIntValue: Int = getDoubleValue.toInt
  def getDoubleValue: Double = value.asInstanceOf[java.lang.Double]
  def getList: LogoList = value.asInstanceOf[LogoList]
  def getAgent: AnyRef = value
}

class HostContext(agent: AnyRef) extends Context {
  def getAgent: AnyRef = agent
}

class HostPrimitiveManager extends PrimitiveManager {
  val primitives = collection.mutable.Map[String, Primitive]()

  def addPrimitive(name: String, primitive: Primitive): Unit = primitives(name) = primitive

  // Runs the primitive registered under name as the turtle, with the values as its arguments;
  // a command reports null.
  def run(name: String, turtle: Turtle, values: Any*): AnyRef = {
    val args: Array[Argument] = values.map(v => new HostArgument(ScalaConversions.toLogoObject(v))).toArray
    primitives(name) match {
      case command: Command => command.perform(args, new HostContext(turtle)); null
      case reporter: Reporter => reporter.report(args, new HostContext(turtle))
    }
  }
}
