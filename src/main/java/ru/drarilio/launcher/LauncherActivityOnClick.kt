package ru.drarilio.launcher

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class LauncherActivityOnClick(val activity: LauncherActivity, val link: Ref.ObjectRef<String>, val info: TextView, val bar: LinearLayout, val progress: TextView, val linkView: TextView, val linkViews: List<View>, val retryBtn: TextView) : View.OnClickListener {
    override fun onClick(view: View) {
                LauncherActivity.handleClick(activity, link, info, bar, progress, linkView, linkViews, retryBtn, view)
    }
}
