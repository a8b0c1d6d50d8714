/**
 * Parsed injection annotation: target methods, injection points, descriptor and injection type.
 */
class InjectionAnnotationEntry(
    val methods: Collection<String>,
    val ats: Collection<At>,
    val descriptor: String,
    val type: InjectionTypes
) : IAnnotationEntry
