package app.config

/**
 * How JackpotLogger hands events on. DEFAULT stores COLLECT events in the DB and sends them later;
 * DIRECT sends every event at once.
 */
enum class JackpotMode {
    DEFAULT,
    DIRECT;

    companion object {
        @JvmStatic
        var current: JackpotMode = DEFAULT
    }
}
