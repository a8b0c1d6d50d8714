/**
 * Maps a named key directly to its intermediary string.
 */
class MixinEntry(
    private val named: String,
    private val intermediary: String,
) : IEntry
{
    override fun key(): String {
        return named
    }

    override fun value(): String {
        return intermediary
    }
}
