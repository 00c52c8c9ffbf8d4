// Stand-in for NetLogo: org.nlogo.api.ScalaConversions, which turns Scala values into NetLogo's.
// NetLogo holds every number as a java.lang.Double. NetLogo supplies the real one.
package org.nlogo.api

import org.nlogo.core.LogoList

object ScalaConversions {
  implicit class RichSeq(seq: Seq[Any]) {
    def toLogoList: LogoList = new LogoList(seq.toVector.map(toLogoObject))
  }

  def toLogoObject(value: Any): AnyRef = value match {
    case n: Number => Double.box(n.doubleValue)
    case list: LogoList => list
    case seq: Seq[_] => seq.toLogoList
    case other: AnyRef => other
  }
}
