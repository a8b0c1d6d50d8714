/**
 * Holds one mapping record: intermediary and named names, descriptor, owning class and kind.
 */
class TinyEntry(
    val intermediary: String,
    val named: String,
    val descriptor: String,
    val clazz: String,
    val type: TinyEntryTypes
)
