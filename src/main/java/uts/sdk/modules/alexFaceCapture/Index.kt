package uts.sdk.modules.alexFaceCapture
