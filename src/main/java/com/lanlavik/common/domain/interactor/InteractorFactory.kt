/*
 * Builds a new ConfigInteractor on each access, so LanlavikCommon.application must already be set.
 */
package com.lanlavik.common.domain.interactor

import com.lanlavik.common.LanlavikCommon

object InteractorFactory {
    val configUseCase: ConfigInteractor
        get() = ConfigInteractor(LanlavikCommon.application)
}
