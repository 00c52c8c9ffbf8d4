// Stand-in for NetLogo: org.nlogo.core.LogoList, an immutable indexed list of NetLogo values.
// NetLogo supplies the real one when it loads cgp.jar.
package org.nlogo.core

class LogoList(values: Vector[AnyRef]) extends IndexedSeq[AnyRef] {
  def apply(index: Int): AnyRef = values(index)
  def length: Int = values.length
}
