package com.dorvetor.app

import androidx.compose.ui.graphics.vector.ImageVector

/** Navigation tab descriptor. */
internal data class TabSpec(val route: String, val label: String, val icon: ImageVector)
