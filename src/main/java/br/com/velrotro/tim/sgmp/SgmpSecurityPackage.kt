/*
 * Registers the security native module with React Native and supplies no view managers.
 */
package br.com.velrotro.tim.sgmp

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SgmpSecurityPackage : ReactPackage {
    /**
     * Each React context passed in gets its own module instance.
     */
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(SgmpSecurityModule(context))

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
