/**
 * Keyed by named; the value joins class and name directly, then a colon before the descriptor.
 */
class FieldEntry(
    private val named: String,
    private val intermediaryClass: String,
    private val intermediaryName: String,
    private val intermediaryDescriptor: String,
) : IEntry
{
    override fun key(): String {
        return named
    }

    override fun value(): String {
        return "${intermediaryClass}${intermediaryName}:${intermediaryDescriptor}"
    }
}
