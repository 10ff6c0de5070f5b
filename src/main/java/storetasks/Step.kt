package storetasks

interface Step {
    fun apply(o: Any): Any?
}
