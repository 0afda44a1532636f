/*
 * Holds the WorkConstraintsTracker log tag, with the prefix added by Logger.tagWithPrefix.
 */
package work.constraints

import androidx.work.Logger

@JvmField
val TAG: String = Logger.tagWithPrefix("WorkConstraintsTracker")
