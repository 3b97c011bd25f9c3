/*
 * A neutral-button callback that does nothing when it is invoked.
 */
package home

internal object NoOpNeutralAction : () -> Unit {
    override fun invoke() {}
}
