/**
 * Lists the two generated member kinds: accessor and invoker.
 */
enum class GenTypes {
    ACCESSOR,
    INVOKER
}
