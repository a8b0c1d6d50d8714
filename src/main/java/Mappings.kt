import java.io.File

/**
 * A tiny v2 mappings file: its first namespace as intermediary, its second as named.
 * Member descriptors stay as the file writes them, with intermediary class names.
 */
class Mappings(file: File) {
    private val entries = mutableListOf<TinyEntry>()
    private val named = mutableMapOf<String, TinyEntry>()

    init {
        var clazz = ""
        for (line in file.readLines().drop(1)) {
            val cols = line.split('\t')
            when {
                line.startsWith("c\t") -> {
                    clazz = cols[1]
                    entries.add(TinyEntry(cols[1], cols[2], "", clazz, TinyEntryTypes.CLASS))
                    named[cols[2]] = entries.last()
                }
                line.startsWith("\tf\t") -> entries.add(TinyEntry(cols[3], cols[4], cols[2], clazz, TinyEntryTypes.FIELD))
                line.startsWith("\tm\t") -> entries.add(TinyEntry(cols[3], cols[4], cols[2], clazz, TinyEntryTypes.METHOD))
            }
        }
    }

    /**
     * The CLASS entry of a named class written "Lx/y/Z;", "x.y.Z" or "x/y/Z".
     */
    fun type(clazz: String): TinyEntry? {
        val name = if (clazz.startsWith("L") && clazz.endsWith(";")) clazz.substring(1, clazz.length - 1) else clazz
        return named[name.replace('.', '/')]
    }

    fun field(name: String, clazz: String): TinyEntry? {
        val owner = type(clazz)?.intermediary ?: return null
        return entries.find { it.type == TinyEntryTypes.FIELD && it.clazz == owner && it.named == name }
    }

    /**
     * The method of a named name and descriptor, "tick()V", or of a bare name and the given descriptor,
     * whose descriptor begins with that named one once its classes are mapped.
     */
    fun method(method: String, clazz: String, descriptor: String = ""): TinyEntry? {
        val owner = type(clazz)?.intermediary ?: return null
        val asked = if ('(' in method) "(" + method.substringAfter('(') else descriptor
        val mapped = CLASS_TYPE.replace(asked) { "L${type(it.groupValues[1])?.intermediary ?: it.groupValues[1]};" }
        return entries.find {
            it.type == TinyEntryTypes.METHOD && it.clazz == owner && it.named == method.substringBefore('(') && it.descriptor.startsWith(mapped)
        }
    }

    private companion object {
        val CLASS_TYPE = Regex("L([^;]+);")
    }
}
