/*
 * Sealed base type for link modes; its private label is never read.
 */
package autolink

sealed class AutoLinkMode(private val label: String) {
}
