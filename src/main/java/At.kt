/**
 * Pairs an injection point kind with the target string it applies to.
 */
class At(
    val value: InjectTypes,
    val target: String,
)
