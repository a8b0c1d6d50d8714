/*
 * Copies a mod jar into a new jar, renaming members inside each listed mixin class and replacing
 * its refmap with one built from the mappings. main hands the arguments to start and exits with
 * its status: 2 for a wrong argument count, 1 when the loader finds no mixin config, 0 after
 * writing. start reads the config, then for each listed mixin class reads it with ASM, collects
 * its refmap entries through MixinReader and rewrites it through OverrideRemapper, keeping the new
 * bytes in memory. Only after every class is done does it stream the output jar, so the input jar
 * stays open throughout.
 */
import java.io.File
import java.io.FileOutputStream
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import kotlin.system.exitProcess

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.tree.ClassNode

fun main(args: Array<String>) {
    exitProcess(start(args))
}

/**
 * Writes a copy of the mod jar whose mixin classes carry intermediary member names, with the refmap.
 * Returns the exit status.
 */
fun start(args: Array<String>): Int {
    if (args.size != 4) {
        println("Usage: <Forge|Fabric> <mod jar> <mappings file> <output jar>")
        return 2
    }
    val loader = ModLoaders.valueOf(args[0])
    val mappings = Mappings(File(args[2]))
    JarFile(args[1]).use { jar ->
        val configEntry = loader.mixinConfigGetter(jar)
        if (configEntry == null) {
            println("${args[1]} has no mixin config")
            return 1
        }
        val config = JsonParser.parseString(jar.getInputStream(configEntry).use { it.readBytes() }.toString(Charsets.UTF_8)).asJsonObject
        val mixinsPackage = config["package"].asString.replace('.', '/')
        val refmapPath = config["refmap"].asString
        var fields = 0
        var methods = 0
        val rewritten = mutableMapOf<String, ByteArray>()
        val refmap = JsonObject()
        // Classes from all three arrays are handled alike; a missing array adds nothing, and a
        // listed class with no jar entry or no @Mixin annotation is copied unchanged and gets no
        // refmap object.
        for (mixinName in listOf("mixins", "client", "server").flatMap { config[it]?.asJsonArray ?: emptyList() }) {
            val entry = jar.getJarEntry("$mixinsPackage/${mixinName.asString.replace('.', '/')}.class") ?: continue
            val node = ClassNode()
            ClassReader(jar.getInputStream(entry).use { it.readBytes() }).accept(node, 0)
            val reader = MixinReader(mappings, node)
            val mixin = reader.mixin ?: continue
            refmap.add(node.name, JsonObject().also { obj -> reader.entries().forEach { obj.addProperty(it.key(), it.value()) } })
            val remapper = OverrideRemapper(
                RemapEntry(entry, mixin),
                mappings::field,
                mappings::method,
                { fields++ },
                { methods++ },
                mixinsPackage
            )
            // ClassWriter(0) computes no frames or stack sizes, so the ones read from the input
            // are written back; the two lambdas raise the counts printed after the loop.
            rewritten[entry.name] = ClassWriter(0).also { node.accept(ClassRemapper(it, remapper)) }.toByteArray()
        }
        println("Remapped $fields field and $methods method names")

        val root = JsonObject()
        root.add("mappings", refmap)
        // The same refmap object is stored under both keys; the key inside data comes from the
        // loader.
        root.add("data", JsonObject().also { it.add(loader.dataObjectName, refmap) })
        JarOutputStream(FileOutputStream(args[3])).use { out ->
            for (entry in jar.entries()) {
                // The input refmap is skipped so the one written after the loop is the only entry
                // with that name; a second entry with the same name would make putNextEntry throw.
                if (entry.name == refmapPath)
                    continue
                out.putNextEntry(JarEntry(entry.name))
                out.write(rewritten[entry.name] ?: jar.getInputStream(entry).use { it.readBytes() })
                out.closeEntry()
            }
            out.putNextEntry(JarEntry(refmapPath))
            out.write(GsonBuilder().setPrettyPrinting().create().toJson(root).toByteArray())
            out.closeEntry()
        }
    }
    return 0
}
