package com.android.library.force.action

/**
 * Plain Exception subclass that carries only a message string.
 */
class ForceActionsException(message: String) : Exception(message)
