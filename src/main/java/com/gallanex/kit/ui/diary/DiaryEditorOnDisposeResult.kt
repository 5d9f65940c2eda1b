package com.gallanex.kit.ui.diary

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Detaches the editor's lifecycle observer when the effect leaves the composition.
class DiaryEditorOnDisposeResult(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    // Without this, the observer stays attached to the owner's lifecycle after the editor leaves
    // the composition.
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}
