package work.constraints

import logging.WorkLogger

@JvmField
val TAG: String = WorkLogger.tagWithPrefix("WorkConstraintsTracker")
