/*
 * What an Android build generates for this module. The Maven build is the debug build, so update
 * downloads may use http (UpdateTransfer.validateUrl) from a store on this machine.
 */
package br.com.bribevan.entregas

object BuildConfig {
    const val DEBUG = true
}
