/**
 * Sealed marker with no members, implemented by the annotation entry classes in this module.
 */
sealed interface IAnnotationEntry
