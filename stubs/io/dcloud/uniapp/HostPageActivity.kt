// Stand-in for the uni-app X host's page Activity: the app's launcher page, declared in the
// manifest with MAIN/LAUNCHER, that a real app shows its pages in. A plain Activity here.
package io.dcloud.uniapp

import android.app.Activity

class HostPageActivity : Activity()
