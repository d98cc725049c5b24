// Replacement for the gratatouille wiring runtime, which cannot be had here.
package gratatouille.wiring

import java.io.File
import java.net.URLClassLoader
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

abstract class GratatouilleBuildService : BuildService<BuildServiceParameters.None> {
  private val classLoaders = mutableMapOf<Set<File>, ClassLoader>()

  @Synchronized
  fun classLoader(files: Set<File>) = classLoaders.getOrPut(files) {
    URLClassLoader(files.map { it.toURI().toURL() }.toTypedArray(), ClassLoader.getPlatformClassLoader())
  }
}
