/**
 * Keyed by named; the value concatenates class, intermediary and descriptor, class first, with no
 * separators.
 */
class InjectEntry(
    private val named: String,
    private val intermediary: String,
    private val descriptor: String,
    private val clazz: String,
) : IEntry
{
    override fun key(): String {
        return named
    }

    override fun value(): String {
        return "${clazz}${intermediary}${descriptor}"
    }
}
