package hydraulic.shell

import hydraulic.shell.impl.archiveImpl
import hydraulic.shell.impl.extractImpl
import hydraulic.shell.impl.hashImpl
import java.nio.file.Files
import java.nio.file.Paths
import java.util.function.Consumer

/** Archives a directory to .tar.gz and .zip, extracts both copies and prints the three hashes, which should be equal. */
fun main(args: Array<String>) {
    // single() requires exactly one argument, the directory to copy.
    val source = Paths.get(args.single()).toAbsolutePath()
    val shell = Shell(Files.createTempDirectory("example"))
    // An unknown total prints as ?.
    shell.progressTracker = Consumer { println("${it.message}: ${it.completed} of ${it.expectedTotal ?: "?"} ${it.units}") }
    println("source: ${shell.hashImpl("sha256", source)}")
    for (name in listOf("copy.tar.gz", "copy.zip")) {
        val archive = shell.path(name)
        shell.archiveImpl(source, archive)
        val copy = shell.path("$name-extracted")
        // Each copy goes to its own directory, the archive name plus -extracted.
        shell.extractImpl(archive, copy, Shell.ExtractOptions())
        println("$name: ${shell.hashImpl("sha256", copy)}")
    }
}
