package com.zenvedor.weightestimator

import android.app.Activity

/**
 * The ad step before Begin leaves after one of its screens was opened: the same step as
 * ExitAdRunner, its dialog closed with "Close".
 */
class BackAdRunner(activity: Activity) : ExitAdRunner(activity, "Close")
