/**
 * Keyed by named; the value joins class, name and descriptor with no separators, unlike
 * FieldEntry's colon.
 */
class InvokeEntry(
    private val named: String,
    private val intermediaryClass: String,
    private val intermediaryName: String,
    private val intermediaryDescriptor: String
) : IEntry
{
    override fun key(): String
    {
        return named
    }

    override fun value(): String
    {
        return "${intermediaryClass}${intermediaryName}${intermediaryDescriptor}"
    }
}
