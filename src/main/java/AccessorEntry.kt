/**
 * Maps a named key to intermediary and descriptor joined by a colon.
 */
class AccessorEntry(
    named: String,
    intermediary: String,
    descriptor: String
) : GenEntry(named, intermediary, descriptor)
{
    override fun value(): String {
        return "${intermediary}:${descriptor}"
    }
}
