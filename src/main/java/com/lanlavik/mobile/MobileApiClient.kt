package com.lanlavik.mobile

import com.lanlavik.common.LanlavikCommon
import com.lanlavik.common.server.HeartRestApiClient

/**
 * The app's one heart server client, logged in through [MobileLoginInteractor].
 */
object MobileApiClient : HeartRestApiClient(LanlavikCommon.application, MobileLoginInteractor)
