package ru.drarilio.launcher

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class InviteRefresh(val activity: LauncherActivity, val link: Ref.ObjectRef<String>, val info: TextView, val bar: LinearLayout, val progress: TextView, val linkView: TextView, val linkViews: List<View>, val retryBtn: TextView) : (JSONObject?) -> Unit {
    override fun invoke(json: JSONObject?) {
                activity.syncNick(json)
                LauncherActivity.renderInvite(link, info, bar, activity, progress, linkView, linkViews, retryBtn, json)
    }
}
