/*
 * An app with a name and options. initialize registers it in CorePlugin's shared registry, and
 * named looks it up there.
 */
package firebasecore

class CoreApp(@JvmField val name: String, @JvmField val options: Map<String, String>) {
    var collection: Boolean? = null

    fun setCollectionEnabled(enabled: Boolean?) = run { collection = enabled }

    companion object {
        /**
         * Throws IllegalStateException for a name that is not registered.
         */
        @JvmStatic fun named(name: String?) = CorePlugin.registry[name] ?: throw IllegalStateException("No app $name")

        /**
         * Initializing again with the same name replaces the registered app.
         */
        @JvmStatic fun initialize(name: String, options: Map<String, String>) = CoreApp(name, options).also { CorePlugin.registry[name] = it }
    }
}
