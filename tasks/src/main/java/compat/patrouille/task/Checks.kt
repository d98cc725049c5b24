/*
 * Compares Kotlin versions found in dependencies against a target version and reports each newer
 * one. Both checks build a list of problem strings and hand it to report, which writes the list to
 * the output file and then either fails or prints each problem as a warning.
 */
package compat.patrouille.task

import java.io.DataInputStream
import java.io.File
import java.util.zip.ZipFile

fun checkApiDependencies(warningAsError: Boolean, kotlinVersion: String, compileClasspath: List<File>, output: File) =
  report(warningAsError, output, compileClasspath.filter { it.isFile && it.extension == "jar" }.mapNotNull { jar ->
    ZipFile(jar).use { zip ->
      zip.entries().toList().filter { it.name.startsWith("META-INF/") && it.name.endsWith(".kotlin_module") }
        .map { DataInputStream(zip.getInputStream(it)).use { data -> List(data.readInt()) { data.readInt() }.joinToString(".") } }
        .firstOrNull { newer(it, kotlinVersion) }?.let { "${jar.name} has Kotlin metadata $it, newer than $kotlinVersion" }
    }
  })

fun checkRuntimeDependencies(warningAsError: Boolean, kotlinVersion: String, transitiveKotlinVersions: List<String>, output: File) =
  report(warningAsError, output, transitiveKotlinVersions.filter { newer(it, kotlinVersion) }.map { "Kotlin $it is newer than $kotlinVersion" })

private fun newer(version: String, than: String): Boolean {
  // Anything after '-' is dropped, so 2.0.0-RC compares as 2.0.0; a non-numeric part makes toInt
  // throw.
  val (a, b) = listOf(version, than).map { text -> text.substringBefore('-').split('.').map { it.toInt() } }
  // Missing parts count as 0, so 2.1 equals 2.1.0; the first nonzero difference decides, e.g.
  // 1.9.22 against 1.10.0 gives -1.
  return ((0 until maxOf(a.size, b.size)).map { a.getOrElse(it) { 0 } - b.getOrElse(it) { 0 } }.firstOrNull { it != 0 } ?: 0) > 0
}

private fun report(warningAsError: Boolean, output: File, problems: List<String>) {
  output.writeText(problems.joinToString("") { "$it\n" })
  // The file is written before failing, so it holds the problems even when the build stops.
  if (warningAsError && problems.isNotEmpty()) error(problems.joinToString("\n"))
  problems.forEach { println("w: $it") }
}
