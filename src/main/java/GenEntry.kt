/**
 * Base for generated entries, keyed by named; by default the value concatenates intermediary and
 * descriptor.
 */
abstract class GenEntry(
    private val named: String,
    protected val intermediary: String,
    protected val descriptor: String
): IEntry
{
    override fun key(): String {
        return named
    }

    override fun value(): String {
        return "${intermediary}${descriptor}"
    }
}
