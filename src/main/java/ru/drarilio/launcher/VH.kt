/*
 * Groups a list row's root view with its seven child views so a RecyclerView adapter can fill them
 * in.
 */
package ru.drarilio.launcher

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * The root view v is passed only to the ViewHolder superclass and is not kept as a field.
 */
class VH(
    v: View,
    val handle: TextView,
    val dot: View,
    val name: TextView,
    val ping: TextView,
    val addr: TextView,
    val info: TextView,
    val note: TextView,
) : RecyclerView.ViewHolder(v)
