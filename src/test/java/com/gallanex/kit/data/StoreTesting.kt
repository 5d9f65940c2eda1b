package com.gallanex.kit.data

import androidx.test.core.app.ApplicationProvider
import com.gallanex.kit.KitApplication
import java.io.File

/** The application Robolectric started from the manifest, with the stores its onCreate built. */
internal fun kitApp(): KitApplication = ApplicationProvider.getApplicationContext()

internal fun kitFile(name: String): File = File(kitApp().filesDir, "GallanexKit/$name")
