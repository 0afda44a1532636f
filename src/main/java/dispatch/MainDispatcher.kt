package dispatch

import kotlinx.coroutines.MainCoroutineDispatcher

typealias MainDispatcher = MainCoroutineDispatcher
