/*
 * Keeps an annotation name and flattens class types, then string targets, into one string list; a
 * null collection adds nothing.
 */
import org.objectweb.asm.Type

class MixinAnnotationEntry(
    val name: String,
    classes: Collection<Type>?,
    targets: Collection<String>?
) : IAnnotationEntry
{
    val classes: List<String> = mutableListOf<String>().also {
        for (clazz in classes ?: emptyList())
            it.add(clazz.toString())
        it.addAll(targets ?: emptyList())
    }
}
