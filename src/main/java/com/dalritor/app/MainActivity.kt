package com.dalritor.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.dalritor.app.ui.navigation.AppNavigation
import com.dalritor.app.ui.theme.DalritorTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appSettings = DalritorApplication.from(application).appSettings
        setContent { DalritorTheme(appSettings) { AppNavigation() } }
    }
}
