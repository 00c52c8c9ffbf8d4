// Stand-in for NetLogo: the parts of org.nlogo.api that the extension calls or implements, with
// only the members it uses. NetLogo supplies the real ones when it loads cgp.jar.
package org.nlogo.api

import org.nlogo.core.{ LogoList, Syntax }

trait ExtensionManager

trait ImportErrorHandler

trait PrimitiveManager {
  def addPrimitive(name: String, primitive: Primitive): Unit
}

abstract class DefaultClassManager {
  def load(manager: PrimitiveManager): Unit
  def runOnce(em: ExtensionManager): Unit = {}
  def clearAll(): Unit = {}
  def exportWorld(): java.lang.StringBuilder = new java.lang.StringBuilder
  def importWorld(lines: java.util.List[Array[String]], reader: ExtensionManager, handler: ImportErrorHandler): Unit = {}
}

trait Turtle {
  def id: Long
}

trait Argument {
  def getIntValue: Int
  def getDoubleValue: Double
  def getList: LogoList
  def getAgent: AnyRef
}

trait Context {
  def getAgent: AnyRef
}

trait Primitive {
  def getSyntax: Syntax
}

trait Command extends Primitive {
  def perform(args: Array[Argument], context: Context): Unit
}

trait Reporter extends Primitive {
  def report(args: Array[Argument], context: Context): AnyRef
}
