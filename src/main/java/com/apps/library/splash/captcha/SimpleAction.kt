/*
 * Names a callback type that takes no arguments and returns nothing.
 */
package com.apps.library.splash.captcha

public typealias SimpleAction = () -> Unit
