/**
 * Lists the six injection point kinds that an At refers to.
 */
enum class InjectTypes {
    HEAD,
    TAIL,
    RETURN,
    INVOKE,
    FIELD,
    JUMP
}
