/*
 * Stand-in for the AI assistant screen (`.MainActivity` of ru.drarilio.serverhub), a React Native screen that
 * is not part of this code: a plain activity that shows its title.
 */
package ru.drarilio.serverhub

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "ИИ помощник" })
    }
}
