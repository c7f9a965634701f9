package app.util2

object NoOpHolder {
    /**
     * Has no side effects and returns Unit.
     */
    fun noOp() {
        // intentionally empty
    }
}
