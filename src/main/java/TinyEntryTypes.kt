/**
 * Marks whether a TinyEntry maps a class, a field or a method.
 */
enum class TinyEntryTypes {
    CLASS, FIELD, METHOD
}
