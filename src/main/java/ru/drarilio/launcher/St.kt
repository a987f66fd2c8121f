/*
 * Immutable ping result. Offline results keep all the defaults.
 */
package ru.drarilio.launcher

class St(val online: Boolean, val motd: String = "", val players: Int = 0, val max: Int = 0, val ping: Int = 0)
