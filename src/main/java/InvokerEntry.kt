/**
 * Generated entry that keeps GenEntry's value, intermediary directly followed by descriptor.
 */
class InvokerEntry(
    named: String,
    intermediary: String,
    descriptor: String
) : GenEntry(named, intermediary, descriptor)
