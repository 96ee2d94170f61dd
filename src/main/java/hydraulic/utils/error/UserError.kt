package hydraulic.utils.error

/** A mistake in what the caller asked for or handed in, as opposed to a fault in the code. */
class UserError(message: String, cause: Throwable? = null) : Exception(message, cause)
