/*
 * Immutable-text record of one matched link span, with mutable start and end positions.
 */
package autolink

data class AutoLinkItem(var startPoint: Int, var endPoint: Int, val originalText: String, val transformedText: String, val mode: AutoLinkMode)
