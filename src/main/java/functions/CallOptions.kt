/*
 * Options for a callable function call, with a default timeout of 70 seconds, and a holder for the
 * call's result data.
 */
package functions

import java.util.concurrent.TimeUnit

class CallableOptions(val limitedUseAppCheckTokens: Boolean)

class CallOptions(val options: CallableOptions) {
    var timeout = 70L
    var timeUnit = TimeUnit.SECONDS
}

class CallResult(val data: Any?)
