/* Stand-in for MediaPipe's RunningMode: only the video mode VisionEngine uses. */
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { VIDEO }
