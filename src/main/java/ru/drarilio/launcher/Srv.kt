/*
 * Mutable server entry. id stays fixed while edit() changes the other fields in place.
 */
package ru.drarilio.launcher

class Srv(val id: String, var name: String, var host: String, var port: Int, var note: String)
