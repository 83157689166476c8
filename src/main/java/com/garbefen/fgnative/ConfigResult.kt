/*
 * Holds either an FGConfig on success or an error message.
 */
package com.garbefen.fgnative

internal sealed class ConfigResult {
    data class Ok(val config: FGConfig) : ConfigResult()
    data class Err(val message: String) : ConfigResult()
}
