/*
 * Builds callable function URLs for an app and a region, pointing at the emulator when one is set.
 */
package functionsplugin

import endpoint.EmulatorAddress
import firebasecore.CoreApp
import java.net.URL

class FunctionsPlugin {
    class Functions(app: CoreApp, private val region: String) {
        private val project = app.options["projectId"]
        var emulator: EmulatorAddress? = null

        fun urlOf(name: String) = URL(emulator?.run { "http://$host:$port/$project/$region/$name" } ?: "https://$region-$project.cloudfunctions.net/$name")
    }

    companion object {
        /**
         * Throws when args is null, when the region is missing, or when the app is not registered.
         */
        fun functionsFor(args: Map<String, Any?>?) = Functions(CoreApp.named(args!!["appName"] as String?), args["region"] as String)
    }
}
