package com.eldario.app.ml

import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext

class BlackdogLiveViewManager : SimpleViewManager<FrameLayout>() {
  override fun getName(): String = "BlackdogLive"

  override fun createViewInstance(reactContext: ThemedReactContext): FrameLayout {
    // The rider tracker's view is used first. The horse view is used only when no rider tracker or
    // rider view exists.
    val surfaceView: SurfaceView? = BlackdogState.getInstance().riderCameraTracker?.surfaceView
      ?: BlackdogState.getInstance().horseCameraTracker?.surfaceView
    return FrameLayout(reactContext).apply {
      // With no tracker started, the view stays empty. A view shown here is not added again if
      // that tracker starts later. A view mounted again takes the surface from its previous one.
      surfaceView?.let {
        (it.parent as? ViewGroup)?.removeView(it)
        addView(it)
      }
    }
  }
}
