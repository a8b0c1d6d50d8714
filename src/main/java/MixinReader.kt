/*
 * Finds a class's @Mixin annotation and resolves its targets, injector annotations and accessor or
 * invoker methods against Mappings, producing refmap entries keyed by the named forms the mixin
 * uses. Both the visible and the invisible annotation lists are searched. entries() walks every
 * method once, recording injector annotations as InjectionAnnotationEntry values and resolving
 * accessors and invokers on the spot; the recorded annotations are then resolved by the private
 * overload. Anything that does not resolve is dropped rather than reported.
 */
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.ClassNode

/**
 * Reads a mixin class's annotations and turns them into its refmap entries.
 */
class MixinReader(private val mappings: Mappings, private val node: ClassNode) {
    val mixin: MixinAnnotationEntry? = (node.visibleAnnotations.orEmpty() + node.invisibleAnnotations.orEmpty())
        .find { it.desc == "Lorg/spongepowered/asm/mixin/Mixin;" }
        ?.let { MixinAnnotationEntry(node.name, it.value<List<Type>>("value"), it.value<List<String>>("targets")) }

    fun entries(): List<IEntry> {
        val mixin = mixin ?: return emptyList()
        // Every member lookup below uses only this first target class.
        val target = mixin.classes[0]
        val annotations = mutableListOf<IAnnotationEntry>(mixin)
        val entries = mutableListOf<IEntry>()
        for (method in node.methods) {
            for (annotation in method.visibleAnnotations.orEmpty() + method.invisibleAnnotations.orEmpty()) {
                // Simple name: "Lorg/spongepowered/asm/mixin/gen/Accessor;" gives "Accessor",
                // which matches GenTypes.ACCESSOR by upper case; the package checks below keep
                // same-named annotations from other packages out.
                val name = annotation.desc.substringAfterLast('/').removeSuffix(";")
                val injection = INJECTIONS[name]
                val gen = GenTypes.entries.find { it.name == name.uppercase() }
                if (annotation.desc.startsWith("Lorg/spongepowered/asm/mixin/injection/") && injection != null) {
                    // at values not named in InjectTypes are dropped, and a missing target becomes
                    // an empty string.
                    val ats = (if (injection.singleAt) listOf(annotation.value<AnnotationNode>("at")!!) else annotation.value<List<AnnotationNode>>("at")!!)
                        .mapNotNull { at -> InjectTypes.entries.find { it.name == at.value<String>("value") }?.let { At(it, at.value("target") ?: "") } }
                    val descriptor = if (injection.generatedDescriptor)
                        // Handler parameters before the first CallbackInfo one: (Entity,
                        // CallbackInfoReturnable)V gives "(Lnet/minecraft/entity/Entity;)", which
                        // Mappings.method maps and matches as a prefix of the candidate
                        // descriptors to pick one overload.
                        SignatureNode(method.desc).params.takeWhile { !it.startsWith(CALLBACK) }.joinToString("", "(", ")")
                    else ""
                    annotations.add(InjectionAnnotationEntry(annotation.value("method") ?: emptyList(), ats, descriptor, injection))
                } else if (annotation.desc.startsWith("Lorg/spongepowered/asm/mixin/gen/") && gen != null) {
                    val prefix = if (gen == GenTypes.ACCESSOR) Regex("^(get|is|set)") else Regex("^(call|invoke)")
                    val member = annotation.value<String>("value")
                        ?: method.name.replaceFirst(prefix, "").replaceFirstChar { it.lowercase() }
                    // Invokers look up the invoker's own descriptor, whose named classes
                    // Mappings.method maps before comparing.
                    if (gen == GenTypes.ACCESSOR)
                        mappings.field(member, target)?.let { entries.add(AccessorEntry(member, it.intermediary, it.descriptor)) }
                    else
                        mappings.method(member + method.desc, target)?.let { entries.add(InvokerEntry(member, it.intermediary, it.descriptor)) }
                }
            }
        }
        // Order: the mixin's target classes, then injector methods and points, then accessors and
        // invokers.
        return annotations.flatMap { entries(it, target) } + entries
    }

    private fun entries(annotation: IAnnotationEntry, target: String): List<IEntry> = when (annotation) {
        is MixinAnnotationEntry -> annotation.classes.mapNotNull { clazz ->
            mappings.type(clazz)?.let { MixinEntry(it.named, it.intermediary) }
        }
        is InjectionAnnotationEntry -> annotation.methods.mapNotNull { method ->
            mappings.method(method, target, annotation.descriptor)
                ?.let { InjectEntry(method, it.intermediary, it.descriptor, "L${it.clazz};") }
        } + annotation.ats.mapNotNull { at ->
            // "L<owner>;<name><descriptor>" for INVOKE, "L<owner>;<name>:<descriptor>" for FIELD
            val owner = at.target.substringBefore(';') + ";"
            val member = at.target.substringAfter(';')
            // Other at kinds, an empty target and owners absent from the mappings give no entry.
            when (at.value) {
                InjectTypes.INVOKE -> mappings.method(member, owner)
                    ?.let { InvokeEntry(at.target, "L${it.clazz};", it.intermediary, it.descriptor) }
                InjectTypes.FIELD -> mappings.field(member.substringBefore(':'), owner)
                    ?.let { FieldEntry(at.target, "L${it.clazz};", it.intermediary, it.descriptor) }
                else -> null
            }
        }
    }

    private companion object {
        /**
         * Only these three injector annotations are read; any other annotation in the injection
         * package is ignored.
         */
        val INJECTIONS = mapOf("Inject" to InjectionTypes.INJECT, "Redirect" to InjectionTypes.REDIRECT, "ModifyArgs" to InjectionTypes.MODIFY_ARGS)
        // CallbackInfo or CallbackInfoReturnable
        const val CALLBACK = "Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo"

        // ASM keeps an annotation's values as a list of name, value, name, value...
        @Suppress("UNCHECKED_CAST")
        fun <T> AnnotationNode.value(name: String): T? =
            values.orEmpty().chunked(2).find { it[0] == name }?.get(1) as T?
    }
}
