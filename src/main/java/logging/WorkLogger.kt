package logging

object WorkLogger {
    private const val PREFIX = "WM-"
    /** Android refuses log tags longer than this. */
    private const val MAX_TAG = 23

    fun tagWithPrefix(tag: String): String = (PREFIX + tag).take(MAX_TAG)
}
