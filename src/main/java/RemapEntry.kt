/*
 * Pairs a jar entry with the MixinAnnotationEntry whose first class OverrideRemapper uses for
 * lookups.
 */
import java.util.jar.JarEntry

class RemapEntry(val jarEntry: JarEntry, val mixin: MixinAnnotationEntry)
