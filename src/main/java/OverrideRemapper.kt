/*
 * Renames field and method references with ASM when the owner's internal name contains
 * mixinsPackage; every other reference keeps its name. A matched reference is printed and looked
 * up against the first class of the entry's mixin. If a lookup finds an entry, its intermediary
 * name replaces the name and the matching increaser callback runs.
 */
import org.objectweb.asm.commons.Remapper

class OverrideRemapper(
    private val entry: RemapEntry,
    private val fieldEntryFinder: (String, String) -> TinyEntry?,
    private val methodEntryFinder: (String, String) -> TinyEntry?,
    private val fieldIncreaser: () -> Unit,
    private val methodIncreaser: () -> Unit,
    private val mixinsPackage: String
) : Remapper() {

    override fun mapFieldName(owner: String, name: String, descriptor: String): String {
        if (owner.contains(mixinsPackage)) {
            println("$owner $name $descriptor")
            // Fields are looked up by bare name; mixin.classes must have at least one element or
            // indexing it throws.
            val intermediary = fieldEntryFinder(name, entry.mixin.classes[0])?.intermediary
            if (intermediary != null)
                fieldIncreaser()
            return intermediary ?: name
        }
        return name
    }

    override fun mapMethodName(owner: String, name: String, descriptor: String): String {
        if (owner.contains(mixinsPackage)) {
            println("$owner $name $descriptor")
            // Methods are looked up by name joined with the descriptor, such as "tick()V", so
            // overloads stay distinct.
            val intermediary = methodEntryFinder(name + descriptor, entry.mixin.classes[0])?.intermediary
            if (intermediary != null)
                methodIncreaser()

            return intermediary ?: name
        }
        return name
    }
}
