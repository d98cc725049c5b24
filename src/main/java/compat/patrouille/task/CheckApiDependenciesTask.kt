/*
 * Registers a Gradle task that runs an API dependency check whose code is loaded from a separately
 * resolved tool classpath. The register function first makes sure a configuration holding the tool
 * artifact exists and that the shared build service is registered, then configures the task's
 * inputs lazily. When the task executes, its action resolves those inputs and hands them to
 * runCheck. runCheck loads ChecksKt through the service's class loader and invokes the static
 * method of the given name, passing the arguments in order.
 */
package compat.patrouille.task

import gratatouille.wiring.GratatouilleBuildService
import java.lang.reflect.InvocationTargetException
import org.gradle.api.*
import org.gradle.api.Project
import org.gradle.api.file.*
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.*
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.*
import org.gradle.api.tasks.TaskProvider

fun Project.registerCheckApiDependenciesTask(
  taskName: String = "checkApiDependencies",
  taskDescription: String? = null,
  taskGroup: String? = null,
  extraClasspath: FileCollection? = null,
  warningAsError: Provider<Boolean>,
  kotlinVersion: Provider<String>,
  compileClasspath: FileCollection
): TaskProvider<CheckApiDependenciesTask> {


  // Looking the configuration up before creating it lets the task registrations share one
  // configuration, because Gradle's create throws when the name already exists; the tool
  // dependency is added only on creation.
  var compatTasksConfiguration = project.configurations.findByName("gratatouilleComGradleupCompatPatrouilleCompatPatrouilleTasks")
  if (compatTasksConfiguration == null) {
    compatTasksConfiguration = project.configurations.create("gratatouilleComGradleupCompatPatrouilleCompatPatrouilleTasks")
    compatTasksConfiguration.dependencies.add(
      project.dependencies.create("com.gradleup.compat.patrouille:compat-patrouille-tasks:0.1.0")
    )
  }


  // runCheck later fetches this registration by the name "gratatouille", so the two names must
  // stay identical.
  project.gradle.sharedServices
    .registerIfAbsent("gratatouille", GratatouilleBuildService::class.java) {
    }

  // The configuration block runs only when the task is realized, not at registration.
  return project.tasks.register(taskName, CheckApiDependenciesTask::class.java) {
    it.group = taskGroup
    it.description = taskDescription

    it.classpath.from(compatTasksConfiguration)
    if (extraClasspath != null) {
      it.classpath.from(extraClasspath)
    }
    it.warningAsError.set(warningAsError)
    it.kotlinVersion.set(kotlinVersion)
    it.compileClasspath.from(compileClasspath)

    // With the default name this resolves to build/gtask/checkApiDependencies/output.
    it.output.set(project.layout.buildDirectory.file("gtask/$taskName/output"))
  }
}

abstract class CheckApiDependenciesTask : DefaultTask() {
  @get:Classpath abstract val classpath: ConfigurableFileCollection
  @get:Input abstract val warningAsError: Property<Boolean>
  @get:Input abstract val kotlinVersion: Property<String>
  @get:Classpath abstract val compileClasspath: ConfigurableFileCollection
  @get:OutputFile abstract val output: RegularFileProperty

  /**
   * The values go through as a vararg, in the order Boolean, String, List<File>, File, which must
   * match the parameters of the loaded method.
   */
  @TaskAction
  fun taskAction() = runCheck(classpath, "checkApiDependencies", warningAsError.get(), kotlinVersion.get(), compileClasspath.files.toList(), output.get().asFile)
}

internal fun DefaultTask.runCheck(classpath: FileCollection, name: String, vararg args: Any) {
  val service = project.gradle.sharedServices.registrations.getByName("gratatouille").service.get() as GratatouilleBuildService
  // single throws if no public method, or more than one overload, has this name.
  val check = service.classLoader(classpath.files).loadClass("compat.patrouille.task.ChecksKt").methods.single { it.name == name }
  // Unwrapping InvocationTargetException makes the build failure show the check's own message; a
  // null message becomes the text "null", and reflection errors such as argument mismatches
  // propagate unwrapped.
  try { check.invoke(null, *args) } catch (e: InvocationTargetException) { throw GradleException("${e.targetException.message}", e.targetException) }
}
