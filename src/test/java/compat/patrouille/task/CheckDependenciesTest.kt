/*
 * Exercises both dependency checks by registering their tasks on a ProjectBuilder project and
 * running their actions directly. The strict flag is read through a provider, so flipping it
 * between runs turns the same task from warning into failing.
 */
package compat.patrouille.task

import java.io.DataOutputStream
import java.io.File
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import kotlin.test.*
import org.gradle.api.GradleException
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder

class CheckDependenciesTest {
  private val project = ProjectBuilder.builder().build().also { it.repositories.mavenLocal() }
  private var strict = false

  private fun run(task: Task): String {
    // Actions run outside a build, so the output's parent directory is created here first.
    val output = task.outputs.files.singleFile.apply { parentFile.mkdirs() }
    task.actions.forEach { it.execute(task) }
    return output.readText()
  }

  private fun jar(name: String, vararg version: Int) = File(project.projectDir, name).apply {
    // Writes one module entry as an int count followed by that many ints, which the API check
    // reads back as a dotted version; jar("x", 2, 1, 0) yields 2.1.0.
    DataOutputStream(JarOutputStream(outputStream()).apply { putNextEntry(ZipEntry("META-INF/a.kotlin_module")) }).use {
      it.writeInt(version.size)
      version.forEach(it::writeInt)
    }
  }

  @Test
  fun apiCheckReportsJarsNewerThanKotlinVersion() {
    val task = project.registerCheckApiDependenciesTask(warningAsError = project.provider { strict },
      kotlinVersion = project.provider { "1.10.0" }, compileClasspath = project.files(jar("new.jar", 2, 1, 0), jar("old.jar", 1, 9, 22))).get()
    // old.jar is absent because 1.9.22 compares numerically below 1.10.0, at the second part 9 <
    // 10.
    val problem = "new.jar has Kotlin metadata 2.1.0, newer than 1.10.0"
    assertEquals("$problem\n", run(task))
    strict = true
    assertEquals(problem, assertFailsWith<GradleException> { run(task) }.message)
  }

  @Test
  fun runtimeCheckReportsNewerVersions() {
    val task = project.registerCheckRuntimeDependenciesTask(warningAsError = project.provider { strict },
      kotlinVersion = project.provider { "1.10.0" }, transitiveKotlinVersions = project.provider { listOf("2.0.0", "1.9.22") }).get()
    assertEquals("Kotlin 2.0.0 is newer than 1.10.0\n", run(task))
  }
}
