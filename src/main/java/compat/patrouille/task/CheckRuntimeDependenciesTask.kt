/*
 * Registers a Gradle task that runs a runtime dependency check through the same tool classpath and
 * shared build service as the API check. The register function reuses or creates the shared tool
 * configuration, registers the service if absent, and lazily wires a list of transitive Kotlin
 * versions in place of a compile classpath. At execution, the action resolves every property and
 * delegates to runCheck with the method name "checkRuntimeDependencies".
 */
package compat.patrouille.task

import gratatouille.wiring.GratatouilleBuildService
import org.gradle.api.*
import org.gradle.api.Project
import org.gradle.api.file.*
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.*
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.*
import org.gradle.api.tasks.TaskProvider

fun Project.registerCheckRuntimeDependenciesTask(
  taskName: String = "checkRuntimeDependencies",
  taskDescription: String? = null,
  taskGroup: String? = null,
  extraClasspath: FileCollection? = null,
  warningAsError: Provider<Boolean>,
  kotlinVersion: Provider<String>,
  transitiveKotlinVersions: Provider<List<String>>
): TaskProvider<CheckRuntimeDependenciesTask> {


  // The configuration name matches the one used for the API task, so both tasks share one
  // configuration and one tool dependency, whichever is registered first.
  var compatTasksConfiguration = configurations.findByName("gratatouilleComGradleupCompatPatrouilleCompatPatrouilleTasks")
  if (compatTasksConfiguration == null) {
    compatTasksConfiguration = configurations.create("gratatouilleComGradleupCompatPatrouilleCompatPatrouilleTasks")
    compatTasksConfiguration.dependencies.add(
      dependencies.create("com.gradleup.compat.patrouille:compat-patrouille-tasks:0.1.0")
    )
  }

  project.gradle.sharedServices
    .registerIfAbsent("gratatouille", GratatouilleBuildService::class.java) {
    }

  return project.tasks.register(taskName, CheckRuntimeDependenciesTask::class.java) {
    it.group = taskGroup
    it.description = taskDescription

    it.classpath.from(compatTasksConfiguration)
    if (extraClasspath != null) {
      it.classpath.from(extraClasspath)
    }
    it.warningAsError.set(warningAsError)
    it.kotlinVersion.set(kotlinVersion)
    // The provider is only read at execution, when get() resolves it.
    it.transitiveKotlinVersions.set(transitiveKotlinVersions)
    it.output.set(project.layout.buildDirectory.file("gtask/$taskName/output"))
  }
}

abstract class CheckRuntimeDependenciesTask : DefaultTask() {
  @get:Classpath abstract val classpath: ConfigurableFileCollection
  @get:Input abstract val warningAsError: Property<Boolean>
  @get:Input abstract val kotlinVersion: Property<String>
  /**
   * Both the order and the content of the list count toward up-to-date checks.
   */
  @get:Input abstract val transitiveKotlinVersions: ListProperty<String>
  @get:OutputFile abstract val output: RegularFileProperty

  /**
   * The arguments are passed in the order Boolean, String, List<String>, File; get() throws if any
   * of these values was never set.
   */
  @TaskAction
  fun taskAction() = runCheck(classpath, "checkRuntimeDependencies", warningAsError.get(), kotlinVersion.get(), transitiveKotlinVersions.get(), output.get().asFile)
}
