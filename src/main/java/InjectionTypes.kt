/**
 * Each injection type carries two flags; INJECT alone has singleAt false and generatedDescriptor
 * true.
 */
enum class InjectionTypes (
    val singleAt: Boolean,
    val generatedDescriptor: Boolean
) {
    INJECT(false, true),
    REDIRECT(true, false),
    MODIFY_ARGS(true, false)
}
