package com.example.dynamicislandxposed

import android.graphics.drawable.Drawable

// 已安装应用数据类，用于应用选择和管理
data class InstalledAppItem(
    val appName: String, // 应用名称
    val packageName: String, // 应用包名
    val icon: Drawable?, // 应用图标
    var isChecked: Boolean, // 是否选中
    var isBlocked: Boolean = false // 是否在屏蔽列表中
)
