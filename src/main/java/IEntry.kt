/**
 * Key-value pair contract; sealed, so every implementation lives in this module.
 */
sealed interface IEntry
{
    fun key(): String
    fun value(): String
}
