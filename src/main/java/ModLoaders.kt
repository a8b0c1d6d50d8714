/*
 * Each loader pairs a function that finds a jar's mixin config entry with a data object name.
 * Forge reads the MixinConfigs manifest attribute, and Fabric reads the first element of the
 * mixins array in fabric.mod.json. Both return null when no jar entry has the resolved name.
 */
import java.util.jar.JarEntry
import java.util.jar.JarFile
import kotlin.jvm.optionals.getOrNull

import com.google.gson.JsonParser

enum class ModLoaders(
    val mixinConfigGetter: (JarFile) -> JarEntry?,
    val dataObjectName: String
) {
    Forge({ jar ->
        val mixinConfigs = jar.manifest.mainAttributes.getValue("MixinConfigs")!!
        // only the first listed config is used
        val mixinConfig =
            if (mixinConfigs.contains(","))
                // For "a.json,b.json" this yields "a.json"; spaces around names are not trimmed.
                mixinConfigs.split(",")[0]
            else
                mixinConfigs

        jar.entries().toList()
            .stream()
            .filter { it.name == mixinConfig }
            .findFirst()
            .getOrNull()
    }, "searge"),
    Fabric({ jar ->
        jar.entries().toList()
            .stream()
            .filter { it.name == "fabric.mod.json" }
            .findFirst()
            .getOrNull()
            ?.let {
                val json = JsonParser.parseString(jar.getInputStream(it).use { it.readBytes() }.toString(Charsets.UTF_8))

                // Throws unless mixins is a non-empty array whose first element reads as a string.
                val mixinConfig = json.asJsonObject["mixins"].asJsonArray[0].asString

                jar.entries().toList()
                    .stream()
                    .filter { it.name == mixinConfig }
                    .findFirst()
                    .getOrNull()
            }
    }, "named:intermediary")
}
