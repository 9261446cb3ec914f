package uts.sdk.modules.alexCamera
