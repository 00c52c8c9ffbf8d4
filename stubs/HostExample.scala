// Stand-in for NetLogo: does NetLogo's part for the extension, as a model's code would. It loads
// CartesianGeneticProgramExtension, makes two turtles and runs the primitives by their names.
import org.nlogo.api._

/**
 * Loads the extension, runs its brain primitives by name on two HostTurtles, prints each result,
 * then reimports its own exported world.
 */
object HostExample {
  def main(args: Array[String]) {
    val extension = new CartesianGeneticProgramExtension
    val manager = new HostPrimitiveManager
    extension.runOnce(new ExtensionManager {})
    extension.load(manager)
    val parent = new HostTurtle(0)
    val child = new HostTurtle(1)

    manager.run("random-brain", parent, 2, 1, 3, 2, 6)
    println("evaluate [1 2]: " + manager.run("evaluate", parent, List(1, 2)))
    println("active-nodes: " + manager.run("active-nodes", parent))
    manager.run("brain-from-parent", child, parent, 0.1)
    println("child's evaluate [1 2]: " + manager.run("evaluate", child, List(1, 2)))
    val brain = manager.run("get-brain-as-list", parent)
    println("get-brain-as-list: " + brain)
    manager.run("brain-from-list", child, brain)
    println("child from that list, evaluate [1 2]: " + manager.run("evaluate", child, List(1, 2)))
    print("show-functions:\n" + manager.run("show-functions", parent))

    val exported = extension.exportWorld().toString
    println("exportWorld: " + exported)
    extension.importWorld(java.util.Collections.singletonList(Array(exported)), null, null)
    println("after importWorld, evaluate [1 2]: " + manager.run("evaluate", parent, List(1, 2)))
    manager.run("clear-brain", child)
    println("after clear-brain, brains: " + extension.turtlesToCGPs.keys)
  }
}
